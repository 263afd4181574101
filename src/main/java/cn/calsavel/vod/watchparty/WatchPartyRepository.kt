/*
 * Builds one shared JSON-backed watch-party service lazily, on first use.
 */
package cn.calsavel.vod.watchparty

import app.auth.Retrofit2Utils

object WatchPartyRepository {

    val service: WatchPartyService by lazy {
        Retrofit2Utils.INSTANCE.createJsonService(WatchPartyService::class.java)
    }
}
