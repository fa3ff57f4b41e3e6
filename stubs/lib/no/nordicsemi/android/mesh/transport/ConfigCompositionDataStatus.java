// Stand-in for the Nordic mesh library, written from the app's calls (no registry serves it).
package no.nordicsemi.android.mesh.transport;

import java.util.ArrayList;
import java.util.List;

/**
 * Config Composition Data Status (0x02), page 0: page (1), CID (2), PID (2), VID (2), CRPL (2),
 * features (2), then for each element: location (2), NumS (1), NumV (1), NumS SIG model ids
 * (2 each) and NumV vendor model ids (4 each: company id, model id).
 */
public class ConfigCompositionDataStatus extends MeshMessage {
  public static final int OP_CODE = 0x02;
  private final int companyIdentifier;
  private final List<List<Integer>> elementModels = new ArrayList<>();

  public ConfigCompositionDataStatus(int src, int dst, int ttl, byte[] parameters) {
    super(src, dst, ttl, parameters);
    companyIdentifier = readUint16(parameters, 1);
    int offset = 11;
    while (offset + 4 <= parameters.length) {
      int numS = parameters[offset + 2] & 0xFF;
      int numV = parameters[offset + 3] & 0xFF;
      offset += 4;
      List<Integer> models = new ArrayList<>();
      for (int i = 0; i < numS; i++, offset += 2) {
        models.add(readUint16(parameters, offset));
      }
      for (int i = 0; i < numV; i++, offset += 4) {
        models.add((readUint16(parameters, offset) << 16) | readUint16(parameters, offset + 2));
      }
      elementModels.add(models);
    }
    if (offset != parameters.length) {
      throw new IllegalArgumentException("Composition data has " + (parameters.length - offset) + " stray bytes");
    }
  }

  @Override
  public int getOpCode() {
    return OP_CODE;
  }

  public int getCompanyIdentifier() {
    return companyIdentifier;
  }

  /** The model ids of each element, in element order. */
  public List<List<Integer>> getElementModels() {
    return elementModels;
  }
}
