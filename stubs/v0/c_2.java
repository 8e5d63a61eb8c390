// Stand-in for the Google Cast framework's CastOptions and its builder, under the obfuscated names
// CastOptionsProvider uses: new c_2.a_2().c(receiverAppId).b(mediaOptions).a().
package v0;

import com.google.android.gms.cast.framework.media.CastMediaOptions;

public final class c_2
{
    private final String receiverApplicationId;
    private final CastMediaOptions mediaOptions;

    private c_2(String receiverApplicationId, CastMediaOptions mediaOptions)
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

    public static final class a_2
    {
        private String receiverApplicationId;
        private CastMediaOptions mediaOptions;

        /** Id of the receiver application on the device. */
        public a_2 c(String receiverApplicationId)
        {
            this.receiverApplicationId = receiverApplicationId;
            return this;
        }

        public a_2 b(CastMediaOptions mediaOptions)
        {
            this.mediaOptions = mediaOptions;
            return this;
        }

        public c_2 a()
        {
            if (receiverApplicationId == null || receiverApplicationId.isEmpty())
                throw new IllegalArgumentException("receiver application id is required");
            return new c_2(receiverApplicationId, mediaOptions);
        }
    }
}
