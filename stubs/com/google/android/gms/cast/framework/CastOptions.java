// Stand-in for the Google Cast framework's CastOptions and its builder.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.CastMediaOptions;

/**
 * Keeps only the receiver id and media options; the Cast SDK's CastOptions also carries settings
 * such as supported namespaces and session resumption.
 */
public final class CastOptions
{
    private final String receiverApplicationId;
    private final CastMediaOptions mediaOptions;

    private CastOptions(String receiverApplicationId, CastMediaOptions mediaOptions)
    {
        this.receiverApplicationId = receiverApplicationId;
        this.mediaOptions = mediaOptions;
    }

    public String getReceiverApplicationId()
    {
        return receiverApplicationId;
    }

    public CastMediaOptions getCastMediaOptions()
    {
        return mediaOptions;
    }

    public static final class Builder
    {
        private String receiverApplicationId;
        private CastMediaOptions mediaOptions;

        /** Id of the receiver application on the device. */
        public Builder setReceiverApplicationId(String receiverApplicationId)
        {
            this.receiverApplicationId = receiverApplicationId;
            return this;
        }

        public Builder setCastMediaOptions(CastMediaOptions mediaOptions)
        {
            this.mediaOptions = mediaOptions;
            return this;
        }

        public CastOptions build()
        {
            if (receiverApplicationId == null || receiverApplicationId.isEmpty())
                throw new IllegalArgumentException("receiver application id is required");
            return new CastOptions(receiverApplicationId, mediaOptions);
        }
    }
}
