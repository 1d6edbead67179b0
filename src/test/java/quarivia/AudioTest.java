/*
 * Exercises the audio path. It writes generated 16 kHz samples to a file that serves as the
 * recording device, runs the window's audio test through its button, and compares loudness in the
 * played file. It also drives the Opus codec, the voice activity detector and the play queue
 * directly. The input, rms and runAudioTest helpers are shared by the tests. The main method is a
 * separate entry point that withCachedLibraries starts in a child JVM, so native library loading
 * from cached copies can be observed in a fresh config folder.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;

import org.jitsi.impl.neomedia.codec.audio.opus.Opus;
import org.junit.jupiter.api.Test;

class AudioTest {

    /** Voice-like sound (two tones, 4 Hz envelope) for the given frames, then silence. */
    static byte[] input(int soundFrames, int silentFrames) {
        // A frame is 320 samples, which is 20 ms at the 16000 Hz used below. For example, 100
        // sound frames plus 50 silent ones give 48000 samples, or 96000 bytes. Silent frames need
        // no writes because a new array is already zero.
        int samples = (soundFrames + silentFrames) * 320;
        byte[] data = new byte[samples * 2];
        for (int i = 0; i < soundFrames * 320; i++) {
            double t = i / 16000.0;
            // The 4 Hz term moves the envelope between 0.2 and 1.0, and the two tones sum to at
            // most 1.5, so the peak stays under 9000 and the short cast cannot wrap.
            double value = 6000 * (0.6 + 0.4 * Math.sin(2 * Math.PI * 4 * t)) * (Math.sin(2 * Math.PI * 300 * t) + 0.5 * Math.sin(2 * Math.PI * 1200 * t));
            ByteConverter.shortToBytes((short) value, data, i * 2, false);
        }
        return data;
    }

    static double rms(byte[] data, int from, int to) {
        double sum = 0;
        // The condition i + 1 < to stops before a trailing odd byte, so only whole 16-bit samples
        // are summed, read with the same byte order flag used when writing.
        for (int i = from; i + 1 < to; i += 2) sum += Math.pow(ByteConverter.bytesToShort(data, i, false), 2);
        // The divisor is the sample count in integer arithmetic; an empty range makes it zero and
        // the double division yields NaN.
        return Math.sqrt(sum / ((to - from) / 2));
    }

    static String runAudioTest(ConfigStore core, int speakerVolume) throws Exception {
        // invokeAndWait returns only after the click handler has run on the event thread. label7
        // is emptied first, so the poll below waits for text written by this run rather than by an
        // earlier one.
        SwingUtilities.invokeAndWait(() -> {
            core.applet.label7.setText("");
            core.applet.jSlider1.setValue(speakerVolume);
            core.applet.jButton7.doClick();
        });
        // Polls for up to 20 s until the status starts with the result prefix; callers parse or
        // compare the returned text.
        Phones.waitFor(() -> Phones.status(core).startsWith("Audio test:"), 20000);
        return Phones.status(core);
    }

    @Test
    void theAudioTestPlaysTheDecodedRecordingAtTheSpeakerVolume() throws Exception {
        Path dir = Files.createTempDirectory("audio");
        // 100 sound frames and 50 silent ones, so the status must report 150 frames.
        byte[] in = input(100, 50);
        Files.write(dir.resolve("in.raw"), in);
        // With an empty server address, recording reads in.raw and playback writes out.raw, so the
        // played audio can be inspected as a file.
        ConfigStore core = Phones.start("alice", "serveraddress=", "recdevice=" + dir.resolve("in.raw"), "playdevice=" + dir.resolve("out.raw"));
        try {
            Matcher m = Pattern.compile("Audio test: (\\d+) frames, (\\d+) talk frames, (\\d+) bytes encoded").matcher(runAudioTest(core, 100));
            assertTrue(m.matches(), Phones.status(core));
            assertEquals(150, Integer.parseInt(m.group(1)));
            int talk = Integer.parseInt(m.group(2));
            // Talk must be detected during the sound but must not cover all 150 frames, because
            // the trailing silence should be classed as silence.
            assertTrue(talk > 20 && talk < 150, "talk frames " + talk);
            assertTrue(Integer.parseInt(m.group(3)) > 1000);
            byte[] loud = Files.readAllBytes(dir.resolve("out.raw"));
            assertEquals(in.length, loud.length);
            // The first 64000 bytes are 32000 samples, which is exactly the 100 sound frames, so
            // the silent tail does not dilute the level.
            assertTrue(rms(loud, 0, 64000) > 500, "played level " + rms(loud, 0, 64000));
            // The second run at slider value 50 overwrites out.raw. A whole-file RMS ratio near
            // 0.5 shows that the speaker volume scales amplitude linearly.
            runAudioTest(core, 50);
            byte[] soft = Files.readAllBytes(dir.resolve("out.raw"));
            double ratio = rms(soft, 0, soft.length) / rms(loud, 0, loud.length);
            assertTrue(ratio > 0.45 && ratio < 0.55, "volume ratio " + ratio);
            // The setting is changed in place between runs, and the next run must report the
            // unopenable path verbatim.
            core.settings.setProperty("recdevice", dir.resolve("missing.raw").toString());
            assertEquals("Audio test: cannot open recording device " + dir.resolve("missing.raw"), runAudioTest(core, 100));
        } finally {
            Phones.stop(core);
        }
    }

    @Test
    void opusEncodeThenDecodeGivesTheSameLengthAndSimilarEnergy() throws Exception {
        // The settings path is never created by this test.
        ConfigStore core = new ConfigStore("missing.properties");
        Opus encoder = new Opus();
        encoder.configure(core, true, 0);
        Opus decoder = new Opus();
        decoder.configure(core, false, 0);
        byte[] in = input(50, 0);
        byte[] out = new byte[in.length];
        byte[] frame = new byte[quarivia_2.FRAME_BYTES];
        byte[] packet = new byte[Opus.MAX_PACKET_SIZE];
        // Room for six frames of PCM from a single decode call.
        byte[] pcm = new byte[quarivia_2.FRAME_BYTES * 6];
        int total = 0;
        for (int f = 0; f < 50; f++) {
            System.arraycopy(in, f * quarivia_2.FRAME_BYTES, frame, 0, quarivia_2.FRAME_BYTES);
            int bytes = 0;
            // A result below 1 means no packet yet. The loop retries up to 100 times, and the
            // update clause sleeps 20 ms after each miss and 0 ms after a success, giving roughly
            // 2 s per frame at most.
            for (int i = 0; i < 100 && bytes < 1; i++, ConfigStore.sleepMillis(bytes < 1 ? 20 : 0)) bytes = encoder.encodePacket(frame, quarivia_2.FRAME_BYTES, packet);
            int length = 0;
            for (int i = 0; i < 100 && length < 1; i++, ConfigStore.sleepMillis(length < 1 ? 20 : 0)) length = decoder.decodePacket(packet, bytes, pcm, 0);
            // Every packet must decode to exactly one frame of PCM, so total ends at in.length.
            assertEquals(quarivia_2.FRAME_BYTES, length);
            System.arraycopy(pcm, 0, out, total, length);
            total += length;
        }
        encoder.releaseCodec();
        decoder.releaseCodec();
        // Skipping the first 6400 bytes (3200 samples, 10 frames) keeps codec start-up from
        // skewing the comparison.
        double ratio = rms(out, 6400, out.length) / rms(in, 6400, in.length);
        assertTrue(ratio > 0.7 && ratio < 1.3, "energy ratio " + ratio);
    }

    @Test
    void voiceDetectionTurnsToTalkOnSoundAndBackToSilence() {
        VoiceActivityDetector vad = new VoiceActivityDetector(new ConfigStore("missing.properties"), VoiceActivityDetector.MODE_MEDIUM, "test", "");
        byte[] in = input(60, 60);
        byte[] frame = new byte[quarivia_2.FRAME_BYTES];
        // 60 sound frames followed by 60 silent frames.
        boolean[] talking = new boolean[120];
        for (int f = 0; f < 120; f++) {
            System.arraycopy(in, f * quarivia_2.FRAME_BYTES, frame, 0, quarivia_2.FRAME_BYTES);
            talking[f] = vad.processBuffer(frame, quarivia_2.FRAME_BYTES);
        }
        // Frame 30 is mid-sound and frame 59 is the last sound frame. Frame 119 is 60 frames into
        // silence, long enough for detection to drop back.
        assertTrue(talking[30] && talking[59], "talk during the sound");
        assertFalse(talking[119], "silence after it");
        // A length of 100 bytes is not a whole frame, and for such a buffer the detector reports
        // talk.
        assertTrue(vad.processBuffer(frame, 100), "a buffer of no usable size counts as talk");
    }

    @Test
    void theQueuePlaysInOrderAndDropsOnSkipAndFlush() throws Exception {
        Path out = Files.createTempFile("queue", ".raw");
        ConfigStore core = new ConfigStore("missing.properties");
        Mediaench media = new Mediaench(core, 0, false);
        // The queue writes through the native play device, so the library must load before the
        // device is set up.
        assertTrue(media.loadNativeLibrary());
        // Play slot 1 writes to the temporary file, and the 16000 matches the sample rate used
        // throughout.
        media.initAudioPlay(1, out.toString(), 16000, 1);
        media.openAudioPlay(1);
        AudioPlayQueue queue = new AudioPlayQueue(new AudioDevice(core, null, media, 1));
        // Three 2-byte packets whose first bytes are 1, 2 and 3, which makes the playback order
        // visible in the output file.
        for (int i = 1; i <= 3; i++) queue.enqueue(new PacketRecord(new byte[] {(byte) i, 0}, 2, false, true, "", i));
        // skip is called before start, and the expected output begins with 2, so the head packet
        // is dropped.
        queue.skip();
        queue.start();
        Phones.waitFor(() -> queue.getSize() == 0, 3000);
        // The extra 100 ms lets the last dequeued packet reach the file before flush.
        ConfigStore.sleepMillis(100);
        queue.flush();
        queue.enqueue(new PacketRecord(new byte[] {9, 0}, 2, false, true, "", 9));
        ConfigStore.sleepMillis(100);
        // The expected bytes show that packet 9, queued right after flush, is never played, while
        // packet 4, queued 100 ms later, is.
        queue.enqueue(new PacketRecord(new byte[] {4, 0}, 2, false, true, "", 4));
        Phones.waitFor(() -> queue.getSize() == 0, 3000);
        ConfigStore.sleepMillis(100);
        queue.stopQueue();
        media.closeAudioPlay(1);
        // 2 and 3 from before the flush, then 4 from after it.
        assertArrayEquals(new byte[] {2, 0, 3, 0, 4, 0}, Files.readAllBytes(out));
    }

    /** Runs in a JVM whose library path lacks the native libraries, with the settings file args[0]. */
    public static void main(String[] args) {
        // args[0] is the settings file written by withCachedLibraries.
        ConfigStore core = new ConfigStore(args[0]);
        System.out.println("loaded=" + new Mediaench(core, 0, false).loadNativeLibrary());
        Opus encoder = new Opus();
        encoder.configure(core, true, 0);
        int bytes = 0;
        // Stops at the first packet, when initFailed is set, or after 100 tries, sleeping 20 ms
        // after every try.
        for (int i = 0; i < 100 && bytes < 1 && !core.initFailed; i++, ConfigStore.sleepMillis(20)) bytes = encoder.encodePacket(new byte[quarivia_2.FRAME_BYTES], quarivia_2.FRAME_BYTES, new byte[Opus.MAX_PACKET_SIZE]);
        // "dead" covers a codec that neither reported failure nor produced a packet within the
        // tries.
        System.out.println("opus=" + (bytes > 0 ? "encodes" : core.initFailed ? "failed" : "dead"));
        // The exit code is 0 whatever the outcome, so the parent's exit check only catches
        // crashes. The result itself is read from the printed lines.
        System.exit(0);
    }

    /** Caches each library of the map (name to content) in a new config folder, then runs main there. */
    static String withCachedLibraries(Map<String, byte[]> libraries, boolean hashesSet) throws Exception {
        Path dir = Files.createTempDirectory("cache");
        // configdir points the child at the temporary folder, where each library is written as its
        // name plus ".so".
        String settings = "configdir=" + dir + "\n";
        for (Map.Entry<String, byte[]> library : libraries.entrySet()) {
            Files.write(dir.resolve(library.getKey() + ".so"), library.getValue());
            // When hashesSet is true, each library gets a sha256_ setting holding the lowercase
            // hex SHA-256 of its exact content, padding included.
            if (hashesSet) settings += "sha256_" + library.getKey() + "=" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(library.getValue())) + "\n";
        }
        Files.writeString(dir.resolve("settings.properties"), settings);
        // Uses the same Java binary and classpath as the running JVM. Merging stderr into stdout
        // lets the assertions see all child output.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), AudioTest.class.getName(), dir.resolve("settings.properties").toString())
                .redirectErrorStream(true).start();
        // Reading all output before waitFor keeps the child from blocking on a full pipe.
        String output = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), output);
        return output;
    }

    @Test
    void withoutItsLibraryACachedCopyLoadsOnlyWhenItsHashIsSetAndOneThatDoesNotLinkFails() throws Exception {
        // TreeMap keeps the order in which libraries are written stable.
        Map<String, byte[]> stubs = new TreeMap<>();
        // Arrays.copyOf zero-pads each stub library to 60000 bytes.
        for (String name : new String[] {"mediaenchx64", "opx64"}) {
            // padded to the 50000 bytes that a cached copy must have
            stubs.put(name, Arrays.copyOf(Files.readAllBytes(Paths.get(System.getProperty("basedir", ".."), "stubs", "native", "lib" + name + ".so")), 60000));
        }
        // Without hash settings the cached copies are not loaded, so Opus reports failure.
        String unverified = withCachedLibraries(stubs, false);
        assertTrue(unverified.contains("loaded=false") && unverified.contains("opus=failed"), unverified);
        // The same files with matching hashes load, and the codec encodes.
        String verified = withCachedLibraries(stubs, true);
        assertTrue(verified.contains("loaded=true") && verified.contains("opus=encodes"), verified);
        // Zero-filled files with correct hashes pass the hash check but still fail because they do
        // not link.
        String unlinkable = withCachedLibraries(Map.of("mediaenchx64", new byte[60000], "opx64", new byte[60000]), true);
        assertTrue(unlinkable.contains("loaded=false") && unlinkable.contains("opus=failed"), unlinkable);
    }
}
