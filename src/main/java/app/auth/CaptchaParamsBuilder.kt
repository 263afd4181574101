/*
 * Turns a serialized captcha result into request fields, writing a group only when all its
 * required values are present. Groups are checked in a fixed order and each one writes
 * captchaProvider, so when several match, the last sets the provider while the earlier groups'
 * fields stay in body. Example: provider "builtin" with id and value plus all three challenge
 * fields ends with captchaProvider "geetest3", and captchaId and captchaValue are still present.
 */
package app.auth

import org.json.JSONObject

/**
 * 验证码透传字段拼装工具：把 captchaTicket（JSON 序列化形式）解码后填到请求 body 中。
 */
object CaptchaParamsBuilder {

    /**
     * 把 captchaTicket 解码出来的字段填到 body 中。
     *
     * @param body 待填充的请求体 Map。
     * @param captchaTicket 验证码组件回调透传过来的可序列化快照；空白或非 JSON 对象则直接 return，
     *                      即"未启用验证码"的兼容路径。
     */
    fun putCaptchaParams(body: MutableMap<String, Any>, captchaTicket: String) {
        // A blank string or non-object text leaves body untouched; this is the path used when no
        // captcha is in play.
        if (captchaTicket.isBlank()) return
        val json = captchaTicket.trim()
        if (!json.startsWith("{")) return
        try {
            val obj = JSONObject(captchaTicket)
            // optString returns an empty string for missing keys; ifBlank { null } turns those
            // into null so the all-present checks can test for null.
            val builtinId = obj.optString("captchaId").ifBlank { null }
            val builtinValue = obj.optString("captchaValue").ifBlank { null }
            val builtinProvider = obj.optString("captchaProvider").ifBlank { null }
            if (builtinProvider == "builtin" && builtinId != null && builtinValue != null) {
                body["captchaProvider"] = "builtin"
                body["captchaId"] = builtinId
                body["captchaValue"] = builtinValue
            }
            val gt3Challenge = obj.optString("geetestChallenge").ifBlank { null }
            val gt3Validate = obj.optString("geetestValidate").ifBlank { null }
            val gt3Seccode = obj.optString("geetestSeccode").ifBlank { null }
            // This group needs no provider tag, only its three fields.
            if (gt3Challenge != null && gt3Validate != null && gt3Seccode != null) {
                body["captchaProvider"] = "geetest3"
                body["geetestChallenge"] = gt3Challenge
                body["geetestValidate"] = gt3Validate
                body["geetestSeccode"] = gt3Seccode
            }
            val gt4LotNumber = obj.optString("gt4LotNumber").ifBlank { null }
            val gt4CaptchaOutput = obj.optString("gt4CaptchaOutput").ifBlank { null }
            val gt4PassToken = obj.optString("gt4PassToken").ifBlank { null }
            val gt4GenTime = obj.optString("gt4GenTime").ifBlank { null }
            if (gt4LotNumber != null && gt4CaptchaOutput != null && gt4PassToken != null && gt4GenTime != null) {
                body["captchaProvider"] = "geetest4"
                body["gt4LotNumber"] = gt4LotNumber
                body["gt4CaptchaOutput"] = gt4CaptchaOutput
                body["gt4PassToken"] = gt4PassToken
                body["gt4GenTime"] = gt4GenTime
            }
            // Either key name is accepted, with captchaVerifyParam taking precedence; writing also
            // requires the matching captchaProvider tag.
            val aliyunVerifyParam = obj.optString("captchaVerifyParam").ifBlank {
                obj.optString("aliyunCaptchaVerifyParam").ifBlank { null }
            }
            if (obj.optString("captchaProvider") == "aliyun" && aliyunVerifyParam != null) {
                body["captchaProvider"] = "aliyun"
                body["aliyunCaptchaVerifyParam"] = aliyunVerifyParam
            }
            if (obj.optString("captchaProvider") == "tencent-official") {
                // Here the ticket comes from captchaId and is written under both captchaId and
                // captchaTicket; the rand string is added only when non-empty.
                val ticket = obj.optString("captchaId").trim()
                val randStr = obj.optString("captchaRandStr").trim()
                if (ticket.isNotEmpty()) {
                    body["captchaProvider"] = "tencent-official"
                    body["captchaId"] = ticket
                    body["captchaTicket"] = ticket
                    if (randStr.isNotEmpty()) body["captchaRandStr"] = randStr
                }
            }
        } catch (e: Exception) {
            // 解析失败时忽略，不写入验证码字段，避免阻断主业务流程。
        }
    }
}
