/*
 * Stands in for Unity's side in the converter tests. It runs the game's calls on a separate thread
 * while the test thread pumps Android's main looper, builds solid-colour PNG frames, and uses the
 * ffmpeg and ffprobe commands to make a test tone and read back what a video holds. onUnityThread
 * and awaitMessage share idle, so main-looper work posted by the converter runs while they wait.
 */
package tw.com.evleno.videoconverter;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.robolectric.shadows.ShadowLog;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/** The game's side: Unity's thread, and frames and sounds to hand in. */
final class Game
{
    /** Runs the game's calls on a thread standing for Unity's while this thread drives Android's main looper (20 s at most). */
    static void onUnityThread(Runnable calls) throws InterruptedException
    {
        Thread unity = new Thread(calls, "Unity");
        unity.setDaemon(true);
        unity.start();
        // 4000 passes of at least 5 ms bound the wait. If the thread is still alive after that,
        // the method returns anyway, and the daemon flag keeps the thread from holding the JVM
        // open.
        for (int i = 0; i < 4000 && unity.isAlive(); i++)
            idle();
    }

    /** The first message that the game gets, waiting for it while Android's main looper runs. */
    static String[] awaitMessage() throws InterruptedException
    {
        // Up to 2000 passes, about 10 s; if no message came, get(0) throws
        // IndexOutOfBoundsException.
        for (int i = 0; i < 2000 && UnityPlayer.messages.isEmpty(); i++)
            idle();
        return UnityPlayer.messages.get(0);
    }

    private static void idle() throws InterruptedException
    {
        shadowOf(Looper.getMainLooper()).idle();
        // finishConverting logs on every pass of its wait, and Robolectric keeps every line.
        ShadowLog.clear();
        Thread.sleep(5);
    }

    static byte[] png(int width, int height, Color color) throws IOException
    {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                image.setRGB(x, y, color.getRGB());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    /** What a command prints. */
    static byte[] run(String... command) throws IOException
    {
        // Only standard output is read. The call returns at the end of that stream without
        // checking the exit code.
        return new ProcessBuilder(command).start().getInputStream().readAllBytes();
    }

    /** A WAV file of a 440 Hz tone. */
    static String wav(File file, int seconds) throws IOException
    {
        run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=f=440:d=" + seconds, "-ac", "2", file.getPath());
        return file.getPath();
    }

    /** What ffprobe reads of a file: a "codec,width,height,frames" line a stream, then its duration. */
    static String[] probe(String file) throws IOException
    {
        return new String(run("ffprobe", "-v", "error", "-count_frames", "-show_entries",
                "stream=codec_name,width,height,nb_read_frames:format=duration", "-of", "csv=p=0", file)).trim().split("\n");
    }
}
