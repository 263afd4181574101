/*
 * The token-refresh call on UserSessionManager's own converter-less Retrofit: the JSON body goes
 * out as it is and the raw answer comes back for the manager to read.
 */
package app.ads

import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface SessionAuthService {
    @POST("user-center/auth/refresh-token")
    fun refreshToken(@Body body: RequestBody): Call<ResponseBody>
}
