/*
 * Each notification rereads the STREAM_MUSIC volume from AudioManager and compares it with the
 * last value seen. Only a differing value reaches the game, through UnitySendMessage to the object
 * and method given at construction.
 */
package tw.com.evleno.videoconverter;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;

import com.unity3d.player.UnityPlayer;

// Sends the media volume to the game each time a change in Settings.System leaves it different.
public class SettingContentObserver extends ContentObserver
{
    private final AudioManager audioManager;
    private final String objectName;
    private final String functionName;
    /**
     * Seeded in the constructor, so a notification that leaves the volume as it was at
     * registration sends nothing.
     */
    private int previousVolume;

    public SettingContentObserver(Context context, Handler handler, String objectName, String functionName)
    {
        super(handler);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.objectName = objectName;
        this.functionName = functionName;
        previousVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    @Override
    public void onChange(boolean selfChange)
    {
        // selfChange is ignored; the stream is read afresh on every notification.
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (volume != previousVolume)
        {
            previousVolume = volume;
            // The volume goes as its decimal string: 7 is sent as "7".
            UnityPlayer.UnitySendMessage(objectName, functionName, String.valueOf(volume));
        }
    }
}
