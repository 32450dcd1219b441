/*
 * Runs the settings screen: it shows the signed-in user's email and the app's version name, wires
 * buttons that open web pages through jumpToWeb, and checks for a newer app build. The update
 * check starts in onCreate and completes asynchronously. Its result is compared with the installed
 * version code and with an ignored code kept in this activity's private preferences. The dialog it
 * may show lets the user open the download page, close the dialog, or record that build as
 * ignored.
 */
package io.vellatec.android

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import io.peltatia.android.App
import io.peltatia.android.utils.APIManager
import io.peltatia.android.utils.getVersionCode
import io.peltatia.android.utils.getVersionName
import org.jetbrains.anko.sdk27.coroutines.onClick

class SettingActivity : AppCompatActivity() {
    companion object {
        const val TAG = "SettingActivity"
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        val exitBtn = this.findViewById<ImageButton>(R.id.exitBtn)
        exitBtn.onClick { onBackPressed() }
        val user = App.instance.currentUser()
        val emailText = this.findViewById<TextView>(R.id.emailText)
        // Falls back to "--" when there is no current user or the user has no email.
        val email = user?.email ?: "--"
        emailText.text = email
        val versionText = this.findViewById<TextView>(R.id.versionText)
        val version = this.getVersionName()
        // Prefixes the version name, so a name of 2.3.1 is shown as V2.3.1.
        versionText.text = "V$version"

        val twitterBtn = this.findViewById<Button>(R.id.social_twitter)
        twitterBtn.onClick { jumpToWeb("https://twitter.com/example_account") }
        val telegramBtn = this.findViewById<Button>(R.id.social_telegram)
        telegramBtn.onClick { jumpToWeb("https://t.me/joinchat/EXAMPLE_INVITE") }
        val facebookBtn = this.findViewById<Button>(R.id.social_facebook)
        facebookBtn.onClick { jumpToWeb("https://www.facebook.com/example-page") }
        val whatsappBtn = this.findViewById<Button>(R.id.social_whatsapp)
        whatsappBtn.onClick { jumpToWeb("https://chat.whatsapp.com/EXAMPLE_INVITE") }
        val vellatecBtn = this.findViewById<ImageButton>(R.id.flahliteApp)
        // The locale from App fills the last path segment, so the page opens in the app's
        // language.
        vellatecBtn.onClick { jumpToWeb("https://product-a.example/${App.instance.locale()}") }
        val peltatiaBtn = this.findViewById<ImageButton>(R.id.peltatiaApp)
        peltatiaBtn.onClick { jumpToWeb("https://product-b.example/${App.instance.locale()}") }

        // getPreferences is scoped to this activity, so only this screen reads or writes the
        // ignored version.
        val sharedPreferences =  this.getPreferences(Context.MODE_PRIVATE)
        val ignoredVersionKey = "IGNORED_VERSION"
        APIManager.fetchUpdates()
                .subscribe({
                    val myVersionCode = getVersionCode()
                    // Defaulting to the installed code means that, while nothing has been ignored,
                    // the comparison below uses only the installed code.
                    val ignoredVersionCode = sharedPreferences.getInt(ignoredVersionKey, myVersionCode)
                    // With installed code 12 and ignored code 14, a remote 13 is skipped and a
                    // remote 15 prompts.
                    val newVersionCode = it.version.toInt()
                    // Only prompt for versions newer than both the installed and the ignored one,
                    // and never on this screen's window once it is destroyed
                    if (!isDestroyed && newVersionCode > Math.max(myVersionCode, ignoredVersionCode)) {
                        val builder = AlertDialog.Builder(this)

                        builder.setPositiveButton(R.string.update, { di, which -> this.jumpToWeb("https://product-a.example/${App.instance.locale()}/apps/android") })
                        builder.setNegativeButton(R.string.cancel, { di, which -> di.dismiss() })
                        // Storing the offered code raises the threshold, so neither this build nor
                        // any older one prompts again; commit writes the value synchronously.
                        builder.setNeutralButton(R.string.ignore, { di, which -> with (sharedPreferences.edit()) {
                            putInt(ignoredVersionKey, newVersionCode)
                            commit()
                        } })
                        builder.setTitle(R.string.newVersion)
                        builder.setMessage(R.string.newVersionHint)
                        val dialog = builder.create()
                        dialog?.show()
                    }
                }, { Log.e(TAG, "failed to get update due to $it") })
    }

    /**
     * Hands the URL to whatever activity handles ACTION_VIEW for that URI, such as a browser or
     * the service's own app.
     */
    fun jumpToWeb(url: String) {
        val i = Intent(Intent.ACTION_VIEW)
        val u = Uri.parse(url)
        i.data = u
        this.startActivity(i)
    }
}
