/*
 * Gives Unity the query part of the URI that launched the current activity, and copies text to the
 * clipboard.
 */
package supercharged.urlopener;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;

public class Opener
{
    public static String getQuery()
    {
        Uri uriData = UnityPlayer.currentActivity.getIntent().getData();
        return uriData == null? "" : uriData.getQuery();
    }

    public static void saveToClipboard(String copyStr)
    {
        Context context = UnityPlayer.currentActivity.getApplicationContext();
        // Any exception from the clipboard service ends here, so the caller gets no sign that the
        // copy failed.
        try
        {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);// Gets a handle to the clipboard service.
            ClipData clip = ClipData.newPlainText("Supercharged ChallengeLink", copyStr);// Creates a new text clip to put on the clipboard
            clipboard.setPrimaryClip(clip);
        }
        catch (Exception e)
        {

        }
    }
}
