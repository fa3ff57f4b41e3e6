// Stand-in for the Nordic mesh library, written from the app's calls (no registry serves it).
package no.nordicsemi.android.mesh;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Beacon type 0x00 of an unprovisioned device: the type byte, the 16-byte device UUID, then OOB
 * information.
 */
public class UnprovisionedBeacon extends MeshBeacon {
  private final UUID uuid;

  public UnprovisionedBeacon(byte[] beaconData) {
    super(beaconData);
    ByteBuffer buffer = ByteBuffer.wrap(beaconData, 1, 16);
    uuid = new UUID(buffer.getLong(), buffer.getLong());
  }

  public UUID getUuid() {
    return uuid;
  }
}
