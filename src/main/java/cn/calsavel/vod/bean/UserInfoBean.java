/*
 * The logged-in user (JSON id, nickname, avatar, vip, coinBalance), kept by PlaybackConfig; the
 * unlock dialog reads and lowers the cached coin balance.
 */
package cn.calsavel.vod.bean;

import java.io.Serializable;

public class UserInfoBean implements Serializable {
    private long id;
    private String nickname;
    private String avatar;
    private boolean vip;
    private long coinBalance;

    public long getId() {
        return id;
    }

    public String getNickname() {
        return nickname;
    }

    public String getAvatar() {
        return avatar;
    }

    public boolean isVip() {
        return vip;
    }

    public long getCoinBalance() {
        return coinBalance;
    }

    public void setCoinBalance(long coinBalance) {
        this.coinBalance = coinBalance;
    }
}
