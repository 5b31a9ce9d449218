/*
 * Feeds the frames named in the comma-separated frames property to VideoConverter in order, from a
 * thread standing for Unity's, with an optional audio file. It then calls finishConverting, as the
 * game would. Output goes under target/example, set as the external public storage directory.
 */
package tw.com.evleno.videoconverter;

import android.app.Activity;

import com.alrerix.supercharged.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

/** The README's start command: Unity's part, turning -Dframes (and -Daudio) into a video. */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
    @Test
    public void framesToVideo() throws Exception
    {
        String[] frames = System.getProperty("frames", "").split(",");
        String audio = System.getProperty("audio", "");
        ShadowEnvironment.setExternalStoragePublicDirectory(Paths.get("target", "example").toAbsolutePath());
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first frame's size sets the video's width and height for every frame. With no frames
        // property, the single empty name cannot be read and the test fails here.
        BufferedImage first = ImageIO.read(new File(frames[0]));
        Game.onUnityThread(() -> {
            VideoConverter converter = new VideoConverter(activity);
            converter.initVars("VideoRecorder", "OnVideoSaved", "",
                    audio.isEmpty() ? "" : new File(audio).getAbsolutePath(),
                    first.getWidth(), first.getHeight(), Integer.getInteger("fps", 10), false, true);
            try
            {
                for (int i = 0; i < frames.length; i++)
                    converter.converting(Files.readAllBytes(Paths.get(frames[i])), i);
            }
            catch (IOException e)
            {
                // The lambda cannot throw a checked exception, so a read failure leaves the Unity
                // thread as UncheckedIOException.
                throw new UncheckedIOException(e);
            }
            converter.finishConverting();
        });
    }
}
