// Stand-in for the Nordic mesh library, written from the app's calls (no registry serves it).
package no.nordicsemi.android.mesh.transport;

import java.io.ByteArrayOutputStream;

import no.nordicsemi.android.mesh.ApplicationKey;
import no.nordicsemi.android.mesh.NetworkKey;

/**
 * Config AppKey Add (0x00): NetKeyIndex | AppKeyIndex << 12 (3), AppKey (16).
 */
public class ConfigAppKeyAdd extends MeshMessage {
  public static final int OP_CODE = 0x00;

  public ConfigAppKeyAdd(NetworkKey networkKey, ApplicationKey applicationKey) {
    int indexes = (networkKey.getKeyIndex() & 0xFFF) | ((applicationKey.getKeyIndex() & 0xFFF) << 12);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(indexes & 0xFF);
    out.write((indexes >> 8) & 0xFF);
    out.write((indexes >> 16) & 0xFF);
    out.write(applicationKey.getKey(), 0, applicationKey.getKey().length);
    parameters = out.toByteArray();
  }

  @Override
  public int getOpCode() {
    return OP_CODE;
  }
}
