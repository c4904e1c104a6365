/*
 * Gates startup: it reads the installed version, copies a device UUID from older preferences, then
 * either shows a consent dialog or proceeds. Once consent is given, initUUID ensures an ID exists
 * and requestApiData fetches remote config asynchronously with OkHttp. judgeVersion then picks the
 * next step. It shows a notice once per distinct message, then an update prompt if the remote
 * version code is higher, otherwise a splash ad. Each path ends in jumpToMain or finish. Any fetch
 * or parse failure leaves appConfig null and skips straight to the main screen.
 */
package com.galnolia.galnolia

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import java.io.IOException
import java.util.UUID
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class SplashActivity : AppCompatActivity() {

    companion object {
        /**
         * Can be replaced by a JVM system property; later query parameters are appended with '&',
         * so the base must already hold a '?'.
         */
        private val API_URL_BASE = System.getProperty("galnolia.api_url", "https://www.app-service.example/api.php?app=tt6tp&key=YOUR_API_KEY&os=android")
        private const val FIX_PRIVACY_URL = "https://www.app-service.example/privacy.php?app=tt6tp"
        private const val SP_DEVICE_UUID = "device_uuid"
        private const val SP_PRIVACY_AGREE = "privacy_agree"
        private const val SP_LAST_MSG = "last_msg"
    }

    private lateinit var sp: SharedPreferences
    private val okHttpClient = OkHttpClient()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Written on OkHttp's callback thread and read in judgeVersion only after runOnUiThread; null
     * means the request or parsing failed.
     */
    private var appConfig: AppConfig? = null

    /**
     * Makes jumpToMain one-shot, so the ad callback and a dialog button cannot both start
     * MainActivity.
     */
    private var isJump = false
    private var localVersionCode = 0
    private var localVersionName = "1.0"
    private var deviceUUID = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        // Must run before migrateOldUuidIfNeed and checkPrivacyState, which both touch the
        // lateinit sp.
        sp = getSharedPreferences("app_config", Context.MODE_PRIVATE)
        getLocalAppVersionInfo()
        migrateOldUuidIfNeed() // 迁移旧UUID
        checkPrivacyState()
    }

    // -------------------------- 兼容：迁移旧版本UUID --------------------------
    private fun migrateOldUuidIfNeed() {
        // 读取旧版本存储的UUID
        val oldSp = getSharedPreferences("tt6_config", Context.MODE_PRIVATE)
        val oldUuid = oldSp.getString("device_uuid", null)

        // 如果 app_config 里没有，就把旧的迁移过来
        val currentUuid = sp.getString(SP_DEVICE_UUID, null)
        // Fills only an empty slot: an existing ID is never overwritten, and the old preferences
        // are left as they are.
        if (!oldUuid.isNullOrBlank() && currentUuid.isNullOrBlank()) {
            sp.edit().putString(SP_DEVICE_UUID, oldUuid).apply()
        }
    }

    // -------------------------- 本地版本号 --------------------------
    private fun getLocalAppVersionInfo() {
        try {
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            localVersionCode = packageInfo.versionCode
            localVersionName = packageInfo.versionName!!
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            // With a fallback of 0, any positive remote version_code triggers the update dialog.
            localVersionCode = 0
            localVersionName = "1.0"
        }
    }

    // -------------------------- UUID生成 --------------------------
    private fun initUUID() {
        // Reuses a stored or migrated ID and generates a random UUID only when blank, so the ID
        // stays stable across launches.
        deviceUUID = sp.getString(SP_DEVICE_UUID, "") ?: ""
        if (deviceUUID.isBlank()) {
            deviceUUID = UUID.randomUUID().toString()
            sp.edit().putString(SP_DEVICE_UUID, deviceUUID).apply()
        }
    }

    private fun getBuildFingerprint(): String {
        return Build.FINGERPRINT
    }

    // -------------------------- 请求 API --------------------------
    private fun requestApiData() {
        val deviceInfo = getBuildFingerprint()
        // deviceUUID must already be set; both callers run initUUID immediately before this.
        val url = "$API_URL_BASE&v=$localVersionName&appid=$deviceUUID&deviceinfo=$deviceInfo"

        val request = Request.Builder().url(url).get().build()
        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Leaves appConfig as it was (null on first use), so judgeVersion goes straight to
                // the main screen.
                runOnUiThread { judgeVersion() }
            }

            override fun onResponse(call: Call, response: Response) {
                // Read on OkHttp's worker thread, and non-2xx responses are parsed too; Gson
                // returns null for an empty body, which also leads to jumpToMain.
                val resultStr = response.body?.string() ?: ""
                try {
                    appConfig = Gson().fromJson(resultStr, AppConfig::class.java)
                    // AdManager receives the config only when parsing produced an object.
                    appConfig?.let { AdManager.updateConfig(it) }
                } catch (e: Exception) {
                    appConfig = null
                }
                runOnUiThread { judgeVersion() }
            }
        })
    }

    // --------------------------
    // 隐私检查（只有未同意才弹窗）
    // --------------------------
    private fun checkPrivacyState() {
        // A missing key counts as not agreed, so the first launch always shows the dialog.
        val agree = sp.getBoolean(SP_PRIVACY_AGREE, false)
        if (agree) {
            initUUID()
            requestApiData()
        } else {
            showPrivacyDialog()
        }
    }

    // --------------------------
    // 隐私弹窗
    // --------------------------
    private fun showPrivacyDialog() {
        AlertDialog.Builder(this)
            .setTitle("隐私政策提示")
            .setMessage(
                "TT6投屏需要收集局域网MAC地址、IP地址，用于局域网设备搜索、投屏通信与网络安全风控；\n" +
                        "部分第三方SDK会获取网络信息用于安全风控。\n" +
                        "使用本软件前，请您仔细阅读《隐私政策》。点击同意即可正常使用。"
            )
            .setPositiveButton("同意") { _, _ ->
                sp.edit().putBoolean(SP_PRIVACY_AGREE, true).apply()
                // Same order as the agreed branch in checkPrivacyState: the UUID is created only
                // after consent, then the config is fetched.
                initUUID()
                requestApiData()
            }
            .setNegativeButton("拒绝") { _, _ ->
                finish()
            }
            .setNeutralButton("查看隐私政策") { _, _ ->
                startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(FIX_PRIVACY_URL))
                )
            }
            .setCancelable(false)
            .show()
    }

    // --------------------------
    // 版本/公告判断
    // --------------------------
    private fun judgeVersion() {
        val config = appConfig ?: run {
            jumpToMain()
            return
        }

        val lastShowMsg = sp.getString(SP_LAST_MSG, "") ?: ""
        val currentMsg = config.msg
        // Shows the notice once per distinct text, because showMsgDialog saves it; stored "A" with
        // remote "A" skips it, while remote "B" shows it.
        if (currentMsg.isNotBlank() && currentMsg != lastShowMsg) {
            showMsgDialog(config)
            return
        }

        val remoteCode = config.version_code
        // Example: local 5 and remote 6 prompt for an update, while remote 5 or lower goes to the
        // splash ad.
        if (remoteCode > localVersionCode) {
            showUpdateDialog(config)
        } else {
            showSplashAdAndJump()
        }
    }

    // --------------------------
    // 公告弹窗
    // --------------------------
    private fun showMsgDialog(config: AppConfig) {
        // Saved before the dialog appears, so the same notice is not repeated even if the app is
        // closed with it open.
        sp.edit().putString(SP_LAST_MSG, config.msg).apply()

        AlertDialog.Builder(this)
            .setTitle("温馨提示")
            .setMessage(config.msg)
            .setPositiveButton("知道了") { _, _ ->
                if (config.version_code > localVersionCode) {
                    showUpdateDialog(config)
                } else {
                    showSplashAdAndJump()
                }
            }
            .setCancelable(false)
            .show()
    }

    // --------------------------
    // 显示开屏广告
    // --------------------------
    private fun showSplashAdAndJump() {
        // Navigation is left to the ad's completion callback.
        AdManager.showSplashAd(this) {
            jumpToMain()
        }
    }

    // --------------------------
    // 更新弹窗
    // --------------------------
    private fun showUpdateDialog(config: AppConfig) {
        AlertDialog.Builder(this)
            .setTitle("发现新版本 ${config.version}")
            .setMessage(config.update_desc)
            .setPositiveButton("立即更新") { _, _ ->
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(config.download_url)))
                // Finishes without opening MainActivity, so the app closes after handing the
                // download URL to a viewer.
                finish()
            }
            .setNegativeButton("稍后再说") { _, _ ->
                jumpToMain()
            }
            .setCancelable(false)
            .show()
    }

    // -------------------------- 跳转 --------------------------
    private fun jumpToMain() {
        // A second call becomes a no-op once navigation has started.
        if (isJump) return
        isJump = true
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    override fun onDestroy() {
        // Drops any callbacks still queued on mainHandler so none run after the activity is gone.
        mainHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
