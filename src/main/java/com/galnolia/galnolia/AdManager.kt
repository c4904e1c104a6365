/*
 * Holds ad codes copied from an AppConfig and shows placeholder ads for the splash, banner and
 * video slots. Until updateConfig runs, every code is empty, so each show or load call skips
 * straight to its callback or does nothing. A slot is enabled only when its code is non-blank and
 * not "0". The splash placeholder covers the window for five seconds, and a tap or the end of the
 * timer removes it and calls onFinish.
 */
package com.galnolia.galnolia

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.CountDownTimer
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog

object AdManager {

    private const val TAG = "AdManager"

    // 广告代码，为空或 "0" 表示未启用
    var splashAdCode: String = ""  // 开屏广告
    var bannerAdCode: String = ""  // 横幅广告
    var videoAdCode: String = ""   // 视频广告

    /**
     * Overwrites all three codes on each call. A field missing from the config keeps AppConfig's
     * empty default, which disables that slot.
     */
    fun updateConfig(config: AppConfig) {
        // 开屏广告
        splashAdCode = config.splash_ad
        // 横幅广告
        bannerAdCode = config.banner_ad
        // 视频广告
        videoAdCode = config.video_ad

        Log.d(TAG, "广告配置更新: splash=$splashAdCode, banner=$bannerAdCode, video=$videoAdCode")
    }

    /**
     * 展示开屏广告
     */
    fun showSplashAd(context: Context, onFinish: () -> Unit) {
        if (!isSplashAdEnabled()) {
            onFinish()
            return
        }
        showSplashAdPlaceholder(context, onFinish)
    }

    fun isSplashAdEnabled(): Boolean {
        // The check is exact: "" and "0" are disabled, but " 0 " is enabled because it is not
        // blank and does not equal "0".
        return splashAdCode.isNotBlank() && splashAdCode != "0"
    }

    private fun showSplashAdPlaceholder(context: Context, onFinish: () -> Unit) {
        // A non-Activity context has no window to cover, so the callback runs at once.
        val activity = context as? Activity ?: run {
            onFinish()
            return
        }

        val root = activity.window.decorView as FrameLayout

        // Declared before the view so its listeners can cancel the timer. It stays null until the
        // timer is built below.
        var countDown: CountDownTimer? = null

        val view = TextView(context).apply {
            text = "广告展示中\n倒计时：5 秒\n点击任意位置跳过"
            gravity = Gravity.CENTER
            textSize = 22f
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.parseColor("#3F51B5"))
            setOnClickListener {
                countDown?.cancel()
                (parent as? ViewGroup)?.removeView(this)
                onFinish()
            }
            addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {}
                // A detach, for example when the activity is torn down, stops the timer. That path
                // never calls onFinish.
                override fun onViewDetachedFromWindow(v: View) {
                    countDown?.cancel()
                }
            })
        }

        root.addView(view, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ))

        // Runs for 5000 ms with a tick every 1000 ms. The label uses integer division, so 4995 ms
        // left shows as 4.
        countDown = object : CountDownTimer(5000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                view.text = "广告展示中\n倒计时：${millisUntilFinished / 1000} 秒\n点击任意位置跳过"
            }
            override fun onFinish() {
                (view.parent as? ViewGroup)?.removeView(view)
                // Invoke the outer callback, not this timer's own onFinish
                onFinish.invoke()
            }
        }.start()
    }

    /**
     * 加载横幅广告
     */
    fun loadBannerAd(context: Context, container: ViewGroup) {
        // Each call adds a new placeholder on top of any children the container already has.
        if (!isBannerAdEnabled()) return
        val placeholder = TextView(context).apply {
            text = "暂无广告接入"
            gravity = Gravity.CENTER
            textSize = 14f
            setTextColor(Color.parseColor("#999999"))
            setBackgroundColor(Color.parseColor("#EEEEEE"))
        }
        container.addView(placeholder, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))
    }

    fun isBannerAdEnabled(): Boolean {
        return bannerAdCode.isNotBlank() && bannerAdCode != "0"
    }

    /**
     * 展示视频广告
     */
    fun showVideoAd(context: Context, onFinish: () -> Unit) {
        if (!isVideoAdEnabled()) {
            onFinish()
            return
        }
        // Not cancelable, so the back key and outside taps cannot close it. onFinish runs only
        // from the button.
        AlertDialog.Builder(context)
            .setTitle("视频广告")
            .setMessage("暂无广告接入")
            .setPositiveButton("继续") { _, _ -> onFinish() }
            .setCancelable(false)
            .show()
    }

    fun isVideoAdEnabled(): Boolean {
        return videoAdCode.isNotBlank() && videoAdCode != "0"
    }
}
