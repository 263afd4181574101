/*
 * What login and token refresh answer (JSON accessToken, refreshToken, userInfo); PlaybackConfig
 * keeps it.
 */
package cn.calsavel.vod.bean;

import java.io.Serializable;

public class LoginData implements Serializable {
    public String accessToken;
    public String refreshToken;
    public UserInfoBean userInfo;

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public UserInfoBean getUserInfo() {
        return userInfo;
    }
}
