/*
 * Opens the settings screen the way the main screen does and checks the account email, the version
 * text, the link buttons, the exit button and the update offer. The update check starts with the
 * screen and shows an AlertDialog for a newer release. The neutral button stores that release
 * under IGNORED_VERSION, and a later screen must then show nothing.
 */
package io.vellatec.android

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import io.peltatia.android.App
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class SettingTest : JobTest() {
    private fun openSettings(): SettingActivity {
        val main = setUpMain()
        click(main.findViewById(R.id.settingBtn))
        // Reuses the intent that MainActivity started, so the settings screen gets the same extras
        // as in the app.
        val intent = shadowOf(main).nextStartedActivity
        return Robolectric.buildActivity(SettingActivity::class.java, intent).setup().get()
    }

    private fun opened(activity: SettingActivity, id: Int): String {
        click(activity.findViewById(id))
        // Each link button must start an ACTION_VIEW intent, and its data string is the link it
        // opens.
        return shadowOf(activity).nextStartedActivity.let { assertEquals(Intent.ACTION_VIEW, it.action); it.dataString!! }
    }

    @Test
    fun settingsShowTheAccountAndOpenTheLinks() {
        val activity = openSettings()
        assertEquals(app.currentUser()!!.email, activity.findViewById<TextView>(R.id.emailText).text.toString())
        assertEquals("V1.0", activity.findViewById<TextView>(R.id.versionText).text.toString())
        assertEquals("https://twitter.com/example_account", opened(activity, R.id.social_twitter))
        assertEquals("https://product-a.example/en-US", opened(activity, R.id.flahliteApp))
        assertEquals("https://product-b.example/en-US", opened(activity, R.id.peltatiaApp))
        click(activity.findViewById(R.id.exitBtn))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun leavingBeforeTheUpdateCheckEndsShowsNoDialog() {
        // Destroyed right after create, before the check can answer, the screen must leave no
        // dialog behind.
        Robolectric.buildActivity(SettingActivity::class.java).create().destroy()
        finishRequests()
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun aNewerReleaseOffersAnUpdateUntilIgnored() {
        val activity = openSettings()
        idleUntil("the update dialog") { ShadowDialog.getLatestDialog() is AlertDialog }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE))
        assertEquals("https://product-a.example/${App.instance.locale()}/apps/android",
            shadowOf(activity).nextStartedActivity.dataString)

        click(dialog.getButton(DialogInterface.BUTTON_NEUTRAL))
        // The neutral button stores release 2 as the ignored one in the activity's own
        // preferences.
        assertEquals(2, activity.getPreferences(Context.MODE_PRIVATE).getInt("IGNORED_VERSION", 0))
        ShadowDialog.reset()
        Robolectric.buildActivity(SettingActivity::class.java).setup()
        // Sleeps and then runs the looper once instead of calling idleUntil, because here the test
        // waits for a dialog not to appear.
        Thread.sleep(1500)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(ShadowDialog.getLatestDialog())
    }
}
