/*
 * Static helpers around one shared MeshManagerApi. getMeshManager creates and loads it on the
 * first call, and the lookups then search its network's nodes, groups, elements and models by
 * name, UUID or model id 4354. Most helpers read meshManager directly, so getMeshManager must have
 * run first. cleanWorkingTemps uses these lookups to delete nodes and groups named by workPrefix
 * groups, and the remaining helpers check advertisements and format bytes as hex.
 */
package app.mesh.ble;

import android.app.Activity;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.ParcelUuid;
import android.util.Log;

import app.device.CommonUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.stream.Collectors;

import no.nordicsemi.android.mesh.Group;
import no.nordicsemi.android.mesh.MeshManagerApi;
import no.nordicsemi.android.mesh.MeshManagerCallbacks;
import no.nordicsemi.android.mesh.MeshNetwork;
import no.nordicsemi.android.mesh.provisionerstates.UnprovisionedMeshNode;
import no.nordicsemi.android.mesh.transport.Element;
import no.nordicsemi.android.mesh.transport.MeshModel;
import no.nordicsemi.android.mesh.transport.ProvisionedMeshNode;

public class MeshHelper {
  /**
   * Created once by getMeshManager and read by the static lookups here.
   */
  public static MeshManagerApi meshManager;
  /**
   * Only the first activity passed to getMeshManager is kept.
   */
  public static Activity currentActivity;
  /**
   * Icon index per device serial number; NodeIconRunnable reads it and uses -1 when a serial has
   * no entry.
   */
  public static Map<String, Integer> nodeIcons = new HashMap<String, Integer>();
  public static DateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
  public static String slotTimePrefix = "SLOT_TIME_PREFIX";
  public static String slotJsonPrefix = "SLOT_JSON_PREFIX";
  /**
   * Group names containing this mark working temps; cleanWorkingTemps strips it to get the node
   * and group name to delete.
   */
  public static String workPrefix = "WORK_PREFIX_";

  /**
   * Tries the node name first, then the node UUID, both ignoring case; any exception, including
   * one from an unset meshManager, is logged and gives null.
   */
  public static ProvisionedMeshNode findNode(String uuidOrMac) {
    try {
      ProvisionedMeshNode node = findNodeByName(uuidOrMac);
      if (node != null) {
        return node;
      }
      Iterator<ProvisionedMeshNode> nodeIt = meshManager.getMeshNetwork().getNodes().iterator();
      while(nodeIt.hasNext()) {
        ProvisionedMeshNode it = nodeIt.next();
        if (it.getUuid().equalsIgnoreCase(uuidOrMac)) {
          node = it;
          break;
        }
      }
      if(node != null) return node;
    } catch (Exception e) {
      Log.e("MeshCommon", "Can't find the node");
    }
    return null;
  }

  /**
   * Counts from 1 among elements that have exactly two models and returns the one at elementIndex:
   * 1 gives the first such element, while 0 or a count past the end gives null.
   */
  public static Element getElementAt(ProvisionedMeshNode node, int elementIndex) {
    Iterator<Element> elements = node.getElements().values().iterator();
    while (elements.hasNext()) {
      Element next = elements.next();
      // The decrement comes after the size test, so elements with other model counts do not use up
      // the index.
      if (next.getMeshModels() != null && next.getMeshModels().size() == 2 && --elementIndex == 0) {
        return next;
      }
    }
    return null;
  }

  /**
   * Returns the first model with id 4354 in element order, or null if the node is null or has no
   * such model.
   */
  public static MeshModel findSubscriptionModel(ProvisionedMeshNode node) {
    if (node == null) return null;
    Iterator<Element> elements = node.getElements().values().iterator();
    while (elements.hasNext()) {
      Element next = elements.next();
      if (next.getMeshModels() == null) continue;
      Iterator<MeshModel> models = next.getMeshModels().values().iterator();
      while (models.hasNext()) {
        MeshModel model = models.next();
        if (model.getModelId() == 4354) {
          String s = model.getSubscribedAddresses().stream().map(String::valueOf).collect(Collectors.joining(", "));
          return model;
        }
      }
    }
    return null;
  }

  /**
   * Searches the same way as findSubscriptionModel but returns the element that holds the model.
   */
  public static Element findModelElement(ProvisionedMeshNode node) {
    Iterator<Element> elements = node.getElements().values().iterator();
    while (elements.hasNext()) {
      Element next = elements.next();
      if (next.getMeshModels() == null) continue;
      Iterator<MeshModel> models = next.getMeshModels().values().iterator();
      while (models.hasNext()) {
        MeshModel model = models.next();
        if (model.getModelId() == 4354) return next;
      }
    }
    return null;
  }

  public static Group findGroupByName(String name) {
    Iterator<Group> groups = meshManager.getMeshNetwork().getGroups().iterator();
    Group next;
    // In a do-while, continue jumps to the condition, so each pass takes the next group and stops
    // on a case-insensitive name match; running out of groups returns null.
    do {
      if (groups.hasNext()) continue;
      return null;
    } while (!(next = groups.next()).getName().equalsIgnoreCase(name));
    return next;
  }

  /**
   * Matches by node name only, ignoring case, with the same do-while pattern as findGroupByName.
   */
  public static ProvisionedMeshNode findNodeByName(String uuidOrMac) {
    Iterator<ProvisionedMeshNode> nodes = meshManager.getMeshNetwork().getNodes().iterator();
    ProvisionedMeshNode node;
    do {
      if (nodes.hasNext()) continue;
      return null;
    } while (!(node = nodes.next()).getNodeName().equalsIgnoreCase(uuidOrMac));
    return node;
  }

  /**
   * Leaves out nodes whose name contains "Prov", with case counted.
   */
  public static ArrayList<ProvisionedMeshNode> getUserNodes() {
    Iterator<ProvisionedMeshNode> nodes = meshManager.getMeshNetwork().getNodes().iterator();
    ArrayList<ProvisionedMeshNode> matches = new ArrayList<ProvisionedMeshNode>();
    while (nodes.hasNext()) {
      ProvisionedMeshNode node = nodes.next();
      if (node.getNodeName().contains("Prov")) continue;
      matches.add(node);
    }
    return matches;
  }

  /**
   * Works like getUserNodes but also leaves out names containing "Repeater".
   */
  public static ArrayList<ProvisionedMeshNode> getFilteredNodes() {
    ArrayList<ProvisionedMeshNode> matches = new ArrayList<>();
    Iterator<ProvisionedMeshNode> nodes = meshManager.getMeshNetwork().getNodes().iterator();
    while (nodes.hasNext()) {
      ProvisionedMeshNode node = nodes.next();
      if(node.getNodeName().contains("Prov") || node.getNodeName().contains("Repeater")) continue;
      matches.add(node);
    }
    return matches;
  }

  /**
   * Names are collected first, so deletions happen only after the walk over getGroups() ends. For
   * a group "WORK_PREFIX_ABC", the name "ABC" is used to find a node by name or UUID and a group
   * named "ABC", and both are removed; the WORK_PREFIX_ group itself is not removed here.
   */
  public static void cleanWorkingTemps() {
    ArrayList<String> workings = new ArrayList<String>();
    for(Group group : meshManager.getMeshNetwork().getGroups()) {
      if(group.getName().contains(workPrefix)) {
        workings.add(group.getName());
      }
    }
    for(String working : workings) {
      // replace removes every occurrence of the prefix, not only a leading one.
      String name = working.replace(workPrefix, "");
      Log.e("MeshCommon", "Find Working Temp:" + working);
      ProvisionedMeshNode node = findNode(name);
      if(node != null) {
        Log.e("MeshCommon", "Remove Node by Working Temp!:" + name);
        meshManager.getMeshNetwork().deleteNode(node);
      }
      Group group2 = findGroupByName(name);
      if(group2 != null) {
        meshManager.getMeshNetwork().removeGroup(group2);
      }
    }
  }

  /**
   * meshManager is built once; later calls return it unchanged and use the activity only to fill
   * activity fields that are still empty.
   */
  public static MeshManagerApi getMeshManager(Activity activity) {
    if (currentActivity == null) {
      currentActivity = activity;
    }
    if (CommonUtils.currentActivity == null) {
      CommonUtils.currentActivity = activity;
    }
    if (meshManager == null) {
      meshManager = new MeshManagerApi(activity);
      meshManager.loadMeshNetwork();
      // Every callback does nothing, and getMtu reports 0.
      meshManager.setMeshManagerCallbacks(new MeshManagerCallbacks() {

        @Override
        public void onMeshPduCreated(byte[] bytes) {
        }

        @Override
        public int getMtu() {
          return 0;
        }

        @Override
        public void onNetworkImported(MeshNetwork meshNetwork) {
        }

        @Override
        public void onNetworkImportFailed(String s) {
        }

        @Override
        public void onNetworkUpdated(MeshNetwork meshNetwork) {
        }

        @Override
        public void onNetworkLoaded(MeshNetwork meshNetwork) {
        }

        @Override
        public void onNetworkLoadFailed(String s) {
        }

        @Override
        public void sendProvisioningPdu(UnprovisionedMeshNode meshNode, byte[] pdu) {
        }
      });
    }
    return meshManager;
  }

  /**
   * True when findNode matches the name, by node name or by UUID.
   */
  public static boolean hasNode(String name) {
    return findNode(name) != null;
  }

  /**
   * Writes two uppercase hex digits per byte, high nibble first, and returns the text "null" for
   * null input; for example, {0x0A, (byte) 0xFF} becomes "0AFF".
   */
  public static String toHex(byte[] bytes) {
    if (bytes == null)
      return "null";

    final char[] hexArray = "0123456789ABCDEF".toCharArray();

    char[] hexChars = new char[bytes.length * 2];
    for (int j = 0; j < bytes.length; j++) {
      // Masking with 0xFF stops negative bytes from sign-extending, so (byte) 0xFF gives 255 and
      // both nibbles index 'F'.
      int v = bytes[j] & 0xFF;
      hexChars[j * 2] = hexArray[v >>> 4];
      hexChars[j * 2 + 1] = hexArray[v & 0x0F];
    }
    return new String(hexChars);
  }

  /**
   * True only when the node named serialNumber has a model 4354 subscribed to the address of the
   * group named topic; a missing node, group or model throws inside the try and yields false.
   */
  public static boolean isSubscribed(String serialNumber, String topic) {
    try {
      Group group = findGroupByName(topic);
      ProvisionedMeshNode node = findNodeByName(serialNumber);
      Element element = findModelElement(node);
      MeshModel model = findSubscriptionModel(node);
      for(Integer addr : model.getSubscribedAddresses()) {
        // addr is unboxed here, so this compares int values rather than Integer identity.
        if(addr == group.getAddress()) {
          return true;
        }
      }
    } catch (Exception ex) {
      Log.e("MeshCommon", "check subscript error", ex);
    }
    return false;
  }

  /**
   * Walks every advertised service UUID; 0x1827 sets false and 0x1828 sets true, so whichever of
   * the two comes last in the list wins, for example [1828, 1827] gives false. With no record or
   * no UUIDs the result is false.
   */
  public static boolean isMeshProxyService(ScanResult result) {
    boolean proxy = false;
    if (result != null && result.getScanRecord() != null) {
      ScanRecord srd = result.getScanRecord();
      srd.getServiceUuids();
      if (srd.getServiceUuids() != null) {
        for (ParcelUuid str : srd.getServiceUuids()) {
          // 0x1827 is the provisioning service, 0x1828 the proxy service
          if (str.toString().equalsIgnoreCase("00001827-0000-1000-8000-00805f9b34fb")) {
            proxy = false;
          }
          if (str.toString().equalsIgnoreCase("00001828-0000-1000-8000-00805f9b34fb")) {
            proxy = true;
          }
        }
      }
    }
    return proxy;
  }
}
