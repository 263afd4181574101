/*
 * The platform config the app reads at start (GET platform/config): configs holds each config
 * value as JSON text under its key ("nav", "short_drama", "maintenance", ...), which App puts into
 * the config store; hotSearchWords seeds the search hints. This is App.startBean.
 */
package cn.calsavel.vod.bean;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class PlatformConfigBean implements Serializable {
    private Map<String, String> configs;
    private List<String> hotSearchWords;

    public Map<String, String> getConfigs() {
        return configs;
    }

    public List<String> getHotSearchWords() {
        return hotSearchWords;
    }
}
