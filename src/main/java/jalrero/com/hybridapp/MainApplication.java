/*
 * Holds state the app's screens share and sorts addresses using the app's resource arrays. The
 * gallery picker appends picked images to selectImgList and allows new picks only while they stay
 * below maxImg minus the list's size. URLs are matched by prefix against main_urls or login_urls,
 * and a null URL matches nothing.
 */
package jalrero.com.hybridapp;

import android.app.Application;
import android.content.Context;
import android.net.Uri;

import jalrero.com.hybridapp.upload.CustomGallery;

import java.util.ArrayList;

public class MainApplication extends Application {

    public ArrayList<CustomGallery> selectImgList = new ArrayList<CustomGallery>();
    public int maxImg = 15;
    public boolean changeLogin = false;

    public static boolean isMainUrl(String url, Context context) {
        return startsWithAny(url, context.getResources().getStringArray(R.array.main_urls));
    }

    public static boolean isLoginUrl(String url, Context context) {
        return startsWithAny(url, context.getResources().getStringArray(R.array.login_urls));
    }

    // a page's origin on one of the service's own hosts (those of its main addresses)
    public static boolean isServiceOrigin(String origin, Context context) {
        // Only hosts are compared, so an origin with another scheme or port on the same host still
        // matches.
        String host = Uri.parse(origin).getHost();
        for (String mainUrl : context.getResources().getStringArray(R.array.main_urls)) {
            if (Uri.parse(mainUrl).getHost().equals(host)) {
                return true;
            }
        }
        return false;
    }

    private static boolean startsWithAny(String url, String[] prefixes) {
        if (url == null) {
            return false;
        }
        for (String prefix : prefixes) {
            if (url.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
