// Stand-in for androidx.fragment.app.FragmentActivity (androidx is not served here): a plain
// platform Activity, which is all that its callers use.
package androidx.fragment.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
}
