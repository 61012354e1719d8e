// Stand-in for the Kakao SDK's LogoutResponseCallback (sign-in service, not served here).
package com.kakao.usermgmt.callback;

public abstract class LogoutResponseCallback {

    public abstract void onCompleteLogout();
}
