// Stand-in for the Nordic mesh library, written from the app's calls (no registry serves it).
package no.nordicsemi.android.mesh;

/**
 * A named group address (0xC000 to 0xFEFF) that models can publish and subscribe to.
 */
public class Group {
  private final String name;
  private final int address;

  Group(String name, int address) {
    this.name = name;
    this.address = address;
  }

  public String getName() {
    return name;
  }

  public int getAddress() {
    return address;
  }
}
