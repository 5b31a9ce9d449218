package tw.com.evleno.videoconverter;

public class Consts
{
    // Output width and height.
    public static int width;
    public static int height;
    public static int fps;

    public static String audioPath;

    public static boolean saveToCameraRoll = false;
    public static String outputFile;
    public static String outputFolder;
    /**
     * Format string given the frame serial number by SavePNGData, one file per frame.
     */
    public static String imgForamt;

    public static String obj; // The listener object name
    public static String method; // The listener callback method name defined in GameObject.

    public static boolean shortestClipEnable = false;

    public enum GenerateMode { WithAudio, Silent }
    /**
     * Stays Silent unless initVars receives a non-empty audio path.
     */
    public static GenerateMode currentGenerateMode = GenerateMode.Silent;
}
