// Stand-in for the Nordic mesh library, written from the app's calls (no registry serves it).
package no.nordicsemi.android.mesh;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import no.nordicsemi.android.mesh.provisionerstates.ProvisioningCapabilities;
import no.nordicsemi.android.mesh.provisionerstates.ProvisioningState;
import no.nordicsemi.android.mesh.provisionerstates.UnprovisionedMeshNode;
import no.nordicsemi.android.mesh.transport.ConfigAppKeyStatus;
import no.nordicsemi.android.mesh.transport.ConfigCompositionDataStatus;
import no.nordicsemi.android.mesh.transport.ConfigModelAppStatus;
import no.nordicsemi.android.mesh.transport.ConfigModelPublicationStatus;
import no.nordicsemi.android.mesh.transport.ConfigModelSubscriptionStatus;
import no.nordicsemi.android.mesh.transport.ConfigNodeResetStatus;
import no.nordicsemi.android.mesh.transport.Element;
import no.nordicsemi.android.mesh.transport.GenericPropertyStatus;
import no.nordicsemi.android.mesh.transport.MeshMessage;
import no.nordicsemi.android.mesh.transport.MeshModel;
import no.nordicsemi.android.mesh.transport.ProvisionedMeshNode;
import no.nordicsemi.android.mesh.transport.SensorGet;
import no.nordicsemi.android.mesh.transport.SensorStatus;

/**
 * Entry point of the mesh library: keeps the network (stored as JSON in the Context's
 * SharedPreferences "mesh_network", key "network"), reads advertisements, provisions devices and
 * turns messages into PDUs and PDUs into messages.
 *
 * <p>The real library runs ECDH provisioning and encrypts network PDUs. This stand-in talks a
 * plain framing instead, which a device stand-in answers in kind:
 *
 * <pre>
 * Every PDU written to a data-in characteristic (0x2ADB provisioning, 0x2ADD proxy) or notified
 * on a data-out one (0x2ADC, 0x2ADE) starts with one byte: SAR (bits 7-6) | type (bits 5-0).
 *   SAR 0 = whole PDU, 1 = first, 2 = continuation, 3 = last segment. The app writes only whole
 *   PDUs; segments from the device are joined before they are read.
 *   type 0x03 = provisioning PDU, 0x00 = network PDU; other types are ignored.
 *
 * Provisioning PDUs: [0x03, provisioning PDU type, parameters], nothing encrypted.
 *   app -> device  0x00 Invite        [attention duration (1) = 5]
 *   device -> app  0x01 Capabilities  [number of elements (1), any further bytes ignored]
 *   app -> device  0x07 Data          [network key (16), key index (2), flags (1) = 0,
 *                                      IV index (4), unicast address (2)], big-endian
 *   device -> app  0x08 Complete      []
 *   device -> app  0x09 Failed        [error code (1)]
 *   The device takes the elements from the unicast address up, one address per element.
 *
 * Network PDUs: [0x00, TTL (1), SEQ (3), SRC (2), DST (2), key (1), opcode, parameters]
 *   SEQ, SRC and DST big-endian; key 0xFF = device key (configuration), else the app key index.
 *   The opcode takes 1 byte (0xxxxxxx), 2 bytes (10xxxxxx xxxxxxxx) or 3 bytes (11xxxxxx, then a
 *   company id), big-endian. Parameters are little-endian, as the mesh specifications lay them
 *   out; model ids take 2 bytes (SIG) or 4 (vendor: company id, model id). Status 0 = success.
 *   The app sends from the provisioner's address with the network's TTL and a rising SEQ:
 *     0x00   Config AppKey Add            [NetKeyIndex | AppKeyIndex &lt;&lt; 12 (3), AppKey (16)]
 *     0x8008 Config Composition Data Get  [page (1) = 0]
 *     0x803D Config Model App Bind        [element (2), AppKeyIndex (2), model id]
 *     0x801B Config Model Subscription Add [element (2), address (2), model id]
 *     0x03   Config Model Publication Set [element (2), publish address (2),
 *            AppKeyIndex | credential flag &lt;&lt; 12 (2), TTL (1), steps | resolution &lt;&lt; 6 (1),
 *            retransmit count | interval steps &lt;&lt; 3 (1), model id]
 *     0x8049 Config Node Reset            []
 *     0x8231 Sensor Get (app key)         [property id (2), or nothing for all]
 *   The device answers from the element concerned (the primary one for node-wide statuses):
 *     0x8003 Config AppKey Status         [status (1), NetKeyIndex | AppKeyIndex &lt;&lt; 12 (3)]
 *     0x02   Config Composition Data Status [page (1), CID (2), PID (2), VID (2), CRPL (2),
 *            features (2), per element: location (2), NumS (1), NumV (1), SIG model ids (2 each),
 *            vendor model ids (4 each)]
 *     0x803E Config Model App Status      [status (1), element (2), AppKeyIndex (2), model id]
 *     0x801F Config Model Subscription Status [status (1), element (2), address (2), model id]
 *     0x8019 Config Model Publication Status [status (1), element (2), then as Publication Set]
 *     0x804A Config Node Reset Status     []
 *     0x52   Sensor Status                [marshalled sensor data, see SensorStatus]
 *     0x4E, 0x4A, 0x46 Generic User/Admin/Manufacturer Property Status
 *            [property id (2), access (1), value]
 * </pre>
 *
 * A status updates the network before onMeshMessageReceived: an added app key, the elements and
 * models of the composition data, a bound app key, a subscription, a publication, or the removal
 * of a reset node. Other opcodes go to onUnknownPduReceived.
 */
public class MeshManagerApi {
  public static final UUID MESH_PROVISIONING_UUID = UUID.fromString("00001827-0000-1000-8000-00805F9B34FB");
  public static final UUID MESH_PROXY_UUID = UUID.fromString("00001828-0000-1000-8000-00805F9B34FB");

  static final int PDU_TYPE_NETWORK = 0x00;
  static final int PDU_TYPE_PROVISIONING = 0x03;
  static final int PROVISIONING_INVITE = 0x00;
  static final int PROVISIONING_CAPABILITIES = 0x01;
  static final int PROVISIONING_DATA = 0x07;
  static final int PROVISIONING_COMPLETE = 0x08;
  static final int PROVISIONING_FAILED = 0x09;
  static final int DEVICE_KEY = 0xFF;
  private static final int AD_TYPE_MESH_BEACON = 0x2B;
  private static final String PREFERENCES = "mesh_network";
  private static final String PREFERENCE_KEY = "network";

  private final Context context;
  private MeshNetwork meshNetwork;
  private MeshManagerCallbacks managerCallbacks;
  private MeshProvisioningStatusCallbacks provisioningCallbacks;
  private MeshStatusCallbacks statusCallbacks;
  private UnprovisionedMeshNode unprovisionedNode;
  private ByteArrayOutputStream segments;
  /** Sequence numbers when the provisioner has no node of its own. */
  private int fallbackSequenceNumber;

  public MeshManagerApi(Context context) {
    this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
  }

  /** Null until loadMeshNetwork, createMeshNetwork, resetMeshNetwork or an import. */
  public MeshNetwork getMeshNetwork() {
    return meshNetwork;
  }

  public void setMeshManagerCallbacks(MeshManagerCallbacks callbacks) {
    managerCallbacks = callbacks;
  }

  public void setProvisioningStatusCallbacks(MeshProvisioningStatusCallbacks callbacks) {
    provisioningCallbacks = callbacks;
  }

  public void setMeshStatusCallbacks(MeshStatusCallbacks callbacks) {
    statusCallbacks = callbacks;
  }

  /**
   * Loads the stored network at once, or creates and stores a new one when none is stored or the
   * stored one cannot be read (after onNetworkLoadFailed); then onNetworkLoaded.
   */
  public void loadMeshNetwork() {
    // Read at once from SharedPreferences. The library keeps the network in a Room database and
    // loads it on a background thread.
    String json = preferences().getString(PREFERENCE_KEY, null);
    if (json != null) {
      try {
        setNetwork(MeshNetwork.fromJson(new JSONObject(json)));
        if (managerCallbacks != null) {
          managerCallbacks.onNetworkLoaded(meshNetwork);
        }
        return;
      } catch (JSONException | RuntimeException e) {
        if (managerCallbacks != null) {
          managerCallbacks.onNetworkLoadFailed(e.getMessage());
        }
      }
    }
    createMeshNetwork();
  }

  /** Replaces the network by a new one (see MeshNetwork), stores it, then onNetworkLoaded. */
  public void createMeshNetwork() {
    setNetwork(MeshNetwork.create());
    save();
    if (managerCallbacks != null) {
      managerCallbacks.onNetworkLoaded(meshNetwork);
    }
  }

  /** Drops every node, group and key for a new network. */
  public void resetMeshNetwork() {
    unprovisionedNode = null;
    createMeshNetwork();
  }

  /** The network as JSON, as importMeshNetworkJson reads it; null without a network. */
  public String exportMeshNetwork() {
    if (meshNetwork == null) {
      return null;
    }
    try {
      return meshNetwork.toJson().toString();
    } catch (JSONException e) {
      throw new IllegalStateException("Cannot export the network", e);
    }
  }

  /**
   * Replaces the network by the one in the JSON, stores it, then onNetworkImported. Null or bad
   * JSON leaves the network as it was, calls onNetworkImportFailed and throws
   * IllegalArgumentException.
   */
  public void importMeshNetworkJson(String json) {
    MeshNetwork imported;
    try {
      if (json == null) {
        throw new JSONException("No network JSON");
      }
      imported = MeshNetwork.fromJson(new JSONObject(json));
    } catch (JSONException | RuntimeException e) {
      if (managerCallbacks != null) {
        managerCallbacks.onNetworkImportFailed(e.getMessage());
      }
      // The library reports a failed import only through onNetworkImportFailed. This stub also
      // throws to the caller.
      throw new IllegalArgumentException("Cannot import the network: " + e.getMessage(), e);
    }
    setNetwork(imported);
    save();
    if (managerCallbacks != null) {
      managerCallbacks.onNetworkImported(meshNetwork);
    }
  }

  /** The data of the first mesh beacon AD structure (type 0x2B) in an advertisement, or null. */
  public byte[] getMeshBeaconData(byte[] advertisementData) {
    if (advertisementData == null) {
      return null;
    }
    int offset = 0;
    while (offset < advertisementData.length) {
      int length = advertisementData[offset] & 0xFF;
      if (length == 0 || offset + length >= advertisementData.length) {
        break;
      }
      if ((advertisementData[offset + 1] & 0xFF) == AD_TYPE_MESH_BEACON) {
        return Arrays.copyOfRange(advertisementData, offset + 2, offset + 1 + length);
      }
      offset += length + 1;
    }
    return null;
  }

  /** The unprovisioned device beacon of an advertisement; null for none or another beacon. */
  public MeshBeacon getMeshBeacon(byte[] advertisementData) {
    byte[] beaconData = getMeshBeaconData(advertisementData);
    // Only unprovisioned device beacons are built: type byte 0 followed by at least the 16-byte
    // UUID. A secure network beacon gives null here, where the library returns a beacon object for
    // it as well.
    if (beaconData != null && beaconData.length >= 17 && beaconData[0] == 0x00) {
      return new UnprovisionedBeacon(beaconData);
    }
    return null;
  }

  /** The device UUID at the start of the provisioning service (0x1827) data. */
  public UUID getDeviceUuid(byte[] serviceData) {
    if (serviceData == null || serviceData.length < 16) {
      throw new IllegalArgumentException("Service data holds no device UUID");
    }
    ByteBuffer buffer = ByteBuffer.wrap(serviceData, 0, 16);
    return new UUID(buffer.getLong(), buffer.getLong());
  }

  /** Sends the provisioning Invite to the device; its Capabilities come back as a notification. */
  public void identifyNode(UUID deviceUuid) {
    UnprovisionedMeshNode node = new UnprovisionedMeshNode(deviceUuid);
    unprovisionedNode = node;
    byte[] pdu = {PDU_TYPE_PROVISIONING, PROVISIONING_INVITE, 5};
    if (provisioningCallbacks != null) {
      provisioningCallbacks.onProvisioningStateChanged(node, ProvisioningState.States.PROVISIONING_INVITE, pdu);
    }
    managerCallbacks.sendProvisioningPdu(node, pdu);
  }

  /**
   * Sends the provisioning Data with the first network key and the node's unicast address: the one
   * assigned through MeshNetwork.assignUnicastAddress, else the next free range.
   */
  public void startProvisioning(UnprovisionedMeshNode node) {
    unprovisionedNode = node;
    int elementCount = node.getProvisioningCapabilities() != null ? node.getProvisioningCapabilities().getNumberOfElements() : 1;
    int address = meshNetwork.takeAssignedUnicastAddress();
    if (address == 0) {
      address = meshNetwork.nextAvailableUnicastAddress(elementCount, meshNetwork.getSelectedProvisioner());
    }
    node.setUnicastAddress(address);
    NetworkKey networkKey = meshNetwork.getNetKeys().get(0);
    ByteBuffer pdu = ByteBuffer.allocate(27);
    pdu.put((byte) PDU_TYPE_PROVISIONING).put((byte) PROVISIONING_DATA);
    pdu.put(networkKey.getKey());
    pdu.putShort((short) networkKey.getKeyIndex());
    pdu.put((byte) 0);
    pdu.putInt(meshNetwork.getIvIndex());
    pdu.putShort((short) address);
    if (provisioningCallbacks != null) {
      provisioningCallbacks.onProvisioningStateChanged(node, ProvisioningState.States.PROVISIONING_DATA_SENT, pdu.array());
    }
    managerCallbacks.sendProvisioningPdu(node, pdu.array());
  }

  /**
   * Builds the network PDU of a message to dst and hands it to onMeshPduCreated, then
   * onMeshMessageProcessed. Throws IllegalArgumentException for an address that is not 1..0xFFFF.
   */
  public void createMeshPdu(int dst, MeshMessage message) {
    if (dst < 1 || dst > 0xFFFF) {
      throw new IllegalArgumentException("Invalid destination address: " + dst);
    }
    int src = meshNetwork.getSelectedProvisioner().getProvisionerAddress();
    ProvisionedMeshNode self = meshNetwork.getNode(src);
    int sequenceNumber;
    if (self != null) {
      sequenceNumber = self.getSequenceNumber();
      self.setSequenceNumber(sequenceNumber + 1);
    } else {
      sequenceNumber = fallbackSequenceNumber++;
    }
    int key = message instanceof SensorGet ? ((SensorGet) message).getAppKey().getKeyIndex() & 0xFF : DEVICE_KEY;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(PDU_TYPE_NETWORK);
    out.write(meshNetwork.getGlobalTtl());
    out.write(sequenceNumber >> 16);
    out.write(sequenceNumber >> 8);
    out.write(sequenceNumber);
    out.write(src >> 8);
    out.write(src);
    out.write(dst >> 8);
    out.write(dst);
    out.write(key);
    int opCode = message.getOpCode();
    if (opCode > 0xFFFF) {
      out.write(opCode >> 16);
    }
    if (opCode > 0xFF) {
      out.write(opCode >> 8);
    }
    out.write(opCode);
    out.write(message.getParameters(), 0, message.getParameters().length);
    meshNetwork.changed();
    managerCallbacks.onMeshPduCreated(out.toByteArray());
    if (statusCallbacks != null) {
      statusCallbacks.onMeshMessageProcessed(dst, message);
    }
  }

  /** Reads a PDU that the device notified (see the framing above). */
  public void handleNotifications(int mtu, byte[] pdu) {
    if (pdu == null || pdu.length == 0) {
      return;
    }
    int sar = (pdu[0] & 0xFF) >> 6;
    int type = pdu[0] & 0x3F;
    byte[] payload;
    if (sar == 0) {
      payload = Arrays.copyOfRange(pdu, 1, pdu.length);
    } else if (sar == 1) {
      segments = new ByteArrayOutputStream();
      segments.write(pdu, 1, pdu.length - 1);
      return;
    } else if (segments == null) {
      return;
    } else {
      segments.write(pdu, 1, pdu.length - 1);
      if (sar == 2) {
        return;
      }
      payload = segments.toByteArray();
      segments = null;
    }
    if (type == PDU_TYPE_PROVISIONING && payload.length > 0) {
      handleProvisioningPdu(payload, pdu);
    } else if (type == PDU_TYPE_NETWORK) {
      handleNetworkPdu(payload);
    }
  }

  /** The app writes whole PDUs, so a finished write needs nothing more here. */
  public void handleWriteCallbacks(int mtu, byte[] pdu) {
  }

  private void handleProvisioningPdu(byte[] payload, byte[] pdu) {
    UnprovisionedMeshNode node = unprovisionedNode;
    if (node == null || provisioningCallbacks == null) {
      return;
    }
    switch (payload[0]) {
      case PROVISIONING_CAPABILITIES:
        try {
          node.setProvisioningCapabilities(new ProvisioningCapabilities(Arrays.copyOfRange(payload, 1, payload.length)));
        } catch (IllegalArgumentException e) {
          provisioningCallbacks.onProvisioningFailed(node, ProvisioningState.States.PROVISIONING_FAILED, pdu);
          return;
        }
        provisioningCallbacks.onProvisioningStateChanged(node, ProvisioningState.States.PROVISIONING_CAPABILITIES, pdu);
        break;
      case PROVISIONING_COMPLETE:
        int address = node.getUnicastAddress();
        int elementCount = node.getProvisioningCapabilities() != null ? node.getProvisioningCapabilities().getNumberOfElements() : 1;
        ProvisionedMeshNode provisioned = new ProvisionedMeshNode(node.getDeviceUuid().toString(), node.getNodeName(), address);
        for (int i = 0; i < elementCount; i++) {
          provisioned.getElements().put(address + i, new Element(address + i, elementName(address + i)));
        }
        unprovisionedNode = null;
        meshNetwork.addNode(provisioned);
        provisioningCallbacks.onProvisioningCompleted(provisioned, ProvisioningState.States.PROVISIONING_COMPLETE, pdu);
        // The callback usually renames the node, so the network is stored again.
        meshNetwork.changed();
        break;
      case PROVISIONING_FAILED:
        unprovisionedNode = null;
        provisioningCallbacks.onProvisioningFailed(node, ProvisioningState.States.PROVISIONING_FAILED, pdu);
        break;
      default:
        break;
    }
  }

  private void handleNetworkPdu(byte[] payload) {
    if (payload.length < 10) {
      if (statusCallbacks != null) {
        statusCallbacks.onUnknownPduReceived(0, payload);
      }
      return;
    }
    int ttl = payload[0] & 0x7F;
    int src = ((payload[4] & 0xFF) << 8) | (payload[5] & 0xFF);
    int dst = ((payload[6] & 0xFF) << 8) | (payload[7] & 0xFF);
    byte[] access = Arrays.copyOfRange(payload, 9, payload.length);
    int first = access[0] & 0xFF;
    int opCodeLength = (first & 0x80) == 0 ? 1 : (first & 0x40) == 0 ? 2 : 3;
    MeshMessage message = null;
    if (access.length >= opCodeLength) {
      int opCode = 0;
      for (int i = 0; i < opCodeLength; i++) {
        opCode = (opCode << 8) | (access[i] & 0xFF);
      }
      byte[] parameters = Arrays.copyOfRange(access, opCodeLength, access.length);
      try {
        message = decode(src, dst, ttl, opCode, parameters);
      } catch (RuntimeException e) {
        message = null;
      }
    }
    if (message == null) {
      if (statusCallbacks != null) {
        statusCallbacks.onUnknownPduReceived(src, access);
      }
      return;
    }
    ProvisionedMeshNode node = meshNetwork.getNode(src);
    if (node != null) {
      updateNode(node, message);
      meshNetwork.changed();
    }
    if (statusCallbacks != null) {
      statusCallbacks.onMeshMessageReceived(src, message);
    }
  }

  private static MeshMessage decode(int src, int dst, int ttl, int opCode, byte[] parameters) {
    switch (opCode) {
      case ConfigAppKeyStatus.OP_CODE:
        return new ConfigAppKeyStatus(src, dst, ttl, parameters);
      case ConfigCompositionDataStatus.OP_CODE:
        return new ConfigCompositionDataStatus(src, dst, ttl, parameters);
      case ConfigModelAppStatus.OP_CODE:
        return new ConfigModelAppStatus(src, dst, ttl, parameters);
      case ConfigModelSubscriptionStatus.OP_CODE:
        return new ConfigModelSubscriptionStatus(src, dst, ttl, parameters);
      case ConfigModelPublicationStatus.OP_CODE:
        return new ConfigModelPublicationStatus(src, dst, ttl, parameters);
      case ConfigNodeResetStatus.OP_CODE:
        return new ConfigNodeResetStatus(src, dst, ttl, parameters);
      case SensorStatus.OP_CODE:
        return new SensorStatus(src, dst, ttl, parameters);
      case 0x4E:
      case 0x4A:
      case 0x46:
        return new GenericPropertyStatus(src, dst, ttl, opCode, parameters);
      default:
        return null;
    }
  }

  /** Takes the state a status reports into the node that sent it. */
  private void updateNode(ProvisionedMeshNode node, MeshMessage message) {
    if (message instanceof ConfigAppKeyStatus) {
      ConfigAppKeyStatus status = (ConfigAppKeyStatus) message;
      if (status.isSuccessful() && !node.getAddedAppKeys().contains(status.getAppKeyIndex())) {
        node.getAddedAppKeys().add(status.getAppKeyIndex());
      }
    } else if (message instanceof ConfigCompositionDataStatus) {
      List<List<Integer>> elementModels = ((ConfigCompositionDataStatus) message).getElementModels();
      Map<Integer, Element> known = new LinkedHashMap<>(node.getElements());
      node.getElements().clear();
      for (int i = 0; i < elementModels.size(); i++) {
        int address = node.getUnicastAddress() + i;
        Element element = known.containsKey(address) ? known.get(address) : new Element(address, elementName(address));
        Map<Integer, MeshModel> knownModels = new LinkedHashMap<>(element.getMeshModels());
        element.getMeshModels().clear();
        for (int modelId : elementModels.get(i)) {
          element.getMeshModels().put(modelId, knownModels.containsKey(modelId) ? knownModels.get(modelId) : new MeshModel(modelId));
        }
        node.getElements().put(address, element);
      }
    } else if (message instanceof ConfigModelAppStatus) {
      ConfigModelAppStatus status = (ConfigModelAppStatus) message;
      MeshModel model = findModel(node, status.getElementAddress(), status.getModelIdentifier());
      if (status.isSuccessful() && model != null && !model.getBoundAppKeyIndexes().contains(status.getAppKeyIndex())) {
        model.getBoundAppKeyIndexes().add(status.getAppKeyIndex());
      }
    } else if (message instanceof ConfigModelSubscriptionStatus) {
      ConfigModelSubscriptionStatus status = (ConfigModelSubscriptionStatus) message;
      MeshModel model = findModel(node, status.getElementAddress(), status.getModelIdentifier());
      if (status.isSuccessful() && model != null && !model.getSubscribedAddresses().contains(status.getSubscriptionAddress())) {
        model.getSubscribedAddresses().add(status.getSubscriptionAddress());
      }
    } else if (message instanceof ConfigModelPublicationStatus) {
      ConfigModelPublicationStatus status = (ConfigModelPublicationStatus) message;
      MeshModel model = findModel(node, status.getElementAddress(), status.getModelIdentifier());
      if (status.isSuccessful() && model != null) {
        boolean none = status.getPublicationSettings().getPublishAddress() == 0;
        model.setPublicationSettings(none ? null : status.getPublicationSettings());
      }
    } else if (message instanceof ConfigNodeResetStatus) {
      meshNetwork.deleteNode(node);
    }
  }

  private static MeshModel findModel(ProvisionedMeshNode node, int elementAddress, int modelId) {
    Element element = node.getElements().get(elementAddress);
    return element == null ? null : element.getMeshModels().get(modelId);
  }

  private static String elementName(int address) {
    return String.format("Element 0x%04X", address);
  }

  private void setNetwork(MeshNetwork network) {
    if (meshNetwork != null) {
      meshNetwork.changeListener = null;
    }
    meshNetwork = network;
    network.changeListener = () -> {
      save();
      if (managerCallbacks != null) {
        managerCallbacks.onNetworkUpdated(meshNetwork);
      }
    };
  }

  private void save() {
    preferences().edit().putString(PREFERENCE_KEY, exportMeshNetwork()).apply();
  }

  private SharedPreferences preferences() {
    return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
  }
}
