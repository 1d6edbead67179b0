/*
 * Copies the repository's quarivia.properties into a fresh temporary directory, applies the
 * username, configdir and "key=value" changes, and starts the program in-process with that file.
 * Each phone therefore gets its own config directory. start returns the ConfigStore singleton, and
 * registered also waits until it reports reachable. stop disconnects the engine, sets the stopped
 * flag and disposes the windows on the Swing thread. waitFor polls a condition every 50 ms and
 * fails the test when the time runs out.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;

/**
 * Starts a phone the way the program starts, from the repository's settings with some changed,
 * against the stand-ins that stubs/run-standins.sh runs.
 */
class Phones {

    static Path settings(String user, String... changes) throws Exception {
        Properties p = new Properties();
        // The repository root comes from the basedir system property and defaults to "..", which
        // is resolved against the working directory.
        try (InputStream in = new FileInputStream(Paths.get(System.getProperty("basedir", ".."), "quarivia.properties").toFile())) {
            p.load(in);
        }
        Path dir = Files.createTempDirectory("phone-" + user);
        p.setProperty("username", user);
        p.setProperty("configdir", dir.toString());
        // Each change is split at its first '=': "serveraddress=" sets an empty value, and "a=b=c"
        // sets a to "b=c". A change with no '=' throws, because indexOf gives -1. Changes are
        // applied after username and configdir, so they can also override those two.
        for (String change : changes) p.setProperty(change.substring(0, change.indexOf('=')), change.substring(change.indexOf('=') + 1));
        Path file = dir.resolve("quarivia.properties");
        try (OutputStream out = new FileOutputStream(file.toFile())) {
            p.store(out, null);
        }
        return file;
    }

    static ConfigStore start(String user, String... changes) throws Exception {
        quarivia_2.main(new String[] {settings(user, changes).toString()});
        // Returns whatever ConfigStore.getInstance() holds once main has returned.
        return ConfigStore.getInstance();
    }

    static ConfigStore registered(String user, String... changes) throws Exception {
        ConfigStore core = start(user, changes);
        // Allows up to 20 seconds for registration before waitFor fails the test.
        waitFor(core::isReachable, 20000);
        return core;
    }

    static void stop(ConfigStore core) throws Exception {
        core.engine.disconnect();
        core.stopped = true;
        // invokeAndWait makes the windows disposed before stop returns, so the next test starts
        // with none left over. chatFrame is null-checked because a chat frame exists only if
        // something opened it.
        SwingUtilities.invokeAndWait(() -> {
            if (core.applet.chatFrame != null) core.applet.chatFrame.dispose();
            core.applet.dispose();
        });
    }

    static void waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) ConfigStore.sleepMillis(50);
        // The condition is checked once more after the loop, so a condition that turns true just
        // at the deadline still passes.
        assertTrue(condition.getAsBoolean(), "condition not met in " + millis + " ms");
    }

    static String status(ConfigStore core) {
        return core.applet.label7.getText();
    }
}
