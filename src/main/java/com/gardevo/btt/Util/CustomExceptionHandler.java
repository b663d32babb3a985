/*
 * Records crashes by printing the throwable's stack trace to a string and, when a directory path
 * was given, writing it to a timestamped text file there. It then hands the exception on to the
 * handler that was the default when this object was built. Because of that, the normal
 * uncaught-exception behaviour still runs after the file is written.
 */
package com.gardevo.btt.Util;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler
{
     // path to save exception logs
    private File DebugFile;

    private static final String TAG = "CustomExceptionHandler";

    private Thread.UncaughtExceptionHandler defaultUEH;
    private String localPath;
    private String appName;

    public CustomExceptionHandler(String localPath, String appName)
    {
        this.localPath = localPath;
        this.DebugFile = new File(localPath);
        this.appName = appName;
        // The previous default is captured here, at construction time, not when an exception
        // occurs.
        this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
    }

    public void uncaughtException(Thread t, Throwable e)
    {
        final Writer stringWriter = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(stringWriter);
        e.printStackTrace(printWriter);
        String stacktrace = stringWriter.toString();
        printWriter.close();
        String filename = appName + ".stacktrace";

        if (localPath != null)
        {
            writeToFile(stacktrace, filename);
        }
        // This runs even when the file write failed, because writeToFile catches its IOException
        // and only logs it.
        defaultUEH.uncaughtException(t, e);
    }

    private void writeToFile(String currentStacktrace, String filename)
    {
        // Creates only the last directory level and ignores the result, so a missing parent makes
        // the file creation below fail.
        DebugFile.mkdir();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMddHHmmss");

        // The timestamp has no year. For example, appName "App" on 3 March at 14:05:09 gives
        // "App.stacktrace_0303140509.txt". Two crashes within the same second share a name, and
        // the later one overwrites the earlier file.
        String filename1 = filename + "_" + simpleDateFormat.format(new Date(System.currentTimeMillis())) +".txt";
        File reportFile = new File(localPath, filename1);

        try
        {
            reportFile.createNewFile();
            FileOutputStream trace = new FileOutputStream(reportFile);
            OutputStreamWriter writer = new OutputStreamWriter(trace);
            writer.append(currentStacktrace);
            writer.close();
            trace.flush();
            trace.close();
            Log.e(TAG, "writeToFile: write success");
        }
        catch (IOException e)
        {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }
}
