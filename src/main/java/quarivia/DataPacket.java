/*
 * Holds a private copy of the first packetByteCount bytes, so the caller can reuse its buffer,
 * plus the transport and session id.
 */
package quarivia;

/**
 * Packet used to deliver data.
 */


public class DataPacket {
  byte[] data;
  int length;
  TransportClient transport;
  int sessionId;
  public DataPacket( TransportClient transport, int sessionId,
                     byte[] packetbytes, int packetByteCount ) {
    this.transport = transport;
    this.sessionId = sessionId;
    this.data = new byte[packetByteCount];
    System.arraycopy(packetbytes, 0, this.data, 0, packetByteCount);
    this.length = packetByteCount;
  }

}
