/*
 * Thin wrapper over the Material 3 Icon. contentDescription is null, so accessibility services
 * skip the icon, and the caller must give a tint.
 */
package ui

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/** A decorative player control icon. */
@Composable
fun PlayerIcon(imageVector: ImageVector, modifier: Modifier = Modifier, tint: Color) {
    Icon(imageVector, contentDescription = null, modifier = modifier, tint = tint)
}
