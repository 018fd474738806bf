// Stand-in for the GCloud voice engine (a device voice engine; plain): init succeeds and does nothing else.
package com.tencent.gcloud.voice;

import android.app.Activity;
import android.content.Context;

public class GCloudVoiceEngine {
    private static final GCloudVoiceEngine INSTANCE = new GCloudVoiceEngine();

    public static GCloudVoiceEngine getInstance() {
        return INSTANCE;
    }

    /** Returns 0, success. */
    public int init(Context context, Activity activity) {
        return 0;
    }
}
