// Stand-in for NotificationCompat.BigTextStyle: k = bigText, handed on to the platform's style.
package j;

import android.app.Notification;

public class d_2 extends Notification.BigTextStyle {

    public void k(String text) { bigText(text); }
}
