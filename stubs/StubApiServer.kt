package com.calbevan.aikeyboard.stubs

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.xml.parsers.DocumentBuilderFactory

/**
 * 替身服务器：代替真实的对话 API 服务器及其 AI 模型，只在本机开发和测试时使用。
 * 端口、路径前缀、app 密钥、AES 密钥/IV 和账号都读自应用的配置文件 src/main/res/values/api_config.xml；
 * 角色读自 stubs/personas.json。"模型"只是按角色语气引用原文拼出回复建议。
 *
 * POST token   校验账号，发放随机 Token
 * POST chat    校验 Token 与签名，解密请求，返回加密签名的 AIReplyData 回复
 * POST prompts 校验 Token 与签名，返回加密签名的角色列表
 */
class StubApiServer(projectDir: File = File(".")) {

    private val gson = Gson()
    private val config = readConfig(File(projectDir, "src/main/res/values/api_config.xml"))
    private val personas = gson.fromJson(File(projectDir, "stubs/personas.json").readText(), JsonArray::class.java)
    private val tokens = ConcurrentHashMap<String, Long>()
    private val baseUri = URI(config.getValue("api_base_url"))
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), baseUri.port), 0)

    init {
        val prefix = baseUri.path.trimEnd('/')
        server.createContext("$prefix/token") { exchange -> handle(exchange) { login(exchange) } }
        server.createContext("$prefix/chat") { exchange -> handle(exchange) { sealed(exchange, ::chat) } }
        server.createContext("$prefix/prompts") { exchange ->
            handle(exchange) { sealed(exchange) { JsonObject().apply { add("prompts", personas) } } }
        }
    }

    fun start(): StubApiServer = apply { server.start() }

    fun stop() = server.stop(0)

    private fun readConfig(file: File): Map<String, String> {
        val strings = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getElementsByTagName("string")
        return (0 until strings.length).associate { i ->
            strings.item(i).attributes.getNamedItem("name").nodeValue to strings.item(i).textContent
        }
    }

    // 任何未预料的异常都按服务端错误（500）返回
    private fun handle(exchange: HttpExchange, block: () -> Pair<Int, Any>) {
        val (status, body) = try {
            block()
        } catch (e: Exception) {
            500 to mapOf("code" to 500, "msg" to "服务端错误: ${e.message}")
        }
        val bytes = gson.toJson(body).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun readJson(exchange: HttpExchange): JsonObject =
        gson.fromJson(exchange.requestBody.readBytes().toString(Charsets.UTF_8), JsonObject::class.java)

    private fun login(exchange: HttpExchange): Pair<Int, Any> {
        val request = readJson(exchange)
        if (request.get("username")?.asString != config["api_username"] ||
            request.get("password")?.asString != config["api_password"]
        ) {
            return 401 to mapOf("detail" to "用户名或密码错误")
        }
        val token = UUID.randomUUID().toString()
        tokens[token] = System.currentTimeMillis() + TOKEN_TTL_SECONDS * 1000
        return 200 to mapOf("access_token" to token, "token_type" to "bearer", "expires_in" to TOKEN_TTL_SECONDS)
    }

    // 校验 Token 与签名、解密请求数据，再把处理结果加密签名后装进响应信封
    private fun sealed(exchange: HttpExchange, process: (JsonObject) -> JsonObject): Pair<Int, Any> {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val expiresAt = tokens[token]
        if (expiresAt == null || expiresAt < System.currentTimeMillis()) {
            return 401 to mapOf("detail" to "Token 无效或已过期")
        }
        val envelope = readJson(exchange)
        val time = envelope.get("time").asLong
        val data = envelope.get("data").asString
        if (sign(envelope.get("app_id").asString, time, data, envelope.get("ret").asString) != envelope.get("sign").asString) {
            return 200 to mapOf("code" to 1001, "msg" to "签名校验失败")
        }
        val request = gson.fromJson(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(data)).toString(Charsets.UTF_8), JsonObject::class.java)
        val result = Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(gson.toJson(process(request)).toByteArray()))
        val now = System.currentTimeMillis() / 1000
        val appId = config.getValue("api_app_id")
        val payload = mapOf("app_id" to appId, "time" to now, "data" to result, "sign" to sign(appId, now, result))
        return 200 to mapOf("code" to 0, "msg" to "ok", "payload" to payload)
    }

    /**
     * 替身"模型"：按 prompt_code 对应角色的开场与收尾语气，引用原文给出回应和追问；没有角色时不加语气
     */
    private fun chat(request: JsonObject): JsonObject {
        val code = request.get("prompt_code")?.asString
        val persona = personas.map { it.asJsonObject }.firstOrNull { it.get("code").asString == code }
        val opener = persona?.get("opener")?.asString ?: ""
        val closer = persona?.get("closer")?.asString ?: ""
        val text = request.get("content").asString.trim()
        val quote = if (text.length > 20) text.take(20) + "…" else text
        val question = text.endsWith("?") || text.endsWith("？")
        val suggestions = listOf(
            if (question) "${opener}「$quote」这个问题，我想一想再认真回答你$closer" to "回答"
            else "${opener}「$quote」，我明白你的意思了$closer" to "回应",
            "${opener}「$quote」具体是怎么回事？能多说一点吗$closer" to "追问"
        )
        val reply = mapOf(
            "persona" to persona?.get("name")?.asString,
            "scene" to if (question) "提问" else "陈述",
            "suggestions" to suggestions.map { (content, type) -> mapOf("content" to content, "type" to type) }
        )
        return JsonObject().apply { addProperty("reply", "```json\n${gson.toJson(reply)}\n```") }
    }

    private fun cipher(mode: Int): Cipher = Cipher.getInstance("AES/CBC/PKCS5Padding").apply {
        init(
            mode,
            SecretKeySpec(config.getValue("api_aes_key").toByteArray(), "AES"),
            IvParameterSpec(config.getValue("api_aes_iv").toByteArray())
        )
    }

    private fun sign(vararg parts: Any): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(config.getValue("api_app_secret").toByteArray(), "HmacSHA256"))
        return mac.doFinal(parts.joinToString("").toByteArray()).joinToString("") { "%02x".format(it) }
    }

    companion object {
        private const val TOKEN_TTL_SECONDS = 7200L
    }
}

/**
 * 单独启动替身服务器：mvn -q test-compile exec:java
 */
fun main() {
    StubApiServer().start()
    println("替身 API 服务器已启动（配置见 src/main/res/values/api_config.xml），Ctrl+C 结束")
}
