// Stand-in for the Nordic mesh library, written from the app's calls (no registry serves it).
package no.nordicsemi.android.mesh.transport;

import java.util.ArrayList;
import java.util.List;

/**
 * A model on an element: its id (16-bit SIG id, or company id << 16 | model id for a vendor
 * model), the app key indexes bound to it, the addresses it subscribes to and where it publishes.
 */
public class MeshModel {
  private final int modelId;
  private final List<Integer> boundAppKeyIndexes = new ArrayList<>();
  private final List<Integer> subscribedAddresses = new ArrayList<>();
  private PublicationSettings publicationSettings;

  public MeshModel(int modelId) {
    this.modelId = modelId;
  }

  public int getModelId() {
    return modelId;
  }

  /** The SIG name of the models this app meets, else a generic name. */
  public String getModelName() {
    // The real library's MeshModel is abstract and its SIG subclass names many more ids; this stub
    // names only nine and gives the rest a generic name.
    switch (modelId) {
      case 0x0000: return "Configuration Server";
      case 0x0001: return "Configuration Client";
      case 0x0002: return "Health Server";
      case 0x0003: return "Health Client";
      case 0x1000: return "Generic OnOff Server";
      case 0x1001: return "Generic OnOff Client";
      case 0x1100: return "Sensor Server";
      case 0x1101: return "Sensor Setup Server";
      case 0x1102: return "Sensor Client";
      default: return modelId > 0xFFFF ? "Vendor Model" : "SIG Model";
    }
  }

  public List<Integer> getBoundAppKeyIndexes() {
    return boundAppKeyIndexes;
  }

  public List<Integer> getSubscribedAddresses() {
    return subscribedAddresses;
  }

  /** Null while the model has no publication set. */
  public PublicationSettings getPublicationSettings() {
    return publicationSettings;
  }

  public void setPublicationSettings(PublicationSettings publicationSettings) {
    this.publicationSettings = publicationSettings;
  }
}
