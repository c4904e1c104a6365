/*
 * Collects cast settings from a form, looks for a receiver on the local subnet and passes a
 * screen-capture grant to ScreenCastService. A tap on start stores the entered IP in pendingIp and
 * may first show a video ad through AdManager. The audio choice then decides whether RECORD_AUDIO
 * is requested before the screen-capture prompt. startScreenCapture writes resolution, fps,
 * bitrate and flags into ScreenCastService's static fields, and onActivityResult reads them back
 * into the start intent, so those fields must be set before the capture result arrives. The subnet
 * scan runs on a thread pool kept in scanExecutor, which onDestroy stops.
 */
package com.galnolia.galnolia

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Paint
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.util.Collections
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

class MainActivity : AppCompatActivity() {

    /**
     * Request codes tell the screen-capture result apart from the audio-permission result in the
     * two callbacks below.
     */
    private val REQUEST_CODE_SCREEN = 1001
    private val REQUEST_CODE_AUDIO = 1002
    private val PRIVACY_URL = "https://www.vendor.example/privacy.php?app=screencast"
    private val MIIT_BEIAN_URL = "https://beian.miit.gov.cn/"
    /**
     * Port probed on every host during the scan; the first host that accepts a TCP connection on
     * it is taken as the receiver.
     */
    private val RECEIVER_PORT = 19968

    private var scanExecutor: ExecutorService? = null
    /**
     * Keeps the IP from the start tap so the permission callbacks, which get no IP argument, can
     * resume with startScreenCapture.
     */
    private var pendingIp: String? = null

    // UI组件
    private lateinit var etIp: EditText
    private lateinit var radioGroupQuality: RadioGroup
    private lateinit var radio2KQuality: RadioButton
    private lateinit var radioUltraQuality: RadioButton
    private lateinit var radioHighQuality: RadioButton
    private lateinit var radioLowQuality: RadioButton
    private lateinit var radioGroupOrientation: RadioGroup
    private lateinit var radioLandscape: RadioButton
    private lateinit var radioPortrait: RadioButton
    private lateinit var radioGroupAudio: RadioGroup
    private lateinit var radioAudioOn: RadioButton
    private lateinit var radioAudioOff: RadioButton
    private lateinit var btnStart: Button
    private lateinit var tvStatus: TextView
    private lateinit var tvVersion: TextView
    private lateinit var tvWebsite: TextView
    private lateinit var tvStepTip: TextView
    private lateinit var tvPrivacy: TextView
    private lateinit var btnSettings: TextView
    private lateinit var tvScanTip: TextView

    /**
     * Width and height are in landscape order, and startScreenCapture swaps them for portrait;
     * bitrate is in bits per second, matching the label (12_000_000 is 12Mbps).
     */
    data class QualityConfig(
        val width: Int,
        val height: Int,
        val fps: Int,
        val bitrate: Int,
        val label: String
    )

    /**
     * The keys must match the lookups in getSelectedQualityConfig, where a missing key makes the
     * !! throw.
     */
    private val qualityConfigs = mapOf(
        "2K" to QualityConfig(2560, 1440, 60, 12_000_000, "2K @ 60fps | 12Mbps"),
        "高" to QualityConfig(1920, 1080, 60, 8_000_000, "1080p @ 60fps | 8Mbps"),
        "中" to QualityConfig(1920, 1080, 25, 3_500_000, "1080p @ 25fps | 3.5Mbps"),
        "低" to QualityConfig(1280, 720, 25, 1_800_000, "720p @ 25fps | 1.8Mbps")
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        etIp = findViewById(R.id.etIp)
        radioGroupQuality = findViewById(R.id.radioGroupQuality)
        radio2KQuality = findViewById(R.id.radio2KQuality)
        radioUltraQuality = findViewById(R.id.radioUltraQuality)
        radioHighQuality = findViewById(R.id.radioHighQuality)
        radioLowQuality = findViewById(R.id.radioLowQuality)
        radioGroupOrientation = findViewById(R.id.radioGroupOrientation)
        radioLandscape = findViewById(R.id.radioLandscape)
        radioPortrait = findViewById(R.id.radioPortrait)
        radioGroupAudio = findViewById(R.id.radioGroupAudio)
        radioAudioOn = findViewById(R.id.radioAudioOn)
        radioAudioOff = findViewById(R.id.radioAudioOff)
        btnStart = findViewById(R.id.btnStart)
        tvStatus = findViewById(R.id.tvStatus)
        tvVersion = findViewById(R.id.tvVersion)
        tvWebsite = findViewById(R.id.tvWebsite)
        tvStepTip = findViewById(R.id.tvStepTip)
        tvPrivacy = findViewById(R.id.tvPrivacy)
        btnSettings = findViewById(R.id.btnSettings)
        tvScanTip = findViewById(R.id.tvScanTip)

        /**
         * The underline marks these three text views as tappable links.
         */
        tvStepTip.paintFlags = tvStepTip.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        tvPrivacy.paintFlags = tvPrivacy.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        tvWebsite.paintFlags = tvWebsite.paintFlags or Paint.UNDERLINE_TEXT_FLAG

        /**
         * getPackageInfo throws when the package name is not found, so the label falls back to an
         * unknown version.
         */
        try {
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            tvVersion.text = "版本：${pInfo.versionName}"
        } catch (e: Exception) {
            tvVersion.text = "版本：未知"
        }

        tvWebsite.setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle("备案查询")
                .setMessage("即将打开工信部备案查询官网，是否前往核验备案信息？")
                .setPositiveButton("确认") { _, _ ->
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(MIIT_BEIAN_URL)))
                }
                .setNegativeButton("取消", null)
                .show()
        }

        tvStepTip.setOnClickListener {
            startActivity(Intent(this, StepActivity::class.java))
        }

        tvPrivacy.setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle("跳转提示")
                .setMessage("即将打开隐私政策网页，是否继续？")
                .setPositiveButton("确认") { _, _ ->
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(PRIVACY_URL)))
                }
                .setNegativeButton("取消", null)
                .show()
        }

        btnSettings.setOnClickListener {
            val intent = Intent(this, SettingsActivity::class.java)
            // Passes the trimmed field text as it stands, which may be empty or the scan
            // placeholder text.
            intent.putExtra("target_ip", etIp.text.toString().trim())
            startActivity(intent)
        }

        /**
         * The scan fills etIp asynchronously and only replaces the placeholder text, so an IP the
         * user has typed is kept.
         */
        autoScanAndFillIp()

        // 加载Banner广告（仅开关打开时）
        setupBannerAd()

        btnStart.setOnClickListener {
            val targetIp = etIp.text.toString().trim()
            // Only empty input is rejected here; any other text goes on as the target IP.
            if (targetIp.isEmpty()) {
                Toast.makeText(this, "请输入接收端IP地址", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            pendingIp = targetIp

            // 开始投屏前展示视频广告（仅开关打开时）
            if (AdManager.isVideoAdEnabled()) {
                // The cast flow runs inside the ad callback, so casting starts only when AdManager
                // invokes it.
                AdManager.showVideoAd(this) {
                    startCastFlow(targetIp)
                }
            } else {
                startCastFlow(targetIp)
            }
        }
    }

    private fun setupBannerAd() {
        if (!AdManager.isBannerAdEnabled()) return
        // 创建Banner容器，固定高度60dp
        val bannerLayout = FrameLayout(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                dp2px(60f)
            )
        }
        // 插入到版本号所在布局中、版本号之前
        val rootView = tvVersion.parent as? android.view.ViewGroup
        if (rootView != null) {
            // Inserting at tvVersion's own index puts the banner directly above it and moves the
            // version label down one slot.
            val index = rootView.indexOfChild(tvVersion)
            rootView.addView(bannerLayout, index)
        } else {
            // fallback：添加到内容根布局
            val contentView = findViewById<android.view.ViewGroup>(android.R.id.content)
            contentView.addView(bannerLayout)
        }
        // 加载Banner广告
        AdManager.loadBannerAd(this, bannerLayout)
    }

    /**
     * dp转px
     */
    private fun dp2px(dp: Float): Int {
        val density = resources.displayMetrics.density
        // Example: 60dp at density 2.75 gives 165.0, and toInt truncates any fraction, so 165px.
        return (dp * density).toInt()
    }

    /**
     * 执行投屏核心流程
     */
    private fun startCastFlow(targetIp: String) {
        // With audio on, the permission check comes first; with audio off, the capture prompt is
        // shown at once.
        if (isAudioEnabled()) {
            checkAudioPermissionAndStart(targetIp)
        } else {
            startScreenCapture(targetIp)
        }
    }

    private fun getSelectedQualityConfig(): QualityConfig {
        // The first checked button wins, and the low preset is also returned when none of the
        // first three is checked.
        return when {
            radio2KQuality.isChecked -> qualityConfigs["2K"]!!
            radioUltraQuality.isChecked -> qualityConfigs["高"]!!
            radioHighQuality.isChecked -> qualityConfigs["中"]!!
            else -> qualityConfigs["低"]!!
        }
    }

    private fun isAudioEnabled(): Boolean {
        return radioAudioOn.isChecked
    }

    /** 检查录音权限并启动 */
    private fun checkAudioPermissionAndStart(targetIp: String) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED) {
            // Capture does not start here; it resumes from onRequestPermissionsResult or from the
            // rationale dialog's cancel button through pendingIp.
            requestAudioPermission()
        } else {
            startScreenCapture(targetIp)
        }
    }

    /** 请求录音权限 */
    private fun requestAudioPermission() {
        // Rationale is reported true after an earlier denial without "don't ask again", so the
        // explanation dialog is shown before asking again.
        if (ActivityCompat.shouldShowRequestPermissionRationale(
                this, Manifest.permission.RECORD_AUDIO)) {
            AlertDialog.Builder(this)
                .setTitle("需要录音权限")
                .setMessage("投屏需要录音权限来采集手机音频并传输到电视，请允许录音权限。")
                .setPositiveButton("去授权") { _, _ ->
                    ActivityCompat.requestPermissions(this,
                        arrayOf(Manifest.permission.RECORD_AUDIO), REQUEST_CODE_AUDIO)
                }
                .setNegativeButton("取消") { _, _ ->
                    Toast.makeText(this, "需要录音权限才能传输音频", Toast.LENGTH_SHORT).show()
                    // Turning audio off here makes startScreenCapture record isAudioEnabled as
                    // false, because it reads the radio button.
                    radioAudioOff.isChecked = true
                    pendingIp?.let { startScreenCapture(it) }
                }
                .show()
        } else {
            ActivityCompat.requestPermissions(this,
                arrayOf(Manifest.permission.RECORD_AUDIO), REQUEST_CODE_AUDIO)
        }
    }

    private fun startScreenCapture(targetIp: String) {
        ScreenCastService.targetIp = targetIp

        val qualityConfig = getSelectedQualityConfig()
        val isPortrait = radioPortrait.isChecked

        val finalWidth: Int
        val finalHeight: Int

        // Example: the 高 preset is 1920x1080, so portrait sends 1080x1920 and landscape sends
        // 1920x1080.
        if (isPortrait) {
            finalWidth = qualityConfig.height
            finalHeight = qualityConfig.width
        } else {
            finalWidth = qualityConfig.width
            finalHeight = qualityConfig.height
        }

        ScreenCastService.isPortrait = isPortrait
        ScreenCastService.targetWidth = finalWidth
        ScreenCastService.targetHeight = finalHeight
        ScreenCastService.targetFps = qualityConfig.fps
        ScreenCastService.targetBitrate = qualityConfig.bitrate
        // Read at call time, so after a denial that switched the radio off this is false.
        ScreenCastService.isAudioEnabled = isAudioEnabled()

        Log.d("MainActivity", "方向=${if (isPortrait) "竖屏9:16" else "横屏16:9"}, 最终分辨率=${finalWidth}x${finalHeight}, fps=${qualityConfig.fps}, bitrate=${qualityConfig.bitrate}")

        val mediaProjectionManager = getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        val intent = mediaProjectionManager.createScreenCaptureIntent()
        // The user's answer comes back in onActivityResult under REQUEST_CODE_SCREEN.
        startActivityForResult(intent, REQUEST_CODE_SCREEN)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_CODE_AUDIO) {
            // An empty grantResults array, which occurs when the request is interrupted, is
            // handled as a denial; either way capture continues, with or without audio.
            if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                tvStatus.text = "录音权限被拒绝，将仅传输画面"
                Toast.makeText(this, "录音权限被拒绝，将仅传输画面", Toast.LENGTH_SHORT).show()
                radioAudioOff.isChecked = true
                pendingIp?.let { startScreenCapture(it) }
            } else {
                tvStatus.text = "录音权限已获取"
                pendingIp?.let { startScreenCapture(it) }
            }
        }
    }

    /** 自动扫描局域网查找接收端并填入IP */
    private fun autoScanAndFillIp() {
        val localIp = getLocalIpAddress()
        // An empty string from getLocalIpAddress means no usable address, so a default IP is
        // filled in and the scan is skipped.
        if (localIp.isEmpty()) {
            etIp.setText("192.168.1.5")
            tvScanTip.text = "❌ 获取接收端局域网IP失败，请手动填写IP"
            tvScanTip.setTextColor(0xFFFF4444.toInt())
            return
        }

        val segment = localIp.substringBeforeLast('.') + "."
        etIp.setText("扫描接收端中...")
        tvScanTip.text = "⌛ 正在局域网扫描接收设备…"
        tvScanTip.setTextColor(0xFF666666.toInt())

        val found = AtomicBoolean(false)
        // Starts at the number of probe tasks, so the task that brings it to zero is the last one
        // to finish.
        val counter = AtomicInteger(254)
        // With 32 threads and a 300 ms connect timeout, 254 unanswered probes take about eight
        // rounds, roughly 2.4 seconds.
        val executor = Executors.newFixedThreadPool(32)
        scanExecutor = executor

        for (i in 1..254) {
            val ip = segment + i
            executor.execute {
                try {
                    // Returning early still runs the finally block, so the counter reaches zero
                    // even for skipped probes.
                    if (found.get()) return@execute
                    Socket().use { socket ->
                        socket.connect(InetSocketAddress(ip, RECEIVER_PORT), 300)
                        // compareAndSet lets only the first host that responds update the UI, even
                        // when several connect at the same time.
                        if (found.compareAndSet(false, true)) {
                            runOnUiThread {
                                // The UI changes only if the field still shows the placeholder, so
                                // text the user has entered is not overwritten.
                                if (etIp.text.toString() == "扫描接收端中...") {
                                    etIp.setText(ip)
                                    tvScanTip.text = "✅ 已发现接收端"
                                    tvScanTip.setTextColor(0xFF00AA00.toInt())
                                    Toast.makeText(this, "已自动发现接收端: $ip", Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    // 端口未开放或连接超时，忽略
                } finally {
                    // Runs for every probe whatever the outcome, so the "not found" message shows
                    // exactly once, after the last probe, and only if nothing was found.
                    val remaining = counter.decrementAndGet()
                    if (remaining == 0 && !found.get()) {
                        runOnUiThread {
                            if (etIp.text.toString() == "扫描接收端中...") {
                                etIp.setText("192.168.1.5")
                                tvScanTip.text = "❌ 未发现接收端，在接收设备安装接收端或手动输入IP"
                                tvScanTip.setTextColor(0xFFFF4444.toInt())
                            }
                        }
                    }
                }
            }
        }
        // shutdown stops new submissions but lets queued probes finish; onDestroy's shutdownNow
        // stops them if the activity goes away.
        executor.shutdown()
    }

    private fun getLocalIpAddress(): String {
        try {
            // Returns the first address that is not loopback or link-local and contains a dot
            // (IPv4), so interface order decides which one is used.
            val interfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
            for (intf in interfaces) {
                val addrs = Collections.list(intf.inetAddresses)
                for (addr in addrs) {
                    if (!addr.isLoopbackAddress && !addr.isLinkLocalAddress) {
                        val ip = addr.hostAddress ?: ""
                        if (ip.contains(".") && ip != "127.0.0.1") return ip
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // An empty string signals failure to autoScanAndFillIp, including when enumerating
        // interfaces throws.
        return ""
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The returned intent carries the projection grant; it is forwarded to the service
        // together with the settings startScreenCapture stored in the static fields.
        if (requestCode == REQUEST_CODE_SCREEN && resultCode == Activity.RESULT_OK && data != null) {
            tvStatus.text = "授权成功，投屏启动中"
            val serviceIntent = Intent(this, ScreenCastService::class.java)
            serviceIntent.action = "ACTION_START"
            serviceIntent.putExtra("resultCode", resultCode)
            serviceIntent.putExtra("data", data)
            serviceIntent.putExtra("width", ScreenCastService.targetWidth)
            serviceIntent.putExtra("height", ScreenCastService.targetHeight)
            serviceIntent.putExtra("fps", ScreenCastService.targetFps)
            serviceIntent.putExtra("bitrate", ScreenCastService.targetBitrate)
            serviceIntent.putExtra("isPortrait", ScreenCastService.isPortrait)
            ContextCompat.startForegroundService(this, serviceIntent)
        } else if (requestCode == REQUEST_CODE_SCREEN) {
            tvStatus.text = "录屏授权失败"
        }
    }

    override fun onDestroy() {
        // Stops probe tasks that are still queued or running so they do not post UI updates to a
        // destroyed activity.
        scanExecutor?.shutdownNow()
        super.onDestroy()
    }
}
