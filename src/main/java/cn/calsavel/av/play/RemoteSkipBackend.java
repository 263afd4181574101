/*
 * SkipBackend over the app's HTTP API: the user-center skip-rule endpoints that ApiEndpoints
 * names (has, rule, pending as GET with vod_id, nid, source and duration; submit and cancel as
 * POST with a JSON body), through Retrofit2Utils' JSON service, so the session headers go along.
 * An answer is the usual envelope {code, msg, data}: code 0 hands data on (numbers that are whole
 * as Long), anything else goes to onError with its code and message. Callbacks run on OkHttp's
 * threads.
 */
package cn.calsavel.av.play;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.ToNumberPolicy;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import app.auth.Retrofit2Utils;
import app.endpoints.ApiEndpoints;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

final class RemoteSkipBackend implements SkipBackend {
    interface SkipRuleApi {
        @GET(ApiEndpoints.skipRuleHas)
        Call<JsonObject> has(@Query("vod_id") int vodId, @Query("nid") String nid, @Query("source") String source,
                             @Query("duration") Integer duration);

        @GET(ApiEndpoints.skipRuleRule)
        Call<JsonObject> rule(@Query("vod_id") int vodId, @Query("nid") String nid, @Query("source") String source,
                              @Query("duration") Integer duration);

        @GET(ApiEndpoints.skipRulePending)
        Call<JsonObject> pending(@Query("vod_id") int vodId, @Query("nid") String nid, @Query("source") String source);

        @POST(ApiEndpoints.skipRuleSubmit)
        Call<JsonObject> submit(@Body Map<String, Object> body);

        @POST(ApiEndpoints.skipRuleCancel)
        Call<JsonObject> cancel(@Body Map<String, Object> body);
    }

    private static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
    private final SkipRuleApi api = Retrofit2Utils.INSTANCE.createJsonService(SkipRuleApi.class);

    @Override
    public void hasRule(int vodId, String nid, String source, Integer durationSec, Callback<Map<String, Object>> cb) {
        send(api.has(vodId, nid, source, durationSec), cb);
    }

    @Override
    public void getRule(int vodId, String nid, String source, Integer durationSec, Callback<Map<String, Object>> cb) {
        send(api.rule(vodId, nid, source, durationSec), cb);
    }

    @Override
    public void getPendingSubmission(int vodId, String nid, String source, Callback<Map<String, Object>> cb) {
        send(api.pending(vodId, nid, source), cb);
    }

    @Override
    public void uploadShared(int vodId, String nid, String source, int introStart, int introEnd, int outroStart,
                             int outroEnd, Integer durationSec, Callback<Integer> cb) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("vod_id", vodId);
        body.put("nid", nid);
        body.put("source", source);
        body.put("intro_start", introStart);
        body.put("intro_end", introEnd);
        body.put("outro_start", outroStart);
        body.put("outro_end", outroEnd);
        body.put("duration", durationSec);
        send(api.submit(body), new Callback<Map<String, Object>>() {
            @Override
            public void onSuccess(Map<String, Object> data) {
                Object id = data.get("id");
                cb.onSuccess(id instanceof Number ? ((Number) id).intValue() : null);
            }

            @Override
            public void onError(int code, String errorMsg) {
                cb.onError(code, errorMsg);
            }
        });
    }

    @Override
    public void cancelPending(int submissionId, Callback<Void> cb) {
        Map<String, Object> body = new HashMap<>();
        body.put("id", submissionId);
        send(api.cancel(body), new Callback<Map<String, Object>>() {
            @Override
            public void onSuccess(Map<String, Object> data) {
                cb.onSuccess(null);
            }

            @Override
            public void onError(int code, String errorMsg) {
                cb.onError(code, errorMsg);
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static void send(Call<JsonObject> call, Callback<Map<String, Object>> cb) {
        call.enqueue(new retrofit2.Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> c, Response<JsonObject> response) {
                JsonObject body = response.body();
                if (!response.isSuccessful() || body == null) {
                    cb.onError(response.code(), "HTTP " + response.code());
                    return;
                }
                int code = body.has("code") ? body.get("code").getAsInt() : 0;
                if (code != 0) {
                    JsonElement msg = body.get("msg");
                    cb.onError(code, msg != null && !msg.isJsonNull() ? msg.getAsString() : null);
                    return;
                }
                JsonElement data = body.get("data");
                Map<String, Object> map = data != null && data.isJsonObject() ? GSON.fromJson(data, Map.class) : null;
                cb.onSuccess(map != null ? map : new HashMap<>());
            }

            @Override
            public void onFailure(Call<JsonObject> c, Throwable t) {
                cb.onError(-1, t.getMessage());
            }
        });
    }
}
