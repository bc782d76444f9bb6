// Stand-in for NotificationManagerCompat: c = from, b = createNotificationChannel, e = notify,
// a = cancel, handed on to the platform's NotificationManager.
package j;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

public class p_2 {

    final NotificationManager manager;

    p_2(NotificationManager manager) {
        this.manager = manager;
    }

    public static p_2 c(Context context) {
        return new p_2((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    public void b(NotificationChannel channel) {
        manager.createNotificationChannel(channel);
    }

    public void e(int id, Notification notification) {
        manager.notify(id, notification);
    }

    public void a(int id) {
        manager.cancel(id);
    }
}
