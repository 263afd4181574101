/*
 * Callback of JieXiUtils2's web-page parse: the media address found (with the parse line's index
 * and the headers to play it with), a failure, or a progress line for the status text.
 */
package cn.calsavel.vod.jiexi;

import java.util.Map;

public interface BackListener {
    void onSuccess(String url, int curParseIndex, Map<String, String> headers);

    void onError();

    void onProgressUpdate(String info);
}
