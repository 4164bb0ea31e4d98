// Stand-in for the Tencent voice service's engine (a service this machine lacks): init answers 0,
// success, so the game's start goes on as with the real engine.
package com.tencent.gcloud.voice;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class GCloudVoiceEngine {
    private static final GCloudVoiceEngine instance = new GCloudVoiceEngine();

    public static GCloudVoiceEngine getInstance() {
        return instance;
    }

    public int init(Context context, Activity activity) {
        Log.i("GCloudVoiceEngine", "init " + context.getPackageName());
        return 0;
    }
}
