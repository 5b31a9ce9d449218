/*
 * Connects a Unity game to the native video encoder libraries. In the frame path, initVars stores
 * settings in Consts and opens the native encoder. Each converting call decodes one image to raw
 * pixels and passes it to encodeVideo on a background task. finishConverting then waits for the
 * last task and closes the file. Other paths do work in one step: mixVideoAndAudio muxes existing
 * files, convertingRenderTextureData encodes from the native pipe, and startRecord or stopRecord
 * drive microphone capture. All paths share the static Consts settings and the static ret and
 * index fields, and report through callbackToUnity.
 */
package tw.com.evleno.videoconverter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Process;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class VideoConverter
{

    /**
     * ********************************************
     * Members
     * *********************************************
     */
    private static final String _TAG = "Images2VideoJava";
    /**
     * _activity is static and set by every constructor call. All static tasks and the JNI entry
     * points use the activity from the most recent instance.
     */
    static Activity _activity;
    /**
     * Shared by the display and dismiss helpers. It is only read or written inside runOnUiThread
     * blocks.
     */
    private static ProgressDialog _progressDialog = null;
    private SettingContentObserver settingContentObserver = null;
    // There are two flags in converting method, one is <b>'shortestClipEnable'</b> in Consts.
    // The other is <b>'ret'</b>, which holds the last return value from the C layer.
    // If shortestClipEnable is set to true and 'ret' is 'StatusCode.CT_END_OF_FILE',
    // we _DO NOT_ send more byte[]s for encoding.
    static int ret = 0;
    /**
     * processing_index is the index of the last frame handed to an executor. finishing_index is
     * the index of the last frame whose task reached onPostExecute. volatile makes updates from
     * other threads visible to the wait loop in finishConverting. Both are -1 right after
     * initVars, meaning no frames are outstanding.
     */
    static volatile int processing_index = -1;
    static volatile int finishing_index = -1;

    /**
     * ********************************************
     * Constructor
     * *********************************************
     */
    public VideoConverter(Activity activity)
    {
        _activity = activity;
        Log.d(_TAG, "VideoConverter instantiate!");
    }

    /**
     * ********************************************
     * Helper methods
     * *********************************************
     */
    public String getVideoOutputPath(String videoName)
    {
        //Get the name for output video file.
        String destFile;
        // An empty name falls back to a timestamp name in the yyyyMMdd_HHmmss pattern, followed by
        // "_VideoConverter.mp4".
        if (videoName.length() > 0)
            destFile = videoName;
        else
        {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
            String currentDateAndTime = sdf.format(new Date());
            destFile = currentDateAndTime + "_VideoConverter.mp4";
        }

        //Get or create the directory.
        File _destDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        if (!_destDir.exists())
            _destDir.mkdirs();

        // This side effect matters: SavePNGData writes its images into Consts.outputFolder, so it
        // needs a path call to have run first.
        Consts.outputFolder = _destDir.getAbsolutePath();

        //Get the directory and file.
        String outputFile = Consts.outputFolder + File.separator + destFile;
        Log.d(_TAG, "output : " + outputFile);
        return outputFile;
    }

    /**
     * Notify the media scanner to add the output video into camera roll.
     * AddVideoToMediaLibrary()
     *
     *
     */
    private String addVideoToMediaLibrary(String videoPath)
    {
        File videoFile = new File(videoPath);
        Uri _uri = Uri.fromFile(videoFile);
        // The media scanner broadcast makes the finished file appear in the device gallery.
        _activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, _uri));
        return videoPath;
    }

    private static class SavePNGData extends AsyncTask<Object, Void, Void>
    {
        @Override
        protected Void doInBackground(Object... params)
        {
            // params[0] is the Base64 image text and params[1] is the boxed serial number, in the
            // order savePNGDataToAppDir passes them.
            int _serialNo = (int)params[1];
            // imgForamt must hold one integer format specifier. For example, "img_%03d.png" with
            // serial 7 gives "img_007.png".
            String _imageName = String.format(Consts.imgForamt, _serialNo);
            File _PNGFile = new File(Consts.outputFolder + File.separator + _imageName);

            if (_PNGFile.exists())
                _PNGFile.delete();

            try
            {
                byte[] _bytes = Base64.decode((String)params[0], Base64.DEFAULT);
                try (OutputStream outputStream = new FileOutputStream(_PNGFile))
                {
                    outputStream.write(_bytes);
                }
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            return null;
        }
    }

    /**
     * ********************************************
     * Native functions
     * *********************************************
     */
    static
    {
        // Both native libraries load once, at class initialization, before any native method here
        // can run. If loading fails, the class fails to initialize.
        System.loadLibrary("ffmpeg");
        System.loadLibrary("videoconverter");
    }

    //Image to video
    public static native int merge(String inputVideoFile, String inputAudioFile, String outputFile);

    /**
     * The int it returns is a StatusCode value. Callers store it in ret, where converting checks
     * it.
     */
    public static native int initVideoConverter(String fileLocation, String audioFile, int width, int height, int fps, boolean shortestClip);

    public static native int finishVideoConverter();

    public static native int encodeVideo(ByteBuffer buffer, int size, int index);

    public static native int encodeImageFromPipe();

    public static native int startRecordFromMic(int bufferSize);

    public static native int stopRecordFromMic();

    public static native int mixing(String inputVideoFile, String inputAudioFile, String outputFile, boolean shortestClip);

    /**
     * ********************************************
     * Public functions
     * *********************************************
     */
    public void mixVideoAndAudio(String objectName, String functionName, final String inputVideoFile, final String inputAudioFile, final String outputVideoFile, final boolean shortestClip, final boolean saveToLibrary)
    {
        Consts.obj = objectName;
        Consts.method = functionName;
        Consts.shortestClipEnable = shortestClip;
        Consts.saveToCameraRoll = saveToLibrary;

        Consts.outputFile = getVideoOutputPath(outputVideoFile);
        // mixing runs on the calling thread and blocks until the native mux finishes. Its status
        // goes straight to callbackToUnity.
        ret = mixing(inputVideoFile, inputAudioFile, Consts.outputFile, Consts.shortestClipEnable);
        callbackToUnity(ret);
    }

    public void startRecord()
    {
        int sampleRateInHz = 44100;
        int channelConfig = AudioFormat.CHANNEL_IN_STEREO;
        int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        // The platform minimum for 44100 Hz stereo 16-bit PCM is doubled before being passed to
        // the native recorder.
        int bufferSize = AudioRecord.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat) * 2;

        startRecordFromMic(bufferSize);
    }

    public void stopRecord()
    {
        stopRecordFromMic();
    }

    public void initVars(final String objectName, final String functionName, String outputVideoFile, String audioFile, int width, int height, int fps, boolean shortestClip, boolean saveToCameraRoll)
    {
        Consts.obj = objectName;
        Consts.method = functionName;
        Consts.width = width;
        Consts.height = height;
        Consts.fps = fps;
        Consts.shortestClipEnable = shortestClip;
        Consts.saveToCameraRoll = saveToCameraRoll;

        // An empty audio path selects Silent mode. The native encoder then gets "" instead of a
        // path.
        if (audioFile.length() > 0)
        {
            Consts.currentGenerateMode = Consts.GenerateMode.WithAudio;
            Consts.audioPath = audioFile;
        }
        else
        {
            Consts.currentGenerateMode = Consts.GenerateMode.Silent;
            Consts.audioPath = "";
        }

        Consts.outputFile = getVideoOutputPath(outputVideoFile);
        // The indices are reset before the new session so finishConverting does not wait on
        // indices left from an earlier one.
        processing_index = -1;
        finishing_index = -1;
        ret = VideoConverter.initVideoConverter(Consts.outputFile, Consts.audioPath, Consts.width, Consts.height, Consts.fps, Consts.shortestClipEnable);

        Log.d(_TAG, "Initial return : " + ret);
    }

    public void saveToCameraRoll(String gameObject, String function, String videoFile)
    {
        Consts.obj = gameObject;
        Consts.method = function;
        Consts.outputFile = videoFile;
        Consts.saveToCameraRoll = true;

        // 1 is non-negative, so callbackToUnity takes its success branch. It broadcasts a scan for
        // videoFile and sends that path to Unity.
        callbackToUnity(1);
    }

    public void registerSystemVolumeChangeNotification(String objectName, String functionName)
    {
        // Watches all of Settings.System including descendants. A second registration unregisters
        // the earlier observer first.
        unregisterSystemVolumeChangeNotification();
        // new Handler() binds to the calling thread's Looper, so this must run on a thread that
        // has one.
        settingContentObserver = new SettingContentObserver(_activity.getApplicationContext(), new Handler(), objectName, functionName);
        _activity.getApplicationContext()
        .getContentResolver()
        .registerContentObserver(Settings.System.CONTENT_URI, true, settingContentObserver);
    }

    public void unregisterSystemVolumeChangeNotification()
    {
        if (settingContentObserver != null)
            _activity.getApplicationContext()
                    .getContentResolver()
                    .unregisterContentObserver(settingContentObserver);
    }

    public void converting(byte[] inputBytes, int index)
    {
        // Once the native side has reported CT_END_OF_FILE (-2001) through ret, later frames are
        // dropped without touching the indices.
        if (Consts.shortestClipEnable)
        {
            if (StatusCode.fromValue(ret) == StatusCode.CT_END_OF_FILE)
                return;
        }

        if (inputBytes == null)
        {
            // A null frame only records CT_UNKNOWN_ERROR (-9999) in ret. The indices stay as they
            // are, so finishConverting is not left waiting for it.
            ret = StatusCode.CT_UNKNOWN_ERROR.getValue();
            Log.e(_TAG, "The pass-in byte[] is null - " + ret);
            return;
        }
        // This is set before scheduling, so finishConverting waits for this index to finish.
        processing_index = index;
        Utils.executorSingle(new ConvertingData(inputBytes, index));
    }

    private static class ConvertingData extends AsyncTask<Void, Void, Void>
    {
        private byte[] data;
        private int index;

        public ConvertingData(byte[] mData, int mIndex)
        {
            data = mData;
            index = mIndex;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            // decodeByteArray returns null for bytes it cannot decode. The task still ends
            // normally, so onPostExecute still advances finishing_index.
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, null);
            if (bitmap == null)
            {
                ret = StatusCode.CT_UNKNOWN_ERROR.getValue();
                Log.d(_TAG, "Decode byte[] to bitmap failed!!");
                return null;
            }
            // A direct buffer lets the native encodeVideo read the pixels in place. Its size comes
            // from byteSizeOf, and its capacity is passed on as the frame size.
            ByteBuffer buffer = ByteBuffer.allocateDirect(VideoConverter.byteSizeOf(bitmap));
            bitmap.copyPixelsToBuffer(buffer);

            ret = encodeVideo(buffer, buffer.capacity(), index);
            Log.d(_TAG, "encodeVideo return : " + ret);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            // onPostExecute runs on the main thread after doInBackground. This is the only place
            // finishing_index moves forward.
            finishing_index = index;
            Log.d(_TAG, "onPostExecute - ConvertingData : Process index " + processing_index + " Finish index " + finishing_index);
        }
    }

    public void convertingRenderTextureData(boolean saveToCameraRoll)
    {
        Consts.saveToCameraRoll = saveToCameraRoll;
        // The pipe reading runs on Utils.executorPool rather than the executor used for single
        // frames. Its native result is not passed to Unity here.
        Utils.executorPool(new ConvertingFromPipe());
    }

    private static class ConvertingFromPipe extends AsyncTask<Void, Void, Integer>
    {
        @Override
        protected Integer doInBackground(Void... params)
        {
            // On Android a positive priority value is lower than the default of 0. This keeps the
            // long-running pipe encode from competing with foreground threads.
            Process.setThreadPriority(9);
            VideoConverter.encodeImageFromPipe();
            return 1;
        }

        @Override
        protected void onPostExecute(Integer integer)
        {
            Log.d(_TAG, "Encode Image From Pipe finish!");
        }
    }

    public void finishConverting()
    {
        // The loop spins, logging on every pass, until the last scheduled frame's onPostExecute
        // has set finishing_index to processing_index. If no frames were sent, both are -1 and the
        // loop exits after one pass.
        do
        {
            Log.d(_TAG, "finishConverting : Process index " + processing_index + " Finish index " + finishing_index);
        } while (processing_index != finishing_index);

        // The native side is finalized only after all frames have been encoded. Its status then
        // decides which branch callbackToUnity takes.
        ret = VideoConverter.finishVideoConverter();
        Log.d(_TAG, "Finish converting return : " + ret);
        callbackToUnity(ret);
    }

    /**
     * This function will call by JNI layer.
     * CallbackFromJNI()
     *
     *
     * */
    private void callbackFromJNI(String obj, String method, Integer result)
    {
        // Called from native code, which names the Unity receiver. That receiver replaces the one
        // set by the last public call.
        Log.d(_TAG, String.format("From JNI, method name : %s, callback method name : %s and result : %d", obj, method, result));
        Consts.obj = obj;
        Consts.method = method;

        callbackToUnity(result);
    }

    public void callbackToUnity(final int result)
    {
        // A negative status is sent as its number, for example "-1013" for
        // CT_ENCODE_VIDEO_FRAME_ERROR. Any value of 0 or above sends the output path instead.
        if (result < 0)
            UnityPlayer.UnitySendMessage(Consts.obj,
                    Consts.method,
                    String.valueOf(result));
        else
        {
            // The file is registered with the media scanner before Unity is told, but only if the
            // current request asked for it.
            if(Consts.saveToCameraRoll) addVideoToMediaLibrary(Consts.outputFile);
            UnityPlayer.UnitySendMessage(Consts.obj,
                    Consts.method,
                    Consts.outputFile);
        }
    }

    /**
     * This function will call by JNI layer. To notify java to add the output video into camera roll.
     * SaveToCameraRollFromJNI()
     *
     *
     */
    public static void saveToCameraRollFromJNI(String videoPath)
    {
        // Does nothing unless the last public call set saveToCameraRoll.
        if(Consts.saveToCameraRoll)
        {
            Log.d(_TAG, String.format("Called from JNI to save the video to camera roll : %s", videoPath));
            File videoFile = new File(videoPath);
            Uri _uri = Uri.fromFile(videoFile);
            _activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, _uri));
        }
    }

    /**
     * Retrieve the assets content of a directory and collect the names of files with the given
     * extension into an ArrayList, then return it as a string array.
     * GetAssetsContentList()
     *
     *
     */
    public String[] getAssetsContentList(String filePath, String format)
    {
        ArrayList<String> fileList = new ArrayList<>();

        try
        {
            AssetManager assetManager = _activity.getAssets();

            //Get the full list of asset files.
            String[] asset_files = assetManager.list(filePath);

            //Find out what we need and add to the list.
            for (String s : asset_files)
            {
                // Skip the android-logo files.
                if(s.contains("android-logo")) continue;
                Log.d(_TAG, "file : " + s);
                // The extension is whatever follows the last dot, and format is given without a
                // dot, e.g. "png". A name with no dot yields lastIndexOf -1 and substring(0), so
                // the whole name is compared.
                int _dot = s.lastIndexOf(".");
                String _ext = s.substring(_dot + 1);

                if (_ext.equals(format))
                {
                    fileList.add(s);
                    Log.d(_TAG, "image file " + s + " has been added to list");
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Returning from finally hands back whatever was collected, even after an exception. A
            // missing directory can therefore give an empty array.
            return fileList.toArray(new String[0]);
        }
    }

    /**
     * Decode a base64 string as png data in the background and save it as a png file to the
     * output folder.
     * SavePNGDataToAppDir()
     *
     *
     */
    public void savePNGDataToAppDir(String byteStr, int index)
    {
        // The argument order must match the params layout SavePNGData reads. The int is boxed into
        // params[1].
        new SavePNGData().execute(byteStr, index);
    }


    /**
     * Call UI thread to display progress dialog with the given title and message.
     * DisplayProgressDialog()
     *
     *
     */
    public void displayProgressDialog(String title, String message)
    {
        _activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The dialog goes into the shared static field so a later dismissProgressDialog
                // can close it.
                _progressDialog = ProgressDialog.show(_activity, title, message);
            }
        });
    }

    /**
     * Call UI thread to dismiss the progress dialog.
     * DismissProgressDialog()
     *
     *
     */
    public void dismissProgressDialog()
    {
        _activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The null check makes a dismiss before any display a no-op.
                if (_progressDialog != null)
                    _progressDialog.dismiss();
            }
        });
    }

    /**
     * Call UI thread to show toast message.
     * DisplayToastMessage()
     *
     *
     */
    public void displayToastMessage(String message)
    {
        _activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(_activity, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private static int byteSizeOf(Bitmap data)
    {
        // The byte count uses the call each API level provides. For example, a 1280x720 ARGB_8888
        // bitmap has 5120 bytes per row, times 720 rows, giving 3,686,400 bytes. On KitKat and
        // later the allocation size is used, and it can exceed that when the bitmap memory is
        // larger.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1)
            return data.getRowBytes() * data.getHeight();

        else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            return data.getByteCount();

        else
            return data.getAllocationByteCount();
    }

    //Define return values for each stage of this process.
    public enum StatusCode
    {
        /**
         * 0 is success. Errors are negative and grouped by thousands: -1000s for codec and frame
         * setup, -2000s for file and stream end, -3000s for frame exchange, and -4000s for the
         * FIFO.
         */
        CT_SUCCESS(0),
        CT_UNKNOWN_ERROR(-9999),

        CT_INVALID_PARAMETERS(-1001),
        CT_FRAME_SIZE_ERROR(-1002),
        CT_DECODER_NOT_FOUND(-1003),
        CT_ENCODER_NOT_FOUND(-1004),
        CT_ALLOC_OUTPUT_CTX_ERROR(-1005),
        CT_INVALID_DIMENSION(-1006),
        CT_GET_YUV_SWS_CTX_ERROR(-1007),
        CT_ALLOC_STREAM_ERROR(-1008),
        CT_ALLOC_CODEC_CTX_ERROR(-1009),
        CT_OPEN_VIDEO_CODEC_ERROR(-1010),
        CT_ALLOC_VIDEO_FRAME_ERROR(-1011),
        CT_COPY_CODEC_PARAMS_ERROR(-1012),
        CT_ENCODE_VIDEO_FRAME_ERROR(-1013),
        CT_WRITE_VIDEO_FRAME_ERROR(-1014),

        /**
         * This is the one code converting checks to stop sending frames when the shortest clip
         * option is on.
         */
        CT_END_OF_FILE(-2001),
        CT_OPEN_OUTPUT_FILE_ERROR(-2002),
        CT_WRITE_HEADER_ERROR(-2003),
        CT_WRITE_TAILER_ERROR(-2004),

        CT_FRAME_NOT_FOUND(-3001),
        CT_RESEND_DATA(-3002),

        CT_INIT_FIFO_ERROR(-4000),
        CT_REALLOCATE_FIFO_ERROR(-4001),
        CT_WRITE_FIFO_ERROR(-4002),
        CT_READ_FIFO_ERROR(-4003);

        private final int id;

        StatusCode(int value)
        {
            id = value;
        }

        public int getValue()
        {
            return id;
        }

        /**
         * Linear scan over all constants. It returns null for any value that has no constant, such
         * as 1, so compare the result rather than dereference it.
         */
        public static StatusCode fromValue(int value)
        {
            for (StatusCode state : StatusCode.values())
            {
                if (state.getValue() == value)
                    return state;
            }
            return null;
        }
    }
}
