// Stand-in for the Google Mobile Ads SDK's ad request: whether the ad may be personalised.
package com.google.android.gms.ads;

public final class AdRequest
{
    private final boolean nonPersonalized;

    /**
     * The SDK has no such constructor; its requests come from AdRequest.Builder.
     */
    public AdRequest(boolean nonPersonalized)
    {
        this.nonPersonalized = nonPersonalized;
    }

    public boolean isNonPersonalized()
    {
        return nonPersonalized;
    }
}
