/*
 * Launches SettingsActivity under Robolectric, with or without a target_ip extra, and checks what
 * it stores and shows. The "app_config" preferences carry last_ip and device_uuid between launches
 * within one test. The update button is checked end to end against a local listener on the
 * receiver port, including the exact command frame bytes.
 */
package com.galnolia.galnolia

import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Mode 0 is MODE_PRIVATE, and this is the same file the activity reads and writes.
     */
    private val prefs get() = app.getSharedPreferences("app_config", 0)

    private fun launch(ip: String? = null): SettingsActivity {
        // With ip null, the extra is stored as null.
        val intent = Intent(app, SettingsActivity::class.java).putExtra("target_ip", ip)
        return Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
    }

    private fun SettingsActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun keepsAddressAndCopiesDeviceId() {
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        val notAgreed = launch("10.123.0.1")
        // Launching with an address saves it as last_ip.
        assertEquals("10.123.0.1", prefs.getString("last_ip", null))
        assertEquals("尚未同意隐私协议", notAgreed.text(R.id.tvUuid))
        notAgreed.findViewById<TextView>(R.id.tvUuid).performClick()
        assertEquals("请先同意隐私协议", ShadowToast.getTextOfLatestToast())
        // Without device_uuid, the id cannot be copied, so the clipboard stays empty.
        assertNull(clipboard.primaryClip)

        // commit writes synchronously, so the next launch sees the id.
        prefs.edit().putString("device_uuid", "id-1").commit()
        val agreed = launch()
        // Launching without the extra keeps the stored address.
        assertEquals("10.123.0.1", prefs.getString("last_ip", null))
        assertEquals("id-1", agreed.text(R.id.tvUuid))
        agreed.findViewById<TextView>(R.id.tvUuid).performClick()
        assertEquals("id-1", clipboard.primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun updateReceiverSendsCommandFrame() {
        ServerSocket(19968, 50, InetAddress.getByName("10.123.0.1")).use { server ->
            val activity = launch("10.123.0.1")
            activity.findViewById<TextView>(R.id.btnUpdateReceiver).performClick()
            // The button stays disabled while the send runs, then is enabled again.
            assertFalse(activity.findViewById<TextView>(R.id.btnUpdateReceiver).isEnabled)
            // A scan probe from another test's MainActivity may connect first and send nothing.
            val frame = generateSequence { server.accept().use { it.getInputStream().readBytes() } }.first { it.isNotEmpty() }
            // Type 0x02, the length 15 as a big-endian int, then the 15 ASCII bytes of
            // UPDATE_RECEIVER.
            assertArrayEquals(byteArrayOf(2, 0, 0, 0, 15) + "UPDATE_RECEIVER".toByteArray(), frame)
            waitFor { activity.text(R.id.tvUpdateStatus) == "状态：已发送更新指令" }
            assertTrue(activity.findViewById<TextView>(R.id.btnUpdateReceiver).isEnabled)
        }
        val refused = launch()
        refused.findViewById<TextView>(R.id.btnUpdateReceiver).performClick()
        waitFor { refused.text(R.id.tvUpdateStatus).startsWith("状态：连接失败 - ") }
        assertTrue(refused.findViewById<TextView>(R.id.btnUpdateReceiver).isEnabled)
    }

    @Test
    fun updateWithoutAddressAsksForOne() {
        val activity = launch()
        activity.findViewById<TextView>(R.id.btnUpdateReceiver).performClick()
        // With no stored address, the prompt appears at once, without any connection attempt.
        assertEquals("状态：未连接电视，请先在首页输入电视IP", activity.text(R.id.tvUpdateStatus))
    }

    @Test
    fun backCloses() {
        val activity = launch()
        activity.findViewById<TextView>(R.id.btnBack).performClick()
        // The back button finishes the activity.
        assertTrue(activity.isFinishing)
    }
}
