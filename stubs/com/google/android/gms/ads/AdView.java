// Stand-in for the Google Mobile Ads SDK's banner AdView: a placeholder that, once an ad is
// loaded, shows a solid coloured bar with the word "Ad". Usable from XML layouts.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout
{
    private static final String TAG = "AdViewStandIn";
    private static final int BANNER_HEIGHT_DP = 50;

    private TextView label;

    public AdView(Context context)
    {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /** Loads a placeholder ad: the bar appears with its label. */
    public void loadAd(AdRequest request)
    {
        // No ad size or ad unit id is checked and nothing is fetched, whereas the SDK's AdView
        // needs both set and loads its ad over the network.
        if (label == null)
        {
            label = new TextView(getContext());
            label.setGravity(Gravity.CENTER);
            label.setTextColor(Color.BLACK);
            int height = Math.round(BANNER_HEIGHT_DP * getResources().getDisplayMetrics().density);
            addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, height));
        }
        label.setText("Ad");
        setBackgroundColor(0xFFFFC107);
        Log.i(TAG, "banner loaded, " + (request.isNonPersonalized() ? "non-personalised" : "personalised"));
    }
}
