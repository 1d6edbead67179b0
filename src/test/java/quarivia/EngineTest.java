/*
 * Runs clients against local servers and proxies. It covers registration and chat over each
 * transport, the SOCKS proxy, TLS name checks, undelivered messages, reconnect with saved
 * statistics, HTTP framing, Digest proxy authentication and the proxy credentials dialog. The chat
 * and waitForLine helpers act through the Swing window and then poll its history. digestProxy is
 * an in-test proxy thread that needs the server's TCP port 5060.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Window;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class EngineTest {

    static void chat(ConfigStore from, String to, String text) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // openChat, setting the text and clicking send all run on the event thread, and the
            // call returns once the click is handled.
            ChatFrame frame = from.applet.openChat(to);
            frame.messageInput.setText(text);
            frame.sendButton.doClick();
        });
    }

    static void waitForLine(ConfigStore core, String line) {
        // Waits up to 15 s for the line to appear in the receiver's chat history.
        Phones.waitFor(() -> core.applet.chatFrame != null && core.applet.chatFrame.chatHistory.getText().contains(line), 15000);
    }

    @ParameterizedTest
    @ValueSource(strings = {"transport=0", "transport=3", "transport=7", "transport=8", "transport=13", "transport=11",
            "transport=6", "transport=0;jproxy=127.0.0.1:5070", "transport=3;jproxy=127.0.0.1:5070"})
    void aClientOfEachTransportRegistersAndChatsBothWays(String changes) throws Exception {
        // Only transport 6 needs the JVM's HTTP proxy properties. They are cleared in finally,
        // together with the SOCKS ones, so later tests do not inherit them.
        if (changes.equals("transport=6")) {
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", "8888");
        }
        ConfigStore bob = Phones.registered("bob");
        ConfigStore alice = Phones.registered("alice", changes.split(";"));
        try {
            chat(alice, "bob", "hello over " + changes);
            waitForLine(bob, "alice: hello over " + changes);
            // The reply contains a non-ASCII character, so chat text must survive encoding in both
            // directions.
            chat(bob, "alice", "héllo back");
            waitForLine(alice, "bob: héllo back");
            // The sender's history begins with its own message, so sent lines are recorded too.
            assertTrue(alice.applet.chatFrame.chatHistory.getText().startsWith("alice: hello over"));
        } finally {
            Phones.stop(alice);
            Phones.stop(bob);
            for (String key : new String[] {"http.proxyHost", "http.proxyPort", "socksProxyHost", "socksProxyPort"}) System.clearProperty(key);
        }
    }

    @Test
    void theSocksTransportRegistersThroughTheSocksProxyAndChats() throws Exception {
        java.nio.file.Path log = Paths.get("standins", "socks.log");
        String throughProxy = "connected to 127.0.0.1:5060";
        ConfigStore bob = Phones.registered("bob");
        try {
            for (int tries = 0; tries < 5; tries++) {
                // With limit -1, split keeps trailing empty pieces, so the count is occurrences
                // plus one. For example, "a X b X" split on "X" gives three pieces for two
                // occurrences.
                int before = Files.readString(log).split(throughProxy, -1).length;
                ConfigStore alice = Phones.registered("alice", "transport=10");
                try {
                    // No new connect line means this registration bypassed the proxy. continue
                    // still runs the inner finally, and up to five tries are made.
                    if (Files.readString(log).split(throughProxy, -1).length == before) continue;
                    Phones.waitFor(() -> Phones.status(alice).equals("Registered as alice over SOCKS"), 3000);
                    chat(alice, "bob", "hello over SOCKS");
                    waitForLine(bob, "alice: hello over SOCKS");
                    // Returning here still runs both finally blocks, so both clients are stopped.
                    return;
                } finally {
                    Phones.stop(alice);
                }
            }
            fail("no connect went through the SOCKS proxy");
        } finally {
            Phones.stop(bob);
        }
    }

    @Test
    void tlsRefusesANameTheCertificateLacksAndThroughASocksProxyChecksTheServersName() throws Exception {
        ConfigStore alice = Phones.start("alice", "serveraddress=");
        TransportClient client = new TransportClient(alice);
        try {
            client.transportType = 7;
            client.remoteHost = "localhost";
            client.remotePort = 5061;
            assertEquals(-1, client.initTransport(0, "", 0, false));
            assertTrue(client.initTls(new java.net.Proxy(java.net.Proxy.Type.SOCKS, new java.net.InetSocketAddress("localhost", 1080)), "127.0.0.1", 5061));
            assertTrue(client.tlsSocket.getSession().isValid());
            assertEquals("127.0.0.1", client.tlsSocket.getSession().getPeerHost());
        } finally {
            client.closeAllSockets();
            Phones.stop(alice);
        }
    }

    @Test
    void aMessageToAnUnregisteredUserIsShownAsNotDelivered() throws Exception {
        ConfigStore alice = Phones.registered("alice");
        try {
            chat(alice, "nobody", "are you there");
            waitForLine(alice, "message to nobody not delivered (404 Not Found)");
        } finally {
            Phones.stop(alice);
        }
    }

    @Test
    void disconnectReconnectAndTheSavedServerStatistics() throws Exception {
        ConfigStore alice = Phones.registered("alice", "transport=3");
        try {
            TransportClient first = alice.engine.active;
            first.disconnect();
            // Waits for a different client object that is acked, which shows that a new
            // connection, not the old one, completed registration.
            Phones.waitFor(() -> alice.engine.active != null && alice.engine.active != first && alice.engine.active.acked, 20000);
            assertNotSame(first, alice.engine.active);
            // A trycount above 0 shows the statistics were saved, and the file must then record
            // one working connection.
            Phones.waitFor(() -> alice.getIntParameter("encv2_srv_main_stat_trycount", 0) > 0, 10000);
            assertTrue(Files.readString(Paths.get(alice.settingsFile)).contains("encv2_srv_main_stat_working=1"));
            SwingUtilities.invokeAndWait(() -> alice.applet.label7_mouseClicked(null));
            assertTrue(Phones.status(alice).contains("acked: yes"), Phones.status(alice));
            SwingUtilities.invokeAndWait(() -> alice.applet.jButton21.doClick());
            Phones.waitFor(() -> alice.engine.active == null, 5000);
            // The 2.5 s pause checks that no reconnect follows the button press.
            ConfigStore.sleepMillis(2500);
            assertEquals(null, alice.engine.active);
        } finally {
            Phones.stop(alice);
        }
    }

    @Test
    void httpFramingIsRemovedAcrossReads() throws Exception {
        ConfigStore alice = Phones.start("alice", "serveraddress=");
        try {
            TransportClient client = new TransportClient(alice);
            client.transportType = 8;
            String sip = "SIP/2.0 200 OK\r\nCSeq: 1 REGISTER\r\nContent-Length: 0\r\n\r\n";
            // The stream is an empty HTTP response followed by one carrying the SIP reply.
            String stream = "HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\nHTTP/1.1 200 OK\r\nContent-Length: " + sip.length() + "\r\n\r\n" + sip;
            // Byte 60 falls inside the second response's Content-Length header: 17 + 19 + 2 bytes
            // for the first response, 17 for the second status line, then 5 bytes of "Conte". A
            // partial header must therefore be kept across reads.
            byte[] first = stream.substring(0, 60).getBytes(StandardCharsets.ISO_8859_1);
            byte[] rest = stream.substring(60).getBytes(StandardCharsets.ISO_8859_1);
            alice.engine.onTunnelReceive(client, "127.0.0.1", 8080, first, first.length, 0);
            // The SIP reply only completes with the second read, so acked turns true only then.
            assertFalse(client.acked);
            alice.engine.onTunnelReceive(client, "127.0.0.1", 8080, rest, rest.length, 0);
            assertTrue(client.acked);
            Phones.waitFor(() -> Phones.status(alice).equals("Registered as alice over HTTP"), 3000);
        } finally {
            Phones.stop(alice);
        }
    }

    static String md5(String text) throws Exception {
        // %032x pads to 32 hex digits, keeping leading zeros that BigInteger drops.
        return String.format("%032x", new java.math.BigInteger(1, java.security.MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
    }

    /** A proxy that asks for Digest (qop=auth) and tunnels to the server's TCP port once answered right. */
    static void digestProxy(java.net.ServerSocket server) throws Exception {
        // Accepts connections forever. It ends when the socket is closed and accept throws, which
        // the thread's catch swallows.
        while (true) {
            java.net.Socket socket = server.accept();
            java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String request = in.readLine();
            String auth = "";
            // Reads headers up to the blank line and keeps the last Digest authorization line.
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                if (line.startsWith("Proxy-Authorization: Digest ")) auth = line;
            }
            String uri = request.split(" ")[1];
            // Computes MD5(HA1:nonce:nc:cnonce:qop:HA2), with HA1 from the user, realm and
            // password, and HA2 from CONNECT and the URI. The nonce and the nc 00000001 are fixed,
            // so the client must send that count.
            String expected = md5(md5("quser:proxy:qpass") + ":n0nce:00000001:" + ConfigStore.digestParam(auth, "cnonce") + ":auth:" + md5("CONNECT:" + uri));
            java.io.OutputStream out = socket.getOutputStream();
            // On a wrong answer or a mismatched uri the proxy sends the challenge and closes the
            // socket, so the client must answer on a new connection.
            if (!auth.contains("response=\"" + expected + "\"") || !ConfigStore.digestParam(auth, "uri").equals(uri)) {
                out.write("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Digest realm=\"proxy\", nonce=\"n0nce\", qop=\"auth\"\r\nConnection: close\r\n\r\n".getBytes());
                socket.close();
                continue;
            }
            // The target is opened before the 200, and two threads then copy bytes in each
            // direction.
            java.net.Socket target = new java.net.Socket("127.0.0.1", 5060);
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
            new Thread(() -> { try { target.getInputStream().transferTo(out); } catch (Exception ignored) { } }).start();
            new Thread(() -> { try { socket.getInputStream().transferTo(target.getOutputStream()); } catch (Exception ignored) { } }).start();
        }
    }

    @Test
    void aDigestChallengeIsAnsweredPerRfc2617() throws Exception {
        // Port 0 lets the system pick a free loopback port, which is passed to the client as its
        // HTTP proxy.
        java.net.ServerSocket server = new java.net.ServerSocket(0, 5, java.net.InetAddress.getLoopbackAddress());
        Thread proxy = new Thread(() -> { try { digestProxy(server); } catch (Exception ignored) { } });
        proxy.start();
        ConfigStore alice = Phones.start("alice", "transport=11", "httpproxy=127.0.0.1:" + server.getLocalPort());
        try {
            Phones.waitFor(alice::isReachable, 20000);
            // The stored authToken must be the Digest header, which shows that the challenge was
            // answered rather than bypassed.
            assertTrue(alice.authToken.startsWith("Proxy-Authorization: Digest username=\"quser\""), alice.authToken);
        } finally {
            Phones.stop(alice);
            server.close();
        }
    }

    /**
     * Finds a showing dialog whose first content component is a DialPanel, or returns null when
     * there is none.
     */
    static DialPanel dialPanel() {
        for (Window w : Window.getWindows()) {
            if (w.isShowing() && w instanceof JDialog && ((JDialog) w).getContentPane().getComponent(0) instanceof DialPanel) {
                return (DialPanel) ((JDialog) w).getContentPane().getComponent(0);
            }
        }
        return null;
    }

    @Test
    void theProxyRefusesTheSettingsCredentialsAndTheDialogAnswersOkThreeOrCancelFour() throws Exception {
        // The wrong proxy password in the settings makes the proxy refuse, which opens the
        // credentials dialog.
        ConfigStore alice = Phones.start("alice", "transport=11", "proxypassword=wrong");
        try {
            Phones.waitFor(() -> dialPanel() != null, 20000);
            SwingUtilities.invokeAndWait(() -> {
                DialPanel panel = dialPanel();
                panel.userField.setText("quser");
                panel.passwordField.setText("qpass");
                panel.okButton.doClick();
            });
            // OK leaves 3 in asyncneedproxyauthui, and the entered password replaces the stored
            // one once the client is reachable.
            assertEquals(3, alice.applet.asyncneedproxyauthui);
            Phones.waitFor(alice::isReachable, 20000);
            assertEquals("qpass", alice.proxyPassword);
        } finally {
            Phones.stop(alice);
        }
        ConfigStore bob = Phones.start("bob", "transport=11", "proxyusername=", "proxypassword=");
        try {
            Phones.waitFor(() -> dialPanel() != null, 20000);
            SwingUtilities.invokeAndWait(() -> dialPanel().cancelButton.doClick());
            // Cancel leaves 4, and the client stays unreachable.
            assertEquals(4, bob.applet.asyncneedproxyauthui);
            assertFalse(bob.isReachable());
        } finally {
            Phones.stop(bob);
        }
    }
}
