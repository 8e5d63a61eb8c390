/*
 * Compose dialogs shown from classic activities. BaseDialog draws a card with a title, an optional
 * message, caller content and Cancel and confirm buttons, and ConfirmDialog and TextInputDialog
 * specialise it. showConfirmDialog and showTextInputDialog pass them to showComposableDialog. That
 * function finds the Activity and puts the content, wrapped in ComposeHost's theme, in a full-size
 * ComposeView over the activity's content. Every callback path ends in scope.dismiss, so an
 * answered dialog removes its own host view.
 */
package dialogs

import android.app.Activity
import android.content.Context
import android.view.ViewGroup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

import com.valsano.ppremote.R
import com.valsano.ppremote.ui.UiHelper

import theme.ComposeHost
import util.AppUtils

/**
 * The buttons only call the given lambdas. Removing the dialog is the caller's job, which the show
 * functions below do through scope.dismiss.
 */
@Composable
fun BaseDialog(
    title: String,
    text: String? = null,
    confirmText: String? = null,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    content: @Composable ColumnScope.() -> Unit = {},
) {
    // Back press and outside taps go to onDismiss, so they act the same as the dismiss button.
    Dialog(onDismissRequest = onDismiss) {
        // Padding applied after wrapContentSize leaves a 16dp margin around the card inside the
        // dialog window.
        Card(
            modifier = Modifier
                .wrapContentSize()
                .padding(16.dp),
            shape = RoundedCornerShape(4.dp),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surface,
                contentColor = MaterialTheme.colorScheme.onSurface
            )
        ) {
            Column(
                modifier = Modifier
                    .wrapContentSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = title,
                    modifier = Modifier.padding(16.dp),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
                // A null message skips this line and its padding entirely.
                text?.let {
                    Text(text = it, modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
                }
                // Caller content sits between the message and the button row.
                content()
                // The full-width row with End arrangement puts both buttons at the right edge,
                // with Cancel before the confirm button.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top
                ) {
                    TextButton(
                        onClick = onDismiss,
                        modifier = Modifier.padding(8.dp)
                    ) {
                        // AppUtils.getString gives an empty string while App.appContext is not yet
                        // set.
                        Text(text = AppUtils.getString(R.string.cancel))
                    }
                    TextButton(
                        onClick = onConfirm,
                        modifier = Modifier.padding(8.dp)
                    ) {
                        // A null confirmText falls back to the OK string.
                        Text(text = confirmText ?: AppUtils.getString(R.string.ok))
                    }
                }
            }
        }
    }
}


/**
 * Unlike BaseDialog, this requires a non-null message and adds no extra content.
 */
@Composable
fun ConfirmDialog(
    title: String,
    text: String,
    confirmText: String? = null,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    BaseDialog(title, text, confirmText, onConfirm, onDismiss)
}

@Composable
fun TextInputDialog(
    title: String,
    text: String,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit
) {
    // This starts empty each time the dialog enters composition and survives recomposition while
    // it stays shown.
    var input by remember { mutableStateOf("") }
    // Confirm passes the trimmed text, so input of only spaces arrives as an empty string.
    BaseDialog(title, text, onConfirm = { onConfirm(input.trim()) }, onDismiss = onDismiss) {
        // The empty label lambda fills the label slot with nothing.
        OutlinedTextField(
            value = input,
            onValueChange = { input = it },
            modifier = Modifier.padding(16.dp),
            label = { }
        )
    }
}

// Hosts the dialog in a ComposeView added on top of the activity's content.
private fun showComposableDialog(
    context: Context,
    content: @Composable (scope: ComposableDialogScope) -> Unit
) {
    // Without an Activity behind the context there is nothing to attach to, so the dialog is
    // silently not shown.
    val activity = ContextHelper.findActivity(context) ?: return
    // The view is created on the Activity that was found, not on the passed context.
    val composeView = ComposeView(activity)
    // The scope is built before setContent so the content lambda can capture it and dismiss itself
    // from its own callbacks.
    val scope = ComposableDialogScope(activity, composeView)
    // ComposeHost.render applies AppTheme, so the MaterialTheme colours used in BaseDialog come
    // from the dark scheme.
    composeView.setContent { ComposeHost.render { content(scope) } }
    // The view fills the window over the existing content and stays until dismiss removes it. Each
    // call adds a new view, so two calls show two stacked dialogs.
    activity.addContentView(
        composeView,
        ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
    )
}

/**
 * A null confirmText makes the button read OK. For example, a tap on it reports OK to the listener
 * and then removes the host view.
 */
fun showConfirmDialog(
    activity: Activity,
    title: String,
    msg: String,
    confirmText: String?,
    listener: UiHelper.ResultListener?
) {
    // The listener is optional, and the result is reported before dismissing. Back press or an
    // outside tap reports CANCEL.
    showComposableDialog(activity) { scope ->
        ConfirmDialog(
            title,
            msg,
            confirmText,
            onConfirm = {
                listener?.onResult(UiHelper.ResultListener.DialogResult.OK)
                scope.dismiss()
            },
            onDismiss = {
                listener?.onResult(UiHelper.ResultListener.DialogResult.CANCEL)
                scope.dismiss()
            })


    }
}

/**
 * onConfirm gets the trimmed input, so typing "  abc " delivers "abc" and then closes the dialog.
 */
fun showTextInputDialog(
    activity: Activity,
    title: String,
    text: String,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit
) {
    // Each callback runs the caller's handler first, then dismisses through the scope.
    showComposableDialog(activity) { scope ->
        TextInputDialog(
            title,
            text,
            onConfirm = {
                onConfirm(it)
                scope.dismiss()
            },
            onDismiss = {
                onDismiss()
                scope.dismiss()
            })
    }
}
