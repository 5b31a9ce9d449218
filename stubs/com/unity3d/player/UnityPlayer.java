// Stand-in for Unity's UnityPlayer (Unity is the host engine and is not rebuilt): it holds the
// game's activity and takes the messages that the plug-in sends to the game's objects.
package com.unity3d.player;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer
{
    public static Activity currentActivity;

    /** Every message sent to the game, as {gameObject, method, message}, for the example and tests. */
    public static final List<String[]> messages = new CopyOnWriteArrayList<>();

    /**
     * Only prints and records; Unity's delivers it to the named object's method.
     */
    public static void UnitySendMessage(String gameObject, String method, String message)
    {
        System.out.println("UnitySendMessage " + gameObject + " " + method + " " + message);
        messages.add(new String[] {gameObject, method, message});
    }
}
