package tw.com.evleno.videoconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.alrerix.supercharged.MainActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.Color;
import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class VideoConverterTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private VideoConverter converter;

    @Before
    public void startGame()
    {
        UnityPlayer.messages.clear();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        converter = new VideoConverter(activity);
    }

    /** initVars, then frames 0 to count - 1, then finishConverting, as the game calls them; what the game gets. */
    private String convert(String name, String audio, int width, int count, boolean shortestClip) throws Exception
    {
        byte[] frame = Game.png(width, 48, Color.RED);
        Game.onUnityThread(() -> {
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
        assertEquals("h264,64,48,3", Game.probe(path).split("\n")[0]);

        // The frames are red in the video too (the pixel order of the host's bitmaps is right).
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-i", path, "-frames:v", "1",
                "-vf", "crop=2:2:32:24", "-f", "rawvideo", "-pix_fmt", "rgb24", "-").start();
        byte[] rgb = ffmpeg.getInputStream().readAllBytes();
        assertTrue((rgb[0] & 0xff) > 200 && (rgb[1] & 0xff) < 60 && (rgb[2] & 0xff) < 60);
    }

    @Test
    public void anOddWidthSendsACode() throws Exception
    {
        assertEquals(String.valueOf(VideoConverter.StatusCode.CT_INVALID_PARAMETERS.getValue()),
                convert("odd.mp4", "", 63, 2, false));
        assertEquals(VideoConverter.StatusCode.CT_INVALID_DIMENSION.getValue(), VideoConverter.initVideoConverter(
                new File(folder.getRoot(), "odd.mp4").getPath(), "", 63, 48, 10, false));
    }

    @Test
    public void aSoundTrackIsEncodedAndCanEndTheClip() throws Exception
    {
        String tune = Game.wav(folder.newFile("tune.wav"), 1).getPath();
        String[] full = Game.probe(convert("full.mp4", tune, 64, 15, false)).split("\n");
        assertEquals("h264,64,48,15", full[0]);
        assertEquals("aac", full[1].split(",")[0]);

        UnityPlayer.messages.clear();
        String[] shortest = Game.probe(convert("shortest.mp4", tune, 64, 15, true)).split("\n");
        assertEquals("h264,64,48,10", shortest[0]);
        assertEquals(1.0, Double.parseDouble(shortest[2]), 0.1);
    }
}
