/*
 * Pairs a day count with a points figure; both are plain ints that default to 0 and are set
 * through setters.
 */
package cn.calsavel.vod.bean;

public class RequestMovieCalcPointsBean {
    private int days;

    private int points;

    public int getDays() {
        return days;
    }

    public int getPoints() {
        return points;
    }

    public void setDays(int days) {
        this.days = days;
    }

    public void setPoints(int points) {
        this.points = points;
    }

}
