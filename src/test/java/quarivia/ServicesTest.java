/*
 * Tests that drive a running phone through its Swing buttons and check what reaches the outside
 * services: the mail log, contact downloads, the HTTP API's lookup, sync and country answers, the
 * licence state, webcam listing and the network check. Most tests start a phone with serveraddress
 * set empty and always stop it in finally, so no window or connection outlives the test. click,
 * printed and text are the helpers that let a test wait for results that arrive asynchronously.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class ServicesTest {

    static void click(AbstractButton button) {
        try {
            // invokeAndWait returns only after doClick has run its listeners on the event thread.
            // Checked exceptions are wrapped, so click can be used inside the Runnable lambdas
            // that printed takes.
            SwingUtilities.invokeAndWait(button::doClick);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** What the program prints while the action runs, until the expected text shows. */
    static String printed(String expected, Runnable action) {
        PrintStream original = System.out;
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        // Only println(String) is echoed to the real console. Every write, including print and
        // printf, still lands in copy, and autoflush makes each println visible to the polling at
        // once.
        System.setOut(new PrintStream(copy, true) {
            public void println(String line) {
                super.println(line);
                original.println(line);
            }
        });
        try {
            action.run();
            // If the expected text never appears, waitFor fails the test after 15 seconds; the
            // finally block restores System.out in that case too.
            Phones.waitFor(() -> copy.toString().contains(expected), 15000);
            // The result holds everything printed up to this moment, including lines printed
            // before the expected one.
            return copy.toString();
        } finally {
            System.setOut(original);
        }
    }

    /** The file's text; empty while it cannot be read. */
    static String text(Path file) {
        try {
            return Files.readString(file);
        } catch (Exception e) {
            // Any read failure gives "", for example before the file exists. This lets waitFor
            // keep polling instead of throwing.
            return "";
        }
    }

    @Test
    void sendLogMailsTheLogToSupportOnTheDefaultPort() throws Exception {
        ConfigStore core = Phones.start("alice", "serveraddress=");
        try {
            // nanoTime makes the marker unique to this run, so an entry left in smtp.log by an
            // earlier run cannot satisfy the wait.
            String marker = "log-marker-" + System.nanoTime();
            core.logAt(1, marker);
            click(core.applet.jButton31);
            Path smtpLog = Paths.get("standins", "smtp.log");
            Phones.waitFor(() -> text(smtpLog).contains(marker), 15000);
            String mail = Files.readString(smtpLog);
            assertTrue(mail.contains("To:support@127.0.0.1"), mail);
            assertTrue(mail.contains("Subject:Log of Sample Softphone alice"), mail);
        } finally {
            Phones.stop(core);
        }
    }

    @Test
    void contactsComeByFtpAndFillThePopupAndAWrongNameLeavesTheError() throws Exception {
        ConfigStore core = Phones.start("alice", "serveraddress=");
        try {
            click(core.applet.button5);
            // Waits for the downloaded list, then checks that the snapshot was taken from the same
            // text.
            Phones.waitFor(() -> core.contactsRaw.equals("bob,carol"), 15000);
            assertEquals("bob,carol", core.contactSnapshot);
            // Shows the popup anchored at jButton3, offset by (5,5). It must then hold one item
            // per contact: two here, so index 1 is carol, and clicking carol selects her in the
            // chat frame.
            SwingUtilities.invokeAndWait(() -> core.applet.contactsMenu.show(core.applet.jButton3, 5, 5));
            assertEquals(2, core.applet.contactsMenu.getComponentCount());
            SwingUtilities.invokeAndWait(() -> ((AbstractButton) core.applet.contactsMenu.getComponent(1)).doClick());
            assertEquals("carol", core.applet.chatFrame.targetBox.getSelectedItem());
            // Points the next download at a file the server does not have. The phone writes the
            // error text into the target file and keeps the list it already had.
            core.settings.setProperty("contactsfile", "nothere.txt");
            click(core.applet.button5);
            Path failed = Paths.get(core.configDir, "nothere.txt");
            Phones.waitFor(() -> Files.exists(failed), 15000);
            assertEquals("ERROR: download failed", Files.readString(failed));
            assertEquals("bob,carol", core.contactsRaw);
            // A one-connection server on the loopback address, with port 0 letting the system pick
            // a free port.
            try (java.net.ServerSocket cut = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
                new Thread(() -> { // the connection drops after the first bytes
                    try (java.net.Socket s = cut.accept()) {
                        s.getInputStream().read(new byte[4096]);
                        // Announces 100 bytes but sends only 5. After 500 ms, SO_LINGER of 0 makes
                        // the close reset the connection, so the download ends short and must
                        // count as failed.
                        s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\ndave\n".getBytes());
                        ConfigStore.sleepMillis(500);
                        s.setSoLinger(true, 0);
                    } catch (Exception ignored) { }
                }).start();
                core.ftpAddr = "http://127.0.0.1:" + cut.getLocalPort() + "/FILENAME";
                core.settings.setProperty("contactsfile", "cut.txt");
                click(core.applet.button5);
                Path truncated = Paths.get(core.configDir, "cut.txt");
                Phones.waitFor(() -> text(truncated).equals("ERROR: download failed"), 15000);
                // A truncated download must leave the earlier contact list untouched.
                assertEquals("bob,carol", core.contactsRaw);
            }
        } finally {
            Phones.stop(core);
        }
    }

    @Test
    void checkContactsAsksTheApiThenSyncsAndAnEmptyListIsAnswered() throws Exception {
        String longName = "a".repeat(100);
        // Registers and stops a phone with a 100-character name, only so that the server knows
        // that user for the lookups below.
        Phones.stop(Phones.registered(longName));
        ConfigStore core = Phones.start("alice", "serveraddress=");
        try {
            // With no contacts, the phone prints noneexists and must not send a sync request.
            String none = printed("JS: SERVERCONTACTS:noneexists", () -> click(core.applet.jButton24));
            assertFalse(none.contains("CONTACTSYNC"));
            core.contactsRaw = "bob,carol";
            core.contactSnapshot = core.contactsRaw;
            // The server knows bob, so only bob comes back from the lookup. carol, who is not
            // listed, goes into contactList, and the sync posts both names ("OK 2").
            String out = printed("JS: CONTACTSYNC:OK 2", () -> click(core.applet.jButton24));
            assertTrue(out.contains("JS: SERVERCONTACTS:bob:1"), out);
            assertEquals(",carol,", core.contactList);
            core.contactsRaw = longName + ",bob,carol";
            core.contactSnapshot = core.contactsRaw;
            // Here the lookup answer ("aaa…a:1,bob:1") is over 100 characters, and the sync count
            // becomes 3.
            printed("JS: CONTACTSYNC:OK 3", () -> click(core.applet.jButton24));
            // The list must still be exactly ",carol,", with carol not added a second time.
            assertEquals(",carol,", core.contactList, "an answer over 100 characters is merged whole");
        } finally {
            Phones.stop(core);
        }
    }

    @Test
    void contactsTheApiDoesNotListAreMergedOnce() {
        // No phone is started: the ConfigStore comes from a missing file, and the answer handler
        // is called directly.
        ConfigStore core = new ConfigStore("missing.properties");
        core.contactsRaw = "bob,amy,carol";
        core.contactList = ",carol,";
        core.contactSyncEnabled = false;
        new AsyncRequestTask(core, AsyncRequestTask.TYPE_SEND_COMMAND).handleContactListAnswer("bob:1");
        // The API listed only bob, so amy and carol are candidates. carol is already in ",carol,",
        // so only amy is appended, giving ",carol,amy,".
        assertEquals(",carol,amy,", core.contactList);
    }

    @Test
    void refreshShowsTheCountryOfTheCallersAddress() throws Exception {
        ConfigStore core = Phones.start("alice", "serveraddress=");
        try {
            // The server maps callers whose address starts with "127." to Loopback. The printed
            // answer must then also show in the status label.
            printed("JS: COUNTRY:Loopback", () -> click(core.applet.jButton12));
            Phones.waitFor(() -> Phones.status(core).equals("Country: Loopback"), 5000);
        } finally {
            Phones.stop(core);
        }
    }

    @Test
    void aLicenceThatIsNotVerifiedLeavesThePhoneUnlicensed() throws Exception {
        ConfigStore core = Phones.start("alice", "serveraddress=", "licence=ABCD-1234");
        try {
            // An unverified licence must set expiredFlag and leave licensed false.
            Phones.waitFor(() -> core.expiredFlag, 5000);
            assertFalse(core.licensed);
        } finally {
            Phones.stop(core);
        }
        ConfigStore plain = Phones.start("bob", "serveraddress=");
        try {
            // A flag that must stay false cannot be waited for, so the test gives the phone a
            // fixed 500 ms before checking it.
            ConfigStore.sleepMillis(500);
            assertFalse(plain.expiredFlag);
        } finally {
            Phones.stop(plain);
        }
    }

    @Test
    void webcamsListsTheVideoDevices() throws Exception {
        // Builds a video4linux folder under the working directory, with one name file per device.
        // Each name ends in a newline, as such files usually do.
        Path sysfs = Paths.get("video4linux");
        for (String[] camera : new String[][] {{"video0", "Made-up Camera"}, {"video1", "Second Cam"}}) {
            Files.createDirectories(sysfs.resolve(camera[0]));
            Files.writeString(sysfs.resolve(camera[0]).resolve("name"), camera[1] + "\n");
        }
        ConfigStore core = Phones.start("alice", "serveraddress=");
        try {
            click(core.applet.jButton15);
            Phones.waitFor(() -> Phones.status(core).startsWith("Webcams:"), 10000);
            assertTrue(Phones.status(core).contains("Made-up Camera") && Phones.status(core).contains("Second Cam"), Phones.status(core));
        } finally {
            Phones.stop(core);
        }
    }

    @Test
    void networkCheckShowsTheServerOnlineOrAnUnreachableHost() throws Exception {
        // Keeps the repository's own serveraddress, which the expected status shows to be
        // 127.0.0.1. The online state and the DNS cache entry must follow the status text.
        ConfigStore core = Phones.start("alice");
        try {
            click(core.applet.jButton18);
            Phones.waitFor(() -> Phones.status(core).equals("Network: 127.0.0.1 resolves, server online"), 10000);
            Phones.waitFor(() -> core.inetStatus.equals("online") && core.dnsCache.containsKey("127.0.0.1"), 10000);
        } finally {
            Phones.stop(core);
        }
        // The .invalid top-level domain is reserved and never resolves, so the check must report
        // the host as unresolved and the server as offline.
        ConfigStore lost = Phones.start("bob", "serveraddress=host.invalid");
        try {
            click(lost.applet.jButton18);
            Phones.waitFor(() -> Phones.status(lost).equals("Network: host.invalid does not resolve, server offline"), 10000);
        } finally {
            Phones.stop(lost);
        }
    }
}
