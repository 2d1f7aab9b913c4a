/*
 * Shows the personas cached in the local database, lets the user refresh them from the API, and
 * lets the user mark one as the default. onCreate binds the views and wires the sync button and
 * the adapter's callback. It then starts collecting the DAO's persona stream, which drives the
 * list and empty-view state for as long as lifecycleScope is active. Sync and set-default both
 * write to the same DAO, and neither calls the adapter directly. Set-default also records the
 * chosen code in the config repository.
 */
package com.calbevan.aikeyboard.ui

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.calbevan.aikeyboard.R
import com.calbevan.aikeyboard.CalbevanApplication
import com.calbevan.aikeyboard.data.local.PersonaEntity

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * 角色列表界面
 *
 * 功能：
 * 1. 显示缓存的角色列表
 * 2. 点击"同步角色"从 API 拉取角色列表
 * 3. 点击角色设置为默认
 */
class PersonaActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var syncButton: Button
    private lateinit var emptyView: TextView
    private lateinit var loadingView: ProgressBar
    /**
     * Created with the activity, before views exist, so it can be attached to the RecyclerView and
     * given its click callback in initViews.
     */
    private val adapter = PersonaAdapter()

    /**
     * Casts on every access, so it throws ClassCastException if the manifest's application class
     * is not CalbevanApplication.
     */
    private val app: CalbevanApplication
        get() = application as CalbevanApplication

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_persona)

        // 显示返回按钮
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        initViews()
        // Must run after initViews, because the collector writes to views that are lateinit until
        // then.
        loadPersonas()
    }

    private fun initViews() {
        syncButton = findViewById(R.id.btn_sync)
        recyclerView = findViewById(R.id.rv_personas)
        loadingView = findViewById(R.id.loading_view)
        emptyView = findViewById(R.id.tv_empty)

        // 设置 RecyclerView
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter

        // 同步按钮点击事件
        syncButton.setOnClickListener {
            syncPersonas()
        }

        // 角色适配器点击事件
        adapter.setOnSetDefaultClick { persona ->
            setDefaultPersona(persona)
        }
    }

    /**
     * 加载本地缓存的角色列表
     */
    private fun loadPersonas() {
        lifecycleScope.launch {
            // collect suspends for the activity's lifetime and handles every emitted list in turn.
            // An empty list only toggles visibility, so the adapter keeps its previous rows hidden
            // behind the empty view.
            app.database.personaDao().getAllPersonas().collect { personas ->
                if (personas.isEmpty()) {
                    emptyView.visibility = View.VISIBLE
                    recyclerView.visibility = View.GONE
                } else {
                    emptyView.visibility = View.GONE
                    recyclerView.visibility = View.VISIBLE
                    adapter.updatePersonas(personas)
                }
            }
        }
    }

    /**
     * 从 API 同步角色列表
     */
    private fun syncPersonas() {
        // Checked before launching, so an unconfigured app shows a toast without flashing the
        // spinner or disabling the button.
        if (!app.configRepository.isConfigured()) {
            Toast.makeText(this, "请先配置 API", Toast.LENGTH_SHORT).show()
            return
        }

        lifecycleScope.launch {
            try {
                loadingView.visibility = View.VISIBLE
                syncButton.isEnabled = false

                // 检查 Token 是否过期
                if (app.configRepository.isTokenExpired()) {
                    // 尝试用密码登录
                    val config = app.configRepository.getConfig()
                    // Re-login only happens when the stored token has expired. A fresh token is
                    // saved before getPrompts runs, so that call can use it.
                    val loginResult = app.apiRepository.login(config.username, config.password)
                    loginResult.onSuccess { tokenResponse ->
                        app.configRepository.saveToken(tokenResponse.accessToken, tokenResponse.expiresIn)
                    }.onFailure {
                        // Thrown inside the coroutine and caught by the generic catch below, so
                        // the user sees this fixed message instead of the login error.
                        throw Exception("Token 已过期，自动登录失败")
                    }
                }

                // 获取角色列表
                val result = app.apiRepository.getPrompts()
                // Turns a failed Result into an exception, so the failure takes the same catch
                // path as a login failure.
                val response = result.getOrThrow()

                // 保存到本地数据库
                val entities = response.prompts.map { persona ->
                    PersonaEntity(
                        code = persona.code,
                        name = persona.name,
                        isDefault = persona.isDefault
                    )
                }

                // Clears the table first, so personas that are no longer in the response do not
                // survive. The isDefault flags are taken from the server.
                app.database.personaDao().deleteAll()
                app.database.personaDao().insertAll(entities)

                Toast.makeText(this@PersonaActivity, "同步成功，共 ${entities.size} 个角色", Toast.LENGTH_SHORT).show()

            } catch (e: CancellationException) {
                // 界面销毁时的取消不是同步失败
                throw e
            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(this@PersonaActivity, "同步失败: ${e.message}", Toast.LENGTH_LONG).show()
            } finally {
                // Runs on success, failure and cancellation alike, so the button is never left
                // disabled after a sync attempt.
                loadingView.visibility = View.GONE
                syncButton.isEnabled = true
            }
        }
    }

    /**
     * 设置默认角色
     */
    private fun setDefaultPersona(persona: PersonaEntity) {
        lifecycleScope.launch {
            // 清除所有默认标记
            app.database.personaDao().clearAllDefaults()
            // 设置新默认
            app.database.personaDao().setDefault(persona.code)
            // 保存到配置
            app.configRepository.setDefaultPersona(persona.code)

            Toast.makeText(this@PersonaActivity, "已设置默认角色: ${persona.name}", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // Finishes this activity instead of following parent navigation, and returns true to mark
        // the event handled.
        finish()
        return true
    }
}
