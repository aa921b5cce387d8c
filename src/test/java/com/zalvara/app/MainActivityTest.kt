/*
 * Starts MainActivity under Robolectric and polls until its text view is filled or 30 seconds
 * pass. It then checks the window title and the set of device lines.
 */
package com.zalvara.app

import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The start: MainActivity on the stand-in LAN (stubs/), its screen printed. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test fun listsTheLanDevices() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The activity's content view is the bare TextView, so it is the first child of the
        // content frame.
        val tv = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as TextView
        val end = System.currentTimeMillis() + 30_000
        while (tv.text.isEmpty() && System.currentTimeMillis() < end) {
            // The scan posts its result through runOnUiThread. idle() runs that posted task, and
            // the sleep gives the worker thread time.
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100)
        }
        println(tv.text)
        assertEquals("ZalvaRa", activity.title.toString())
        // The lines are compared as a set because their order follows the iteration order of the
        // merged IP keys.
        assertEquals(setOf("10.77.0.2  客厅电视  Samsung", "10.77.0.3  Lily MacBook Pro  Apple",
            "10.77.0.4  财务部-PC  Dell", "10.77.0.5  TL-WR841N 无线路由器  TP-Link"), tv.text.lines().toSet())
    }
}
