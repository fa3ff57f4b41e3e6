// Stand-in for the Nordic mesh library, written from the app's calls (no registry serves it).
package no.nordicsemi.android.mesh.transport;

/**
 * A configuration status; the first parameter byte is the status code, 0 for success.
 */
public abstract class ConfigStatusMessage extends MeshMessage {
  private static final String[] STATUS_NAMES = {"Success", "Invalid Address", "Invalid Model",
      "Invalid AppKey Index", "Invalid NetKey Index", "Insufficient Resources",
      "Key Index Already Stored", "Invalid Publish Parameters", "Not a Subscribe Model",
      "Storage Failure", "Feature Not Supported", "Cannot Update", "Cannot Remove", "Cannot Bind",
      "Temporarily Unable to Change State", "Cannot Set", "Unspecified Error", "Invalid Binding"};

  protected int statusCode;

  protected ConfigStatusMessage(int src, int dst, int ttl, byte[] parameters) {
    super(src, dst, ttl, parameters);
  }

  public int getStatusCode() {
    return statusCode;
  }

  public String getStatusCodeName() {
    return statusCode >= 0 && statusCode < STATUS_NAMES.length ? STATUS_NAMES[statusCode] : "RFU";
  }

  public boolean isSuccessful() {
    return statusCode == 0;
  }
}
