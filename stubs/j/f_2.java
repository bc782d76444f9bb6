// Stand-in for NotificationCompat.DecoratedCustomViewStyle: the platform's own style.
package j;

import android.app.Notification;

public class f_2 extends Notification.DecoratedCustomViewStyle {
}
