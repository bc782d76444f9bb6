/*
 * Controls speech volume around a two-part utterance sequence. It raises the audio stream to 95%
 * of its maximum when "tts_text1_id" starts, and restores the service's savedVolume when
 * "tts_text2_id" finishes. At that point it also shuts down the TextToSpeech engine and clears it.
 * Errors are logged, and the detailed error variant also lists the available voices.
 */
package com.cyratia.service;

import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

class TtsProgressListener extends UtteranceProgressListener {

    final TtsEngine engine;
    int targetVolume;

    TtsProgressListener(TtsEngine engine) {
        this.engine = engine;

		int maxVolume   = engine.dataService.audioManager.getStreamMaxVolume(engine.dataService.audioStream);

		// The cast truncates. Example: a maximum of 15 gives 14.25, so the target is 14.
		this.targetVolume = (int)(maxVolume * 0.95f);
    }

    // UtteranceProgressListener

    @Override
    public void onStart(String id) {

        if (id.equals("tts_text1_id"))
            engine.dataService.audioManager.setStreamVolume(engine.dataService.audioStream, targetVolume, 0);
    }

    @Override
    public void onDone(String id) {

        // The volume is restored before tts is shut down and set to null, so any later use of
        // dataService.tts must check for null.
        if (id.equals("tts_text2_id")) {
            engine.dataService.audioManager.setStreamVolume(engine.dataService.audioStream, engine.dataService.savedVolume, 0);
            engine.dataService.tts.shutdown();
            engine.dataService.tts = null;
        }
    }

    @Override
    public void onError(String id) {
        engine.dataService.logLine("TEXTOSPEECH ERROR: id = " + id);
    }

    @Override
    public void onError(String id, int errorCode) {
        engine.dataService.logLine("");
        engine.dataService.logLine("TEXTOSPEECH ERROR: id = " + id + " code = " + errorCode);

        engine.dataService.logTimestamped("Available Voices");
        for (Voice voice : engine.dataService.tts.getVoices()) {
            engine.dataService.logLine(voice.getName());
        }
        engine.dataService.logLine("");
    }
}
