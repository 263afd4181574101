/*
 * The user's selectable profile backgrounds (JSON list of BackgroundItem {id, url}).
 */
package cn.calsavel.vod.bean;

import java.io.Serializable;
import java.util.List;

public class UserBackgroundBean implements Serializable {
    public List<BackgroundItem> list;

    public static class BackgroundItem implements Serializable {
        public int id;
        public String url;
    }
}
