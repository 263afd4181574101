/*
 * One episode's entry in a play source: the address EnhancedParser resolves.
 */
package cn.calsavel.vod.bean;

import java.io.Serializable;

public class UrlBean implements Serializable {
    private String url;

    public UrlBean(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
