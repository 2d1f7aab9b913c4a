/*
 * Client for the login, chat and prompt-sync endpoints of CalbevanApiService. Every call goes
 * through call(), which turns the Retrofit Response or an IO exception into a Result whose error
 * text carries keywords that callers match on. Chat and prompt requests are first serialised to
 * JSON, AES-CBC encrypted and HMAC-signed by seal(), then sent with the bearer token. The returned
 * envelope is checked and decrypted by open(). Keys, IV and app id are read from ConfigRepository
 * on every request. login does not store its token; the caller saves it in ConfigRepository, and
 * bearer() reads it from there.
 */
package com.calbevan.aikeyboard.data.repository

import android.util.Base64
import com.calbevan.aikeyboard.data.api.CalbevanApiService
import com.calbevan.aikeyboard.data.model.AIReplyData
import com.calbevan.aikeyboard.data.model.ChatRequest
import com.calbevan.aikeyboard.data.model.ChatResponse
import com.calbevan.aikeyboard.data.model.LoginRequest
import com.calbevan.aikeyboard.data.model.LoginResponse
import com.calbevan.aikeyboard.data.model.PromptsRequest
import com.calbevan.aikeyboard.data.model.PromptsResponse
import com.calbevan.aikeyboard.data.model.ReplySuggestion
import com.calbevan.aikeyboard.data.model.RequestEnvelope
import com.calbevan.aikeyboard.data.model.ResponseEnvelope
import com.google.gson.Gson
import com.google.gson.JsonParseException
import retrofit2.Response
import java.io.IOException
import java.io.InterruptedIOException
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * API 数据仓库
 * 登录、对话、话术同步；对话与话术的请求和响应都装在 AES 加密、HMAC 签名的信封里
 */
class ApiRepository(
    private val apiService: CalbevanApiService,
    private val configRepository: ConfigRepository
) {
    private val gson = Gson()

    suspend fun login(username: String, password: String): Result<LoginResponse> =
        call { apiService.login(LoginRequest(username, password)) }

    /**
     * Exceptions thrown by open, such as a non-zero envelope code or a bad signature, become
     * failed Results through mapCatching instead of escaping.
     */
    suspend fun chat(content: String, sessionKey: String, promptCode: String?): Result<ChatResponse> =
        call { apiService.chat(bearer(), seal(ChatRequest(content, sessionKey, promptCode))) }
            .mapCatching { open(it, ChatResponse::class.java) }

    suspend fun getPrompts(): Result<PromptsResponse> =
        call { apiService.getPrompts(bearer(), seal(PromptsRequest())) }
            .mapCatching { open(it, PromptsResponse::class.java) }

    /**
     * 解析 AI 回复：AIReplyData 的 JSON（可包在 ```json 代码块里）；不是这种 JSON 的文字整体作为一条建议
     */
    fun parseReply(reply: String): AIReplyData {
        val text = reply.trim()
        if (text.isEmpty()) return AIReplyData()
        // Takes the body of the first ``` fence, with or without a json tag, stopping at the next
        // fence. For prose, a newline, ```json, {...}, ``` the group is {...} plus its trailing
        // newline. Text with no fence is parsed whole.
        val json = Regex("```(?:json)?\\s*([\\s\\S]*?)```").find(text)?.groupValues?.get(1) ?: text
        return try {
            gson.fromJson(json, AIReplyData::class.java)
        } catch (e: JsonParseException) {
            // A parse error or a null from Gson both fall through to the fallback. It wraps the
            // whole trimmed reply, prose and fences included, as one suggestion; 晚点再聊 gives a
            // single suggestion with that content.
            null
        } ?: AIReplyData(suggestions = listOf(ReplySuggestion(text)))
    }

    private fun bearer() = "Bearer ${configRepository.getToken()}"

    // HTTP 错误与网络异常转成调用方按关键字匹配的错误信息
    private suspend fun <T> call(request: suspend () -> Response<T>): Result<T> = try {
        // The request runs inside the try, so connection failures raised while it executes are
        // caught below. Other exception types, including any thrown while sealing, propagate to
        // the caller.
        val response = request()
        val body = response.body()
        when {
            // A 2xx with no body is not success and falls to the last branch, so 204 gives 请求失败:
            // HTTP 204. A 401 gives 请求失败: HTTP 401, which callers detect by the 401 in the text.
            response.isSuccessful && body != null -> Result.success(body)
            response.code() >= 500 -> Result.failure(Exception("服务端错误: HTTP ${response.code()}"))
            else -> Result.failure(Exception("请求失败: HTTP ${response.code()}"))
        }
    } catch (e: InterruptedIOException) {
        // Socket timeouts are InterruptedIOExceptions, a subclass of IOException. This catch must
        // stay above the IOException one, or timeouts would be reported as 网络错误.
        Result.failure(Exception("请求超时: timeout", e))
    } catch (e: IOException) {
        Result.failure(Exception("网络错误: ${e.message}", e))
    }

    private fun seal(request: Any): RequestEnvelope {
        val config = configRepository.getConfig()
        val time = System.currentTimeMillis() / 1000
        val encrypted = cipher(Cipher.ENCRYPT_MODE, config).doFinal(gson.toJson(request).toByteArray())
        val data = Base64.encodeToString(encrypted, Base64.NO_WRAP)
        // A fresh random ret per request is part of the signature, so two envelopes with the same
        // data in the same second still sign differently.
        val ret = UUID.randomUUID().toString()
        return RequestEnvelope(config.appId, time, data, ret, sign(config, config.appId, time, data, ret))
    }

    private fun <T> open(envelope: ResponseEnvelope, type: Class<T>): T {
        val payload = envelope.payload
        if (envelope.code != 0 || payload == null) throw Exception(envelope.msg)
        val config = configRepository.getConfig()
        // The response signature covers appId, time and data only, without ret, unlike the request
        // signature. It is checked before anything is decrypted.
        if (sign(config, payload.appId, payload.time, payload.data) != payload.sign) {
            throw Exception("响应签名校验失败")
        }
        val json = cipher(Cipher.DECRYPT_MODE, config).doFinal(Base64.decode(payload.data, Base64.NO_WRAP))
        return gson.fromJson(String(json), type)
    }

    private fun cipher(mode: Int, config: ApiConfig): Cipher = Cipher.getInstance("AES/CBC/PKCS5Padding").apply {
        init(mode, SecretKeySpec(config.aesKey.toByteArray(), "AES"), IvParameterSpec(config.aesIv.toByteArray()))
    }

    // 十六进制 HMAC-SHA256，密钥为 appSecret，内容为各字段依次拼接
    private fun sign(config: ApiConfig, vararg parts: Any): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(config.appSecret.toByteArray(), "HmacSHA256"))
        // Parts are concatenated with no separator, numbers in decimal: appId a, time 100, data X
        // and ret r sign the bytes of a100Xr. Each MAC byte becomes two lowercase hex digits, 64
        // characters in all.
        return mac.doFinal(parts.joinToString("").toByteArray()).joinToString("") { "%02x".format(it) }
    }
}
