/*
 * Static helpers for theme colours, the source choice dialog and custom toasts. At most one dialog
 * and one toast are tracked in static fields. replaceDialog dismisses the previous dialog before
 * tracking a new one, and the tracked dialog clears the field when it is dismissed.
 * showSourceChoiceDialog keeps the checked row in selectedIndex and reports it to a
 * ChoiceListener. Colour lookups resolve a theme attribute to a resource with resolveAttrResource,
 * then read it with getColor.
 */
package com.valsano.ppremote.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.valsano.ppremote.App;
import com.valsano.ppremote.R;

import util.AppUtils;

/**
 * Namespace for helper methods.
 */
public abstract class UiHelper {
    public interface ResultListener {
        enum DialogResult {OK, CANCEL}

        void onResult(DialogResult result);
    }

    /**
     * Receives the chosen row index, or -1 when the dialog's Cancel button is pressed.
     */
    public interface ChoiceListener {
        void onChoice(int selected);
    }

    /**
     * Dialog currently tracked; null when none was shown or after the tracked one is dismissed.
     */
    private static AlertDialog dialog;
    /**
     * Checked row of the choice dialog, shared by its click listeners; because it is static, each
     * new choice dialog overwrites it.
     */
    private static int selectedIndex = -1;

    /**
     * Resolves attribute and returns color.
     *
     * @param attr Attribute.
     * @return Color.
     */
    public static int resolveColorAttr(int attr) {
        // The attribute is looked up in AppTheme to get a resource id, then read as a colour.
        return getColor(resolveAttrResource(attr));
    }

    /**
     * Returns the color of a color resource.
     *
     * @param colorResId Color resource id.
     * @return Color.
     */
    public static int getColor(int colorResId) {
        return App.appContext.getResources().getColor(colorResId);
    }

    /**
     * Resolves attribute and returns resource.
     *
     * @param attr Attribute.
     * @return Resource.
     */
    public static int resolveAttrResource(int attr) {
        // Resolved against R.style.AppTheme, not the calling activity's theme; getResourceId
        // returns 0 when the attribute has no resource.
        TypedArray a = App.appContext.getTheme().obtainStyledAttributes(R.style.AppTheme, new int[]{attr});
        int resId = a.getResourceId(0, 0);
        // TypedArray instances must be recycled after reading.
        a.recycle();
        return resId;
    }

    public static int getPreferenceThemeResource(Activity activity, int attr) {
        TypedValue typedValue = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.preferenceTheme, typedValue, true);
        return typedValue.resourceId;
    }

    public static void dismissDialog() {
        if (dialog != null) {
            // The listener is removed before dismiss so the callback installed by replaceDialog
            // does not run; the field is then cleared here directly.
            dialog.setOnDismissListener(null);
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Obtain the current 'screenWidthDp' from the {@link android.content.res.Configuration}.
     */
    public static int getScreenWidthDp(Activity activity) {
        return activity.getResources().getConfiguration().screenWidthDp;
    }

    /**
     * Closes the old tracked dialog without firing its listener, then tracks the new one. The new
     * dialog's dismiss listener nulls the field so a closed dialog is no longer referenced.
     * Passing null closes the old dialog and leaves nothing tracked.
     */
    private static AlertDialog replaceDialog(AlertDialog alertDialog) {

        if (dialog != null) {
            dialog.setOnDismissListener(null);
            dialog.dismiss();
        }
        dialog = alertDialog;
        if (dialog != null) {
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    UiHelper.dialog = null;
                }
            });
        }
        return dialog;
    }

    public static void setBackgroundTint(View view, int color) {
        // mutate() keeps the colour change off the drawable shared with other views. The
        // background must be a GradientDrawable, and color is a colour value, not a resource id.
        GradientDrawable background = (GradientDrawable) view.getBackground().mutate();
        background.setColor(color);
    }

    /**
     * OK reports the checked row, which stays at selected if the user taps nothing: selected 2 and
     * no tap give 2, selected -1 gives -1. twoButtons adds a Cancel button that reports -1 and
     * makes the dialog cancelable; without it, back and outside taps do not close it.
     */
    public static void showSourceChoiceDialog(Activity activity,
                                              String title,
                                              String message,
                                              String[] items,
                                              int selected,
                                              final ChoiceListener choiceListener,
                                              boolean twoButtons) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AppTheme_Dialog);

        // Reset before each dialog so OK reports the preselected row when no row is tapped.
        UiHelper.selectedIndex = selected;

        builder.setTitle(title)
                .setSingleChoiceItems(items, selected, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selectedIndex = which;
                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        choiceListener.onChoice(selectedIndex);
                    }
                })
                .setCancelable(twoButtons);

        if (twoButtons) {
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    choiceListener.onChoice(-1);
                }
            });
        }

        AlertDialog alertDialog = builder.create();
        // Any earlier tracked dialog is dismissed before this one shows.
        replaceDialog(alertDialog).show();
    }

    /**
     * Last toast shown; cancelled before the next one so toasts replace each other instead of
     * queueing.
     */
    private static Toast toast;

    /**
     * Shows text with provided resource id in toast. Calls {@link #showToast}
     *
     * @param resource Id.
     */
    public static void showToastResource(Activity activity, int resource) {
        UiHelper.showToast(activity, AppUtils.getString(resource));
    }

    /**
     * Shows CharSequence in toast.
     *
     * @param cs Text to show.
     */
    public static void showToast(Activity activity, CharSequence cs) {
        if (activity == null) {
            return;
        }
        if (toast != null) {
            toast.cancel();
        }

        // Get the LayoutInflater object.
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (inflater != null) {
            // Inflates the custom toast layout, which holds the message TextView.
            View layout = inflater.inflate(R.layout.toast,
                    activity.findViewById(R.id.toast_root));

            TextView textView = layout.findViewById(R.id.message);
            textView.setText(cs);
            // Text and background colours come from theme attributes resolved in AppTheme.
            textView.setTextColor(UiHelper.resolveColorAttr(R.attr.colorToastText));
            UiHelper.setBackgroundTint(textView, UiHelper.resolveColorAttr(R.attr.colorToastBackground));

            // setView swaps the toast's default view for the custom layout.
            toast = Toast.makeText(activity, cs, Toast.LENGTH_LONG);
            toast.setView(layout);
            toast.show();
        }
    }
}
