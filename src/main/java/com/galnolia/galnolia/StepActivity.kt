package com.galnolia.galnolia

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

class StepActivity : AppCompatActivity() {

    /**
     * Plain host text with no scheme; it is copied exactly as written, so whatever it is pasted
     * into must add any scheme itself.
     */
    private val officialUrl = "www.official-site.example"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_step)

        val tvOfficial = findViewById<TextView>(R.id.tvStepOfficialWeb)
        val btnBack = findViewById<Button>(R.id.btnBack)

        // Tapping the site text copies officialUrl as plain text, replacing the current primary
        // clip, then shows a short toast; no browser is opened.
        tvOfficial.setOnClickListener {
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            clipboard.setPrimaryClip(ClipData.newPlainText("官网地址", officialUrl))
            Toast.makeText(this, "官网地址已复制", Toast.LENGTH_SHORT).show()
        }

        // finish() closes this screen and returns to the activity beneath it, without setting a
        // result.
        btnBack.setOnClickListener {
            finish()
        }
    }
}
