/*
 * Provides a keyboard view that takes the first clipboard item as a message, sends it to a chat
 * API with an optional persona prompt code, and lists the returned suggestions so one can be typed
 * into the focused field or copied. Creating the view binds widgets and listeners, then loads
 * personas from the local database into a spinner. Showing the window rereads the clipboard,
 * repaints the status dot and reloads personas. Generation and persona loading run as coroutines
 * on a main-thread scope, with the database read moved to IO. Both coroutines share the clipboard
 * text, the persona selection and the last connection result.
 */
package com.calbevan.aikeyboard.ime

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.inputmethodservice.InputMethodService
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.calbevan.aikeyboard.R
import com.calbevan.aikeyboard.CalbevanApplication
import com.calbevan.aikeyboard.data.local.PersonaEntity

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AiInputMethodService : InputMethodService() {

    // UI 组件
    private lateinit var keyboardView: View
    /**
     * These lateinit views are assigned only in initViews, so any code that touches them,
     * including coroutine continuations, relies on onCreateInputView having run first.
     */
    private lateinit var statusIndicator: View
    private lateinit var personaSpinner: Spinner
    private lateinit var switchKeyboardButton: ImageButton
    private lateinit var clipboardTextView: TextView
    private lateinit var readClipboardButton: Button
    private lateinit var generateButton: Button
    private lateinit var clearButton: Button
    private lateinit var loadingView: ProgressBar
    private lateinit var suggestionsRecyclerView: RecyclerView

    // 适配器
    private val suggestionsAdapter = SuggestionsAdapter()

    // 数据
    private val personas = mutableListOf<PersonaEntity>()
    /**
     * Text last taken from the clipboard; an empty string means nothing usable is loaded, and
     * generateReplies then stops before any network work.
     */
    private var currentClipboardContent: String = ""
    /**
     * Code of the persona chosen in the spinner, or null; it survives reloads of the persona list
     * unless it equals the previous default code (see updatePersonaSpinner).
     */
    private var selectedPersonaCode: String? = null
    /**
     * Code of the default persona seen at the last spinner rebuild, used there to tell a
     * deliberate choice apart from the default the spinner picked on its own.
     */
    private var defaultPersonaCode: String? = null
    /**
     * Result of the most recent generation, kept so updateConnectionStatus can repaint the
     * indicator without a new request.
     */
    private var connectionOk: Boolean = true
    /**
     * Incremented once per generation that gets past the token check, so two session ids built in
     * the same millisecond still differ.
     */
    private var requestCounter: Int = 0

    // 协程作用域
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /**
     * Cast on every access; if the application object is not a CalbevanApplication, the cast
     * throws ClassCastException.
     */
    private val app: CalbevanApplication
        get() = application as CalbevanApplication

    /**
     * Inflates with no parent, binds widgets, then starts the persona load; initViews has to come
     * first because the load ends by setting the spinner's adapter.
     */
    override fun onCreateInputView(): View {
        // 加载键盘布局
        keyboardView = layoutInflater.inflate(R.layout.keyboard_layout, null)

        // 初始化视图
        initViews()

        // 加载角色列表
        loadPersonas()

        return keyboardView
    }

    private fun initViews() {
        statusIndicator = keyboardView.findViewById(R.id.status_indicator)
        personaSpinner = keyboardView.findViewById(R.id.persona_spinner)
        switchKeyboardButton = keyboardView.findViewById(R.id.btn_switch_keyboard)
        clipboardTextView = keyboardView.findViewById(R.id.tv_clipboard_content)
        readClipboardButton = keyboardView.findViewById(R.id.btn_read_clipboard)
        generateButton = keyboardView.findViewById(R.id.btn_generate)
        clearButton = keyboardView.findViewById(R.id.btn_clear)
        loadingView = keyboardView.findViewById(R.id.loading_view)
        suggestionsRecyclerView = keyboardView.findViewById(R.id.rv_suggestions)

        // 设置 RecyclerView
        suggestionsRecyclerView.layoutManager = LinearLayoutManager(this)
        // The same adapter instance is attached to each newly inflated list, so its current
        // suggestions carry over when the view is rebuilt.
        suggestionsRecyclerView.adapter = suggestionsAdapter

        // 设置点击事件
        readClipboardButton.setOnClickListener {
            readClipboard()
        }

        generateButton.setOnClickListener {
            generateReplies()
        }

        clearButton.setOnClickListener {
            clearContent()
        }

        // 切换键盘按钮
        switchKeyboardButton.setOnClickListener {
            switchToLastKeyboard()
        }

        // 设置适配器回调
        suggestionsAdapter.setOnItemClick { suggestion ->
            commitTextToApp(suggestion.content)
        }

        // Copying puts the suggestion on the clipboard, so the next onWindowShown reads it back as
        // the message and clears the list.
        suggestionsAdapter.setOnCopyClick { suggestion ->
            copyToClipboard(suggestion.content)
            Toast.makeText(this, "已复制", Toast.LENGTH_SHORT).show()
        }

        // Spinner 选择
        personaSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Positions index personas directly because updatePersonaSpinner builds the
                // adapter from the same list in the same order; the empty check avoids an index
                // error if a selection arrives with no personas.
                selectedPersonaCode = if (personas.isNotEmpty()) {
                    personas[position].code
                } else {
                    null
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                // 不做任何操作
            }
        }
    }

    override fun onWindowShown() {
        super.onWindowShown()
        Log.d("AiInputMethodService", "输入法窗口已显示")
        // 当输入法窗口显示时，自动读取剪贴板
        readClipboard()
        // Called without an argument, this repaints the last request's result; before any request
        // the indicator is green.
        updateConnectionStatus()
        // 刷新角色列表
        loadPersonas()
    }

    /**
     * 读取剪贴板
     */
    private fun readClipboard() {
        try {
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clipData = clipboard.primaryClip

            Log.d("AiInputMethodService", "尝试读取剪贴板，条目数: ${clipData?.itemCount ?: 0}")

            if (clipData != null && clipData.itemCount > 0) {
                // Only the first clip item is read; an item without text gives null, which becomes
                // an empty string and is reported as an empty clipboard.
                val text = clipData.getItemAt(0).text?.toString() ?: ""
                Log.d("AiInputMethodService", "剪贴板内容长度: ${text.length}")

                // An empty read leaves the previous message and suggestions in place; only new
                // non-empty text replaces them.
                if (text.isNotEmpty()) {
                    currentClipboardContent = text
                    clipboardTextView.text = text

                    // 清空之前的建议
                    suggestionsAdapter.clearSuggestions()
                } else {
                    Toast.makeText(this, "剪贴板为空", Toast.LENGTH_SHORT).show()
                }
            } else {
                Toast.makeText(this, "剪贴板为空", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e("AiInputMethodService", "读取剪贴板失败", e)
            Toast.makeText(this, "读取剪贴板失败: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * 生成回复
     */
    private fun generateReplies() {
        // Both checks run on the calling thread before the coroutine starts, so a failure here
        // never shows the loading view or touches the status dot.
        if (currentClipboardContent.isEmpty()) {
            Toast.makeText(this, "请先读取剪贴板内容", Toast.LENGTH_SHORT).show()
            return
        }

        // 检查配置
        if (!app.configRepository.isConfigured()) {
            Toast.makeText(this, "请先在主应用中配置 API", Toast.LENGTH_SHORT).show()
            return
        }

        scope.launch {
            try {
                Log.d("AiInputMethodService", "开始生成回复...")
                // Disabling the generate button while loading keeps a second tap from launching a
                // parallel request; the finally block re-enables it on every exit path, including
                // cancellation.
                showLoading(true)

                // 检查 token 是否过期
                if (app.configRepository.isTokenExpired()) {
                    Log.d("AiInputMethodService", "Token 已过期，尝试自动登录...")
                    // 检查保存的登录凭证
                    val config = app.configRepository.getConfig()

                    // 使用保存的凭证自动登录
                    val loginResult = app.apiRepository.login(config.username, config.password)

                    if (loginResult.isSuccess) {
                        val loginResponse = loginResult.getOrNull()!!
                        app.configRepository.saveToken(loginResponse.accessToken, loginResponse.expiresIn)
                        Log.d("AiInputMethodService", "自动登录成功")
                    } else {
                        throw Exception("登录失败，请检查用户名密码")
                    }
                }

                // 生成 session_id
                requestCounter++
                val deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"
                val timestamp = System.currentTimeMillis()
                // Example: with the counter at 3 and a timestamp of 5000, the id reads kb_
                // followed by the device id, then _5000_3.
                val sessionId = "kb_${deviceId}_${timestamp}_$requestCounter"

                // 调用 API（使用当前选中的角色）
                // The placeholder persona added when the list is empty uses code "default"; that
                // code and a missing selection both send a null prompt code, so no persona prompt
                // goes with the request.
                val promptCode = if (selectedPersonaCode != null && selectedPersonaCode != "default") {
                    selectedPersonaCode
                } else {
                    null
                }
                Log.d("AiInputMethodService", "调用 Chat API - content length: ${currentClipboardContent.length}, promptCode: $promptCode")
                val result = app.apiRepository.chat(currentClipboardContent, sessionId, promptCode)

                if (result.isSuccess) {
                    val response = result.getOrNull()!!
                    Log.d("AiInputMethodService", "API 返回成功，reply length: ${response.reply.length}")

                    // 解析回复
                    val aiReply = app.apiRepository.parseReply(response.reply)
                    Log.d("AiInputMethodService", "解析后得到 ${aiReply.suggestions.size} 条建议")

                    // An empty suggestion list only shows a toast; any earlier suggestions stay
                    // and the status dot keeps its previous colour.
                    if (aiReply.suggestions.isEmpty()) {
                        Toast.makeText(this@AiInputMethodService, "AI 未返回建议", Toast.LENGTH_SHORT).show()
                    } else {
                        // 更新适配器
                        suggestionsAdapter.updateSuggestions(aiReply.suggestions)
                        updateConnectionStatus(true)
                        Log.d("AiInputMethodService", "建议已显示")
                    }
                } else {
                    val error = result.exceptionOrNull()
                    Log.e("AiInputMethodService", "API 调用失败", error)
                    // 显示用户友好的错误信息
                    val errorMessage = error?.message ?: "未知错误"
                    // Checks run in order and the first match wins: a message containing both
                    // 服务端错误 and 401 shows the service-unavailable text.
                    val displayMessage = when {
                        errorMessage.contains("服务端错误") -> "服务暂时不可用，请稍后重试"
                        errorMessage.contains("401") -> "登录已过期，请重新登录"
                        errorMessage.contains("网络") || errorMessage.contains("Network") -> "网络连接失败，请检查网络"
                        errorMessage.contains("timeout") -> "请求超时，请重试"
                        else -> "生成失败，请重试"
                    }
                    Toast.makeText(this@AiInputMethodService, displayMessage, Toast.LENGTH_LONG).show()
                    updateConnectionStatus(false)
                }

            } catch (e: CancellationException) {
                // 服务销毁时的取消不是生成失败
                throw e
            } catch (e: Exception) {
                // Any other exception, including the failed re-login above, lands here; it is
                // matched by substring to one of three messages and marks the connection as
                // failed.
                e.printStackTrace()
                Log.e("AiInputMethodService", "生成失败", e)
                // 显示用户友好的错误信息
                val displayMessage = when {
                    e.message?.contains("网络") == true -> "网络连接失败"
                    e.message?.contains("登录") == true -> "登录失败，请重新登录"
                    else -> "生成失败，请重试"
                }
                Toast.makeText(this@AiInputMethodService, displayMessage, Toast.LENGTH_LONG).show()
                updateConnectionStatus(false)
            } finally {
                showLoading(false)
            }
        }
    }

    /**
     * 提交文字到外部应用
     */
    private fun commitTextToApp(text: String) {
        // currentInputConnection is null when no editor is bound, so the commit is skipped with a
        // toast instead.
        val inputConnection = currentInputConnection
        if (inputConnection != null) {
            // A newCursorPosition of 1 leaves the cursor just after the committed text, as if it
            // had been typed.
            inputConnection.commitText(text, 1)
            Toast.makeText(this, "已上屏", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(this, "无法输入文字", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * 复制到剪贴板
     */
    private fun copyToClipboard(text: String) {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("suggestion", text)
        clipboard.setPrimaryClip(clip)
    }

    /**
     * 清空内容
     */
    private fun clearContent() {
        // Clearing the stored text also makes generateReplies refuse until the clipboard is read
        // again.
        currentClipboardContent = ""
        clipboardTextView.text = ""
        suggestionsAdapter.clearSuggestions()
    }

    /**
     * 切换到上一个键盘
     */
    private fun switchToLastKeyboard() {
        try {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

            // 尝试切换到上一个输入法（使用窗口 token）
            try {
                // The token comes from the keyboard's own window; if it is missing, the switch
                // returns false or the call throws, control falls through to the system picker.
                val token = window?.window?.decorView?.windowToken
                if (token != null) {
                    val switched = imm.switchToLastInputMethod(token)
                    if (switched) {
                        Log.d("AiInputMethodService", "成功切换到上一个输入法")
                        return
                    }
                }
            } catch (e: Exception) {
                Log.w("AiInputMethodService", "switchToLastInputMethod 失败", e)
            }

            // 如果无法切换到上一个，显示输入法选择器
            Log.d("AiInputMethodService", "显示输入法选择器")
            // Reached only when the direct switch did not return early; a failure here goes to the
            // outer catch, which points the user to system settings.
            imm.showInputMethodPicker()

        } catch (e: Exception) {
            e.printStackTrace()
            Log.e("AiInputMethodService", "切换输入法失败", e)
            Toast.makeText(this, "无法切换输入法，请在系统设置中切换", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * 显示加载状态
     */
    private fun showLoading(show: Boolean) {
        loadingView.visibility = if (show) View.VISIBLE else View.GONE
        generateButton.isEnabled = !show
    }

    /**
     * 更新连接状态指示器
     */
    private fun updateConnectionStatus(success: Boolean = connectionOk) {
        // The result is stored before painting, so a later call with no argument repaints the same
        // colour: true gives green, false red.
        connectionOk = success
        val color = if (success) Color.GREEN else Color.RED
        statusIndicator.setBackgroundColor(color)
    }

    /**
     * 加载角色列表
     */
    private fun loadPersonas() {
        // Called from both onCreateInputView and onWindowShown; each run clears and refills
        // personas on the main thread after the IO read, so the last run to finish decides the
        // list.
        scope.launch {
            try {
                // 从数据库加载角色列表
                val personaList = withContext(Dispatchers.IO) {
                    app.database.personaDao().getAllPersonasList()
                }

                personas.clear()
                // An empty table still yields one placeholder persona, so the spinner is never
                // empty, and the placeholder's code default sends no prompt code.
                if (personaList.isEmpty()) {
                    // 如果数据库为空，添加默认角色
                    val defaultPersona = PersonaEntity(
                        code = "default",
                        name = "默认角色",
                        isDefault = true
                    )
                    personas.add(defaultPersona)
                } else {
                    personas.addAll(personaList)
                }

                updatePersonaSpinner()
                Log.d("AiInputMethodService", "已加载 ${personas.size} 个角色")
            } catch (e: CancellationException) {
                // 服务销毁时的取消不是加载失败
                throw e
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e("AiInputMethodService", "加载角色失败", e)
                // 添加默认角色
                personas.clear()
                personas.add(
                    PersonaEntity(
                        code = "default",
                        name = "默认角色",
                        isDefault = true
                    )
                )
                updatePersonaSpinner()
            }
        }
    }

    /**
     * 更新角色下拉框
     */
    private fun updatePersonaSpinner() {
        // Names are mapped in list order, keeping adapter positions aligned with personas indices
        // for the selection listener.
        val personaNames = personas.map { it.name }
        val adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_item,
            personaNames
        )
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        personaSpinner.adapter = adapter

        // 选择默认角色；用户另选的角色在重新加载后保留
        val defaultIndex = personas.indexOfFirst { it.isDefault }
        // This reads defaultPersonaCode before the next line overwrites it. Example: with personas
        // a (default) and b, picking b keeps b after a reload. If a stays selected and b is then
        // marked default in the database, the selection moves to b, because a matches the old
        // default code and is skipped.
        val chosenIndex = personas.indexOfFirst { it.code == selectedPersonaCode && it.code != defaultPersonaCode }
        defaultPersonaCode = personas.getOrNull(defaultIndex)?.code
        val index = if (chosenIndex >= 0) chosenIndex else defaultIndex
        // With no persona flagged default and no kept choice, index is -1, and this method sets
        // neither the spinner selection nor selectedPersonaCode.
        if (index >= 0) {
            personaSpinner.setSelection(index)
            selectedPersonaCode = personas[index].code
        }

        Log.d("AiInputMethodService", "下拉框已更新，共 ${personaNames.size} 个选项")
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the scope stops any generation or persona load still running, so they report
        // no error after the service is destroyed.
        scope.cancel()
    }
}
