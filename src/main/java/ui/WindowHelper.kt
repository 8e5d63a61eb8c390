/*
 * Window switches for a full-screen player: hiding or showing the system bars, drawing edge to
 * edge, keeping the screen on, and toggling a landscape lock. Each function acts directly on the
 * activity's window and keeps no state of its own.
 */
package ui

import android.app.Activity
import android.content.pm.ActivityInfo
import android.view.WindowManager
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/** Window settings of the full-screen player. */
object WindowHelper {
    fun hideSystemUi(activity: Activity) {
        val controller = WindowCompat.getInsetsController(activity.window, activity.window.decorView)
        // A swipe from the screen edge shows the bars for a short time, and then they hide again.
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(WindowInsetsCompat.Type.systemBars())
    }

    fun applyEdgeToEdge(activity: Activity) {
        // Content then draws behind the system bars, so the layout has to handle insets itself.
        WindowCompat.setDecorFitsSystemWindows(activity.window, false)
    }

    fun setKeepScreenOn(activity: Activity, keepOn: Boolean) {
        if (keepOn) activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /** Toggles the orientation lock: locked to landscape, or following the sensor again. */
    fun lock(activity: Activity) {
        // For example, the first call from any other orientation locks to sensor landscape, and
        // the next call sets UNSPECIFIED again.
        activity.requestedOrientation =
            if (activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
                ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            else ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
    }

    /** Landscape plays full screen; portrait shows the system bars. */
    fun setLandscape(activity: Activity, landscape: Boolean) {
        // The portrait branch only shows the bars. The swipe behaviour set by hideSystemUi stays
        // on the controller.
        if (landscape) hideSystemUi(activity)
        else WindowCompat.getInsetsController(activity.window, activity.window.decorView)
            .show(WindowInsetsCompat.Type.systemBars())
    }
}
