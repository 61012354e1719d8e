// Stand-in for the Kakao SDK's UserManagement (sign-in service, not served here): answers from the
// account signed in to the stand-in Session.
package com.kakao.usermgmt;

import com.kakao.auth.Session;
import com.kakao.network.ErrorResult;
import com.kakao.usermgmt.callback.LogoutResponseCallback;
import com.kakao.usermgmt.callback.MeV2ResponseCallback;
import com.kakao.usermgmt.response.MeV2Response;

import java.util.List;

public class UserManagement {

    private static final UserManagement instance = new UserManagement();

    public static UserManagement getInstance() {
        return instance;
    }

    public void me(List<String> keys, MeV2ResponseCallback callback) {
        MeV2Response account = Session.getCurrentSession().getAccount();
        if (account == null) {
            callback.onSessionClosed(new ErrorResult("no session signed in"));
        } else {
            callback.onSuccess(account);
        }
    }

    public void requestLogout(LogoutResponseCallback callback) {
        Session.getCurrentSession().close();
        callback.onCompleteLogout();
    }
}
