// Stand-in for the Google Cast framework's cast button factory (its menu set-up):
// gives the menu item a plain action view showing its title, so the item shows in the toolbar.
// The button chooses no device; sessions start through SessionManager.startSession.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

public final class CastButtonFactory
{
    private CastButtonFactory()
    {
    }

    /**
     * Returns nothing here, while the Cast SDK's setUpMediaRouteButton returns the menu item it
     * set up.
     */
    public static void setUpMediaRouteButton(Context context, Menu menu, int itemId)
    {
        MenuItem item = menu.findItem(itemId);
        if (item == null)
            throw new IllegalArgumentException("no menu item with id " + itemId);

        TextView button = new TextView(context);
        CharSequence title = item.getTitle();
        button.setText(title == null || title.length() == 0 ? "Cast" : title);
        int padding = Math.round(12 * context.getResources().getDisplayMetrics().density);
        button.setPadding(padding, 0, padding, 0);
        button.setGravity(Gravity.CENTER_VERTICAL);
        button.setContentDescription(button.getText());
        item.setActionView(button);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }
}
