package io.peltatia.android.utils

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.view.LayoutInflater
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.widget.TextView

import io.vellatec.android.R

object UiUtils {
    /**
     * Shared across calls until it is hidden. A show from another context builds a new dialog for
     * that context, so a finished activity's window is never reused.
     */
    private var dialog: Dialog? = null
    // loads the animation with a linear interpolator and starts it
    fun getAnimation(mContext: Context, animId: Int): Animation {
        val operatingAnim =
            AnimationUtils.loadAnimation(
                mContext,
                animId
            )
        val lin = LinearInterpolator()
        operatingAnim.setInterpolator(lin)
        operatingAnim.start()
        return operatingAnim
    }

    fun showLoadingDialog(context: Context, message: String) {
        // A setup still running after its activity is destroyed has no window to show it on.
        if ((context as? Activity)?.isDestroyed == true) return
        if (dialog == null || (dialog!!.context as ContextWrapper).baseContext !== context) {
            dialog = Dialog(context)
            val inflate = LayoutInflater.from(context).inflate(R.layout.layout_loading, null)
            dialog!!.setContentView(inflate)
            // Back presses and outside taps cannot dismiss it; only hideLoadingDialog does.
            dialog!!.setCancelable(false)
        }
        // The message is set on every call, even when the dialog is reused.
        val textView: TextView? = dialog!!.findViewById(R.id.message)
        if (textView != null) {
            textView.setText(message)
        }
        dialog!!.show()
    }

    fun hideLoadingDialog() {
        // Dismisses the dialog and lets go of it and its activity; the next show builds a new one.
        dialog?.dismiss()
        dialog = null

    }
}
