/*
 * main builds the configuration, the TunnelThread engine and the CallEventHandler, then shows this
 * window on the Swing thread. It then starts the background threads and connects when a server is
 * set. The window's buttons and sliders reach their handler methods through small listener
 * classes. Downloads, lookups, network checks and the audio test run on other threads, so the
 * Swing thread does not wait for them. Status text comes back through setStatus, and a 200 ms
 * timer watches asyncneedproxyauthui to open the proxy credentials dialog.
 */
package quarivia;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.InputMethodEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.PopupMenuEvent;

import org.jitsi.impl.neomedia.codec.audio.opus.Opus;

/**
 * The main window and the program's start.
 */
public class quarivia_2 extends JFrame {
    /** 20 ms of 16 kHz mono 16-bit audio. */
    static final int FRAME_BYTES = 640;

    ConfigStore core = null;
    public CallEventHandler mainthread = null;
    public String usr_username = "";
    /** 1: a transport asks for proxy credentials; 2: asked; 3: given; 4: cancelled. */
    volatile int asyncneedproxyauthui = 0;
    String color_background = "";
    String color_label_background = "";
    String color_label_foreground = "";
    String color_edit_background = "";
    String color_edit_foreground = "";
    String color_buton_background = "";
    String color_buton_foreground = "";

    JButton jButton6 = new JButton("Connect");
    JButton jButton21 = new JButton("Disconnect");
    JComboBox<String> jComboBox1 = new JComboBox<String>();
    JLabel label7 = new JLabel("Not connected");
    JButton jButton3 = new JButton("Chat");
    JButton button5 = new JButton("Download contacts");
    JButton jButton24 = new JButton("Check contacts");
    JButton jButton12 = new JButton("Refresh");
    JButton jButton15 = new JButton("Webcams");
    JButton jButton18 = new JButton("Network check");
    JButton jButton7 = new JButton("Audio test");
    JButton jButton31 = new JButton("Send log");
    /**
     * Speaker volume, copied to the test speaker's volume; 100 is the middle of the 0 to 200
     * range.
     */
    JSlider jSlider1 = new JSlider(0, 200, 100);
    /**
     * Microphone gain, passed to AudioDevice.applyGain for every recorded test frame.
     */
    JSlider jSlider4 = new JSlider(0, 200, 100);
    /**
     * Voice detection mode from 0 to 5, read once when an audio test starts.
     */
    JSlider jSlider2 = new JSlider(0, 5, 2);
    JPopupMenu contactsMenu = new JPopupMenu("Contacts");
    ChatFrame chatFrame = null;
    /**
     * Holds a transport type from TunnelProtocol.TYPES, not a combo index.
     */
    int selectedTransport = 0;

    Mediaench media = null;
    AudioDevice speaker = null;
    /**
     * Set while a test runs and cleared in its finally block; the button starts a test only while
     * it is false.
     */
    volatile boolean audioTestRunning = false;

    public quarivia_2(ConfigStore core) {
        this.core = core;
        this.mainthread = core.connection;
        this.usr_username = core.username;
        color_background = core.getSetting("color_background");
        color_label_background = core.getSetting("color_label_background");
        color_label_foreground = core.getSetting("color_label_foreground");
        color_edit_background = core.getSetting("color_edit_background");
        color_edit_foreground = core.getSetting("color_edit_foreground");
        color_buton_background = core.getSetting("color_buton_background");
        color_buton_foreground = core.getSetting("color_buton_foreground");
        setTitle(core.productName);
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        // Items follow TYPES order, so combo index i stands for TYPES[i]. The combo's listener is
        // added only further down, so this preselection fires no handler.
        for (int type : TunnelProtocol.TYPES) jComboBox1.addItem(TunnelProtocol.transportName(type));
        selectedTransport = core.engine != null ? core.engine.transportType : 0;
        for (int i = 0; i < TunnelProtocol.TYPES.length; i++) {
            if (TunnelProtocol.TYPES[i] == selectedTransport) jComboBox1.setSelectedIndex(i);
        }
        jButton6.addActionListener(new Button6Listener(this));
        jButton21.addActionListener(new Button21Listener(this));
        jComboBox1.addActionListener(new JComboBox1ActionListener(this));
        label7.addMouseListener(new Label7MouseListener(this));
        jButton3.addActionListener(new Button3Listener(this));
        button5.addActionListener(new Button5ActionListener(this));
        jButton24.addActionListener(new Button24ActionListener(this));
        jButton12.addActionListener(new ButtonTwelveListener(this));
        jButton15.addActionListener(new ButtonFifteenListener(this));
        jButton18.addActionListener(new ButtonEighteenListener(this));
        jButton7.addActionListener(new JButton7ActionListener(this));
        jButton31.addActionListener(new JButton31ActionListener(this));
        jSlider1.addChangeListener(new Slider1ChangeListener(this));
        jSlider1.addPropertyChangeListener(new JSlider1PropertyListener(this));
        jSlider4.addChangeListener(new Slider4ChangeListener(this));
        jSlider2.addInputMethodListener(new SliderCaretListener(this));
        contactsMenu.addPopupMenuListener(new PopupVisibleListener(this));

        JPanel controls = new JPanel(new GridLayout(0, 2, 6, 6));
        controls.add(new JLabel("Transport"));
        controls.add(jComboBox1);
        controls.add(jButton6);
        controls.add(jButton21);
        controls.add(jButton3);
        controls.add(button5);
        controls.add(jButton24);
        controls.add(jButton12);
        controls.add(jButton15);
        controls.add(jButton18);
        controls.add(jButton7);
        controls.add(jButton31);
        controls.add(new JLabel("Speaker volume"));
        controls.add(jSlider1);
        controls.add(new JLabel("Microphone volume"));
        controls.add(jSlider4);
        controls.add(new JLabel("Voice detection mode"));
        controls.add(jSlider2);
        // The menu opens on the controls panel; its items are rebuilt each time it becomes
        // visible.
        controls.setComponentPopupMenu(contactsMenu);
        getContentPane().add(controls, BorderLayout.CENTER);
        getContentPane().add(label7, BorderLayout.SOUTH);
        pack();

        new Timer(200, e -> {
            // Moving from 1 to 2 before opening the modal dialog makes each request open one
            // dialog. DialPanel then sets 3 or 4.
            if (asyncneedproxyauthui == 1) {
                asyncneedproxyauthui = 2;
                showProxyDialog();
            }
        }).start();
    }

    public static void main(String[] args) throws Exception {
        // The first argument names the properties file; without one, the default name is used.
        ConfigStore core = new ConfigStore(args.length > 0 ? args[0] : "quarivia.properties");
        new ConfigInitializer(core).init();
        // Engine and connection are set on core before the window is built, because the
        // constructor reads core.connection and the engine's transport type.
        core.engine = new TunnelThread(core);
        core.connection = new CallEventHandler(core);
        // invokeAndWait ensures core.applet is set before the engine and the other threads start.
        SwingUtilities.invokeAndWait(() -> {
            core.applet = new quarivia_2(core);
            core.applet.setVisible(true);
        });
        core.jsSender = new JsSenderThread(core);
        core.jsSender.setDaemon(true);
        core.jsSender.start();
        InetCheckThread inetCheck = new InetCheckThread(core);
        inetCheck.setDaemon(true);
        inetCheck.start();
        core.engine.start();
        if (core.licence.length() > 0) new AsyncRequestTask(core, AsyncRequestTask.TYPE_SEND_MESSAGE, core.licence);
        // Connects with the transport from the settings only when a server address is configured;
        // otherwise the Connect button does it.
        if (core.engine.serverAddress.length() > 0) core.engine.connect(core.engine.transportType);
    }

    void setStatus(String text) {
        // Callable from any thread; the label change runs on the Swing thread.
        SwingUtilities.invokeLater(() -> label7.setText(text));
    }

    void showProxyDialog() {
        DialPanel panel = new DialPanel(core, this);
        panel.dialog = new JDialog(this, "Proxy credentials", true);
        panel.dialog.getContentPane().add(panel);
        panel.dialog.pack();
        panel.dialog.setLocationRelativeTo(this);
        // The dialog is modal, so this call blocks until DialPanel disposes it.
        panel.dialog.setVisible(true);
    }

    /** Opens the chat window, with the target set when one is given. */
    ChatFrame openChat(String target) {
        // One chat window is created on first use and reused afterwards, only shown again.
        if (chatFrame == null) {
            chatFrame = new ChatFrame(core, this);
            chatFrame.setTitle("Chat - " + core.username);
            chatFrame.pack();
        }
        // An empty target keeps whatever the chat window had selected.
        if (target.length() > 0) chatFrame.targetBox.setSelectedItem(target);
        chatFrame.setVisible(true);
        return chatFrame;
    }

    void jButton6_actionPerformed(ActionEvent e) {
        core.engine.connect(selectedTransport);
        setStatus("Connecting over " + TunnelProtocol.transportName(selectedTransport));
    }

    void jButton21_actionPerformed(ActionEvent e) {
        core.engine.disconnect();
        setStatus("Disconnected");
    }

    void jComboBox1_actionPerformed(ActionEvent e) {
        // With no selection, getSelectedIndex is -1, which Math.max turns into the first type.
        selectedTransport = TunnelProtocol.TYPES[Math.max(jComboBox1.getSelectedIndex(), 0)];
    }

    void label7_mouseClicked(MouseEvent e) {
        String states = core.engine.describeClients();
        core.logAt(3, "EVENT,connection details " + states);
        // HTML lets the multi-line client list show in the single label.
        label7.setText("<html>" + states.replace("\n", "<br>") + "</html>");
    }

    void jButton3_actionPerformed(ActionEvent e) {
        openChat("");
    }

    void onPopupMenuVisible(PopupMenuEvent e) {
        contactsMenu.removeAll();
        // contactsRaw is comma separated and empty pieces are skipped, so a,,b, gives two items.
        for (String name : core.contactsRaw.split(",")) {
            if (name.length() < 1) continue;
            JMenuItem item = new JMenuItem(name);
            // Each item's text is its action command, which handleAction passes to openChat as the
            // target.
            item.addActionListener(new EventActionForwarder(this));
            contactsMenu.add(item);
        }
        // With no contacts, a disabled placeholder keeps the menu from showing empty.
        if (contactsMenu.getComponentCount() == 0) contactsMenu.add(new JMenuItem("No contacts")).setEnabled(false);
    }

    void handleAction(ActionEvent e) {
        openChat(e.getActionCommand());
    }

    void button5_actionPerformed(ActionEvent e) {
        String name = core.getSetting("contactsfile");
        // The file named by contactsfile is fetched from ftpAddr into the configuration directory
        // under the same name.
        new FtpDownloader(core, core.ftpAddr, name, core.configDir + core.pathSeparator + name, FtpDownloader.MODE_DEFAULT).start();
        setStatus("Downloading contacts " + name);
    }

    void jButton24_actionPerformed(ActionEvent e) {
        new AsyncRequestTask(core, AsyncRequestTask.TYPE_CONTACT_LOOKUP, "lookup?contacts=" + core.contactsRaw);
    }

    void jButton12_actionPerformed(ActionEvent e) {
        new AsyncRequestTask(core, AsyncRequestTask.TYPE_REFRESH);
    }

    void jButton15_actionPerformed(ActionEvent e) {
        webcamlister lister = new webcamlister(core);
        lister.start();
        // Waiting for the lister on a separate thread keeps the Swing thread free; the result then
        // arrives through setStatus.
        new Thread(() -> {
            try {
                lister.join();
            } catch (InterruptedException ignored) {
            }
            setStatus("Webcams: " + (core.webcamNames != null ? String.join(", ", core.webcamNames) : "webcam library not loaded"));
        }).start();
    }

    void jButton18_actionPerformed(ActionEvent e) {
        new DnsLookupThread(core, core.engine.serverAddress).start();
        // getInetStatus runs on its own thread so the check does not block the button.
        new Thread(() -> core.getInetStatus(true)).start();
    }

    void jButton7_actionPerformed(ActionEvent e) {
        if (!audioTestRunning) new Thread(this::runAudioTest, "audiotest").start();
    }

    void jButton31_actionPerformed(ActionEvent e) {
        try {
            SmtpClient mail = new SmtpClient();
            // The whole log file is read as UTF-8 text into the mail body. Any failure, such as a
            // missing log, is only logged.
            mail.sendMail("Log of " + core.productName + " " + core.username, new String(Files.readAllBytes(Paths.get(core.getLogFile())), "UTF-8"), "");
            mail.start();
            setStatus("Sending the log");
        } catch (Throwable ex) {
            core.logException(2, "sendlog", ex);
        }
    }

    void jSlider1_stateChanged(ChangeEvent e) {
        // Before the first audio test there is no speaker, and the change is ignored.
        if (speaker != null) speaker.volume = jSlider1.getValue();
    }

    void jSlider1_propertyChange(PropertyChangeEvent e) {
        // Same update as the change listener, so a property change also applies the volume.
        if (speaker != null) speaker.volume = jSlider1.getValue();
    }

    void jSlider4_stateChanged(ChangeEvent e) {
        core.logAt(6, "EVENT,microphone volume " + ConfigStore.intToString(jSlider4.getValue()));
    }

    void jSlider2_caretPositionChanged(InputMethodEvent e) {
        core.logAt(6, "EVENT,voice detection mode " + ConfigStore.intToString(jSlider2.getValue()));
    }

    /**
     * Records from the recdevice setting, each 20 ms frame through speex, the VAD, Opus encode and
     * decode, then into a play queue whose device plays it to playdevice.
     */
    void runAudioTest() {
        audioTestRunning = true;
        try {
            // The media object is created once and reused by later tests.
            if (media == null) media = new Mediaench(core, 0, false);
            if (!media.loadNativeLibrary()) {
                setStatus("Audio test: media library not loaded");
                return;
            }
            String rec = core.getSetting("recdevice");
            // Both devices run at 16 kHz mono, matching the 640-byte frame of 320 samples.
            if (media.initAudioRec(0, rec, 16000, 1) < 0 || media.openAudioRec(0) < 0) {
                core.logAt(2, "WARNING,cannot open recording device " + rec);
                setStatus("Audio test: cannot open recording device " + rec);
                return;
            }
            media.initAudioPlay(0, core.getSetting("playdevice"), 16000, 1);
            media.openAudioPlay(0);
            media.initSpeex(0, 0, 16000, 0, 0, 1, 8000f, 0, 0);
            Opus encoder = new Opus();
            encoder.configure(core, true, 0);
            Opus decoder = new Opus();
            decoder.configure(core, false, 0);
            byte[] frame = new byte[FRAME_BYTES];
            byte[] clean = new byte[FRAME_BYTES];
            byte[] packet = new byte[Opus.MAX_PACKET_SIZE];
            int probe = 0;
            // Warm-up: up to 250 tries 20 ms apart, about 5 s, encoding the still-silent clean
            // buffer until a packet decodes. probe keeps the first non-empty packet, so only the
            // decode is retried. The warm-up stops early if core.initFailed is set.
            for (int i = 0; i < 250 && !core.initFailed; i++) {
                if (probe < 1) probe = encoder.encodePacket(clean, FRAME_BYTES, packet);
                // Decode targets are six frames long, 3840 bytes.
                if (probe > 0 && decoder.decodePacket(packet, probe, new byte[FRAME_BYTES * 6], 0) > 0) break;
                ConfigStore.sleepMillis(20);
            }
            // The mode is the slider's value when the test starts; later slider moves do not reach
            // this detector.
            VoiceActivityDetector vad = new VoiceActivityDetector(core, jSlider2.getValue(), "audiotest", "");
            speaker = new AudioDevice(core, new AudioSource(core.connection), media, 0);
            speaker.volume = jSlider1.getValue();
            AudioPlayQueue queue = new AudioPlayQueue(speaker);
            queue.start();
            int frames = 0;
            int talk = 0;
            int encoded = 0;
            // Recording ends when a read returns anything other than a full 640-byte frame.
            while (media.readAudioRec(0, frame, 0, FRAME_BYTES) == FRAME_BYTES) {
                // Gain is applied before the speex step, with the slider read again on every
                // frame.
                AudioDevice.applyGain(frame, FRAME_BYTES, jSlider4.getValue());
                media.processSpeex(0, frame, FRAME_BYTES, clean, FRAME_BYTES);
                boolean talking = vad.processBuffer(clean, FRAME_BYTES);
                if (talking) talk++;
                int bytes = encoder.encodePacket(clean, FRAME_BYTES, packet);
                encoded += bytes;
                byte[] pcm = new byte[FRAME_BYTES * 6];
                // A failed or empty encode skips the decode, so that frame plays nothing.
                int length = bytes > 0 ? decoder.decodePacket(packet, bytes, pcm, 0) : 0;
                // flagged carries the VAD result and index carries the frame number.
                if (length > 0) queue.enqueue(new PacketRecord(pcm, length, talking, true, "audiotest", frames));
                frames++;
            }
            while (queue.getSize() > 0) ConfigStore.sleepMillis(20);
            ConfigStore.sleepMillis(100);
            // The queue thread is stopped and joined before the codecs and devices under it are
            // released.
            queue.stopQueue();
            queue.join();
            encoder.releaseCodec();
            decoder.releaseCodec();
            media.destroySpeex(0);
            media.closeAudioRec(0);
            media.closeAudioPlay(0);
            String result = "Audio test: " + frames + " frames, " + talk + " talk frames, " + encoded + " bytes encoded";
            core.logAt(3, "EVENT," + result);
            setStatus(result);
        } catch (Throwable e) {
            core.logException(2, "audiotest", e);
        } finally {
            // Cleared on every exit, early returns included, so the button can start a new test.
            audioTestRunning = false;
        }
    }
}
