// Stand-in for the Nordic mesh library, written from the app's calls (no registry serves it).
package no.nordicsemi.android.mesh.transport;

/**
 * A transport control message, such as a segment acknowledgement. The plain framing of this
 * stand-in has no segmented messages, so none is ever reported.
 */
public class ControlMessage {
  private final int opCode;
  private final byte[] parameters;

  public ControlMessage(int opCode, byte[] parameters) {
    this.opCode = opCode;
    this.parameters = parameters;
  }

  public int getOpCode() {
    return opCode;
  }

  public byte[] getParameters() {
    return parameters;
  }
}
