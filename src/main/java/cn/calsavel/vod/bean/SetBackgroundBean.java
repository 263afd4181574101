/*
 * Pairs a UserBackgroundBean.BackgroundItem with a message string; both are plain mutable fields
 * with no null handling.
 */
package cn.calsavel.vod.bean;

public class SetBackgroundBean {
    private UserBackgroundBean.BackgroundItem background;
    private String msg;

    public UserBackgroundBean.BackgroundItem getBackground() {
        return background;
    }

    public String getMsg() {
        return msg;
    }

    public void setBackground(UserBackgroundBean.BackgroundItem background) {
        this.background = background;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
