/*
 * Plain holder for one decoded audio frame and its playback tags. The audio test fills it with the
 * frame's PCM, its VAD result as flagged and its frame number as index.
 */
package quarivia;

/**
 * One frame of audio waiting in an AudioPlayQueue.
 */
public class PacketRecord {
    byte[] data;
    int length;
    boolean flagged;
    boolean enabled;
    String label;
    int index;

    public PacketRecord(byte[] data, int length, boolean flagged, boolean enabled, String label, int index) {
        this.data = data;
        this.length = length;
        this.flagged = flagged;
        this.enabled = enabled;
        this.label = label;
        this.index = index;
    }
}
