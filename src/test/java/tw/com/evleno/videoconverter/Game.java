package tw.com.evleno.videoconverter;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.robolectric.shadows.ShadowLog;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/** The game's side for the example and the tests: Unity's thread, and frames and sounds to hand in. */
final class Game
{
    /** Runs the game's calls on a thread standing for Unity's while this thread drives Android's main looper. */
    static void onUnityThread(Runnable calls) throws InterruptedException
    {
        Thread unity = new Thread(calls, "Unity");
        unity.start();
        while (unity.isAlive())
            idle();
    }

    /** The first message that the game gets, waiting for it while Android's main looper runs. */
    static String[] awaitMessage() throws InterruptedException
    {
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

    /** A 44.1 kHz stereo WAV of a 440 Hz tone. */
    static File wav(File file, double seconds) throws IOException
    {
        int samples = (int) (seconds * 44100);
        byte[] pcm = new byte[samples * 4];
        for (int i = 0; i < samples; i++)
        {
            short value = (short) (Math.sin(2 * Math.PI * 440 * i / 44100) * 8000);
            pcm[4 * i] = pcm[4 * i + 2] = (byte) value;
            pcm[4 * i + 1] = pcm[4 * i + 3] = (byte) (value >> 8);
        }
        AudioFormat format = new AudioFormat(44100, 16, 2, true, false);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, samples), AudioFileFormat.Type.WAVE, file);
        return file;
    }

    /** What ffprobe reads of a file's streams, one "codec,width,height,frames" line each, then its duration. */
    static String probe(String file) throws IOException, InterruptedException
    {
        Process ffprobe = new ProcessBuilder("ffprobe", "-v", "error", "-count_frames", "-show_entries",
                "stream=codec_name,width,height,nb_read_frames:format=duration", "-of", "csv=p=0", file)
                .redirectErrorStream(true).start();
        String out = new String(ffprobe.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        ffprobe.waitFor();
        return out;
    }
}
