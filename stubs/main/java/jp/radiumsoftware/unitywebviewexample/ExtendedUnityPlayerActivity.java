// Stand-in for the Unity player activity of the web-view plug-in: like Unity's player, it makes
// itself UnityPlayer.currentActivity when created.
package jp.radiumsoftware.unitywebviewexample;

import android.app.Activity;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

public class ExtendedUnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
