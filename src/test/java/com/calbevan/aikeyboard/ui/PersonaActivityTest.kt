/*
 * Starts PersonaActivity through Robolectric and checks it against the Room persona cache, which
 * the tests write and read directly through the DAO. Sync runs against StubApiServer when it is
 * started. Outcomes are read from view visibility, the latest toast, the cache and the
 * calbevan_config preferences.
 */
package com.calbevan.aikeyboard.ui

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.calbevan.aikeyboard.CalbevanApplication
import com.calbevan.aikeyboard.R
import com.calbevan.aikeyboard.data.local.PersonaEntity
import com.calbevan.aikeyboard.stubs.StubApiServer
import com.calbevan.aikeyboard.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/**
 * 角色列表界面的各项功能：通过宿主启动的 Activity 和真实的视图点击
 */
@RunWith(RobolectricTestRunner::class)
class PersonaActivityTest {

    private val app = ApplicationProvider.getApplicationContext<CalbevanApplication>()
    private val dao = app.database.personaDao()

    /**
     * runBlocking bridges the suspend DAO call onto the test thread.
     */
    private fun cached() = runBlocking { dao.getAllPersonasList() }

    private fun start(): PersonaActivity = Robolectric.buildActivity(PersonaActivity::class.java).setup().get()

    /**
     * Matches by prefix because some toasts add a count, a name or an error message after the
     * fixed text.
     */
    private fun waitForToast(prefix: String) =
        waitUntil { ShadowToast.getTextOfLatestToast()?.startsWith(prefix) == true }

    @Test
    fun showsEmptyViewThenFollowsCache() {
        val activity = start()
        val list = activity.findViewById<RecyclerView>(R.id.rv_personas)
        // An empty cache shows the empty view and hides the list.
        waitUntil { activity.findViewById<View>(R.id.tv_empty).visibility == View.VISIBLE }
        assertEquals(View.GONE, list.visibility)

        runBlocking { dao.insertAll(listOf(PersonaEntity("a", "甲"), PersonaEntity("b", "乙"))) }
        // Rows written after start appear without any reload, so the activity follows the cache.
        waitUntil { list.visibility == View.VISIBLE && list.adapter!!.itemCount == 2 }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tv_empty).visibility)
    }

    @Test
    fun syncLogsInAndReplacesCache() {
        val server = StubApiServer().start()
        try {
            runBlocking { dao.insertAll(listOf(PersonaEntity("old", "旧角色", isDefault = true))) }
            start().findViewById<View>(R.id.btn_sync).performClick()
            // 3 is the number of personas the stub serves from stubs/personas.json.
            waitForToast("同步成功，共 3 个角色")
            assertEquals(setOf("warm", "business", "humor"), cached().map { it.code }.toSet())
            // The old default goes with the old rows; warm's flag comes from the synced data.
            assertEquals(listOf("warm"), cached().filter { it.isDefault }.map { it.code })
        } finally {
            server.stop()
        }
    }

    @Test
    fun syncFailureKeepsCache() {
        runBlocking { dao.insertAll(listOf(PersonaEntity("old", "旧角色"))) }
        // 替身服务器未启动，连接被拒绝
        start().findViewById<View>(R.id.btn_sync).performClick()
        waitForToast("同步失败: ")
        // A failed sync leaves the previous rows untouched.
        assertEquals(listOf("old"), cached().map { it.code })
    }

    @Test
    fun setDefaultLeavesOnlyThatPersonaDefault() {
        runBlocking { dao.insertAll(listOf(PersonaEntity("a", "甲", isDefault = true), PersonaEntity("b", "乙"))) }
        val list = start().findViewById<RecyclerView>(R.id.rv_personas)
        waitUntil { list.childCount == 2 }
        // Rows are found by name, not position, so the test does not depend on list order.
        val row = (0 until 2).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tv_persona_name).text == "乙" }
        row.findViewById<View>(R.id.btn_set_default).performClick()

        waitForToast("已设置默认角色: 乙")
        assertEquals(listOf("b"), cached().filter { it.isDefault }.map { it.code })
        val prefs = app.getSharedPreferences("calbevan_config", Context.MODE_PRIVATE)
        // Setting a default also stores its code under default_persona, the key that
        // ConfigRepository.setDefaultPersona writes.
        assertEquals("b", prefs.getString("default_persona", null))
    }
}
