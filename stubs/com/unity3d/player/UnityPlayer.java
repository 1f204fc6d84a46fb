// Stand-in for Unity's UnityPlayer (the host engine, not rebuilt here): only the members that the
// plug-in uses. The game sets currentActivity; UnitySendMessage logs what Unity would deliver.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
