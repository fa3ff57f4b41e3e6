// Stand-in for the Nordic mesh library, written from the app's calls (no registry serves it).
package no.nordicsemi.android.mesh;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import no.nordicsemi.android.mesh.transport.Element;
import no.nordicsemi.android.mesh.transport.MeshModel;
import no.nordicsemi.android.mesh.transport.ProvisionedMeshNode;
import no.nordicsemi.android.mesh.transport.PublicationSettings;

/**
 * A mesh network: its keys, provisioners, nodes and groups. Unicast addresses run from 0x0001 to
 * 0x7FFF, each node taking one per element; group addresses are given out from 0xC000 to 0xFEFF.
 * Each change made through these methods is reported to the MeshManagerApi, which stores it.
 */
public class MeshNetwork {
  static final int MAX_UNICAST_ADDRESS = 0x7FFF;
  static final int FIRST_GROUP_ADDRESS = 0xC000;
  static final int LAST_GROUP_ADDRESS = 0xFEFF;
  private static final SecureRandom RANDOM = new SecureRandom();

  private final String meshUuid;
  private final String meshName;
  private int ivIndex;
  private int globalTtl = 5;
  private final List<NetworkKey> netKeys = new ArrayList<>();
  private final List<ApplicationKey> appKeys = new ArrayList<>();
  private final List<Provisioner> provisioners = new ArrayList<>();
  private final List<ProvisionedMeshNode> nodes = new ArrayList<>();
  private final List<Group> groups = new ArrayList<>();
  /** The address for the next node to provision, or 0 to take the next free one. */
  private int assignedUnicastAddress;
  Runnable changeListener;

  MeshNetwork(String meshUuid, String meshName) {
    this.meshUuid = meshUuid;
    this.meshName = meshName;
  }

  /**
   * A new network with one network key, one app key and a provisioner at address 0x0001 whose own
   * node is named after it.
   */
  static MeshNetwork create() {
    MeshNetwork network = new MeshNetwork(UUID.randomUUID().toString(), "Mesh Network");
    network.netKeys.add(network.createNetworkKey());
    network.appKeys.add(network.createAppKey());
    Provisioner provisioner = new Provisioner("Mesh Provisioner", UUID.randomUUID().toString(), 0x0001);
    network.provisioners.add(provisioner);
    ProvisionedMeshNode node = new ProvisionedMeshNode(provisioner.getProvisionerUuid(), provisioner.getProvisionerName(), 0x0001);
    Element element = new Element(0x0001, "Element 0x0001");
    element.getMeshModels().put(0x0000, new MeshModel(0x0000));
    element.getMeshModels().put(0x0001, new MeshModel(0x0001));
    node.getElements().put(0x0001, element);
    network.nodes.add(node);
    return network;
  }

  public String getMeshUUID() {
    return meshUuid;
  }

  public String getMeshName() {
    return meshName;
  }

  public int getIvIndex() {
    return ivIndex;
  }

  public int getGlobalTtl() {
    return globalTtl;
  }

  public List<NetworkKey> getNetKeys() {
    return netKeys;
  }

  public List<ApplicationKey> getAppKeys() {
    return appKeys;
  }

  public List<Provisioner> getProvisioners() {
    return provisioners;
  }

  /** The provisioner this phone acts as: the first one. */
  public Provisioner getSelectedProvisioner() {
    // Returns the first provisioner in this stub, unlike the library, which returns the
    // provisioner marked as last selected.
    return provisioners.isEmpty() ? null : provisioners.get(0);
  }

  public List<ProvisionedMeshNode> getNodes() {
    return nodes;
  }

  public List<Group> getGroups() {
    return groups;
  }

  /** A key with the next free key index and 16 random bytes; addNetKey adds it. */
  public NetworkKey createNetworkKey() {
    int index = 0;
    for (NetworkKey key : netKeys) {
      index = Math.max(index, key.getKeyIndex() + 1);
    }
    return new NetworkKey(index, randomKey());
  }

  public boolean addNetKey(NetworkKey networkKey) {
    for (NetworkKey key : netKeys) {
      if (key.getKeyIndex() == networkKey.getKeyIndex()) {
        return false;
      }
    }
    netKeys.add(networkKey);
    changed();
    return true;
  }

  /** A key with the next free key index, bound to the first network key; addAppKey adds it. */
  public ApplicationKey createAppKey() {
    int index = 0;
    for (ApplicationKey key : appKeys) {
      index = Math.max(index, key.getKeyIndex() + 1);
    }
    int boundNetKeyIndex = netKeys.isEmpty() ? 0 : netKeys.get(0).getKeyIndex();
    return new ApplicationKey(index, boundNetKeyIndex, randomKey());
  }

  public boolean addAppKey(ApplicationKey applicationKey) {
    for (ApplicationKey key : appKeys) {
      if (key.getKeyIndex() == applicationKey.getKeyIndex()) {
        return false;
      }
    }
    appKeys.add(applicationKey);
    changed();
    return true;
  }

  /**
   * A group with the lowest group address no group has yet; addGroup adds it. Throws
   * IllegalArgumentException when every group address is taken.
   */
  public Group createGroup(Provisioner provisioner, String name) {
    // The provisioner argument is ignored in this stub and the whole group range is searched,
    // unlike the library, which picks the address from that provisioner's allocated group ranges.
    for (int address = FIRST_GROUP_ADDRESS; address <= LAST_GROUP_ADDRESS; address++) {
      if (findGroup(address) == null) {
        return new Group(name, address);
      }
    }
    throw new IllegalArgumentException("No group address left");
  }

  /** False when a group with the same address is already in the network. */
  public boolean addGroup(Group group) {
    if (findGroup(group.getAddress()) != null) {
      return false;
    }
    groups.add(group);
    changed();
    return true;
  }

  public boolean removeGroup(Group group) {
    boolean removed = groups.remove(group);
    if (removed) {
      changed();
    }
    return removed;
  }

  public boolean deleteNode(ProvisionedMeshNode node) {
    boolean removed = nodes.remove(node);
    if (removed) {
      changed();
    }
    return removed;
  }

  /**
   * The lowest unicast address from which elementCount addresses are free of every node's
   * elements. Throws IllegalArgumentException for a count below 1 or when no such range is left.
   */
  public int nextAvailableUnicastAddress(int elementCount, Provisioner provisioner) {
    if (elementCount < 1) {
      throw new IllegalArgumentException("Element count must be at least 1");
    }
    // The provisioner argument is ignored in this stub and the search runs over the whole unicast
    // range, unlike the library, which searches only that provisioner's allocated unicast ranges.
    int address = 1;
    while (address + elementCount - 1 <= MAX_UNICAST_ADDRESS) {
      ProvisionedMeshNode overlapping = null;
      for (ProvisionedMeshNode node : nodes) {
        if (node.getUnicastAddress() <= address + elementCount - 1 && node.getLastUnicastAddress() >= address) {
          overlapping = node;
          break;
        }
      }
      if (overlapping == null) {
        return address;
      }
      address = overlapping.getLastUnicastAddress() + 1;
    }
    throw new IllegalArgumentException("No unicast address range of " + elementCount + " left");
  }

  /** Sets the primary address that the next provisioned node gets. */
  public void assignUnicastAddress(int address) {
    if (address < 1 || address > MAX_UNICAST_ADDRESS) {
      throw new IllegalArgumentException("Not a unicast address: " + address);
    }
    assignedUnicastAddress = address;
  }

  int takeAssignedUnicastAddress() {
    int address = assignedUnicastAddress;
    assignedUnicastAddress = 0;
    return address;
  }

  /** The node one of whose elements has this address, or null. */
  ProvisionedMeshNode getNode(int address) {
    for (ProvisionedMeshNode node : nodes) {
      if (node.getUnicastAddress() <= address && address <= node.getLastUnicastAddress()) {
        return node;
      }
    }
    return null;
  }

  /** Adds a newly provisioned node, replacing an older node of the same device UUID. */
  void addNode(ProvisionedMeshNode node) {
    for (int i = 0; i < nodes.size(); i++) {
      if (nodes.get(i).getUuid().equalsIgnoreCase(node.getUuid())) {
        nodes.remove(i);
        break;
      }
    }
    nodes.add(node);
    changed();
  }

  void changed() {
    if (changeListener != null) {
      changeListener.run();
    }
  }

  private Group findGroup(int address) {
    for (Group group : groups) {
      if (group.getAddress() == address) {
        return group;
      }
    }
    return null;
  }

  private static byte[] randomKey() {
    byte[] key = new byte[16];
    RANDOM.nextBytes(key);
    return key;
  }

  JSONObject toJson() throws JSONException {
    // This reduced JSON layout belongs to this stub. The library exports networks in the Mesh
    // Configuration Database format, in which, for example, a provisioner has allocated ranges
    // rather than a single unicast address.
    JSONObject json = new JSONObject();
    json.put("meshUUID", meshUuid);
    json.put("meshName", meshName);
    json.put("ivIndex", ivIndex);
    json.put("globalTtl", globalTtl);
    JSONArray netKeyArray = new JSONArray();
    for (NetworkKey key : netKeys) {
      netKeyArray.put(new JSONObject().put("index", key.getKeyIndex()).put("key", toHex(key.getKey())));
    }
    json.put("netKeys", netKeyArray);
    JSONArray appKeyArray = new JSONArray();
    for (ApplicationKey key : appKeys) {
      appKeyArray.put(new JSONObject().put("index", key.getKeyIndex())
          .put("boundNetKey", key.getBoundNetKeyIndex()).put("key", toHex(key.getKey())));
    }
    json.put("appKeys", appKeyArray);
    JSONArray provisionerArray = new JSONArray();
    for (Provisioner provisioner : provisioners) {
      provisionerArray.put(new JSONObject().put("provisionerName", provisioner.getProvisionerName())
          .put("UUID", provisioner.getProvisionerUuid()).put("unicastAddress", provisioner.getProvisionerAddress()));
    }
    json.put("provisioners", provisionerArray);
    JSONArray nodeArray = new JSONArray();
    for (ProvisionedMeshNode node : nodes) {
      nodeArray.put(nodeToJson(node));
    }
    json.put("nodes", nodeArray);
    JSONArray groupArray = new JSONArray();
    for (Group group : groups) {
      groupArray.put(new JSONObject().put("name", group.getName()).put("address", group.getAddress()));
    }
    json.put("groups", groupArray);
    return json;
  }

  private static JSONObject nodeToJson(ProvisionedMeshNode node) throws JSONException {
    JSONObject json = new JSONObject();
    json.put("UUID", node.getUuid());
    json.put("name", node.getNodeName() == null ? JSONObject.NULL : node.getNodeName());
    json.put("unicastAddress", node.getUnicastAddress());
    json.put("sequenceNumber", node.getSequenceNumber());
    json.put("appKeys", new JSONArray(node.getAddedAppKeys()));
    JSONArray elementArray = new JSONArray();
    for (Element element : node.getElements().values()) {
      JSONArray modelArray = new JSONArray();
      for (MeshModel model : element.getMeshModels().values()) {
        JSONObject modelJson = new JSONObject();
        modelJson.put("modelId", model.getModelId());
        modelJson.put("bind", new JSONArray(model.getBoundAppKeyIndexes()));
        modelJson.put("subscribe", new JSONArray(model.getSubscribedAddresses()));
        PublicationSettings publication = model.getPublicationSettings();
        if (publication != null) {
          modelJson.put("publish", new JSONObject()
              .put("address", publication.getPublishAddress())
              .put("index", publication.getAppKeyIndex())
              .put("credentials", publication.getCredentialFlag())
              .put("ttl", publication.getPublishTtl())
              .put("steps", publication.getPublicationSteps())
              .put("resolution", publication.getPublicationResolution())
              .put("retransmitCount", publication.getPublishRetransmitCount())
              .put("retransmitIntervalSteps", publication.getPublishRetransmitIntervalSteps()));
        }
        modelArray.put(modelJson);
      }
      elementArray.put(new JSONObject().put("elementAddress", element.getElementAddress())
          .put("name", element.getName()).put("models", modelArray));
    }
    json.put("elements", elementArray);
    return json;
  }

  /**
   * Reads what toJson writes. Throws JSONException for a missing or mistyped field and
   * IllegalArgumentException for a key that is not 16 bytes of hex or a network without a
   * provisioner.
   */
  static MeshNetwork fromJson(JSONObject json) throws JSONException {
    MeshNetwork network = new MeshNetwork(json.getString("meshUUID"), json.getString("meshName"));
    network.ivIndex = json.getInt("ivIndex");
    network.globalTtl = json.getInt("globalTtl");
    JSONArray netKeyArray = json.getJSONArray("netKeys");
    for (int i = 0; i < netKeyArray.length(); i++) {
      JSONObject key = netKeyArray.getJSONObject(i);
      network.netKeys.add(new NetworkKey(key.getInt("index"), fromHex(key.getString("key"))));
    }
    JSONArray appKeyArray = json.getJSONArray("appKeys");
    for (int i = 0; i < appKeyArray.length(); i++) {
      JSONObject key = appKeyArray.getJSONObject(i);
      network.appKeys.add(new ApplicationKey(key.getInt("index"), key.getInt("boundNetKey"), fromHex(key.getString("key"))));
    }
    JSONArray provisionerArray = json.getJSONArray("provisioners");
    for (int i = 0; i < provisionerArray.length(); i++) {
      JSONObject provisioner = provisionerArray.getJSONObject(i);
      network.provisioners.add(new Provisioner(provisioner.getString("provisionerName"),
          provisioner.getString("UUID"), provisioner.getInt("unicastAddress")));
    }
    if (network.provisioners.isEmpty()) {
      throw new IllegalArgumentException("The network has no provisioner");
    }
    JSONArray nodeArray = json.getJSONArray("nodes");
    for (int i = 0; i < nodeArray.length(); i++) {
      network.nodes.add(nodeFromJson(nodeArray.getJSONObject(i)));
    }
    JSONArray groupArray = json.getJSONArray("groups");
    for (int i = 0; i < groupArray.length(); i++) {
      JSONObject group = groupArray.getJSONObject(i);
      network.groups.add(new Group(group.getString("name"), group.getInt("address")));
    }
    return network;
  }

  private static ProvisionedMeshNode nodeFromJson(JSONObject json) throws JSONException {
    String name = json.isNull("name") ? null : json.getString("name");
    ProvisionedMeshNode node = new ProvisionedMeshNode(json.getString("UUID"), name, json.getInt("unicastAddress"));
    node.setSequenceNumber(json.getInt("sequenceNumber"));
    readInts(json.getJSONArray("appKeys"), node.getAddedAppKeys());
    JSONArray elementArray = json.getJSONArray("elements");
    for (int i = 0; i < elementArray.length(); i++) {
      JSONObject elementJson = elementArray.getJSONObject(i);
      Element element = new Element(elementJson.getInt("elementAddress"), elementJson.getString("name"));
      JSONArray modelArray = elementJson.getJSONArray("models");
      for (int j = 0; j < modelArray.length(); j++) {
        JSONObject modelJson = modelArray.getJSONObject(j);
        MeshModel model = new MeshModel(modelJson.getInt("modelId"));
        readInts(modelJson.getJSONArray("bind"), model.getBoundAppKeyIndexes());
        readInts(modelJson.getJSONArray("subscribe"), model.getSubscribedAddresses());
        JSONObject publish = modelJson.optJSONObject("publish");
        if (publish != null) {
          model.setPublicationSettings(new PublicationSettings(publish.getInt("address"),
              publish.getInt("index"), publish.getBoolean("credentials"), publish.getInt("ttl"),
              publish.getInt("steps"), publish.getInt("resolution"), publish.getInt("retransmitCount"),
              publish.getInt("retransmitIntervalSteps")));
        }
        element.getMeshModels().put(model.getModelId(), model);
      }
      node.getElements().put(element.getElementAddress(), element);
    }
    return node;
  }

  private static void readInts(JSONArray array, List<Integer> into) throws JSONException {
    for (int i = 0; i < array.length(); i++) {
      into.add(array.getInt(i));
    }
  }

  static String toHex(byte[] bytes) {
    StringBuilder hex = new StringBuilder();
    for (byte b : bytes) {
      hex.append(String.format("%02X", b));
    }
    return hex.toString();
  }

  static byte[] fromHex(String hex) {
    if (hex.length() != 32) {
      throw new IllegalArgumentException("A key must be 16 bytes of hex: " + hex);
    }
    byte[] bytes = new byte[16];
    for (int i = 0; i < 16; i++) {
      int high = Character.digit(hex.charAt(2 * i), 16);
      int low = Character.digit(hex.charAt(2 * i + 1), 16);
      if (high < 0 || low < 0) {
        throw new IllegalArgumentException("A key must be 16 bytes of hex: " + hex);
      }
      bytes[i] = (byte) ((high << 4) | low);
    }
    return bytes;
  }
}
