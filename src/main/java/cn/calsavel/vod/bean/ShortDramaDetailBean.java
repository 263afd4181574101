/*
 * Gathers one short drama's content, stats, profile, episode list and a map of Access entries
 * keyed by string, reusing the nested types of ShortDramaFeedBean.
 */
package cn.calsavel.vod.bean;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class ShortDramaDetailBean implements Serializable {
    private static final long serialVersionUID = 1L;

    public ShortDramaFeedBean.Content content;
    public ShortDramaFeedBean.Stats stats;
    public ShortDramaFeedBean.Profile profile;
    public Map<String, ShortDramaFeedBean.Access> access;
    public List<ShortDramaFeedBean.Episode> episodes;
}
