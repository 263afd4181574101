/*
 * The top-level list envelope of the movie-list and search endpoints: {code, msg, data: {list,
 * total}}, the same shape as BaseResult<Page<T>>.
 */
package cn.calsavel.vod.bean;

public class PageResult<T> extends BaseResult<Page<T>> {
}
