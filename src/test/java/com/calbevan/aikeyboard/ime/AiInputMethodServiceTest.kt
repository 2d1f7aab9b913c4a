/*
 * Drives AiInputMethodService the way the system would. Robolectric creates the service, the test
 * calls onCreateInputView, onWindowShown and bindInput, and it presses the real views of the
 * keyboard layout. StubApiServer runs for every test, so generating replies does a real login and
 * chat over loopback. The persona spinner is fed from the Room cache, which tests fill directly.
 * Results are read from the views, the clipboard, the bound EditText, the latest toast, and a
 * shadow that records picker requests.
 */
package com.calbevan.aikeyboard.ime

import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputBinding
import android.view.inputmethod.InputMethod
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.calbevan.aikeyboard.CalbevanApplication
import com.calbevan.aikeyboard.R
import com.calbevan.aikeyboard.data.local.PersonaEntity
import com.calbevan.aikeyboard.layout
import com.calbevan.aikeyboard.stubs.StubApiServer
import com.calbevan.aikeyboard.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowInputMethodManager
import org.robolectric.shadows.ShadowToast

/**
 * 键盘的各项功能：通过宿主创建的服务、系统会调用的回调和真实的视图点击
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AiInputMethodServiceTest.PickerRecordingShadow::class])
class AiInputMethodServiceTest {

    /** 记录输入法选择器是否被请求 */
    @Implements(InputMethodManager::class)
    class PickerRecordingShadow : ShadowInputMethodManager() {
        @Implementation
        fun showInputMethodPicker() {
            // Replaces the system call, so the test can see that the picker was requested without
            // any picker appearing.
            pickerShown = true
        }

        companion object {
            /**
             * Static, so its value outlives each test and must be reset before it is relied on.
             */
            var pickerShown = false
        }
    }

    private val app = ApplicationProvider.getApplicationContext<CalbevanApplication>()
    private val clipboard = app.getSystemService(ClipboardManager::class.java)
    private val server = StubApiServer()
    private lateinit var service: AiInputMethodService
    private lateinit var keyboard: View

    @Before
    fun setUp() {
        server.start()
        // create() runs onCreate. The input view is built by hand because nothing here asks the
        // service for it.
        service = Robolectric.buildService(AiInputMethodService::class.java).create().get()
        keyboard = service.onCreateInputView()
    }

    @After
    fun tearDown() = server.stop()

    private fun <T : View> find(id: Int): T = keyboard.findViewById(id)

    /**
     * The keyboard is never attached to a window, so it must be laid out before the list creates
     * any child rows.
     */
    private fun rows(): List<View> {
        layout(keyboard)
        val list = find<RecyclerView>(R.id.rv_suggestions)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun contents() = rows().map { it.findViewById<TextView>(R.id.tv_suggestion_content).text.toString() }

    private fun readAndGenerate(text: String) {
        clipboard.setPrimaryClip(ClipData.newPlainText("chat", text))
        find<View>(R.id.btn_read_clipboard).performClick()
        find<View>(R.id.btn_generate).performClick()
        // The chat reply arrives on network threads, so this polls, draining the main looper,
        // until the adapter has items.
        waitUntil { find<RecyclerView>(R.id.rv_suggestions).adapter!!.itemCount > 0 }
    }

    /**
     * Throws ClassCastException if the indicator background is anything other than a
     * ColorDrawable.
     */
    private fun indicatorColor() = (find<View>(R.id.status_indicator).background as ColorDrawable).color

    private fun insertPersonas() = runBlocking {
        // warm is stored as the default, so the spinner should preselect 温柔体贴.
        app.database.personaDao().insertAll(
            listOf(PersonaEntity("business", "专业商务"), PersonaEntity("warm", "温柔体贴", isDefault = true))
        )
    }

    @Test
    fun openFillsSpinnerFromCacheWithDefaultSelected() {
        val spinner = find<Spinner>(R.id.persona_spinner)
        // With an empty cache the spinner holds the single 默认角色 entry.
        waitUntil { spinner.adapter?.count == 1 }
        assertEquals("默认角色", spinner.selectedItem)

        insertPersonas()
        // Showing the window again reloads the personas from the cache, now two entries.
        service.onWindowShown()
        waitUntil { spinner.adapter?.count == 2 }
        assertEquals("温柔体贴", spinner.selectedItem)
    }

    @Test
    fun readClipboardShowsTextOrToastsWhenEmpty() {
        service.onWindowShown()
        // onWindowShown reads the clipboard itself; nothing has been copied yet, so it shows a
        // toast.
        assertEquals("剪贴板为空", ShadowToast.getTextOfLatestToast())

        clipboard.setPrimaryClip(ClipData.newPlainText("chat", "今晚一起吃饭吗？"))
        find<View>(R.id.btn_read_clipboard).performClick()
        assertEquals("今晚一起吃饭吗？", find<TextView>(R.id.tv_clipboard_content).text.toString())
    }

    @Test
    fun generateLogsInAndShowsSuggestions() {
        find<View>(R.id.btn_generate).performClick()
        // Pressing generate before any clipboard text has been read only shows a toast and sends
        // no request.
        assertEquals("请先读取剪贴板内容", ShadowToast.getTextOfLatestToast())

        readAndGenerate("今晚一起吃饭吗？")
        val texts = contents()
        // 默认角色不带 prompt_code，替身服务器回复时不加角色语气
        assertTrue(texts.size >= 2 && texts.all { it.startsWith("「今晚一起吃饭吗？」") })
        assertEquals(Color.GREEN, indicatorColor())
        // The token from the automatic login is now saved and not expired.
        assertFalse(app.configRepository.isTokenExpired())
    }

    @Test
    fun generateWithRejectedTokenToastsAndTurnsRed() {
        // This token is not expired locally but was never issued by the stub, so the chat fails
        // with 401, which the service shows as an expired login.
        app.configRepository.saveToken("not-issued", 3600)
        clipboard.setPrimaryClip(ClipData.newPlainText("chat", "在吗"))
        find<View>(R.id.btn_read_clipboard).performClick()
        find<View>(R.id.btn_generate).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "登录已过期，请重新登录" }
        assertEquals(Color.RED, indicatorColor())
    }

    @Test
    fun tappingSuggestionCommitsIt() {
        // Binding the EditText's input connection lets the service's commits land in a real
        // editor.
        val editor = EditText(app)
        (service.onCreateInputMethodInterface() as InputMethod)
            .bindInput(InputBinding(editor.onCreateInputConnection(EditorInfo()), null, 0, 0))
        readAndGenerate("明天见")
        val first = contents().first()
        rows().first().performClick()
        assertEquals(first, editor.text.toString())
        assertEquals("已上屏", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun copyPutsSuggestionOnClipboard() {
        readAndGenerate("明天见")
        val first = contents().first()
        rows().first().findViewById<View>(R.id.btn_copy).performClick()
        assertEquals(first, clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals("已复制", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun clearEmptiesTextAndSuggestions() {
        readAndGenerate("明天见")
        find<View>(R.id.btn_clear).performClick()
        assertEquals("", find<TextView>(R.id.tv_clipboard_content).text.toString())
        assertEquals(0, find<RecyclerView>(R.id.rv_suggestions).adapter!!.itemCount)
    }

    @Test
    fun switchWithoutPreviousKeyboardShowsPicker() {
        PickerRecordingShadow.pickerShown = false
        // Robolectric has no previous keyboard to switch to, so the button falls back to the
        // picker.
        find<View>(R.id.btn_switch_keyboard).performClick()
        assertTrue(PickerRecordingShadow.pickerShown)
    }

    @Test
    fun chosenPersonaShapesTheReply() {
        // setUp 中启动的角色加载要等主 Looper 空闲才运行，此时已能读到这里写入的角色
        insertPersonas()
        val spinner = find<Spinner>(R.id.persona_spinner)
        waitUntil { spinner.adapter?.count == 2 }
        // 用户在下拉框里选中"专业商务"
        spinner.setSelection(0)
        // The listener is called directly so the service records the choice without waiting for
        // the spinner to report it.
        spinner.onItemSelectedListener!!.onItemSelected(spinner, null, 0, 0)
        // 收起后再打开键盘会重新加载角色，用户的选择要保留
        val before = spinner.adapter
        service.onWindowShown()
        // A new adapter instance shows that the reload has finished.
        waitUntil { spinner.adapter !== before }
        assertEquals("专业商务", spinner.selectedItem)

        readAndGenerate("明天几点开会？")
        // The stub starts business replies with 您好，, so this shows that the chosen persona's code
        // was sent.
        assertTrue(contents().all { it.startsWith("您好，「明天几点开会？」") })
    }
}
