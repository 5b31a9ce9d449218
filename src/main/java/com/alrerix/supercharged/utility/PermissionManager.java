/*
 * Lets Unity script code request Android runtime permissions, check them and open the app's
 * settings page. Results go back to Unity through UnitySendMessage calls to the InitManager
 * object. On versions before Android 6 there is nothing to ask for, so RequestPermission reports
 * acceptance at once and HasPermission returns true.
 */
package com.alrerix.supercharged.utility;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;

import com.unity3d.player.UnityPlayer;

public class PermissionManager
{
    // ask for the '%'-separated permissions
    public static void RequestPermission(String permissionAllStr)
    {
        // if android 6+ request, else call SendAccept directly
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // For example, "android.permission.CAMERA%android.permission.RECORD_AUDIO" becomes two
            // entries. The user's answer comes to the activity's onRequestPermissionsResult with
            // request code 0, not to this method.
            String[] permissions = permissionAllStr.split("%");
            UnityPlayer.currentActivity.requestPermissions(permissions, 0);
        }
        else
            SendAccept();
    }

    // check if specified permission is granted
    // true if granted, else false
    public static boolean HasPermission(String permissionStr)
	{
        boolean hasPermissionAll = true;
        // Before Android 6, permissions are granted at install time, so the default of true
        // stands.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            Context context = UnityPlayer.currentActivity.getApplicationContext();
            if (ActivityCompat.checkSelfPermission(context, permissionStr) != PackageManager.PERMISSION_GRANTED)
                hasPermissionAll = false;
        }

        return hasPermissionAll;
	}

    // direct user to app setting panel
    public static void DirectToAppSetting()
    {
        // The package: URI built from this app's package name opens this app's own details page.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", UnityPlayer.currentActivity.getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        UnityPlayer.currentActivity.startActivity(intent);
    }

    // send UnitySendMessage back
    public static void SendAccept()
    {
        // All three senders target the same InitManager object with an empty payload. Only the
        // method name tells the outcome apart.
        UnityPlayer.UnitySendMessage("InitManager", "OnPermissionAccept", "");
    }
    // send UnitySendMessage back
    public static void SendDeny()
    {
        UnityPlayer.UnitySendMessage("InitManager", "OnPermissionDeny", "");
    }
    // send UnitySendMessage back
    public static void SendNeverAskAgain()
    {
        UnityPlayer.UnitySendMessage("InitManager", "OnPermissionNeverAskAgain", "");
    }
}
