/*
 * Answers Java's authentication requests with the shared proxy username and password read from the
 * settings.
 */
package quarivia;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * Gives the core's proxy credentials to Java's networking when a proxy asks for them.
 */
public class AuthProvider extends Authenticator {
    ConfigStore core = null;

    public AuthProvider(ConfigStore core) {
        this.core = core;
    }

    protected PasswordAuthentication getPasswordAuthentication() {
        // An empty username yields null, so no credentials are offered.
        if (core.proxyUsername.length() < 1) return null;
        return new PasswordAuthentication(core.proxyUsername, core.proxyPassword.toCharArray());
    }
}
