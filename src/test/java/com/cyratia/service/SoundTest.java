/*
 * Drives the service's sound and speak commands through a test harness under Robolectric, with
 * shadows standing for the media player, the text to speech engine and the alert dialog. setUp
 * keeps every MediaPlayer the service creates in player and sets the music stream to 5. That lets
 * the tests see the stream raised to 14 while a sound plays and set back to 5 one harness tick
 * later. dialogText and spoken read what the user would get: the latest dialog's first text child,
 * or the utterances the engine queued.
 */
package com.cyratia.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SoundTest {
    @Rule
    public final ServiceHarness h = new ServiceHarness();
    MediaPlayer player;
    AudioManager audio;

    @Before
    public void setUp() {
        // The create listener stores each player the service makes, so player stays null in a test
        // where the service never creates one.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = mp);
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
        audio = h.app.getSystemService(AudioManager.class);
        // Volume 5 is the baseline the tests expect back once a sound is over; 14 is the level
        // seen during playback.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
    }

    String dialogText() {
        // One tick lets the service post and show its dialog before the latest dialog is fetched.
        h.ticks(1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The message is read from the first child of the dialog's shadow view, as a TextView.
        return ((TextView) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).getText().toString();
    }

    /** Triggers the engine's init as the TTS service does, and returns what it queued. */
    List<String> spoken() {
        ShadowTextToSpeech tts = shadowOf(h.service.tts);
        // Firing the init listener with SUCCESS is what lets the service queue its texts, so the
        // list is read only after this call.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return tts.getSpokenTextList();
    }

    @Test
    public void beepPlaysTheCopiedAssetAtItsVolumeThenRestores() throws IOException {
        // Acoustic signals are switched off, yet the explicit beep command still plays.
        h.prefs().edit().putBoolean("acoustic_signals_enabled", false).commit();
        h.start();
        File file = h.file("tmp/beep1000.mp3");
        // Registers the URI that the copied beep is played from, with a 200 ms duration and no
        // preparation delay, so the shadow player can prepare and start it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(h.app, Uri.parse("content://com.cyratia.stracks/tmp/beep1000.mp3")), new MediaInfo(200, 0));
        h.command("sound", "beep", "");
        // The file under tmp must be a byte-for-byte copy of the bundled asset.
        assertArrayEquals(h.app.getAssets().open("audio/beep1000.mp3").readAllBytes(), Files.readAllBytes(file.toPath()));
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        assertEquals(14, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // One harness tick later the service has put the stream back from 14 to the 5 set in
        // setUp.
        h.ticks(1);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void unplayableUriShowsCannotPlay() {
        h.start();
        Uri uri = Uri.parse("content://media/none/1");
        // setDataSource on this URI throws, which sends the service down its failure path to the
        // dialog.
        ShadowMediaPlayer.addException(DataSource.toDataSource(h.app, uri), new IOException("setDataSource failed"));
        h.command("sound", uri.toString(), "");
        assertEquals("Cannot play: " + uri, dialogText());
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void silentRingerShowsMessageInsteadOfSound() {
        h.start();
        // With the ringer silent, the service shows the ringer mode instead of creating a player.
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        h.command("sound", "beep", "");
        assertEquals("RingerMode: Silent", dialogText());
        assertNull(player);
    }

    @Test
    public void speakQueuesBothUtterancesAndRestoresVolume() {
        h.start();
        h.command("speak", "Hello", "World");
        assertEquals(Arrays.asList("Hello", "World"), spoken());
        // The last queued utterance has the id tts_text2_id, the one for the second text.
        assertEquals("tts_text2_id", ShadowTextToSpeech.getLastParams().getString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID));
        // The engine is kept here because the service clears its tts field once it is done.
        TextToSpeech tts = h.service.tts;
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(14, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        h.ticks(1);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(shadowOf(tts).isShutdown());
        assertNull(h.service.tts);
    }

    @Test
    public void ttsSlotSpeaksTextAndFollowText() {
        h.start();
        // A tts: argument is split at its colons into text and follow text, which are spoken
        // rather than played.
        h.command("sound", "tts:Warning:Course lost", "");
        assertEquals(Arrays.asList("Warning", "Course lost"), spoken());
        assertNull(player);
    }
}
