// Stand-in for the Nordic mesh library, written from the app's calls (no registry serves it).
package no.nordicsemi.android.mesh.provisionerstates;

/**
 * The steps of provisioning that MeshProvisioningStatusCallbacks report.
 */
public abstract class ProvisioningState {
  /**
   * Only five steps here; the library's enum lists more, such as PROVISIONING_START.
   */
  public enum States {
    PROVISIONING_INVITE,
    PROVISIONING_CAPABILITIES,
    PROVISIONING_DATA_SENT,
    PROVISIONING_COMPLETE,
    PROVISIONING_FAILED
  }
}
