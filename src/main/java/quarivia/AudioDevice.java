/*
 * Plays a buffer of 16-bit little-endian samples. playAudio drops it when disabled; otherwise it
 * scales the buffer in place by the current volume and hands it to the media library's device
 * write.
 */
package quarivia;

/**
 * The speaker: plays 16-bit little-endian frames through the native media library at the
 * playback volume (percent, 100 is unity).
 */
public class AudioDevice {
    ConfigStore client = null;
    AudioSource session = null;
    Mediaench media = null;
    int deviceId = 0;
    /**
     * Volatile, so a change made on another thread applies to the next buffer played.
     */
    volatile int volume = 100;

    public AudioDevice(ConfigStore client, AudioSource session, Mediaench media, int deviceId) {
        this.client = client;
        this.session = session;
        this.media = media;
        this.deviceId = deviceId;
    }

    /** Scales 16-bit little-endian samples in place by percent, clipped to 16 bits. */
    static void applyGain(byte[] data, int length, int percent) {
        if (percent == 100) return;
        // i + 1 < length skips a trailing odd byte. For example, at 150 percent a sample of 30000
        // becomes 45000 and is clipped to 32767.
        for (int i = 0; i + 1 < length; i += 2) {
            int value = ByteConverter.bytesToShort(data, i, false) * percent / 100;
            value = Math.max(-32768, Math.min(32767, value));
            ByteConverter.shortToBytes((short) value, data, i, false);
        }
    }

    public boolean playAudio(byte[] data, int length, boolean flagged, boolean enabled, String label, int index) {
        if (!enabled) return false;
        applyGain(data, length, volume);
        // True only when the library reports a positive count written.
        return media.writeAudioPlay(deviceId, data, length) > 0;
    }
}
