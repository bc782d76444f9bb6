/*
 * Checks that setting up the launcher activity asks for DataService with cmd connect. Starting the
 * service with that same intent must then put it in the foreground with a notification on a fixed
 * layout id.
 */
package com.cyratia.stracks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import com.cyratia.service.DataService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherStartsServiceWithForegroundNotification() {
        Robolectric.buildActivity(sTracksActivity.class).setup();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DataService.class.getName(), started.getComponent().getClassName());
        assertEquals("connect", started.getStringExtra("cmd"));

        // The service is built from the very intent the activity requested, so it receives the
        // connect command.
        DataService service = Robolectric.buildService(DataService.class, started).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals(2131296323, notification.contentView.getLayoutId());
    }
}
