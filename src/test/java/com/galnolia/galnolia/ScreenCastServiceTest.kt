package com.galnolia.galnolia

import android.Manifest
import android.app.Activity
import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.IAudioService
import android.media.MediaCodec
import android.media.MediaFormat
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import android.os.ServiceManager
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import java.io.File
import java.lang.reflect.Proxy
import java.net.Socket
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ScreenCastServiceTest {

    /** Test-only consent token, standing in for the system's screen-capture grant. */
    class FakeProjection : IMediaProjection.Stub() {
        /**
         * Set by start. endProjection and stop both call it to reach the service's
         * MediaProjection.Callback.
         */
        var callback: IMediaProjectionCallback? = null
        override fun start(callback: IMediaProjectionCallback) {
            this.callback = callback
        }
        override fun stop() {
            callback?.onStop()
        }
        /**
         * Audio is allowed so the playback capture config can be built from this projection.
         */
        override fun canProjectAudio() = true
        override fun canProjectVideo() = true
        override fun canProjectSecureVideo() = false
        /**
         * Virtual display flags are returned unchanged.
         */
        override fun applyVirtualDisplayFlags(flags: Int) = flags
        override fun registerCallback(callback: IMediaProjectionCallback) {}
        override fun unregisterCallback(callback: IMediaProjectionCallback) {}
        override fun getLaunchCookie(): ActivityOptions.LaunchCookie? = null
        override fun setLaunchCookie(cookie: ActivityOptions.LaunchCookie?) {}
        override fun getTaskId() = -1
        override fun setTaskId(id: Int) {}
        override fun isValid() = true
        override fun notifyVirtualDisplayCreated(displayId: Int) {}
    }

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * JUnit creates a new instance for each test, so each test gets its own projection and
     * callback.
     */
    private val projection = FakeProjection()
    private var receiver: StubProcess? = null

    @Before
    fun setUp() {
        // The two 64s are the shadow codec's input and output buffer sizes. The lambda passes each
        // input straight to output, so every queued frame comes out as one encoded buffer.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
            ShadowMediaCodec.CodecConfig(64, 64) { input, output -> output.put(input) })
    }

    @After
    fun tearDown() {
        // The receiver is stopped even after a failed assertion, and it is null in the
        // unreachable-receiver test.
        receiver?.stop()
    }

    /** The start intent that MainActivity sends once the capture prompt is granted. */
    private fun startIntent(audio: Boolean): Intent {
        // Granting RECORD_AUDIO makes the audio-on path skip the permission request and open the
        // capture prompt directly.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // This must match the address given to the receiver process.
        activity.findViewById<EditText>(R.id.etIp).setText("10.123.0.1")
        activity.findViewById<RadioButton>(if (audio) R.id.radioAudioOn else R.id.radioAudioOff).isChecked = true
        activity.findViewById<Button>(R.id.btnStart).performClick()
        val prompt = shadowOf(activity).nextStartedActivityForResult
        // getMediaProjection reads the projection binder from this extra of the result data.
        val grant = Intent().putExtras(Bundle().apply { putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, projection) })
        shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_OK, grant)
        // This is the intent MainActivity started after the grant, with its real action and
        // extras.
        return shadowOf(app).nextStartedService
    }

    /**
     * Flags 0 and start id 1 are passed to onStartCommand after onCreate.
     */
    private fun start(intent: Intent) = Robolectric.buildService(ScreenCastService::class.java, intent).create().startCommand(0, 1).get()

    /**
     * Returns the first file in the receiver's directory whose name has the given ending, or null.
     */
    private fun received(ending: String) = receiver!!.dir.listFiles { f -> f.name.endsWith(ending) }!!.firstOrNull()

    /** Ends the projection as the system does, and waits for the service to stop. */
    private fun endProjection(service: ScreenCastService) {
        projection.callback!!.onStop()
        // stopCast calls stopSelf, which the shadow records.
        waitFor { shadowOf(service).isStoppedBySelf }
    }

    @Test
    fun streamsEncodedFramesUntilProjectionEnds() {
        receiver = StubProcess("TvReceiver", "10.123.0.1")
        val service = start(startIntent(audio = false))
        // The display exists only after connect and codec start succeeded, so input can be queued
        // from here.
        waitFor { ReflectionHelpers.getField<Any?>(service, "virtualDisplay") != null }
        val codec = ReflectionHelpers.getField<MediaCodec>(service, "encoder")
        // Three 5-byte frames, 15 bytes in total, with the last byte counting 1 to 3.
        val frames = (1..3).map { byteArrayOf(0, 0, 0, 1, it.toByte()) }
        for (frame in frames) {
            // Input goes straight into the codec's buffers rather than through the surface. The
            // shadow codec then emits it.
            val index = codec.dequeueInputBuffer(1_000_000)
            codec.getInputBuffer(index)!!.put(frame)
            codec.queueInputBuffer(index, 0, frame.size, 0, 0)
        }
        // 3 frames of 5 bytes each give 15.
        waitFor { received(".h264")?.length() == 15L }
        endProjection(service)
        assertTrue(receiver!!.awaitLine("closed:").endsWith("video 3 frames 15 bytes, audio 0 frames 0 bytes, commands 0"))
        // The file holds the payloads joined together, without the type and length headers.
        assertArrayEquals(frames.reduce { a, b -> a + b }, received(".h264")!!.readBytes())
    }

    @Test
    fun streamsSoundWhenAudioOn() {
        // Every read waits 10 ms and then fills the whole request with 7.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
                Thread.sleep(10)
                data.fill(7, offset, offset + size)
                return size
            }
        })
        val original = ServiceManager.getService(Context.AUDIO_SERVICE)
        // Playback capture registers an audio policy with the system's audio service.
        val audioService = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IAudioService::class.java)) { _, method, _ ->
            if (method.name == "registerAudioPolicy") "policy"
            else if (method.returnType.isPrimitive && method.returnType != Void.TYPE) java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(method.returnType, 1), 0)
            else null
        } as IAudioService
        // The proxy answers registerAudioPolicy with a non-null value, primitive methods with that
        // type's zero value, and other methods with null. Clearing AudioManager's cached sService
        // makes the next lookup find the proxy.
        ShadowServiceManager.addBinderService(Context.AUDIO_SERVICE, IAudioService::class.java, audioService)
        ReflectionHelpers.setStaticField(AudioManager::class.java, "sService", null)
        try {
            receiver = StubProcess("TvReceiver", "10.123.0.1")
            val service = start(startIntent(audio = true))
            waitFor { (received(".pcm")?.length() ?: 0) > 0 }
            endProjection(service)
            // Every received sound byte must be the source's 7.
            assertTrue(received(".pcm")!!.readBytes().all { it == 7.toByte() })
        } finally {
            // The original audio binder is restored and the cache cleared again, so later tests
            // see the usual service.
            ShadowServiceManager.addBinderService(Context.AUDIO_SERVICE, IAudioService::class.java, IAudioService.Stub.asInterface(original))
            ReflectionHelpers.setStaticField(AudioManager::class.java, "sService", null)
        }
    }

    @Test
    fun unreachableReceiverStopsService() {
        // No receiver is started, so connect fails and the finally block stops the service.
        val service = start(startIntent(audio = false))
        waitFor { shadowOf(service).isStoppedBySelf }
        // The failure happens before the display is created, so the field stays null.
        assertNull(ReflectionHelpers.getField<Any?>(service, "virtualDisplay"))
        // stopCast closed the socket that was published before connect.
        assertTrue(ReflectionHelpers.getField<Socket>(service, "socket").isClosed)
    }
}
