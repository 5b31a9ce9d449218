/*
 * Turns Android's answer to a permission request into one call on PermissionManager. Every
 * permission granted gives accept; otherwise the first refused permission decides between deny and
 * never-ask-again.
 */
package com.alrerix.supercharged;

import android.content.pm.PackageManager;

import com.alrerix.supercharged.utility.PermissionManager;
import com.unity3d.player.UnityPlayerActivity;

// The game's activity: Android hands the answer to PermissionManager.RequestPermission back here.
public class MainActivity extends UnityPlayerActivity
{
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        for (int i = 0; i < grantResults.length; i++)
        {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
            {
                // No rationale may be shown once the user has chosen "don't ask again".
                if (shouldShowRequestPermissionRationale(permissions[i]))
                    PermissionManager.SendDeny();
                else
                    PermissionManager.SendNeverAskAgain();
                // Only the first refused entry is judged, so each result makes exactly one Send
                // call.
                return;
            }
        }
        // An empty answer means the request was cancelled.
        if (grantResults.length == 0)
            PermissionManager.SendDeny();
        else
            PermissionManager.SendAccept();
    }
}
