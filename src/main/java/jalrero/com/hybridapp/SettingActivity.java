/*
 * Shows the settings screen and fills its version text from the installed package's versionName,
 * using the setting_version format string.
 */
package jalrero.com.hybridapp;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

public class SettingActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        setTitle(R.string.setting_title);

        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.versionName)).setText(getString(R.string.setting_version, versionName));
        } catch (PackageManager.NameNotFoundException e) {
            // If the lookup throws, the error is only logged and the version view keeps whatever
            // text the layout gives it.
            Log.e("KOH", "version name", e);
        }
    }
}
