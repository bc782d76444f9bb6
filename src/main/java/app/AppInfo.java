package app;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppInfo {

    /**
     * The version code from the package manager, or 0 if the package cannot be read.
     */
    public static int versionCode(Context context) {
        try {
            return (int) context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
        }
        catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * Tints the drawable; drawables loaded from the same resource share the tint.
     */
    public static void setColors(Context context, int drawableId, int color) {
        context.getDrawable(drawableId).setTint(color);
    }
}
