/*
 * Sends log messages to a remote HTTP endpoint as a GET request that is not waited on. report does
 * nothing until requestQueue is assigned. It appends the stack trace of an optional Throwable to
 * the message, puts the device id and message in query parameters, and queues the request with
 * empty success and error listeners. Any exception while building or queueing is logged locally
 * under the caller's tag instead of being thrown.
 */
package app.device.settings;

import android.net.Uri;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.io.PrintWriter;
import java.io.StringWriter;

public class RemoteLogger {
    /**
     * Must be assigned before reports go out; while it is null, report returns at once.
     */
    public static RequestQueue requestQueue;
    /**
     * Sent as the device parameter of every report; reads "None" until assigned.
     */
    public static String deviceId = "None";
    public static void report(String tag,String msg,Throwable t)
    {
        if(requestQueue==null)return;
        //Create a new request

        try {
            // The trace follows the message after a line with two underscores, and is also printed
            // to standard output.
            if(t!=null){
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                t.printStackTrace(pw);
                String exceptionAsString = sw.toString();
                System.out.println(exceptionAsString);
                msg+="\n__\n"+exceptionAsString;
            }
            // The system property remote.log.url points the log at another server (a local one in tests).
            String url=System.getProperty("remote.log.url", "http://logserver.example/report/log.php");
            // Uri.Builder percent-encodes each parameter, so multi-line messages and stack traces
            // travel as one query value.
            url = Uri.parse(url).buildUpon()
                    .appendQueryParameter("device", deviceId)
                    .appendQueryParameter("msg", msg)

                    .build().toString();

            // Responses and errors are dropped, so the caller never learns whether a report
            // arrived.
            StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>(){
                @Override
                public void onResponse(String response) {
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });

            requestQueue.add(stringRequest);
        }catch (Exception e)
        {
            Log.e(tag,"online Report log error",e);
        }
    }
}
