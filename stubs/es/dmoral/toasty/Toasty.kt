// Replacement for the Toasty library, which no registry here serves: a plain Toast that shows the
// message beside the icon.
package es.dmoral.toasty

import android.content.Context
import android.graphics.drawable.Drawable
import android.widget.TextView
import android.widget.Toast

object Toasty {
    fun normal(context: Context, message: CharSequence, icon: Drawable?): Toast {
        val text = TextView(context)
        text.text = message
        text.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null)
        val toast = Toast(context)
        toast.view = text
        toast.duration = Toast.LENGTH_SHORT
        return toast
    }
}
