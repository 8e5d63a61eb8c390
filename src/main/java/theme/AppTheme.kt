/*
 * Defines the app's Compose theme and ComposeHost.render, which Compose content hosted in classic
 * views is wrapped in so that Material 3 dark colours apply.
 */
package theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/** The app's Compose theme: Material 3 with a dark colour scheme. */
@Composable
fun AppTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = darkColorScheme(), content = content)
}

/** Renders Compose content hosted in a view of a classic activity, in the app's theme. */
object ComposeHost {
    @Composable
    fun render(content: @Composable () -> Unit) {
        AppTheme(content)
    }
}
