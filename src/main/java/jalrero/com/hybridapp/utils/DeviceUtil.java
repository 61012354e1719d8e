/*
 * Gives each installation a stable random ID kept in private shared preferences.
 */
package jalrero.com.hybridapp.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class DeviceUtil {

    /**
     * Must be set before getDeviceId runs, which otherwise throws NullPointerException on its
     * first line.
     */
    public static Context context;

    private static final String PREFS = "device";
    private static final String KEY_DEVICE_ID = "deviceId";

    /**
     * 이 설치의 고유 ID: 처음 부를 때 만들어 저장한다.
     */
    public static String getDeviceId() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String deviceId = prefs.getString(KEY_DEVICE_ID, null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            // apply writes to disk in the background, but later reads through the same preferences
            // already see the new value.
            prefs.edit().putString(KEY_DEVICE_ID, deviceId).apply();
        }
        return deviceId;
    }
}
