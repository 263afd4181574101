/*
 * Holds a list of VodBean items together with the id and name of their type. The snake_case fields
 * are reached through camelCase accessors, and every getter returns the stored value unchanged,
 * including null.
 */
package cn.calsavel.vod.bean;

import java.util.List;

public class RecommendBean2 {
    private List<VodBean> vod_list;
    private int vod_type_id;
    private String vod_type_name;

    public List<VodBean> getVodList() {
        return vod_list;
    }

    public int getVodTypeId() {
        return vod_type_id;
    }

    public String getVodTypeName() {
        return vod_type_name;
    }

    public void setVodList(List<VodBean> vod_list) {
        this.vod_list = vod_list;
    }

    public void setVodTypeId(int vod_type_id) {
        this.vod_type_id = vod_type_id;
    }

    public void setVodTypeName(String vod_type_name) {
        this.vod_type_name = vod_type_name;
    }
}
