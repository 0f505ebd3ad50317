/*
 * Sets an activity's status bar to a colour resource, and does nothing below Lollipop, where
 * window.statusBarColor is unavailable.
 */
package com.obrinex.instagridmaker.Utils

import android.app.Activity
import android.os.Build
import android.view.Window
import android.view.WindowManager

import androidx.core.content.ContextCompat

class AppUtils
{
    companion object
    {
        fun chgStatusBarColor(activity: Activity, color: Int)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                val window: Window = activity.window
                // The translucent flag must be cleared and system-bar background drawing enabled,
                // or the colour set below is not drawn.
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                window.statusBarColor = ContextCompat.getColor(activity, color)
            }
        }
    }
}
