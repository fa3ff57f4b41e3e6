// Stand-in for the Nordic mesh library, written from the app's calls (no registry serves it).
package no.nordicsemi.android.mesh.transport;

/**
 * Config AppKey Status (0x8003): status (1), NetKeyIndex | AppKeyIndex << 12 (3).
 */
public class ConfigAppKeyStatus extends ConfigStatusMessage {
  public static final int OP_CODE = 0x8003;
  private final int netKeyIndex;
  private final int appKeyIndex;

  public ConfigAppKeyStatus(int src, int dst, int ttl, byte[] parameters) {
    super(src, dst, ttl, parameters);
    statusCode = parameters[0] & 0xFF;
    int indexes = (parameters[1] & 0xFF) | ((parameters[2] & 0xFF) << 8) | ((parameters[3] & 0xFF) << 16);
    netKeyIndex = indexes & 0xFFF;
    appKeyIndex = indexes >> 12;
  }

  @Override
  public int getOpCode() {
    return OP_CODE;
  }

  public int getNetKeyIndex() {
    return netKeyIndex;
  }

  public int getAppKeyIndex() {
    return appKeyIndex;
  }
}
