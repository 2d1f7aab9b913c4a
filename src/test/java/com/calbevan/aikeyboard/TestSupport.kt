/*
 * Helpers for Robolectric tests: a polling wait that also drains the main looper, and a manual
 * measure-and-layout for views not attached to a window.
 */
package com.calbevan.aikeyboard

import android.os.Looper
import android.view.View
import org.robolectric.Shadows.shadowOf

/**
 * 测试辅助：主线程协程只在主 Looper 空闲时运行，Room 与 OkHttp 在各自线程上；循环推进直到条件成立
 */
fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        // Throws IllegalStateException once timeoutMs has passed, but only after one more check of
        // the condition.
        check(System.currentTimeMillis() < deadline) { "等待超时" }
        Thread.sleep(20)
    }
}

// 没挂到窗口上的视图要手动测量布局，RecyclerView 才会创建条目
fun layout(view: View) {
    view.measure(
        View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST)
    )
    view.layout(0, 0, view.measuredWidth, view.measuredHeight)
}
