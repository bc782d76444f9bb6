package com.cyratia.stracks;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.cyratia.service.DataService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/**
 * Starts the app under Robolectric, the host's part only: the user grants the location, the
 * launcher activity starts, the service that it asked for runs for a few seconds. Prints the
 * notification text and the service log. Run as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Robolectric.buildActivity(sTracksActivity.class).setup();
        Intent intent = shadowOf(app).getNextStartedService();
        DataService service = Robolectric.buildService(DataService.class, intent).create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        Notification notification = shadowOf(service).getLastForegroundNotification();
        View view = notification.contentView.apply(app, null);
        System.out.println("NOTIFICATION: " + ((TextView) view.findViewById(2131165483)).getText()
                + " | " + ((TextView) view.findViewById(2131165482)).getText());
        System.out.println(new String(Files.readAllBytes(new File(service.getFilesDir(), "log/service_log.txt").toPath())));
    }
}
