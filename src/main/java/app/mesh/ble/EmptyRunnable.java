/*
 * A shared no-op Runnable for callers that need one but have nothing to run.
 */
package app.mesh.ble;

public final class EmptyRunnable implements Runnable {
  public static final EmptyRunnable INSTANCE = new EmptyRunnable();

  @Override
  public final void run() {}
}
