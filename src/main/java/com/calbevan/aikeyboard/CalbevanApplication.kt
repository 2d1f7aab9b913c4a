/*
 * Builds and holds the app-wide singletons: the Room database, the config store, the Retrofit API
 * service and the repository that combines the last two. Each is created lazily on first access
 * and then kept for the life of the process. The API service reads the saved config only once,
 * when it is first built. The repository's first access builds the service, and that build reads
 * the config store.
 */
package com.calbevan.aikeyboard

import android.app.Application
import androidx.room.Room
import com.calbevan.aikeyboard.data.api.CalbevanApiService
import com.calbevan.aikeyboard.data.local.AppDatabase
import com.calbevan.aikeyboard.data.repository.ApiRepository
import com.calbevan.aikeyboard.data.repository.ConfigRepository
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/**
 * Application 入口
 * 持有全局单例（DB、Retrofit、Repository）
 */
class CalbevanApplication : Application() {

    /**
     * Set in onCreate; reading it earlier throws UninitializedPropertyAccessException because it
     * is lateinit.
     */
    companion object {
        lateinit var instance: CalbevanApplication
            private set
    }

    // 数据库（懒加载）
    val database: AppDatabase by lazy {
        // The database file is named calbevan_db and is built on first access to this property.
        Room.databaseBuilder(
            applicationContext,
            AppDatabase::class.java,
            "calbevan_db"
        ).build()
    }

    // 配置仓库（懒加载）
    val configRepository: ConfigRepository by lazy {
        ConfigRepository(applicationContext)
    }

    // Retrofit 和 API Service（懒加载）
    val apiService: CalbevanApiService by lazy {
        // The lazy delegate runs createApiService once, so later config changes do not change the
        // base URL of this instance.
        createApiService()
    }

    // API 数据仓库
    val apiRepository: ApiRepository by lazy {
        // First access here also builds apiService and configRepository if they do not exist yet.
        ApiRepository(apiService, configRepository)
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    /**
     * 创建 Retrofit 服务
     */
    private fun createApiService(): CalbevanApiService {
        // Read once, during the first apiService access.
        val config = configRepository.getConfig()
        // Retrofit rejects a base URL whose path does not end in "/", so one is appended:
        // "host/v1" becomes "host/v1/". An empty URL uses the fixed local address.
        val baseUrl = if (config.baseUrl.isNotEmpty()) {
            var url = config.baseUrl
            if (!url.endsWith("/")) url += "/"
            url
        } else {
            "http://localhost/"
        }

        val logging = HttpLoggingInterceptor().apply {
            // DEBUG is false, so the level here is NONE.
            level = if (BuildConfig.DEBUG) {
                HttpLoggingInterceptor.Level.BODY    // 调试时：打印请求/响应完整内容（含 token）
            } else {
                HttpLoggingInterceptor.Level.NONE
            }
        }

        // callTimeout limits each whole call, including any connection retries, to 90 seconds.
        val okHttpClient = OkHttpClient.Builder()
            .addInterceptor(logging)
            .connectTimeout(30, TimeUnit.SECONDS)   // 连接超时 30s
            .readTimeout(60, TimeUnit.SECONDS)       // 读取超时 60s
            .writeTimeout(60, TimeUnit.SECONDS)      // 写入超时 60s
            .callTimeout(90, TimeUnit.SECONDS)       // 整体超时 90s
            .retryOnConnectionFailure(true)          // 连接失败时自动重试
            .build()

        val retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        // Relative paths such as "token" and "chat" resolve against baseUrl.
        return retrofit.create(CalbevanApiService::class.java)
    }

    /**
     * 空实现：已创建的 apiService 不会被重建
     */
    fun recreateApiService() {
    }
}
