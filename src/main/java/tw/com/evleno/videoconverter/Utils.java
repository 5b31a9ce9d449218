/*
 * Starts an AsyncTask on one of AsyncTask's two shared executors: the serial one, which runs tasks
 * in queue order, or the thread pool.
 */
package tw.com.evleno.videoconverter;

import android.os.AsyncTask;

public class Utils
{
    // Frame tasks reach the encoder one at a time, in the order they were queued.
    public static void executorSingle(AsyncTask<Void, Void, ?> task)
    {
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    public static void executorPool(AsyncTask<Void, Void, ?> task)
    {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
