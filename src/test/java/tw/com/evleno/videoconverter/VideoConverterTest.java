package tw.com.evleno.videoconverter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import com.alrerix.supercharged.MainActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.io.File;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class VideoConverterTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private VideoConverter converter;
    private Activity activity;

    @Before
    public void startGame()
    {
        UnityPlayer.messages.clear();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        converter = new VideoConverter(activity);
    }

    /** initVars, frames 0 to count - 1, finishConverting, as the game calls them; what the game gets. */
    private String convert(String name, String audio, int width, int count, boolean shortestClip) throws Exception
    {
        // Every frame is the same solid red PNG, 48 pixels high; the width is a parameter so an
        // odd one can be tried.
        byte[] frame = Game.png(width, 48, Color.RED);
        UnityPlayer.messages.clear();
        Game.onUnityThread(() -> {
            // 10 is the frame rate, so 15 frames make 1.5 s of video against a 1 s tone.
            converter.initVars("Game", "OnVideo", name, audio, width, 48, 10, shortestClip, false);
            for (int i = 0; i < count; i++)
                converter.converting(frame, i);
            converter.finishConverting();
        });
        String[] message = Game.awaitMessage();
        assertEquals("Game OnVideo", message[0] + " " + message[1]);
        return message[2];
    }

    @Test
    public void framesBecomeAVideo() throws Exception
    {
        String path = convert("silent.mp4", "", 64, 3, false);
        assertTrue(path.endsWith("Movies/silent.mp4"));
        assertEquals("h264,64,48,3", Game.probe(path)[0]);

        // The frames are red in the video too (the pixel order of the host's bitmaps is right).
        byte[] rgb = Game.run("ffmpeg", "-v", "error", "-i", path, "-frames:v", "1",
                "-vf", "crop=2:2:32:24", "-f", "rawvideo", "-pix_fmt", "rgb24", "-");
        // The 2 by 2 crop at 32,24 is the centre of the 64 by 48 frame. Its first rgb24 pixel must
        // be strongly red, with room for colour loss in encoding.
        assertTrue((rgb[0] & 0xff) > 200 && (rgb[1] & 0xff) < 60 && (rgb[2] & 0xff) < 60);

        // With no frames, finishConverting waits for none and answers.
        assertTrue(convert("empty.mp4", "", 64, 0, false).endsWith("Movies/empty.mp4"));
    }

    @Test
    public void anOddWidthSendsACode() throws Exception
    {
        assertEquals("-1001", convert("odd.mp4", "", 63, 2, false)); // CT_INVALID_PARAMETERS: nothing was opened
    }

    @Test
    public void aSoundTrackIsEncodedAndCanEndTheClip() throws Exception
    {
        String tune = Game.wav(folder.newFile("tune.wav"), 1);
        String[] full = Game.probe(convert("full.mp4", tune, 64, 15, false));
        assertEquals("h264,64,48,15", full[0]);
        assertEquals("aac", full[1].split(",")[0]);
        // With the shortest flag, the clip stops with the 1 s tone: 10 frames at 10 fps instead of
        // 15.
        String[] shortest = Game.probe(convert("shortest.mp4", tune, 64, 15, true));
        assertEquals("h264,64,48,10", shortest[0]);
        // shortest[2] is the format duration, after the video and audio stream lines.
        assertEquals(1.0, Double.parseDouble(shortest[2]), 0.1);
    }

    @Test
    public void savedFramesBecomeAVideo() throws Exception
    {
        String frame = Base64.getEncoder().encodeToString(Game.png(64, 48, Color.BLUE));
        // Consts.imgForamt is a shared static name pattern, set before saving so the saved files
        // and the later read use the same names. The second part switches to a pattern that no
        // saved file matches.
        Consts.imgForamt = "frame_%04d.png";
        converter.initVars("Game", "OnVideo", "saved.mp4", "", 64, 48, 10, false, false);
        for (int i = 0; i < 3; i++)
            converter.savePNGDataToAppDir(frame, i);
        // A task queued last on AsyncTask's serial executor runs after everything queued there
        // before it. Once it counts down, any saves savePNGDataToAppDir queued there have
        // finished.
        CountDownLatch saved = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(saved::countDown);
        saved.await();
        // Called from the test thread rather than Game.onUnityThread; the answer is awaited while
        // the main looper runs.
        converter.convertingRenderTextureData(false);
        assertEquals("h264,64,48,3", Game.probe(Game.awaitMessage()[2])[0]);

        UnityPlayer.messages.clear();
        Consts.imgForamt = "unsaved_%04d.png";
        converter.initVars("Game", "OnVideo", "unsaved.mp4", "", 64, 48, 10, false, false);
        converter.convertingRenderTextureData(false);
        assertEquals("-3001", Game.awaitMessage()[2]); // CT_FRAME_NOT_FOUND
    }

    @Test
    public void aSoundTrackIsPutOnAVideo() throws Exception
    {
        String video = convert("plain.mp4", "", 64, 15, false), tune = Game.wav(folder.newFile("tune.wav"), 1);
        UnityPlayer.messages.clear();
        // The message is read with no waiting, so mixVideoAndAudio is expected to have answered by
        // the time it returns.
        converter.mixVideoAndAudio("Game", "OnMixed", video, tune, "mixed.mp4", false, false);
        String[] mixed = Game.probe(UnityPlayer.messages.get(0)[2]);
        assertEquals(Game.probe(video)[0], mixed[0]);
        assertEquals("aac", mixed[1].split(",")[0]);

        converter.mixVideoAndAudio("Game", "OnMixed", video, tune, "short.mp4", true, false);
        // The short mix ends with the 1 s tone, allowing 0.15 s either way.
        assertEquals(1.0, Double.parseDouble(Game.probe(UnityPlayer.messages.get(1)[2])[2]), 0.15);
        converter.mixVideoAndAudio("Game", "OnMixed", video, tune + ".missing", "none.mp4", false, true);
        // A missing audio file gives a negative code in place of a path.
        assertTrue(Integer.parseInt(UnityPlayer.messages.get(2)[2]) < 0);

        // merge reports through saveToCameraRollFromJNI, which scans the file in (the save flag is set).
        String merged = new File(folder.getRoot(), "merged.mp4").getPath();
        assertEquals(0, VideoConverter.merge(video, tune, merged));
        List<Intent> broadcasts = shadowOf(activity.getApplication()).getBroadcastIntents();
        // The scan of the merged file is expected to be the last broadcast, carrying its file URI.
        assertEquals(Uri.fromFile(new File(merged)), broadcasts.get(broadcasts.size() - 1).getData());
    }

    @Test
    public void saveToCameraRollScansTheFileAndSendsItsPath()
    {
        converter.saveToCameraRoll("Game", "OnSaved", "/sdcard/Movies/clip.mp4");
        Intent scan = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE + " file:///sdcard/Movies/clip.mp4", scan.getAction() + " " + scan.getData());
        assertArrayEquals(new String[] {"Game", "OnSaved", "/sdcard/Movies/clip.mp4"}, UnityPlayer.messages.get(0));
    }

    private void changeVolume(AudioManager audio, int volume)
    {
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        // This notification on the Settings.System URI is what reaches the observer here; idling
        // the main looper delivers it.
        activity.getContentResolver().notifyChange(Settings.System.getUriFor("volume_music_speaker"), null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void volumeChangesAreSentUntilUnregistered()
    {
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Unregistering with nothing registered must not throw.
        converter.unregisterSystemVolumeChangeNotification();
        converter.registerSystemVolumeChangeNotification("Game", "OnVolume");
        changeVolume(audio, audio.getStreamVolume(AudioManager.STREAM_MUSIC) + 1);
        // Setting the same volume again changes nothing, so the observer sends nothing and only
        // one message is expected.
        changeVolume(audio, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(1, UnityPlayer.messages.size());
        assertEquals(String.valueOf(audio.getStreamVolume(AudioManager.STREAM_MUSIC)), UnityPlayer.messages.get(0)[2]);

        converter.unregisterSystemVolumeChangeNotification();
        // A real change after unregistering must send nothing.
        changeVolume(audio, 1);
        assertEquals(1, UnityPlayer.messages.size());
    }

    @Test
    public void assetListKeepsOneExtensionWithoutAndroidLogos()
    {
        // The frames asset folder is expected to give just a.png and b.png. A folder that does not
        // exist gives an empty array, not null.
        assertArrayEquals(new String[] {"a.png", "b.png"}, converter.getAssetsContentList("frames", "png"));
        assertEquals(0, converter.getAssetsContentList("missing", "png").length);
    }

    @Test
    public void progressDialogIsShownAndDismissed()
    {
        // Dismissing before any dialog exists must not throw.
        converter.dismissProgressDialog();
        converter.displayProgressDialog("Saving", "Please wait");
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Saving", shadowOf(dialog).getTitle());
        assertEquals("Please wait", shadowOf(dialog).getMessage());
        converter.dismissProgressDialog();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void toastIsLongAndCarriesTheMessage()
    {
        converter.displayToastMessage("Video saved");
        assertEquals("Video saved", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }
}
