// Stand-in for NotificationCompat.Builder, handed on to the platform's Notification.Builder:
// f = setContentTitle, e = setContentText, k = setVisibility, i = setSmallIcon, h = setOngoing,
// d = setColor, j = setStyle, g = setCustomContentView, a = build.
package j;

import android.app.Notification;
import android.content.Context;
import android.widget.RemoteViews;

public class e_2 extends Notification.Builder {

    public e_2(Context context, String channelId) {
        super(context, channelId);
    }

    public void f(String title) { setContentTitle(title); }

    public void e(String text) { setContentText(text); }

    public void k(int visibility) { setVisibility(visibility); }

    public void i(int icon) { setSmallIcon(icon); }

    public void h(boolean ongoing) { setOngoing(ongoing); }

    public void d(int color) { setColor(color); }

    public void j(Notification.Style style) { setStyle(style); }

    public void g(RemoteViews views) { setCustomContentView(views); }

    public Notification a() { return build(); }
}
