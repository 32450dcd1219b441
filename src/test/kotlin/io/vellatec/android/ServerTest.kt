package io.vellatec.android

import android.view.View
import android.widget.TextView
import io.peltatia.android.model.Server
import io.peltatia.android.model.Setting
import io.peltatia.android.utils.Action
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ServerTest : JobTest() {
    @Test
    fun pickingARowMakesItTheCurrentServer() {
        val activity = setUpMain()
        click(rows(activity).getChildAt(1))
        assertEquals("Frankfurt 1", Server.current()!!.name)
        assertEquals("Frankfurt 1", activity.findViewById<TextView>(R.id.current_server_name_text).text.toString())
        val list = rows(activity)
        assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById<View>(R.id.indicator).visibility)
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById<View>(R.id.indicator).visibility)
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == Action.RELOAD })
    }

    @Test
    fun refreshRedrawsTheUsageBox() {
        val activity = setUpMain()
        backEnd.services.getValue(Setting.getInt("currentService")!!).usage = 512L * 1048576
        click(activity.findViewById(R.id.refresh_btn))
        val usage = activity.findViewById<TextView>(R.id.usageText)
        idleUntil("the new usage") { usage.text.toString() == "512 / 1024 MB" }
        assertEquals("50 %", activity.findViewById<TextView>(R.id.progressText).text.toString())
    }

    @Test
    fun aFailedUsageRefreshShowsAToast() {
        val activity = setUpMain()
        Setting.putString("host", "localhost:1")
        click(activity.findViewById(R.id.refresh_btn))
        idleUntil("the toast") { toast() == activity.getString(R.string.service_faild_to_refresh) }
        assertEquals("0 / 1024 MB", activity.findViewById<TextView>(R.id.usageText).text.toString())
    }

    @Test
    fun pingShowsEachServersLatency() {
        val activity = setUpMain()
        click(activity.findViewById(R.id.ping_btn))
        val list = rows(activity)
        for (i in 0 until list.childCount) {
            val latency = list.getChildAt(i).findViewById<TextView>(R.id.latency_text)
            idleUntil("row $i's latency") { Regex("\\d+ ms").matches(latency.text) }
        }
    }
}
