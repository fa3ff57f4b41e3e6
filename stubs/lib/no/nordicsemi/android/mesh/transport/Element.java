// Stand-in for the Nordic mesh library, written from the app's calls (no registry serves it).
package no.nordicsemi.android.mesh.transport;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One element of a node, with its unicast address and its models keyed by model id. The map stays
 * empty until the node's composition data arrives.
 */
public class Element {
  private final int elementAddress;
  private final String name;
  private final Map<Integer, MeshModel> meshModels = new LinkedHashMap<>();

  public Element(int elementAddress, String name) {
    this.elementAddress = elementAddress;
    this.name = name;
  }

  public int getElementAddress() {
    return elementAddress;
  }

  public String getName() {
    return name;
  }

  public Map<Integer, MeshModel> getMeshModels() {
    return meshModels;
  }
}
