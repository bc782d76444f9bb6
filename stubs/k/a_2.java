// Stand-in for the notification-compat permission check (ContextCompat.checkSelfPermission),
// handed on to the platform's Context.checkSelfPermission.
package k;

import android.content.Context;

public class a_2 {

    public static int a(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
