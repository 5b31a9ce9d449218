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
        // An empty answer means the request was cancelled: nothing was granted.
        boolean granted = grantResults.length > 0;
        for (int i = 0; i < grantResults.length; i++)
        {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
            {
                // No rationale may be shown once the user chose "don't ask again".
                if (!shouldShowRequestPermissionRationale(permissions[i]))
                {
                    PermissionManager.SendNeverAskAgain();
                    return;
                }
                granted = false;
            }
        }
        if (granted)
            PermissionManager.SendAccept();
        else
            PermissionManager.SendDeny();
    }
}
