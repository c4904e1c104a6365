/*
 * Tests startup through SplashActivity under Robolectric: the privacy dialog, the stored device
 * id, the config request, the notice and update dialogs, the splash ad, and the final hand-off to
 * MainActivity. A separate config API process is kept in the companion across tests and is cleared
 * before each one. Each test writes the JSON it should answer with into config.json in the API's
 * directory. Preferences in "app_config" carry privacy_agree and device_uuid, and helpers wait for
 * dialogs or for MainActivity because the request runs in the background.
 */
package com.galnolia.galnolia

import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Looper
import android.widget.FrameLayout
import android.widget.TextView
import com.google.gson.Gson
import java.io.File
import java.time.Duration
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

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    companion object {
        // The config API stand-in; pom.xml points SplashActivity at this port.
        private var api: StubProcess? = null
    }

    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("app_config", 0)

    @Before
    fun setUp() {
        // The API process starts once and is reused. A test that stops it sets api to null, so the
        // next setUp starts a new one.
        api = api ?: StubProcess("ConfigApi", "18080", "config.json")
        api!!.clear()
        // AppConfig with empty codes, so ads from an earlier test do not carry over.
        AdManager.updateConfig(AppConfig(0, "", "", "", ""))
    }

    private fun serve(json: String) = File(api!!.dir, "config.json").writeText(json)

    /**
     * versionCode defaults to 1, which offers no update. With 2, the update dialog shows the
     * "修复问题" description.
     */
    private fun config(versionCode: Int = 1, msg: String = "", splash: String = "", banner: String = "", video: String = "") =
        Gson().toJson(AppConfig(versionCode, "1.1", "修复问题", "http://127.0.0.1/app.apk", "", msg, splash, banner, video))

    /**
     * Stores agreement and an id so the launch skips the privacy dialog.
     */
    private fun agreed(id: String = "kept-id") = prefs.edit().putBoolean("privacy_agree", true).putString("device_uuid", id).commit()

    /** Starts the app as the launcher does, from the manifest's MAIN/LAUNCHER activity. */
    private fun launch(): SplashActivity {
        val app = RuntimeEnvironment.getApplication()
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // Confirms the manifest's launcher entry is SplashActivity before starting it.
        assertEquals(SplashActivity::class.java.name, launcher.component!!.className)
        return Robolectric.buildActivity(SplashActivity::class.java, launcher).setup().get()
    }

    private fun awaitMain(activity: SplashActivity) {
        waitFor { activity.isFinishing }
        // nextStartedActivity must be MainActivity once the splash finishes.
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    private fun awaitDialog(message: String) = waitFor {
        // Waits for the newest dialog to be showing the given message text.
        latestDialog()?.run { isShowing && findViewById<TextView>(android.R.id.message)?.text == message } == true
    }

    @Test
    fun firstLaunchAgreeStoresIdAndRequestsConfig() {
        serve(config(banner = "b1", video = "v1"))
        val activity = launch()
        // The positive button is agree. It stores the flag and a new non-blank id.
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        assertTrue(prefs.getBoolean("privacy_agree", false))
        val id = prefs.getString("device_uuid", "")!!
        assertTrue(id.isNotBlank())
        val query = api!!.awaitLine("request:")
        // The request's query carries the version, the stored id and the build fingerprint.
        assertTrue(query, query.contains("v=1.0&appid=$id&deviceinfo=${Build.FINGERPRINT}"))
        awaitMain(activity)
        // Ad codes from the config reach AdManager.
        assertEquals("b1", AdManager.bannerAdCode)
        assertEquals("v1", AdManager.videoAdCode)
    }

    @Test
    fun refuseClosesAndPolicyOpensBrowser() {
        launch()
        // The neutral button opens the privacy policy in a browser.
        clickDialog(DialogInterface.BUTTON_NEUTRAL)
        val view = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://www.app-service.example/privacy.php?app=tt6tp", view.dataString)
        val activity = launch()
        // Refusing finishes the activity and stores no agreement.
        clickDialog(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(activity.isFinishing)
        assertFalse(prefs.getBoolean("privacy_agree", false))
    }

    @Test
    fun laterLaunchKeepsIdWithoutDialog() {
        serve(config())
        agreed()
        awaitMain(launch())
        // No dialog appears once agreement is stored, and the stored id is sent unchanged.
        assertNull(latestDialog())
        assertTrue(api!!.awaitLine("request:").contains("appid=kept-id&"))
        assertEquals("kept-id", prefs.getString("device_uuid", null))
    }

    @Test
    fun oldIdMovesOnlyWhenNoneStored() {
        serve(config())
        // An id in the older "tt6_config" file is copied over when "app_config" has none.
        val old = RuntimeEnvironment.getApplication().getSharedPreferences("tt6_config", 0)
        old.edit().putString("device_uuid", "old-id").commit()
        prefs.edit().putBoolean("privacy_agree", true).commit()
        launch()
        assertEquals("old-id", prefs.getString("device_uuid", null))
        assertTrue(api!!.awaitLine("request:").contains("appid=old-id&"))
        agreed("new-id")
        // Once "app_config" has its own id, that id wins over the old one.
        launch()
        assertEquals("new-id", prefs.getString("device_uuid", null))
    }

    @Test
    fun failedOrUnparseableAnswerGoesToMain() {
        agreed()
        serve("not json")
        awaitMain(launch())
        // Stopping the API makes the next request fail, and the activity still goes on to
        // MainActivity.
        api!!.stop()
        api = null
        awaitMain(launch())
    }

    @Test
    fun configWithoutNoticeAndAdFieldsGoesToMain() {
        agreed()
        // The JSON lacks msg and ad fields, so no notice shows and every ad check is false.
        serve("""{"version_code":1,"version":"1.0","update_desc":"","download_url":"","privacy_url":""}""")
        awaitMain(launch())
        assertNull(latestDialog())
        assertFalse(AdManager.isSplashAdEnabled() || AdManager.isBannerAdEnabled() || AdManager.isVideoAdEnabled())
    }

    @Test
    fun noticeShowsOncePerText() {
        agreed()
        serve(config(msg = "今晚维护"))
        val first = launch()
        awaitDialog("今晚维护")
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        awaitMain(first)
        val second = launch()
        // The same notice text is not shown again, so the first dialog stays the newest and is
        // hidden.
        awaitMain(second)
        assertFalse(latestDialog()!!.isShowing)
    }

    @Test
    fun higherVersionOffersUpdate() {
        agreed()
        serve(config(versionCode = 2))
        val update = launch()
        awaitDialog("修复问题")
        // Accepting the update opens the download URL and finishes without starting MainActivity.
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        val view = shadowOf(update).nextStartedActivity
        assertEquals("http://127.0.0.1/app.apk", view.dataString)
        assertTrue(update.isFinishing)
        assertNull(shadowOf(update).nextStartedActivity)
        val later = launch()
        awaitDialog("修复问题")
        // Declining the update goes on to MainActivity.
        clickDialog(DialogInterface.BUTTON_NEGATIVE)
        awaitMain(later)
    }

    @Test
    fun splashAdLeavesForMainOnTapOrCountdown() {
        agreed()
        serve(config(splash = "ad1"))
        for (tap in listOf(true, false)) {
            val activity = launch()
            val root = activity.window.decorView as FrameLayout
            // The ad view is the last child of the decor view, and its text starts with "广告展示中".
            waitFor { (root.getChildAt(root.childCount - 1) as? TextView)?.text?.startsWith("广告展示中") == true }
            assertNull(shadowOf(activity).peekNextStartedActivity())
            if (tap) root.getChildAt(root.childCount - 1).performClick()
            else shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
            awaitMain(activity)
        }
    }
}
