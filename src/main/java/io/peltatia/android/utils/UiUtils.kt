package io.peltatia.android.utils

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.widget.TextView

import io.vellatec.android.R

object UiUtils {
    /**
     * Shared across calls. It is created on the first show and kept afterwards, so later calls
     * reuse the dialog built with the first context.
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
        if (dialog == null) {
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
        // Only hides the dialog; the instance stays for the next show.
        dialog?.hide()

    }
}
