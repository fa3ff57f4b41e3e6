// Stand-in for the Nordic mesh library, written from the app's calls (no registry serves it).
package no.nordicsemi.android.mesh.transport;

import java.io.ByteArrayOutputStream;

/**
 * An access message: its opcode and parameters, and for a received message the source and
 * destination addresses and the TTL it arrived with. Parameters are little-endian.
 */
public abstract class MeshMessage {
  protected int src;
  protected int dst;
  protected Integer messageTtl;
  protected byte[] parameters = new byte[0];

  /** A message to send; the subclass sets the parameters. */
  protected MeshMessage() {
  }

  /** A message received from a node. */
  protected MeshMessage(int src, int dst, int ttl, byte[] parameters) {
    this.src = src;
    this.dst = dst;
    this.messageTtl = ttl;
    this.parameters = parameters;
  }

  public abstract int getOpCode();

  public int getSrc() {
    return src;
  }

  public int getDst() {
    return dst;
  }

  /** The TTL a received message arrived with; null for a message to send. */
  public Integer getMessageTtl() {
    return messageTtl;
  }

  public byte[] getParameters() {
    return parameters;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "(opcode 0x" + Integer.toHexString(getOpCode()) + ")";
  }

  static int readUint16(byte[] data, int offset) {
    return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8);
  }

  static void writeUint16(ByteArrayOutputStream out, int value) {
    out.write(value & 0xFF);
    out.write((value >> 8) & 0xFF);
  }

  /** A SIG model id takes 2 bytes; a vendor model id 4: company id, then model id. */
  static void writeModelId(ByteArrayOutputStream out, int modelId) {
    if ((modelId & 0xFFFF0000) != 0) {
      writeUint16(out, modelId >>> 16);
    }
    writeUint16(out, modelId & 0xFFFF);
  }

  /** Reads a model id that runs to the end of the data: 2 bytes SIG, 4 bytes vendor. */
  static int readModelId(byte[] data, int offset) {
    if (data.length - offset >= 4) {
      return (readUint16(data, offset) << 16) | readUint16(data, offset + 2);
    }
    return readUint16(data, offset);
  }
}
