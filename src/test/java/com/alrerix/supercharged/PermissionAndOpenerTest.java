/*
 * Robolectric tests of PermissionManager and Opener as the game calls them, with MainActivity as
 * host. Each test clears the stub's message list, so earlier tests' messages never count. It then
 * starts a fresh activity from a link, which the stub makes UnityPlayer.currentActivity.
 * Permission answers are produced by replaying the request Robolectric recorded into
 * onRequestPermissionsResult with chosen grant codes.
 */
package com.alrerix.supercharged;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.alrerix.supercharged.utility.PermissionManager;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import supercharged.urlopener.Opener;

@RunWith(RobolectricTestRunner.class)
public class PermissionAndOpenerTest
{
    private static final String CAMERA = "android.permission.CAMERA", AUDIO = "android.permission.RECORD_AUDIO";
    private MainActivity activity;

    @Before
    public void startGame()
    {
        UnityPlayer.messages.clear();
        // The link's query, id=42&from=x, is what getQueryReadsTheLaunchLink expects Opener to
        // give back.
        activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("supercharged://challenge?id=42&from=x"))).setup().get();
    }

    /** Android's answer to the last request, and the InitManager method that the game then gets. */
    private String answer(int... grantResults)
    {
        // Throws if nothing was requested, so this needs RequestPermission to have run first.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, grantResults);
        String[] last = UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
        return last[0] + "." + last[1];
    }

    @Test
    public void requestPermissionGetsAndroidsAnswer()
    {
        // The permissions go as one string joined by %; Android is expected to get them as two
        // entries, with no message to the game until it answers.
        PermissionManager.RequestPermission(CAMERA + "%" + AUDIO);
        assertArrayEquals(new String[] {CAMERA, AUDIO}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(UnityPlayer.messages.isEmpty());
        assertEquals("InitManager.OnPermissionAccept", answer(0, 0));
        // Each answer replays the same recorded request, and only the rationale flag changes
        // between them. 0 is PERMISSION_GRANTED and -1 PERMISSION_DENIED.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(AUDIO, true);
        assertEquals("InitManager.OnPermissionDeny", answer(0, -1));
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(AUDIO, false);
        assertEquals("InitManager.OnPermissionNeverAskAgain", answer(0, -1));
    }

    @Test
    public void requestPermissionBelowAndroid6AcceptsAtOnce()
    {
        // SDK_INT is set to 22, below runtime permissions, then to 35 so later tests see a new
        // platform; the answer is expected at once, with an empty third field.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        PermissionManager.RequestPermission(CAMERA);
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        assertArrayEquals(new String[] {"InitManager", "OnPermissionAccept", ""}, UnityPlayer.messages.get(0));
    }

    @Test
    public void hasPermissionFollowsTheGrant()
    {
        // Nothing is requested here; only the grant on the application changes the result.
        assertFalse(PermissionManager.HasPermission(CAMERA));
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        assertTrue(PermissionManager.HasPermission(CAMERA));
    }

    @Test
    public void directToAppSettingOpensThisAppsDetails()
    {
        PermissionManager.DirectToAppSetting();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        assertEquals("package:com.alrerix.supercharged", started.getDataString());
    }

    @Test
    public void getQueryReadsTheLaunchLink()
    {
        assertEquals("id=42&from=x", Opener.getQuery());
        // After a second activity with a plain MAIN intent and no data has been created, the query
        // is expected to be an empty string.
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        assertEquals("", Opener.getQuery());
    }

    @Test
    public void saveToClipboardSetsThePrimaryClip()
    {
        Opener.saveToClipboard("challenge link");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The text is read back from the first item of the primary clip.
        assertEquals("challenge link", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
