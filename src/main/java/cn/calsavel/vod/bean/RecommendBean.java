/*
 * Groups a list of VodBean items under an int type, with an optional single VodBean in vodInfo;
 * all fields can be changed through setters.
 */
package cn.calsavel.vod.bean;

import java.util.List;

public class RecommendBean {
    private List<VodBean> vodBeanList;
    private int type;
    private VodBean vodInfo;

    /**
     * This constructor leaves vodInfo null, so getVodInfo returns null until setVodInfo is called.
     */
    public RecommendBean(List<VodBean> vodBeanList, int type) {
        this.vodBeanList = vodBeanList;
        this.type = type;
    }

    public RecommendBean(List<VodBean> vodBeanList, int type, VodBean vodInfo) {
        this.vodBeanList = vodBeanList;
        this.type = type;
        this.vodInfo = vodInfo;
    }

    public int getType() {
        return type;
    }

    public List<VodBean> getVodBeanList() {
        return vodBeanList;
    }

    public VodBean getVodInfo() {
        return vodInfo;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setVodBeanList(List<VodBean> vodBeanList) {
        this.vodBeanList = vodBeanList;
    }

    public void setVodInfo(VodBean vodInfo) {
        this.vodInfo = vodInfo;
    }
}
