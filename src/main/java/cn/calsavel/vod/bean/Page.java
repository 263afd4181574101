/*
 * One page of a list payload {list, total} inside a BaseResult.
 */
package cn.calsavel.vod.bean;

import java.io.Serializable;
import java.util.List;

public class Page<T> implements Serializable {
    private List<T> list;
    private long total;

    public List<T> getList() {
        return list;
    }

    public long getTotal() {
        return total;
    }
}
