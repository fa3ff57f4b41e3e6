// Stand-in for the Nordic mesh library, written from the app's calls (no registry serves it).
package no.nordicsemi.android.mesh;

/**
 * A mesh beacon advertised with AD type 0x2B; the first data byte is the beacon type.
 */
public abstract class MeshBeacon {
  protected final byte[] beaconData;

  protected MeshBeacon(byte[] beaconData) {
    this.beaconData = beaconData;
  }

  public int getBeaconType() {
    return beaconData[0] & 0xFF;
  }
}
