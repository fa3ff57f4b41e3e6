// Stand-in for the Nordic mesh library, written from the app's calls (no registry serves it).
package no.nordicsemi.android.mesh.transport;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A provisioned node: its elements keyed by element address in address order, and the indexes of
 * the application keys added to it. Elements cover the unicast addresses from the primary one up.
 */
public class ProvisionedMeshNode extends ProvisionedBaseMeshNode {
  private final Map<Integer, Element> elements = new LinkedHashMap<>();
  private final List<Integer> addedAppKeys = new ArrayList<>();

  public ProvisionedMeshNode(String uuid, String nodeName, int unicastAddress) {
    super(uuid, nodeName, unicastAddress);
  }

  public Map<Integer, Element> getElements() {
    return elements;
  }

  public List<Integer> getAddedAppKeys() {
    return addedAppKeys;
  }

  /** The highest unicast address the node takes; a node without elements takes one address. */
  public int getLastUnicastAddress() {
    return unicastAddress + Math.max(1, elements.size()) - 1;
  }
}
