/*
 * Inflates three generated bindings from a StepActivity's inflater and checks that their fields
 * reach the right views of each layout.
 */
package com.galnolia.galnolia

import android.view.LayoutInflater
import android.widget.FrameLayout
import com.galnolia.galnolia.databinding.ActivityMainBinding
import com.galnolia.galnolia.databinding.ActivitySettingsBinding
import com.galnolia.galnolia.databinding.ActivityStepBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ViewBindingTest {

    @Test
    fun bindingsInflateTheirLayouts() {
        // The activity only serves as a themed context for the inflater.
        val activity = Robolectric.buildActivity(StepActivity::class.java).setup().get()
        val inflater = LayoutInflater.from(activity)
        val main = ActivityMainBinding.inflate(inflater)
        // The 2K radio button must sit directly inside the quality radio group.
        assertEquals(R.id.radioGroupQuality, main.radio2KQuality.parent.let { (it as android.view.View).id })
        assertEquals("开始投屏", main.btnStart.text)
        assertEquals(R.id.tvUuid, ActivitySettingsBinding.inflate(inflater).tvUuid.id)
        val parent = FrameLayout(activity)
        // Attaching to the new, empty FrameLayout makes the binding's root its first child.
        val step = ActivityStepBinding.inflate(inflater, parent, true)
        assertSame(parent.getChildAt(0), step.root)
        assertEquals(R.id.tvStepOfficialWeb, step.tvStepOfficialWeb.id)
    }
}
