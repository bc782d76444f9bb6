// Stand-in for androidx.core.content.FileProvider (androidx is not served here): only
// getUriForFile, which hands the file on as a file URI that the app's own MediaPlayer can read.
package androidx.core.content;

import android.content.Context;
import android.net.Uri;

import java.io.File;

public class FileProvider {

    public static Uri getUriForFile(Context context, String authority, File file) {
        return Uri.fromFile(file);
    }
}
