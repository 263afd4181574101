/*
 * Holds two strings, info and score; score is text, not a number, and both getters return null
 * when unset.
 */
package cn.calsavel.vod.bean;

public class ShareBean {
    private String info;
    private String score;

    public String getInfo() {
        return info;
    }

    public String getScore() {
        return score;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public void setScore(String score) {
        this.score = score;
    }
}
