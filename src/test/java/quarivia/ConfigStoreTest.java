/*
 * Checks ConfigStore helpers. It covers server statistics read from and saved back to the settings
 * file, first-separator string splitting, Digest and Basic proxy authorization headers, and
 * prefixed hidden values that stay undecoded. Each test builds its own ConfigStore, some from a
 * file written by Phones.settings.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class ConfigStoreTest {

    @Test
    void serverStatsAreReadFromAndSavedToTheSettingsFile() throws Exception {
        Path file = Phones.settings("dave", "encv2_srv_main_stat_trycount=4", "encv2_srv_main_stat_connect=30", "encv2_srv_main_stat_working=6");
        ConfigStore core = new ConfigStore(file.toString());
        ServerInfo server = new TunnelProtocol(core).findServerByName("main");
        assertEquals(4, server.tryCount);
        // The stored connect=30 and working=6 are read back as 10 and 2, while trycount 4 is read
        // unchanged.
        assertEquals(10, server.connectCount);
        assertEquals(2, server.workingCount);
        server.tryCount = 5;
        // Only trycount changes, yet the saved file must keep unrelated settings such as the
        // username and be readable by a new ConfigStore.
        server.saveStats();
        String saved = Files.readString(file);
        assertTrue(saved.contains("encv2_srv_main_stat_trycount=5"), saved);
        assertTrue(saved.contains("username=dave"), saved);
        assertEquals(5, new ConfigStore(file.toString()).getIntParameter("encv2_srv_main_stat_trycount", 0));
    }

    @Test
    void getUntilAndGetAfterSplitAtTheFirstSeparator() {
        ConfigStore core = new ConfigStore("missing.properties");
        assertEquals("bob", core.getUntil("bob,amy,", ",", false));
        assertEquals("amy,", core.getAfter("bob,amy,", ",", false));
        // With no separator, getUntil returns the whole string and getAfter returns an empty
        // string.
        assertEquals("bob", core.getUntil("bob", ",", false));
        assertEquals("", core.getAfter("bob", ",", false));
        // With the flag set, "X" matches the lowercase "x", so the split is case-insensitive.
        assertEquals("A", core.getUntil("AxB", "X", true));
    }

    @Test
    void digestAnswerForAKnownChallenge() {
        ConfigStore core = new ConfigStore("missing.properties");
        // A fixed realm, nonce, URI, method and credentials make the response hash deterministic,
        // so it can be pinned exactly.
        String line = core.buildDigestAuth("Proxy-Authenticate: Digest realm=\"testrealm@host.com\", nonce=\"dcd98b7102dd2f0e8b11d0f600bfb0c093\"",
                "127.0.0.1:5060", "CONNECT", "Mufasa", "Circle Of Life");
        assertTrue(line.startsWith("Proxy-Authorization: Digest username=\"Mufasa\", realm=\"testrealm@host.com\""), line);
        assertTrue(line.contains("uri=\"127.0.0.1:5060\""), line);
        assertTrue(line.contains("response=\"0e1f083b39990f6aab91806ebb5cc456\""), line);
        // A Basic challenge produces a Basic header built from the given user and password.
        assertEquals("Proxy-Authorization: Basic cXVzZXI6cXBhc3M=", core.buildBasicAuth("Proxy-Authenticate: Basic realm=\"x\"", "quser", "qpass"));
    }

    @Test
    void hiddenValuesAreNotDecoded() {
        ConfigStore core = new ConfigStore("missing.properties");
        // A value with the encrypted prefix yields an empty string, while an unprefixed value
        // passes through.
        assertEquals("", core.decryptPrefixedDefault("encrypted__3__FiIQWVgCExRoAw8MVFYA"));
        assertEquals("plain", core.decryptPrefixedDefault("plain"));
        new ConfigInitializer(core).init();
        // After init, hostAllowList is still held in its prefixed form.
        assertEquals("encrypted__3__BQIVXF5SHh1fGQw=", core.hostAllowList);
    }
}
