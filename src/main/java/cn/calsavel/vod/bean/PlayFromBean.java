/*
 * One play source as EnhancedParser reads it: the episodes' addresses in order (an episode index
 * is a position in getUrls) and the source's parse line: its API address and type ("auto" lets the
 * backend choose; any other type with an API is a configured line that must be parsed).
 */
package cn.calsavel.vod.bean;

import java.io.Serializable;
import java.util.List;

public class PlayFromBean implements Serializable {
    public static class ParseConfig implements Serializable {
        private String api;
        private String type;

        public ParseConfig(String api, String type) {
            this.api = api;
            this.type = type;
        }

        public String getApi() {
            return api;
        }

        public String getType() {
            return type;
        }
    }

    private List<UrlBean> urls;
    private ParseConfig parseConfig;

    public PlayFromBean(List<UrlBean> urls, ParseConfig parseConfig) {
        this.urls = urls;
        this.parseConfig = parseConfig;
    }

    public List<UrlBean> getUrls() {
        return urls;
    }

    public ParseConfig getParseConfig() {
        return parseConfig;
    }
}
