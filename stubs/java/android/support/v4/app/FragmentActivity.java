// Stand-in for the Android support library's FragmentActivity (served only as AARs that need
// appcompat's resources): a plain framework Activity.
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
}
