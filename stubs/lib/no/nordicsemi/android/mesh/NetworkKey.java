// Stand-in for the Nordic mesh library, written from the app's calls (no registry serves it).
package no.nordicsemi.android.mesh;

/**
 * A 16-byte network key and its key index.
 */
public class NetworkKey {
  private final int keyIndex;
  private final byte[] key;

  /**
   * This constructor is package-private in this stub, while the library's constructor is public.
   */
  NetworkKey(int keyIndex, byte[] key) {
    this.keyIndex = keyIndex;
    this.key = key;
  }

  public int getKeyIndex() {
    return keyIndex;
  }

  public byte[] getKey() {
    return key;
  }
}
