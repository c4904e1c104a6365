/*
 * Runs a foreground service that casts the screen, and optionally the device's playback sound, to
 * a receiver over one TCP connection. On an ACTION_START intent it turns the granted capture
 * result into a MediaProjection and hands the work to a worker thread. The worker connects,
 * mirrors the screen through a virtual display into an AVC encoder's input surface, and forwards
 * each encoded buffer. When audio is on, a second thread reads captured PCM and writes it to the
 * same stream. Both threads poll the shared stopped flag, and any failure, the end of the
 * projection or onDestroy goes through stopCast.
 */
package com.galnolia.galnolia

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioPlaybackCaptureConfiguration
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import java.io.BufferedOutputStream
import java.io.DataOutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Streams the screen as H.264, and the device's sound as PCM when isAudioEnabled, to the receiver
 * at targetIp on port 19968. Every frame is one type byte, a 4-byte big-endian length, then the
 * payload, as SettingsActivity sends its command frame (0x02).
 */
class ScreenCastService : Service() {

    /**
     * These fields are static and shared with the activity that writes them. The service reads
     * targetIp and isAudioEnabled from here, and uses the size, rate and bitrate fields only when
     * the start intent lacks the matching extra.
     */
    companion object {
        private const val TAG = "ScreenCastService"
        private const val RECEIVER_PORT = 19968
        private const val CHANNEL_ID = "screen_cast"
        private const val NOTIFICATION_ID = 1
        private const val FRAME_VIDEO = 0x01   // H.264 Annex-B，含 SPS/PPS
        private const val FRAME_AUDIO = 0x03   // PCM 16位 48000Hz 立体声
        /**
         * One constant feeds both getMinBufferSize and the AudioFormat, so the computed buffer
         * size fits the format actually recorded.
         */
        private const val AUDIO_SAMPLE_RATE = 48000

        // MainActivity 在录屏授权前写入
        var targetIp = ""
        var isPortrait = false
        /**
         * Fallbacks for the width, height, fps and bitrate extras read in onStartCommand.
         */
        var targetWidth = 1920
        var targetHeight = 1080
        var targetFps = 25
        var targetBitrate = 3_500_000
        /**
         * Read on the worker thread when the cast starts, not taken from the intent.
         */
        var isAudioEnabled = false
    }

    /**
     * Set in onStartCommand and stopped in stopCast.
     */
    private var mediaProjection: MediaProjection? = null
    /**
     * Assigned on the worker thread and released in cast's finally block.
     */
    private var encoder: MediaCodec? = null
    private var virtualDisplay: VirtualDisplay? = null
    /**
     * Written by the worker thread and read by stopCast, which may run on the main thread or the
     * audio thread.
     */
    @Volatile private var socket: Socket? = null
    /**
     * Stays null until connect succeeds, so sendFrame drops frames until then.
     */
    private var output: DataOutputStream? = null
    /**
     * Only compareAndSet(false, true) writes this flag, so one service instance can cast once.
     * Both send loops poll it.
     */
    private val stopped = AtomicBoolean(false)

    /**
     * The service is driven only by start intents and cannot be bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Any other action returns before startForeground is called.
        if (intent?.action != "ACTION_START") return START_NOT_STICKY
        // Since Android 10 the projection may only be taken by a foreground service of this type.
        startForeground(NOTIFICATION_ID, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)

        val manager = getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        val data = intent.getParcelableExtra<Intent>("data")
        // A missing "data" extra leaves projection null, and the result code defaults to 0 when
        // absent.
        val projection = data?.let { manager.getMediaProjection(intent.getIntExtra("resultCode", 0), it) }
        if (projection == null) {
            // The notification is already showing at this point, so stopCast is needed to remove
            // it and stop the service.
            stopCast()
            return START_NOT_STICKY
        }
        mediaProjection = projection
        // Required before createVirtualDisplay since API 34; the end of the projection ends the cast.
        projection.registerCallback(object : MediaProjection.Callback() {
            override fun onStop() {
                stopCast()
            }
        }, Handler(Looper.getMainLooper()))

        // Extras win over the companion values. For example, the high-quality landscape start
        // carries 1920, 1080, 25 and 3_500_000.
        val width = intent.getIntExtra("width", targetWidth)
        val height = intent.getIntExtra("height", targetHeight)
        val fps = intent.getIntExtra("fps", targetFps)
        val bitrate = intent.getIntExtra("bitrate", targetBitrate)
        // The socket and codec work would block, so it runs off the main thread. The thread ends
        // once stopped is set or an exception is thrown.
        Thread { cast(projection, width, height, fps, bitrate) }.start()
        return START_NOT_STICKY
    }

    // 工作线程：连接接收端，编码并发送画面，直到停止或出错
    private fun cast(projection: MediaProjection, width: Int, height: Int, fps: Int, bitrate: Int) {
        try {
            val s = Socket()
            // The socket is published before connect, so stopCast can close it during the 3000 ms
            // wait. An unreachable receiver makes connect throw, and the finally block then tears
            // everything down.
            socket = s
            s.connect(InetSocketAddress(targetIp, RECEIVER_PORT), 3000)
            // Writes are buffered, so sendFrame must flush after each frame.
            output = DataOutputStream(BufferedOutputStream(s.getOutputStream()))

            // COLOR_FormatSurface means input comes from the surface, not from queued buffers.
            // KEY_I_FRAME_INTERVAL 1 asks for a key frame about every second.
            val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height).apply {
                setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
                setInteger(MediaFormat.KEY_BIT_RATE, bitrate)
                setInteger(MediaFormat.KEY_FRAME_RATE, fps)
                setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
            }
            val codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
            encoder = codec
            // MediaCodec requires this order: configure, then createInputSurface, then start.
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            val surface = codec.createInputSurface()
            codec.start()
            // The display has the same size as the encoder, and it mirrors the screen at the
            // device's density into the encoder's surface.
            virtualDisplay = projection.createVirtualDisplay("ScreenCast", width, height,
                resources.displayMetrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                surface, null, null)
            // Audio starts only after the video pipeline is running.
            if (isAudioEnabled) startAudio(projection)

            val info = MediaCodec.BufferInfo()
            while (!stopped.get()) {
                // The timeout is 10_000 microseconds, so the loop checks stopped at least every 10
                // ms. Negative indexes are status codes and are skipped. Codec-config buffers have
                // real indexes and are forwarded like frames.
                val index = codec.dequeueOutputBuffer(info, 10_000)
                if (index < 0) continue
                val buffer = codec.getOutputBuffer(index)!!
                // The bytes are copied out so the codec buffer can be released before the socket
                // write, which may block.
                val payload = ByteArray(info.size)
                // get fills the whole array starting at offset. For example, offset 0 and size 5
                // copy 5 bytes.
                buffer.position(info.offset)
                buffer.get(payload)
                codec.releaseOutputBuffer(index, false)
                // Zero-size buffers are dropped instead of being sent as empty frames.
                if (payload.isNotEmpty()) sendFrame(FRAME_VIDEO, payload)
            }
        } catch (e: Exception) {
            Log.e(TAG, "投屏中断", e)
        } finally {
            // Each release is null-safe, so a failure before the display or encoder existed skips
            // it. stopCast runs last.
            virtualDisplay?.release()
            encoder?.release()
            stopCast()
        }
    }

    // 通过同一录屏授权采集设备播放的声音
    private fun startAudio(projection: MediaProjection) {
        // Only playback with media, game or unknown usage is captured.
        val config = AudioPlaybackCaptureConfiguration.Builder(projection)
            .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
            .addMatchingUsage(AudioAttributes.USAGE_GAME)
            .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
            .build()
        // The recorder gets twice the minimum buffer, while each read asks for one minimum-sized
        // chunk.
        val bufferSize = AudioRecord.getMinBufferSize(AUDIO_SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT)
        val record = AudioRecord.Builder()
            .setAudioFormat(AudioFormat.Builder()
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setSampleRate(AUDIO_SAMPLE_RATE)
                .setChannelMask(AudioFormat.CHANNEL_IN_STEREO)
                .build())
            .setBufferSizeInBytes(bufferSize * 2)
            .setAudioPlaybackCaptureConfig(config)
            .build()
        Thread {
            try {
                // startRecording is inside the try, so a start failure also ends the whole cast.
                record.startRecording()
                val buffer = ByteArray(bufferSize)
                while (!stopped.get()) {
                    val n = record.read(buffer, 0, buffer.size)
                    // copyOf(n) sends just the bytes read, in a new array, because buffer is
                    // reused on the next read. Zero or negative results send nothing and the loop
                    // reads again.
                    if (n > 0) sendFrame(FRAME_AUDIO, buffer.copyOf(n))
                }
            } catch (e: Exception) {
                Log.e(TAG, "音频传输中断", e)
            } finally {
                record.release()
                // An audio failure stops the video as well.
                stopCast()
            }
        }.start()
    }

    /**
     * The frame layout is the type byte, then payload.size as a big-endian int, then the payload.
     * A 5-byte video payload goes out as 01 00 00 00 05 followed by the 5 bytes. A write failure
     * throws into the calling worker, which stops the cast.
     */
    private fun sendFrame(type: Int, payload: ByteArray) {
        val out = output ?: return
        // Video and audio threads share the socket, so each frame is written whole.
        synchronized(out) {
            out.writeByte(type)
            out.writeInt(payload.size)
            out.write(payload)
            out.flush()
        }
    }

    // Runs once, from whichever comes first: a socket or codec error, the projection's end, onDestroy.
    // The worker threads then leave their loops and release the encoder, display and recorder.
    private fun stopCast() {
        // Only the first caller gets past this check, so any thread may call stopCast any number
        // of times.
        if (!stopped.compareAndSet(false, true)) return
        try {
            // Closing the socket makes a pending connect or write throw in the worker. A failure
            // to close is ignored so teardown continues.
            socket?.close()
        } catch (e: Exception) {
        }
        // Stopping the projection fires onStop, which calls stopCast again and returns at the
        // guard.
        mediaProjection?.stop()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun buildNotification(): Notification {
        val manager = getSystemService(NotificationManager::class.java)
        // Android does not create a second channel when the same id is registered again.
        manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "投屏", NotificationManager.IMPORTANCE_LOW))
        return Notification.Builder(this, CHANNEL_ID)
            .setContentTitle("正在投屏")
            .setContentText("接收端：$targetIp")
            .setSmallIcon(android.R.drawable.ic_menu_share)
            .build()
    }

    override fun onDestroy() {
        // Covers the system destroying the service. If the cast already stopped, the call returns
        // at the guard.
        stopCast()
        super.onDestroy()
    }
}
