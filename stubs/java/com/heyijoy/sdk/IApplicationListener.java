// Stand-in for the HeyiJoy channel SDK (not served here): the hooks its application calls on the
// game's proxy listener, named in the manifest.
package com.heyijoy.sdk;

import android.content.Context;
import android.content.res.Configuration;

public interface IApplicationListener {
    void onProxyAttachBaseContext(Context context);

    void onProxyCreate();

    void onProxyConfigurationChanged(Configuration configuration);

    void onTerminate();
}
