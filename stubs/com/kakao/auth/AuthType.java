// Stand-in for the Kakao SDK's AuthType (sign-in service, not served here): the one type the app asks for.
package com.kakao.auth;

public enum AuthType {
    KAKAO_TALK_EXCLUDE_NATIVE_LOGIN
}
