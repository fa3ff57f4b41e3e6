/*
 * Default handler for uncaught exceptions. It logs the message and prints the full stack trace to
 * standard error. For any trace that does not mention RemoteServiceException, it relaunches
 * LauncherActivity with the trace as extras and then ends the process.
 */
package app.device;

import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.util.Log;

import com.cynorix.isd.uno_next.LauncherActivity;

import java.io.PrintWriter;
import java.io.StringWriter;

// 逻辑：针对捕获的异常，如果不是RemoteServiceException，则通过Intent把异常信息传递给LauncherActivity，然后结束进程
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    public final Context context;

    public CrashHandler(Context context) {
        this.context = context;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        String TAG = "MyExceptionHandler";
        Log.e(TAG, "Catch unknow Exception"+e.getMessage());
        // The stack trace is rendered into a string here so it can be printed and also carried in
        // the Intent extras.
        StringWriter mStringWriter = new StringWriter();
        PrintWriter mPrintWriter = new PrintWriter(mStringWriter);
        e.printStackTrace(mPrintWriter);
        System.err.println(mStringWriter);


        Intent intent = new Intent(context, LauncherActivity.class);
            String exceptionString = mStringWriter.toString();
            // A trace with RemoteServiceException anywhere in it skips this block, so the handler
            // returns without relaunching or ending the process.
            if(exceptionString.indexOf("RemoteServiceException") <0) {
                intent.putExtra("uncaughtException", "Exception is: " + mStringWriter.toString());
                intent.putExtra("stacktrace", exceptionString);
                context.startActivity(intent);
                // The process is ended right after the launch request; System.exit(0) only matters
                // if killProcess has not already stopped it.
                Process.killProcess(Process.myPid());
                System.exit(0);
            }
    }
}
