/*
 * Drives MainActivity under Robolectric through its views and checks its toasts, status texts,
 * dialogs, started activities and services. It also checks the companion fields it writes on
 * ScreenCastService and AdManager. launch keeps the activity for the text, click and startCast
 * helpers. click idles the main looper so posted work and dialogs run before the assertions.
 * capturePrompt consumes the recorded activity-for-result, so each check sees the prompt of the
 * latest start.
 */
package com.galnolia.galnolia

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import android.os.Looper
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.RadioButton
import android.widget.TextView
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        // Tests assign AdManager codes directly, so the config is replaced with a default
        // AppConfig before each test.
        AdManager.updateConfig(AppConfig())
    }

    private fun launch(): MainActivity {
        // setup() takes the activity through create, start and resume.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        return activity
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun click(id: Int) {
        activity.findViewById<TextView>(id).performClick()
        // Runs tasks posted to the main looper, such as dialogs shown in response to the click.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun startCast(ip: String = "10.123.0.9") {
        activity.findViewById<EditText>(R.id.etIp).setText(ip)
        click(R.id.btnStart)
    }

    /**
     * "next" removes the entry, so a second call returns null until something else is started for
     * result.
     */
    private fun capturePrompt() = shadowOf(activity).nextStartedActivityForResult

    private fun assertCapturePrompt() {
        val manager = activity.getSystemService(MediaProjectionManager::class.java)
        // filterEquals compares action, data, type, component and categories but not extras.
        assertTrue(manager.createScreenCaptureIntent().filterEquals(capturePrompt()?.intent))
    }

    @Test
    fun showsVersionName() {
        launch()
        assertEquals("版本：1.0", text(R.id.tvVersion))
    }

    @Test
    fun scanFillsReceiverOrDefault() {
        // A listener on the receiver port lets the scan find 10.123.0.1. After use closes it, the
        // second launch finds nothing and the field falls back to the default address.
        ServerSocket(19968, 50, InetAddress.getByName("10.123.0.1")).use {
            launch()
            waitFor { text(R.id.etIp) == "10.123.0.1" }
            assertEquals("✅ 已发现接收端", text(R.id.tvScanTip))
        }
        launch()
        waitFor { text(R.id.etIp) == "192.168.1.5" }
        assertTrue(text(R.id.tvScanTip).startsWith("❌ 未发现接收端"))
    }

    @Test
    fun emptyAddressStartsNothing() {
        launch()
        startCast("")
        assertEquals("请输入接收端IP地址", ShadowToast.getTextOfLatestToast())
        // An empty address shows a toast and starts no capture prompt.
        assertNull(capturePrompt())
    }

    @Test
    fun videoAdComesBeforeCapturePrompt() {
        AdManager.videoAdCode = "v1"
        launch()
        startCast()
        // With a video ad code set, the prompt waits until the ad dialog's positive button is
        // pressed.
        assertNull(capturePrompt())
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        assertCapturePrompt()
    }

    @Test
    fun qualityAndOrientationGiveSizeFpsAndBitrate() {
        launch()
        // Each row is quality, orientation, width, height, fps and bitrate. Portrait swaps the
        // sides, as the 2K row gives 1440 by 2560.
        val cases = listOf(
            listOf(R.id.radio2KQuality, R.id.radioPortrait, 1440, 2560, 60, 12_000_000),
            listOf(R.id.radioUltraQuality, R.id.radioLandscape, 1920, 1080, 60, 8_000_000),
            listOf(R.id.radioHighQuality, R.id.radioLandscape, 1920, 1080, 25, 3_500_000),
            listOf(R.id.radioLowQuality, R.id.radioLandscape, 1280, 720, 25, 1_800_000))
        // Destructuring six values needs the component6 extension declared at the end of this
        // file.
        for ((quality, orientation, width, height, fps, bitrate) in cases) {
            activity.findViewById<RadioButton>(quality).isChecked = true
            activity.findViewById<RadioButton>(orientation).isChecked = true
            startCast()
            // Consuming the prompt here leaves the next iteration to see only its own prompt.
            assertCapturePrompt()
            // These fields must already be set when the prompt appears, before any service starts.
            assertEquals(listOf("10.123.0.9", width, height, fps, bitrate, orientation == R.id.radioPortrait),
                ScreenCastService.run { listOf(targetIp, targetWidth, targetHeight, targetFps, targetBitrate, isPortrait) })
        }
    }

    @Test
    fun captureResultStartsServiceOrSetsFailure() {
        launch()
        startCast()
        val prompt = capturePrompt()
        // Delivers the result to onActivityResult with the prompt's request code.
        shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_OK, Intent("grant"))
        val service = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals(ScreenCastService::class.java.name, service.component!!.className)
        assertEquals("ACTION_START", service.action)
        assertEquals(Activity.RESULT_OK, service.getIntExtra("resultCode", 0))
        assertEquals("grant", service.getParcelableExtra<Intent>("data")!!.action)
        // Without changes to the radios, the extras match the high-quality landscape row.
        assertEquals(listOf(1920, 1080, 25, 3_500_000), listOf("width", "height", "fps", "bitrate").map { service.getIntExtra(it, 0) })
        assertFalse(service.getBooleanExtra("isPortrait", true))
        assertEquals("授权成功，投屏启动中", text(R.id.tvStatus))

        startCast()
        // A cancelled prompt sets the failure status and starts no service.
        shadowOf(activity).receiveResult(capturePrompt().intent, Activity.RESULT_CANCELED, null)
        assertEquals("录屏授权失败", text(R.id.tvStatus))
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedService)
    }

    @Test
    fun audioPermissionGrantedOrDenied() {
        // With the permission already granted, choosing audio goes straight to the capture prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        launch()
        activity.findViewById<RadioButton>(R.id.radioAudioOn).isChecked = true
        startCast()
        assertCapturePrompt()
        assertTrue(ScreenCastService.isAudioEnabled)

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO)
        startCast()
        val request = shadowOf(activity).lastRequestedPermission
        // The permission request is itself recorded as an activity started for result with the
        // same code. Reading it here removes it, so the check at the end sees the capture prompt.
        assertEquals(request.requestCode, capturePrompt().requestCode)
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())
        // A denial switches the audio radio off and still opens the capture prompt, for picture
        // only.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("录音权限被拒绝，将仅传输画面", text(R.id.tvStatus))
        assertTrue(activity.findViewById<RadioButton>(R.id.radioAudioOff).isChecked)
        assertCapturePrompt()
        assertFalse(ScreenCastService.isAudioEnabled)
    }

    @Test
    fun audioRationaleCancelCastsPictureOnly() {
        // Making the rationale due turns the audio choice into a dialog first. Its negative button
        // casts picture only.
        shadowOf(RuntimeEnvironment.getApplication().packageManager)
            .setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true)
        launch()
        activity.findViewById<RadioButton>(R.id.radioAudioOn).isChecked = true
        startCast()
        clickDialog(DialogInterface.BUTTON_NEGATIVE)
        assertEquals("需要录音权限才能传输音频", ShadowToast.getTextOfLatestToast())
        assertCapturePrompt()
        assertFalse(ScreenCastService.isAudioEnabled)
    }

    @Test
    fun bannerGoesBeforeVersionWhenSet() {
        launch()
        val version = activity.findViewById<TextView>(R.id.tvVersion)
        val parent = version.parent as android.view.ViewGroup
        // With no banner code, the website link sits directly before the version text.
        assertEquals(R.id.tvWebsite, parent.getChildAt(parent.indexOfChild(version) - 1).id)

        AdManager.bannerAdCode = "b1"
        launch()
        val shown = activity.findViewById<TextView>(R.id.tvVersion)
        val root = shown.parent as android.view.ViewGroup
        val banner = root.getChildAt(root.indexOfChild(shown) - 1) as FrameLayout
        // 60 dp converted to pixels, truncated. At density 1.0 that is 60.
        assertEquals((60 * activity.resources.displayMetrics.density).toInt(), banner.layoutParams.height)
        assertEquals("暂无广告接入", (banner.getChildAt(0) as TextView).text)
    }

    @Test
    fun linksConfirmThenOpen() {
        launch()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Each link first asks for confirmation, and nothing is started until the positive button
        // is pressed.
        for ((link, url) in listOf(R.id.tvWebsite to "https://beian.miit.gov.cn/",
                R.id.tvPrivacy to "https://www.vendor.example/privacy.php?app=screencast")) {
            click(link)
            // peek leaves the list unchanged, unlike nextStartedActivity.
            assertNull(app.peekNextStartedActivity())
            clickDialog(DialogInterface.BUTTON_POSITIVE)
            val view = app.nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, view.action)
            assertEquals(url, view.dataString)
        }
        click(R.id.tvStepTip)
        assertEquals(StepActivity::class.java.name, app.nextStartedActivity.component!!.className)
        activity.findViewById<EditText>(R.id.etIp).setText("10.123.0.7")
        click(R.id.btnSettings)
        val settings = app.nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, settings.component!!.className)
        // The settings screen receives the address typed at that moment.
        assertEquals("10.123.0.7", settings.getStringExtra("target_ip"))
    }
}

/**
 * Kotlin's List defines component1 to component5, so the sixth is supplied here.
 */
private operator fun <T> List<T>.component6() = this[5]
