/*
 * Checks the first run. The host comes from the TXT record without any click, and the Set up
 * button fills the usage box and the server list. The loading dialog must belong to the screen
 * that shows it, and a failed request must bring back the set-up box. setUpMain leaves the list
 * with two rows, which the prefix check relies on.
 */
package io.vellatec.android

import android.content.ContextWrapper
import android.view.View
import android.widget.TextView
import io.peltatia.android.App
import io.peltatia.android.model.Server
import io.peltatia.android.model.Setting
import io.peltatia.android.utils.NotificationService
import io.peltatia.android.utils.SERVER_LOADED
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class SetUpTest : JobTest() {
    @Test
    fun startStoresTheHostFromTheTxtRecord() {
        // The host is looked up at start with no click; the test waits until it is stored under
        // the host setting.
        idleUntil("the TXT host") { Setting.getString("host") == "localhost" }
        assertEquals("localhost", App.hostServer())
    }

    @Test
    fun setUpShowsTheServiceServersAndUsage() {
        val activity = setUpMain()
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.setUpBox).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.serversHolder).visibility)
        // The new account starts at 0 of the 1024 MB cap, so the bar reads 0 %.
        assertEquals("0 / 1024 MB", activity.findViewById<TextView>(R.id.usageText).text.toString())
        assertEquals("0 %", activity.findViewById<TextView>(R.id.progressText).text.toString())
        assertTrue(shadowOf(ShadowDialog.getLatestDialog()).hasBeenDismissed())
        val row = rows(activity).getChildAt(0)
        assertEquals("NL", row.findViewById<TextView>(R.id.server_country_text).text.toString())
        assertEquals("Amsterdam 1", row.findViewById<TextView>(R.id.server_name_text).text.toString())
        // No ping has run yet, so the latency shows dashes; no server has been picked, so the
        // indicator is hidden.
        assertEquals("-- ms", row.findViewById<TextView>(R.id.latency_text).text.toString())
        assertEquals(View.INVISIBLE, row.findViewById<View>(R.id.indicator).visibility)

        // Another service's servers, whose id begins with this one's, stay out of the list.
        val other = "${Setting.getInt("currentService")}1 - 1 "
        // The other row's id is the current service id with a 1 appended, so it begins with the
        // same digits. A match on that prefix alone would take the row in, and the list must still
        // hold two rows after SERVER_LOADED.
        Realm.getDefaultInstance().executeTransaction {
            it.insertOrUpdate(Server().apply { newId = other; status = 1; name = "Other" })
        }
        NotificationService.post(SERVER_LOADED, true)
        assertEquals(2, rows(activity).childCount)
    }

    @Test
    fun aNewMainScreenShowsItsOwnLoadingDialog() {
        val first = Robolectric.buildActivity(MainActivity::class.java).setup()
        click(first.get().findViewById(R.id.setUpBtn))
        // The first screen is destroyed while its set-up may still be running. drop(1) skips the
        // one dialog it showed before that.
        first.pause().stop().destroy()
        val second = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        click(second.findViewById(R.id.setUpBtn))
        finishRequests()
        // Every dialog shown after the first screen is destroyed is the second screen's own.
        assertTrue(ShadowDialog.getShownDialogs().drop(1).all { (it.context as ContextWrapper).baseContext === second })
    }

    @Test
    fun failedSetUpShowsTheSetUpBoxAgain() {
        idleUntil("the TXT host") { Setting.getString("host") == "localhost" }
        // The host is overridden only after the TXT lookup stored it, so the lookup cannot write
        // over it before set-up runs.
        Setting.putString("host", "localhost:1")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        click(activity.findViewById(R.id.setUpBtn))
        idleUntil("the error toast") { toast() == activity.getString(R.string.networkErrorHint) }
        // After the error toast, the set-up box is shown again and the server list is hidden.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.setUpBox).visibility)
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.serversHolder).visibility)
    }
}
