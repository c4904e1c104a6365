/*
 * Runs StepActivity under Robolectric and checks that clicking the official-web text copies its
 * address to the clipboard and that Back finishes the activity.
 */
package com.galnolia.galnolia

import android.content.ClipboardManager
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StepActivityTest {

    @Test
    fun tapCopiesOfficialAddressAndBackCloses() {
        val activity = Robolectric.buildActivity(StepActivity::class.java).setup().get()
        activity.findViewById<TextView>(R.id.tvStepOfficialWeb).performClick()
        // If nothing was copied, primaryClip is null and the !! ends the test here.
        val clip = activity.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals("www.official-site.example", clip.getItemAt(0).text)
        activity.findViewById<TextView>(R.id.btnBack).performClick()
        assertTrue(activity.isFinishing)
    }
}
