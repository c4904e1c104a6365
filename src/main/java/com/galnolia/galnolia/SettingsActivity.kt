/*
 * Shows the stored device ID, copies it on tap, and sends an update command over TCP to a receiver
 * at a saved IP. onCreate stores the target_ip extra, if one is passed, into the same "app_config"
 * preferences that SplashActivity writes device_uuid into. The update button calls
 * checkReceiverUpdate. That method reads the saved IP back, writes one framed message on a
 * background thread, and reports the result through runOnUiThread.
 */
package com.galnolia.galnolia

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.net.Socket
import java.nio.ByteBuffer

class SettingsActivity : AppCompatActivity() {

    private val PREFS_NAME = "app_config"
    private val KEY_UUID = "device_uuid"

    private val KEY_LAST_IP = "last_ip"   // 首页输入的电视IP
    private val RECEIVER_PORT = 19968

    private lateinit var tvUuid: TextView
    private lateinit var tvUpdateStatus: TextView
    private lateinit var btnUpdateReceiver: Button
    private lateinit var btnBack: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        tvUuid = findViewById(R.id.tvUuid)
        tvUpdateStatus = findViewById(R.id.tvUpdateStatus)
        btnUpdateReceiver = findViewById(R.id.btnUpdateReceiver)
        btnBack = findViewById(R.id.btnBack)

        btnBack.setOnClickListener { finish() }

        // 用户进入设置页面时，把首页传来的电视IP保存
        val targetIp = intent.getStringExtra("target_ip") ?: ""
        // Only a non-empty extra overwrites the stored IP, so opening settings without one keeps
        // the last IP for checkReceiverUpdate.
        if (targetIp.isNotEmpty()) {
            getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                .edit()
                .putString(KEY_LAST_IP, targetIp)
                .apply()
        }

        // 显示设备ID
        val sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        // uuid is read once here, and the copy listener uses this captured value.
        val uuid = sp.getString(KEY_UUID, "") ?: ""
        if (uuid.isBlank()) {
            tvUuid.text = "尚未同意隐私协议"
        } else {
            tvUuid.text = uuid
        }

        // 点击复制
        tvUuid.setOnClickListener {
            // A blank ID means initUUID in SplashActivity has not run, which only happens after
            // consent is given.
            if (uuid.isBlank()) {
                Toast.makeText(this, "请先同意隐私协议", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            clipboard.setPrimaryClip(ClipData.newPlainText("device_uuid", uuid))
            Toast.makeText(this, "复制成功", Toast.LENGTH_SHORT).show()
        }

        // 检查电视更新
        btnUpdateReceiver.setOnClickListener {
            checkReceiverUpdate()
        }
    }

    private fun checkReceiverUpdate() {
        val sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)

        // 读取保存的电视IP
        val targetIp = sp.getString(KEY_LAST_IP, "") ?: ""
        if (targetIp.isEmpty()) {
            tvUpdateStatus.text = "状态：未连接电视，请先在首页输入电视IP"
            Toast.makeText(this, "请先在首页连接电视", Toast.LENGTH_SHORT).show()
            return
        }

        tvUpdateStatus.text = "状态：正在连接 $targetIp ..."
        // Disabled while the socket thread runs, so repeated taps cannot start parallel sends; the
        // success path and the failure path both re-enable it.
        btnUpdateReceiver.isEnabled = false

        // Android rejects socket I/O on the main thread, so the send runs on a plain Thread and
        // every view update goes back through runOnUiThread.
        Thread {
            try {
                Socket(targetIp, RECEIVER_PORT).use { socket ->
                    val data = "UPDATE_RECEIVER".toByteArray()
                    val out = socket.getOutputStream()

                    // Frame is a leading byte 0x02, then a 4-byte big-endian length (ByteBuffer's
                    // default order), then the payload; "UPDATE_RECEIVER" is 15 bytes, so the
                    // header bytes are 02 00 00 00 0F.
                    out.write(0x02)
                    out.write(ByteBuffer.allocate(4).putInt(data.size).array())
                    out.write(data)
                    out.flush()

                    // Success only means the bytes were written and flushed; no reply is read from
                    // the socket.
                    runOnUiThread {
                        btnUpdateReceiver.isEnabled = true
                        tvUpdateStatus.text = "状态：已发送更新指令"
                        Toast.makeText(this, "已通知电视端更新", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                // Any exception lands here, whether an unknown host, a refused connection or a
                // write error; a null message shows as "null".
                runOnUiThread {
                    btnUpdateReceiver.isEnabled = true
                    tvUpdateStatus.text = "状态：连接失败 - ${e.message}"
                    Toast.makeText(this, "连接电视失败", Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

}
