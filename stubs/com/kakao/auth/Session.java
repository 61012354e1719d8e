// Stand-in for the Kakao SDK's Session (sign-in service, not served here). open() signs in the account
// given by the system properties kakao.id, kakao.nickname and kakao.profile; without kakao.id it fails.
package com.kakao.auth;

import android.app.Activity;
import android.content.Intent;

import com.kakao.usermgmt.response.MeV2Response;
import com.kakao.util.exception.KakaoException;

import java.util.ArrayList;
import java.util.List;

public class Session {

    private static final Session currentSession = new Session();

    private final List<ISessionCallback> callbacks = new ArrayList<ISessionCallback>();
    private MeV2Response account;

    public static Session getCurrentSession() {
        return currentSession;
    }

    public void addCallback(ISessionCallback callback) {
        callbacks.add(callback);
    }

    public void removeCallback(ISessionCallback callback) {
        callbacks.remove(callback);
    }

    public boolean checkAndImplicitOpen() {
        if (account == null) {
            return false;
        }
        notifyOpened();
        return true;
    }

    public void open(AuthType authType, Activity activity) {
        String id = System.getProperty("kakao.id");
        if (id == null) {
            for (ISessionCallback callback : new ArrayList<ISessionCallback>(callbacks)) {
                callback.onSessionOpenFailed(new KakaoException("no Kakao account given (kakao.id)"));
            }
            return;
        }
        account = new MeV2Response(Long.parseLong(id), System.getProperty("kakao.nickname"), System.getProperty("kakao.profile"));
        notifyOpened();
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /** The signed-in account, or null: read by UserManagement. */
    public MeV2Response getAccount() {
        return account;
    }

    /** Signs out: called by UserManagement.requestLogout. */
    public void close() {
        account = null;
    }

    private void notifyOpened() {
        for (ISessionCallback callback : new ArrayList<ISessionCallback>(callbacks)) {
            callback.onSessionOpened();
        }
    }
}
