/*
 * Passes the fetch result from the worker thread to the handler's thread through a shared field on
 * the controller.
 */
package app.device;

import android.os.Handler;

/**
 * Takes the body of the history fetch: stores it in the controller's httpUrl (null when the fetch
 * failed) and runs the controller's task on the handler's thread.
 */
public class StringResultCallback {
  public final ScreenController owner;
  public final Handler handler;
  public final Runnable task;

  public void onResult(String result) {
    // Stored before posting, so the task reads this result when it runs.
    owner.httpUrl = result;
    // Runs the task on the handler's thread even when result is null, so the task has to handle a
    // failed fetch.
    handler.post(task);
  }

  public StringResultCallback(ScreenController bScreenController, Handler handler, Runnable task) {
    owner = bScreenController;
    this.handler = handler;
    this.task = task;
  }
}
