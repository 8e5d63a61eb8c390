// Stand-in for the Google Cast framework's options provider interface (OptionsProvider), under
// the obfuscated name the app's CastOptionsProvider implements. The class named in the manifest's
// meta-data "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME" implements it.
package v0;

import android.content.Context;

import java.util.List;

public interface h_2
{
    c_2 getCastOptions(Context context);

    List<t_2> getAdditionalSessionProviders(Context context);
}
