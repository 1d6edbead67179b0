/*
 * Holds the per-engine connection knowledge that transport clients consult. The constructor
 * registers the main server and, when the jproxy setting is non-empty, a relay server. portFor and
 * buildAddress turn a server and a transport type into a connect target. Success and failure
 * reports update a server's stored counters. The connection details string works as a small
 * key-value map, ordered by last write.
 */
package quarivia;

import java.util.LinkedList;
import java.util.List;

/**
 * What the transport clients share: transport names and ports, the HTTP request heads, the
 * connection choices remembered from the last working connect, and the configured servers.
 */
public class TunnelProtocol {
    /** Transport names by type; the types that the main window offers are listed in TYPES. */
    static final String[] NAMES = {"UDP", "UDP2", "RAW", "TCP", "TCP2", "TCP5", "HTTP-PROXY", "TLS", "HTTP", "TCP9", "SOCKS", "HTTP-PROXY-SET", "TCP12", "HTTP-BROWSER"};
    /**
     * Each entry is an index into NAMES. The main window lists the types in this order and maps
     * combo index i back to TYPES[i].
     */
    static final int[] TYPES = {0, 3, 7, 8, 13, 6, 11, 10};

    ConfigStore core = null;
    /** The remembered choices, "key=value;" each; cleared when a connect fails. */
    String connectionDetails = "";
    String cookieKeyStr = "qsid";
    int httpMode = 1;
    int lastFailedProxyType = -1;
    int lastProxyType = -1;
    int authMode = -1;
    List<ServerInfo> servers = new LinkedList<ServerInfo>();

    public TunnelProtocol(ConfigStore core) {
        this.core = core;
        httpMode = core.getIntParameter("httpmode", httpMode);
        String host = core.getSetting("serveraddress");
        // For the main server, host and address are both the serveraddress setting.
        addServer(ServerInfo.TYPE_MAIN, "main", host, host);
        String relay = core.getSetting("jproxy");
        if (relay.length() > 0) {
            // The whole relay setting stays as the address, which buildAddress returns unchanged;
            // only the extracted host takes part in host matching.
            addServer(ServerInfo.TYPE_JPROXY_BUILTIN, "jproxy", core.extractHost(relay), relay);
        }
    }

    ServerInfo addServer(int type, String name, String host, String address) {
        ServerInfo server = new ServerInfo(core);
        server.type = type;
        server.serverName = name;
        server.label = name;
        server.host = host;
        server.address = address;
        server.enabled = true;
        // Stored counters are loaded before the server joins the list.
        server.loadStats();
        servers.add(server);
        return server;
    }

    static String transportName(int type) {
        // Out-of-range types still get a name: 20 gives T20 and -1 gives T-1.
        return (type >= 0 && type < NAMES.length) ? NAMES[type] : "T" + ConfigStore.intToString(type);
    }

    static String directionLabel(int readMode) {
        return readMode == 1 ? "read" : readMode == 2 ? "write" : "both";
    }

    /** The server's port for a transport type. */
    int portFor(int type) {
        // Types 0 and 1 (UDP, UDP2) share the UDP port, and TLS and the two HTTP kinds each have
        // their own. Every other type uses the TCP port. Each port comes from a parameter with the
        // shown default.
        if (type < 2) return core.getIntParameter("udpport", 5060);
        if (type == 7) return core.getIntParameter("tlsport", 5061);
        if (type == 8 || type == 13) return core.getIntParameter("httpport", 8080);
        return core.getIntParameter("tcpport", 5060);
    }

    /** Where a client of this type connects for the server: a relay's own address, else host:port. */
    String buildAddress(ServerInfo server, int type, boolean unused) {
        if (server.type == ServerInfo.TYPE_JPROXY_BUILTIN || server.type == ServerInfo.TYPE_JPROXY_DYNAMIC) {
            return server.address;
        }
        // A main server on host h with transport 8 and no httpport parameter gives h:8080.
        return server.host + ":" + ConfigStore.intToString(portFor(type));
    }

    /** The request line and headers of an HTTP tunnel request; the caller ends the head. */
    String buildHttpRequest(TransportClient client, boolean isPost, int mode) {
        String head = (isPost ? "POST" : "GET") + " /tunnel HTTP/1.1\r\n";
        head = head + "Host: " + client.remoteHost + ":" + ConfigStore.intToString(client.remotePort) + "\r\n";
        head = head + "User-Agent: Mozilla/5.0\r\n";
        head = head + "Connection: keep-alive\r\n";
        // Only mode 1 adds the no-cache header.
        if (mode == 1) head = head + "Cache-Control: no-cache\r\n";
        return head;
    }

    ServerInfo findServerByName(String name) {
        for (ServerInfo server : servers) {
            // A name matches the server name, host or address. The first match in insertion order
            // wins, so the main server is found before the relay when both match.
            if (server.serverName.equals(name) || server.host.equals(name) || server.address.equals(name)) return server;
        }
        return null;
    }

    void reportSuccess(String name) {
        report(name, 1);
    }

    void reportFailure(String name) {
        report(name, -1);
    }

    void report(String name, int result) {
        ServerInfo server = findServerByName(name);
        if (server == null) return;
        // tryCount counts every report, while workingCount is a net score that rises by one on
        // success and falls by one on failure. Two successes and one failure give 3 tries and a
        // score of 1.
        server.tryCount++;
        server.workingCount += result;
        server.lastStatus = result;
        server.saveStats();
    }

    String getConnDetail(String key) {
        for (String entry : connectionDetails.split(";")) {
            // Matching on the key plus '=' keeps prefixes apart: in a=1;ab=2; the key ab finds 2,
            // not the a entry. A missing key gives the empty string.
            if (entry.startsWith(key + "=")) return entry.substring(key.length() + 1);
        }
        return "";
    }

    void setConnDetail(String key, String value) {
        String details = "";
        for (String entry : connectionDetails.split(";")) {
            // Old entries for the key and empty pieces are dropped, and the new pair goes last.
            // For example, a=1;b=2; with a set to 3 becomes b=2;a=3;.
            if (entry.length() > 0 && !entry.startsWith(key + "=")) details = details + entry + ";";
        }
        connectionDetails = details + key + "=" + value + ";";
    }

    int getConnInt(String key, int defaultValue) {
        String value = getConnDetail(key);
        // A stored value that is not a whole number makes parseInt throw NumberFormatException.
        return value.length() > 0 ? Integer.parseInt(value) : defaultValue;
    }

    boolean getConnBool(String key, boolean defaultValue) {
        String value = getConnDetail(key);
        // Once a value is stored, only the exact text true reads as true. The default applies only
        // when the key is absent or empty.
        return value.length() > 0 ? value.equals("true") : defaultValue;
    }

    void setConnDetailInt(String key, int value) {
        setConnDetail(key, ConfigStore.intToString(value));
    }

    void setConnDetailBool(String key, boolean value) {
        setConnDetail(key, ConfigStore.booleanToString(value));
    }
}
