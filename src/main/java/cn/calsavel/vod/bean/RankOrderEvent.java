/*
 * Carries a single rank order number in a public field that the constructor sets.
 */
package cn.calsavel.vod.bean;

public class RankOrderEvent {
    public int rankOrder;

    public RankOrderEvent(int rankOrder) {
        this.rankOrder = rankOrder;
    }
}
