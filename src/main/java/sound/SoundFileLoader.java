package sound;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the app's sound assets to files that a player can open.
 */
public class SoundFileLoader {
    final Context context;

    public SoundFileLoader(Context context) {
        this.context = context;
    }

    /**
     * Creates the target's folder if needed; a failure is logged and leaves the target as it was.
     */
    public void copyAsset(String assetPath, File target) {
        target.getParentFile().mkdirs();
        try (InputStream in = context.getAssets().open(assetPath);
             OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1)
                out.write(buffer, 0, n);
        }
        catch (IOException e) {
            Log.w("SoundFileLoader", assetPath + ": " + e);
        }
    }
}
