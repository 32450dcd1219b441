package io.vellatec.android

import android.view.View
import android.widget.TextView
import io.peltatia.android.App
import org.junit.Test

/**
 * The start command (see README): the app as its users start it, under Robolectric against the
 * stand-in back end. Set up is pressed, then the main screen is printed. Not part of the test run.
 */
class StartApp : JobTest() {
    @Test
    fun start() {
        idleUntil("the TXT host") { App.hostServer() == backEnd.data.host }
        val activity = setUpMain()
        fun text(id: Int) = activity.findViewById<TextView>(id).text
        println("API host: ${App.hostServer()}")
        println("Current server: ${text(R.id.current_server_name_text)}")
        println("Usage: ${text(R.id.usageText)} (${text(R.id.progressText)})")
        println("Speed: ${text(R.id.speedText)}")
        val list = rows(activity)
        for (i in 0 until list.childCount) {
            val row = list.getChildAt(i)
            fun cell(id: Int) = row.findViewById<TextView>(id).text
            val active = if (row.findViewById<View>(R.id.indicator).visibility == View.VISIBLE) "*" else " "
            println("$active ${cell(R.id.server_country_text)}  ${cell(R.id.server_name_text)}  ${cell(R.id.latency_text)}")
        }
    }
}
