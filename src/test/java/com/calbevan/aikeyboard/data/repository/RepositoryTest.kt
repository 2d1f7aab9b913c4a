/*
 * Exercises the application's ApiRepository and ConfigRepository against StubApiServer on the
 * configured base URL. It covers a full login, chat and prompt round trip; the error text for 401,
 * a refused connection and 5xx; the token expiry arithmetic; and parseReply on fenced JSON, plain
 * text and blank input.
 */
package com.calbevan.aikeyboard.data.repository

import androidx.test.core.app.ApplicationProvider
import com.calbevan.aikeyboard.CalbevanApplication
import com.calbevan.aikeyboard.data.model.ReplySuggestion
import com.calbevan.aikeyboard.stubs.StubApiServer
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI

/**
 * 仓库层规则：加密签名信封往返、错误信息、Token 过期、回复解析
 */
@RunWith(RobolectricTestRunner::class)
class RepositoryTest {

    private val app = ApplicationProvider.getApplicationContext<CalbevanApplication>()
    private val api = app.apiRepository
    private val config = app.configRepository

    /**
     * The double !! makes the test throw if the chat unexpectedly succeeds or fails without a
     * message.
     */
    private fun chatError() = runBlocking { api.chat("在吗", "s1", null).exceptionOrNull()!!.message!! }

    @Test
    fun loginThenChatAndPromptsThroughSignedEnvelopes() = runBlocking {
        val server = StubApiServer().start()
        try {
            val account = config.getConfig()
            // A wrong password makes the stub answer 401, which call() reports as 请求失败: HTTP 401.
            assertTrue(api.login(account.username, "wrong").exceptionOrNull()!!.message!!.contains("401"))
            val login = api.login(account.username, account.password).getOrThrow()
            // chat and getPrompts read the token through bearer(), so it must be stored before
            // they run.
            config.saveToken(login.accessToken, login.expiresIn)

            val reply = api.chat("明天几点开会？", "s1", "business").getOrThrow().reply
            val suggestions = api.parseReply(reply).suggestions
            assertTrue(suggestions.size >= 2 && suggestions.all { it.content.startsWith("您好，「明天几点开会？」") })
            // The order is the one the stub serves from stubs/personas.json.
            assertEquals(listOf("warm", "business", "humor"), api.getPrompts().getOrThrow().prompts.map { it.code })
        } finally {
            server.stop()
        }
    }

    @Test
    fun failuresCarryTheMessagesCallersMap() {
        config.saveToken("not-issued", 3600)
        val server = StubApiServer().start()
        try {
            // A token the stub never issued is rejected with 401 before the envelope is read.
            assertTrue(chatError().contains("401"))
        } finally {
            server.stop()
        }
        // With the stub stopped the connection is refused, an IOException, so the text starts with
        // 网络错误.
        assertTrue(chatError().contains("网络"))

        val port = URI(config.getConfig().baseUrl).port
        // Binds the same loopback port as the configured base URL so the client reaches this
        // server, which answers every path with 502 and no body.
        val failing = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        failing.createContext("/") { it.sendResponseHeaders(502, -1); it.close() }
        failing.start()
        try {
            assertTrue(chatError().contains("服务端错误"))
        } finally {
            failing.stop(0)
        }
    }

    @Test
    fun tokenExpiresWithoutTokenAndAfterItsTime() {
        assertTrue(config.isTokenExpired())
        config.saveToken("t", 3600)
        assertFalse(config.isTokenExpired())
        // Zero seconds stores the current time as the expiry, which already counts as expired.
        config.saveToken("t", 0)
        assertTrue(config.isTokenExpired())
    }

    @Test
    fun parseReplyReadsFencedJsonPlainTextAndBlank() {
        val fenced = api.parseReply("好的：\n```json\n{\"scene\":\"问候\",\"suggestions\":[{\"content\":\"你好\",\"type\":\"回应\"}]}\n```")
        assertEquals(listOf(ReplySuggestion("你好", "回应")), fenced.suggestions)
        assertEquals(listOf(ReplySuggestion("晚点再聊")), api.parseReply("晚点再聊").suggestions)
        assertTrue(api.parseReply("  ").suggestions.isEmpty())
    }
}
