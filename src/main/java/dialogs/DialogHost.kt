/*
 * Support for the Compose dialogs. findActivity walks a context's wrapper chain to its Activity,
 * and ComposableDialogScope lets a shown dialog remove the view that hosts it.
 */
package dialogs

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView

object ContextHelper {
    /** The activity behind the context, unwrapping context wrappers, or null. */
    fun findActivity(context: Context): Activity? {
        var c: Context? = context
        while (c is ContextWrapper) {
            if (c is Activity) return c
            c = c.baseContext
        }
        return null
    }
}

/** A Compose dialog shown in a view added to the activity's content; dismiss removes that view. */
class ComposableDialogScope(val activity: Activity, private val composeView: ComposeView) {
    /**
     * A view that is already detached has no ViewGroup parent, so a second call does nothing.
     */
    fun dismiss() {
        (composeView.parent as? ViewGroup)?.removeView(composeView)
    }
}
