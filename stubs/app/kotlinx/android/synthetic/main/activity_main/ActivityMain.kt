// Stand-in for the Kotlin Android Extensions' synthetic accessors of layout/activity_main (in stubs/:
// the compiler plugin cannot run under kotlin-maven-plugin): the views MainActivity uses.
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import io.vellatec.android.R

/**
 * Unlike the plugin's synthetic properties, which cache each view per activity, these getters call
 * findViewById on every access.
 */
val Activity.setUpBox: LinearLayout get() = findViewById(R.id.setUpBox)
val Activity.setUpBtn: Button get() = findViewById(R.id.setUpBtn)
val Activity.serversHolder: LinearLayout get() = findViewById(R.id.serversHolder)
val Activity.current_server_name_text: TextView get() = findViewById(R.id.current_server_name_text)
val Activity.progressBar: ProgressBar get() = findViewById(R.id.progressBar)
val Activity.progressText: TextView get() = findViewById(R.id.progressText)
val Activity.usageText: TextView get() = findViewById(R.id.usageText)
val Activity.speedText: TextView get() = findViewById(R.id.speedText)
val Activity.toggleBtn: ImageButton get() = findViewById(R.id.toggleBtn)
val Activity.refresh_btn: Button get() = findViewById(R.id.refresh_btn)
val Activity.ping_btn: Button get() = findViewById(R.id.ping_btn)
val Activity.topUpBtn: Button get() = findViewById(R.id.topUpBtn)
val Activity.settingBtn: Button get() = findViewById(R.id.settingBtn)
