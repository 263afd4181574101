/*
 * Pairs one board with its ranked entries; both getters return the fields as stored, so either may
 * be null.
 */
package cn.calsavel.vod.bean;

import java.util.List;

public class RankBoardDetailBean {
    private RankBoardBean board;
    private List<RankBoardEntryBean> list;

    public RankBoardBean getBoard() {
        return board;
    }

    public List<RankBoardEntryBean> getList() {
        return list;
    }
}
