// Stand-in for the Nordic mesh library, written from the app's calls (no registry serves it).
package no.nordicsemi.android.mesh;

/**
 * A 16-byte application key, its key index and the index of the network key it is bound to.
 */
public class ApplicationKey {
  private final int keyIndex;
  private final int boundNetKeyIndex;
  private final byte[] key;

  ApplicationKey(int keyIndex, int boundNetKeyIndex, byte[] key) {
    this.keyIndex = keyIndex;
    this.boundNetKeyIndex = boundNetKeyIndex;
    this.key = key;
  }

  public int getKeyIndex() {
    return keyIndex;
  }

  public int getBoundNetKeyIndex() {
    return boundNetKeyIndex;
  }

  public byte[] getKey() {
    return key;
  }
}
