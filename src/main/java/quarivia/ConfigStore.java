/*
 * Holds the phone's settings, read once from a properties file, together with the mutable state
 * that the engine, the window and the worker threads read and write directly. It also offers
 * helpers for logging, text, files, platform checks, DNS, proxies and HTTP. The constructor
 * registers the single instance that getInstance() and logCrash() return, so it must run before
 * anything calls them. Settings are read with getSetting() and getIntParameter(), and logging is
 * filtered by verbosity. Network helpers fill shared fields such as proxyHost, proxyPort and
 * dnsCache.
 */
package quarivia;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

import javax.swing.JButton;
import javax.swing.JLabel;

/**
 * The phone's core object: settings, logging, string and network helpers, and the state that the
 * engine, the window and the worker threads share. One instance, see getInstance().
 */
public class ConfigStore {
    /**
     * Set by the constructor. It stays null until one has run, and a later construction replaces
     * it.
     */
    static ConfigStore instance = null;
    static long seedCounter = 0;
    static int connectionLevel = 0;
    static int checkVolumeSettings = 0;
    /**
     * One generator, shared by all threads, for branch tags, nonces, Call-IDs and jitter.
     */
    static final Random random = new Random();

    // settings
    Properties settings = new Properties();
    String settingsFile = "quarivia.properties";
    public int verbosity = 5;
    int eventLevel = 5;
    int language = 0;
    String username = "";
    String domain = "";
    String ftpAddr = "";
    String apiUrl = "";
    public String configDir = ".";
    public String configPath = "";
    String productName = "";
    String defaultKey = "";
    String hostAllowList = "";
    int editionLevel = 0;
    String encryptedUrlB = "";
    public String encryptedUrlD = "";
    String mediaEncExt = "";
    public String opusExt = "";
    int allowEmpty = 0;
    public String pathSeparator = File.separator;
    String licence = "";

    // the main objects
    quarivia_2 applet = null;
    TunnelThread engine = null;
    CallEventHandler connection = null;
    JsSenderThread jsSender = null;

    // state shared with the transport
    boolean accessDenied = false;
    String authToken = "";
    boolean expiredFlag = false;
    boolean licensed = false;
    boolean fastMode = false;
    String localAddress = "";
    String ipFromStun = "";
    int ipSourceMode = 0;
    long lastActivity = 0;
    long lastProbe = 0;
    long lastRegisterAttemptTime = 0;
    String proxyHost = "";
    int proxyPort = 0;
    String proxyUsername = "";
    String proxyPassword = "";
    int proxyAuthFlags = 20;
    boolean quietErrors = false;
    int systemProxyFlag = 0;
    int tableLength = 256;
    /** 2: the TLS session is checked once connected; 3: a session that is not valid is closed. */
    int tlsPolicy = 3;
    boolean udpSeen = false;
    int udpTos = 0;
    int defaultTimeout = 1000;
    int restartCount = 0;
    List<String> localIps = new LinkedList<String>();
    /**
     * Maps a host name to its IP text. hostToIp() fills it only when asked to store, and failed
     * lookups are never cached.
     */
    Map<String, String> dnsCache = new HashMap<String, String>();

    // worker threads and services
    int activeThreads = 0;
    boolean browserMode = false;
    boolean connected2 = false;
    boolean stopRequested = false;
    boolean stopped = false;
    String inetStatus = "";
    String country = "";
    String contactList = "";
    String contactSnapshot = "";
    boolean contactSyncEnabled = true;
    String contactsRaw = "";

    // codecs, media and webcams
    public int cpuCount = 1;
    public int cycleIndex = 0;
    public boolean debugEnabled = false;
    public boolean initFailed = false;
    public long initState = 0;
    public final Object opusLoadLock = new Object();
    final Object webcamLoadLock = new Object();
    public int opusAutoBiw = 0;
    public int opusCfgBitrate = -1;
    public int opusCfgBw = -1;
    public int opusCfgComplexity = -1;
    public int opusCfgDtx = -1;
    public int opusCfgFec = -1;
    public int opusCfgLoss = -1;
    public int opusCfgSamplerate = -1;
    public int opusCfgVbr = -1;
    public boolean opusOnMac32Bit = false;
    int aecFast = 0;
    LinkedList<String> webcamNames = null;
    long webcamStartTime = 0;
    int webcamStatus = 0;

    public ConfigStore(String settingsFile) {
        instance = this;
        this.settingsFile = settingsFile;
        // A missing or unreadable file only prints a warning. The settings then stay empty, so
        // every getSetting() below gives "" and the defaults apply.
        try (InputStream in = new FileInputStream(settingsFile)) {
            settings.load(in);
        } catch (Throwable e) {
            System.out.println("WARNING,cannot read settings " + settingsFile + ": " + e);
        }
        // verbosity falls back to its field value, 5, when the setting is absent or not a number.
        verbosity = getIntParameter("verbosity", verbosity);
        language = getIntParameter("language", 0);
        username = getSetting("username");
        domain = getSetting("domain");
        ftpAddr = getSetting("ftpaddr");
        apiUrl = getSetting("apiurl");
        proxyUsername = getSetting("proxyusername");
        proxyPassword = getSetting("proxypassword");
        licence = getSetting("licence");
        contactSyncEnabled = getIntParameter("contactsync", 1) > 0;
        // configDir stays "." unless the setting is non-empty; the log file is written there.
        if (getSetting("configdir").length() > 0) configDir = getSetting("configdir");
    }

    public static ConfigStore getInstance() {
        return instance;
    }

    // ------------------------------------------------------------------ settings

    String getSetting(String key) {
        // Values are trimmed, and a missing key gives "" rather than null.
        return settings.getProperty(key, "").trim();
    }

    int getIntParameter(String key, int defaultValue) {
        try {
            String value = getSetting(key);
            // Both an empty value and one that is not a number, such as "abc", give the default.
            return value.length() > 0 ? Integer.parseInt(value) : defaultValue;
        } catch (Throwable e) {
            return defaultValue;
        }
    }

    /**
     * The new value joins every loaded setting, and the whole file is rewritten. The method is
     * synchronized on this, the same lock logAt() takes for its file write.
     */
    synchronized void saveIntParameter(String key, int value) {
        settings.setProperty(key, intToString(value));
        try (OutputStream out = new FileOutputStream(settingsFile)) {
            settings.store(out, productName);
        } catch (Throwable e) {
            logWarningAt(3, "saveparameter " + key, e);
        }
    }

    /**
     * Hidden values (encrypted__...) are not decoded here: no plain text comes back for them.
     * Plain values pass through.
     */
    String decryptPrefixedDefault(String value) {
        if (value == null || value.startsWith("encrypted__")) return "";
        return value;
    }

    // ------------------------------------------------------------------ logging

    public void logAt(int level, String text) {
        // A message passes when its level is at most verbosity: at verbosity 5, levels 1 to 5 are
        // written and level 6 is dropped.
        if (level > verbosity) return;
        String line = new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " " + level + " " + text;
        System.out.println(line);
        synchronized (this) {
            // The file is opened in append mode for each line under the instance lock, so lines
            // from different threads do not interleave. A write failure is ignored; the console
            // copy has already been printed.
            try (FileWriter w = new FileWriter(getLogFile(), true)) {
                w.write(line + "\r\n");
            } catch (Throwable ignored) {
            }
        }
    }

    String getLogFile() {
        return configDir + pathSeparator + "quarivia.log";
    }

    public void logException(int level, String where, Throwable e) {
        logAt(level, "ERROR," + where + " " + e);
    }

    public void logWarningAt(int level, String where, Throwable e) {
        logAt(level, "WARNING," + where + " " + e);
    }

    public static void logCrash(String text) {
        // Before any instance exists, the text goes to standard output only.
        if (instance != null) instance.logAt(1, text);
        else System.out.println(text);
    }

    // ------------------------------------------------------------------ strings

    public static String intToString(int value) {
        return Integer.toString(value);
    }

    public static String longToString(long value) {
        return Long.toString(value);
    }

    static String booleanToString(boolean value) {
        return value ? "true" : "false";
    }

    String floatToString(float value) {
        return Float.toString(value);
    }

    static byte[] encodeString(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    static String decodeString(byte[] data, int offset, int length) {
        // null data, or a length below 1 (including -1 from a read at end of stream), gives "".
        if (data == null || length < 1) return "";
        return new String(data, offset, length, StandardCharsets.UTF_8);
    }

    /** The text before the first separator; the whole text when there is none. */
    String getUntil(String text, String separator, boolean ignoreCase) {
        int i = ignoreCase ? text.toLowerCase().indexOf(separator.toLowerCase()) : text.indexOf(separator);
        return i < 0 ? text : text.substring(0, i);
    }

    /** The text after the first separator; empty when there is none. */
    String getAfter(String text, String separator, boolean ignoreCase) {
        int i = ignoreCase ? text.toLowerCase().indexOf(separator.toLowerCase()) : text.indexOf(separator);
        // Example: with separator "=", "a=b=c" gives "b=c" here, and getUntil() would give "a".
        return i < 0 ? "" : text.substring(i + separator.length());
    }

    public String replace(String text, String from, String to, boolean all) {
        // With all false, only the first occurrence changes. Both arguments are quoted, so regex
        // characters and '$' stay literal: replacing "." with "-" in "a.b.c" gives "a-b.c".
        return all ? text.replace(from, to) : text.replaceFirst(java.util.regex.Pattern.quote(from), java.util.regex.Matcher.quoteReplacement(to));
    }

    /** "#RRGGBB" or "r,g,b"; anything else gives the default. */
    Color parseColorWithDefault(String text, Color defaultColor) {
        try {
            text = text.trim();
            // "#FF0000" gives red. A list of fewer than three numbers, or any bad number, throws
            // and falls back to the default.
            if (text.startsWith("#")) return new Color(Integer.parseInt(text.substring(1), 16));
            String[] parts = text.split(",");
            return new Color(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()), Integer.parseInt(parts[2].trim()));
        } catch (Throwable e) {
            return defaultColor;
        }
    }

    void translateLabel(JLabel label) {
        label.setText(translate(label.getText()));
    }

    void translateButton(JButton button) {
        button.setText(translate(button.getText()));
    }

    String translate(String text) {
        // The lookup key is "tr_" plus the trimmed text, e.g. tr_Cancel for "Cancel". With no such
        // setting, the text stays unchanged.
        String translated = getSetting("tr_" + text.trim());
        return translated.length() > 0 ? translated : text;
    }

    // ------------------------------------------------------------------ time and threads

    public static long currentMillis() {
        return System.currentTimeMillis();
    }

    public static void sleepMillis(int ms) {
        try {
            // An interrupt ends the sleep early and is swallowed, leaving the thread's interrupt
            // status cleared, so callers cannot tell a short sleep from a full one.
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }

    void sleepJittered(int ms) {
        // Adds between 0 and ms/10 extra milliseconds: 1000 sleeps between 1000 and 1100.
        sleepMillis(ms + random.nextInt(ms / 10 + 1));
    }

    int randomInt(int min, int max) {
        // max is exclusive, and max <= min returns min: (5, 8) gives 5, 6 or 7.
        return max <= min ? min : min + random.nextInt(max - min);
    }

    int randomBetween(int min, int max) {
        // The inclusive form: (1, 3) calls randomInt(1, 4) and gives 1, 2 or 3. At max =
        // Integer.MAX_VALUE the +1 wraps negative and min comes back.
        return randomInt(min, max + 1);
    }

    void setPriorityMin(String tag) {
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
    }

    void setPriorityMax(String tag) {
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
    }

    void setPriorityService(String tag) {
        Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
    }

    // ------------------------------------------------------------------ files and platform

    public boolean isFileOfMinLength(String path, int minLength) {
        File f = new File(path);
        // Directories and missing paths give false.
        return f.isFile() && f.length() >= minLength;
    }

    public boolean isHtmlFile(String path) {
        // Only the first read, at most 512 bytes, is checked, case-insensitively. An empty file
        // decodes to "", and any I/O failure gives false.
        try (InputStream in = new FileInputStream(path)) {
            byte[] head = new byte[512];
            String text = decodeString(head, 0, in.read(head)).toLowerCase();
            return text.contains("<html") || text.contains("<!doctype");
        } catch (Throwable e) {
            return false;
        }
    }

    public boolean copyFileByName(String from, String to) {
        try {
            // An existing target is overwritten.
            Files.copy(Paths.get(from), Paths.get(to), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (Throwable e) {
            logWarningAt(3, "copyfile " + from, e);
            return false;
        }
    }

    /**
     * Loads a downloaded or cached native library only when the file's SHA-256 is the one the
     * setting sha256_NAME gives; else throws, and nothing of the file runs.
     */
    public void loadVerifiedLibrary(String path, String name) {
        String hex = "";
        try {
            hex = hexDigest("SHA-256", Files.readAllBytes(Paths.get(path)));
        } catch (Throwable e) {
            logWarningAt(3, "hash " + path, e);
        }
        // A failed read leaves hex empty and is rejected. A missing setting reads as "" and never
        // equals a computed digest, so System.load() runs only on a match.
        if (hex.length() < 1 || !hex.equalsIgnoreCase(getSetting("sha256_" + name))) throw new SecurityException("not the library sha256_" + name + " names: " + path);
        System.load(path);
    }

    boolean writeRawText(String text, String path) {
        try {
            // Creates or replaces the file with the text's UTF-8 bytes.
            Files.write(Paths.get(path), encodeString(text));
            return true;
        } catch (Throwable e) {
            logWarningAt(3, "writefile " + path, e);
            return false;
        }
    }

    public boolean isArch32() {
        String arch = getSysProperty("os.arch");
        // Anything without "64" in os.arch counts as 32-bit, including "" when the property cannot
        // be read.
        return !arch.contains("64");
    }

    public boolean isMacOs() {
        return getSysProperty("os.name").toLowerCase().startsWith("mac");
    }

    boolean isWindows() {
        return getSysProperty("os.name").toLowerCase().startsWith("win");
    }

    /** The native media library is built for Windows and Linux players, not for macOS. */
    boolean isMultiPlayer() {
        return !isMacOs();
    }

    public String getLibraryExtension() {
        return isWindows() ? "dll" : isMacOs() ? "dylib" : "so";
    }

    public String getLibraryExtensionJni() {
        // On macOS the two methods differ: dylib for plain libraries, jnilib here. Every system
        // that is neither Windows nor macOS gets so.
        return isWindows() ? "dll" : isMacOs() ? "jnilib" : "so";
    }

    /** The web page's code base; a desktop start has none. */
    public String getAppPath() {
        return configPath;
    }

    public String getSysProperty(String key) {
        try {
            // A missing property and a SecurityException both give "", so callers never see null.
            String value = System.getProperty(key);
            return value == null ? "" : value;
        } catch (Throwable e) {
            return "";
        }
    }

    void setSystemProperty(String key, String value) {
        try {
            System.setProperty(key, value);
        } catch (Throwable e) {
            logWarningAt(5, "setproperty " + key, e);
        }
    }

    // ------------------------------------------------------------------ network helpers

    String hostToIp(String host, boolean useCache, boolean store) {
        // A cached entry is returned without a lookup. Otherwise the resolver runs, and the answer
        // is cached only when store is true. A failure logs and returns "", which is not cached,
        // so the next call tries again.
        if (useCache && dnsCache.containsKey(host)) return dnsCache.get(host);
        try {
            String ip = InetAddress.getByName(host).getHostAddress();
            logAt(eventLevel, "EVENT,dns " + host + " is " + ip);
            if (store) dnsCache.put(host, ip);
            return ip;
        } catch (Throwable e) {
            logAt(2, "WARNING,dns lookup failed for " + host);
            return "";
        }
    }

    InetAddress resolveHost(String host) throws Exception {
        String ip = hostToIp(host, true, true);
        // When hostToIp() failed, getByName(host) resolves again, and any exception goes to the
        // caller.
        return InetAddress.getByName(ip.length() > 0 ? ip : host);
    }

    String extractHost(String address) {
        // Example: "bob@host:5060" gives "host". Only the text after the last '@' is kept, and
        // anything after its last ':' is taken as a port and dropped.
        int at = address.lastIndexOf('@');
        if (at >= 0) address = address.substring(at + 1);
        int colon = address.lastIndexOf(':');
        return colon < 0 ? address : address.substring(0, colon);
    }

    int getPortOrDefault(String address, int defaultPort) {
        try {
            int colon = address.lastIndexOf(':');
            // "host:5061" gives 5061. No colon, or a port that is not a number such as in "host:",
            // gives the default.
            return colon < 0 ? defaultPort : Integer.parseInt(address.substring(colon + 1).trim());
        } catch (Throwable e) {
            return defaultPort;
        }
    }

    /** The host part of "user@host:port" or "host:port"; the default when there is none. */
    String extractUserPart(String address, String defaultValue) {
        String host = extractHost(address);
        // "bob@:5060" has an empty host and gives the default.
        return host.length() > 0 ? host : defaultValue;
    }

    boolean isValidIp(String text) {
        // Needs exactly four dot-separated integers, each from 0 to 255. Three parts, or a part of
        // 256, fail.
        String[] parts = text.split("\\.");
        if (parts.length != 4) return false;
        for (String part : parts) {
            try {
                int n = Integer.parseInt(part);
                if (n < 0 || n > 255) return false;
            } catch (Throwable e) {
                return false;
            }
        }
        return true;
    }

    void addLocalIp(String ip) {
        // Insertion order is kept and duplicates are skipped.
        if (!localIps.contains(ip)) localIps.add(ip);
    }

    String cachedHostAddressOf(InetAddress address) {
        return address == null ? "" : address.getHostAddress();
    }

    /**
     * Finds the system's HTTP proxy for a target (Java's http.proxyHost and http.proxyPort).
     * Sets proxyHost and proxyPort; both stay empty when there is none.
     */
    void detectHttpProxy(String target) {
        proxyHost = getSysProperty("http.proxyHost");
        // The ":" prefix lets getPortOrDefault() parse the bare property value. An unset or bad
        // port gives 80, and when there is no host the port stays 0.
        proxyPort = proxyHost.length() > 0 ? getPortOrDefault(":" + getSysProperty("http.proxyPort"), 80) : 0;
    }

    String getHttpProxyHost(String override, String target) {
        // An override such as "user@proxy:8080" gives "proxy". Without one, detection runs, which
        // also overwrites the shared proxyHost and proxyPort.
        if (override.length() > 0) return extractHost(override);
        detectHttpProxy(target);
        return proxyHost;
    }

    int getHttpProxyPort(int override, String target) {
        if (override > 0) return override;
        detectHttpProxy(target);
        return proxyPort;
    }

    Proxy findSocksProxy(String target) {
        try {
            // The first SOCKS entry for the target wins. No entry, or any failure building the URI
            // or selecting, gives null.
            for (Proxy p : ProxySelector.getDefault().select(new URI("socket://" + target))) {
                if (p.type() == Proxy.Type.SOCKS) return p;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    String buildBasicAuth(String challenge, String user, String password) {
        // user:password is Base64-encoded from its UTF-8 bytes and returned as the whole header
        // line.
        return "Proxy-Authorization: Basic " + Base64Util.encode(user + ":" + password);
    }

    /** The whole Proxy-Authorization line answering a Digest challenge (RFC 2617, MD5). */
    String buildDigestAuth(String challenge, String uri, String method, String user, String password) {
        try {
            String realm = digestParam(challenge, "realm");
            String nonce = digestParam(challenge, "nonce");
            String opaque = digestParam(challenge, "opaque");
            String qop = digestParam(challenge, "qop");
            // HA1 = MD5(user:realm:password) and HA2 = MD5(method:uri).
            String ha1 = md5(user + ":" + realm + ":" + password);
            String ha2 = md5(method + ":" + uri);
            String line = "Proxy-Authorization: Digest username=\"" + user + "\", realm=\"" + realm + "\", nonce=\"" + nonce + "\", uri=\"" + uri + "\"";
            if (qop.length() > 0) {
                String cnonce = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
                // When any qop is offered, the answer uses qop=auth, nonce count 00000001 and a
                // fresh random cnonce: response = MD5(HA1:nonce:00000001:cnonce:auth:HA2).
                line = line + ", qop=auth, nc=00000001, cnonce=\"" + cnonce + "\", response=\"" + md5(ha1 + ":" + nonce + ":00000001:" + cnonce + ":auth:" + ha2) + "\"";
            } else {
                // Without qop: response = MD5(HA1:nonce:HA2).
                line = line + ", response=\"" + md5(ha1 + ":" + nonce + ":" + ha2) + "\"";
            }
            if (opaque.length() > 0) line = line + ", opaque=\"" + opaque + "\"";
            return line + ", algorithm=MD5";
        } catch (Throwable e) {
            logWarningAt(3, "digestauth", e);
            // Any failure, such as MD5 being unavailable, gives "".
            return "";
        }
    }

    static String digestParam(String header, String name) {
        // The name must follow a space or comma and matches case-insensitively. A quoted value
        // fills group 2; a bare one fills group 3, up to a comma or whitespace. Example: 'Digest
        // realm="r", nonce=abc' gives realm r and nonce abc.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[ ,]" + name + "=(\"([^\"]*)\"|([^,\\s]*))", java.util.regex.Pattern.CASE_INSENSITIVE).matcher(header);
        if (!m.find()) return "";
        return m.group(2) != null ? m.group(2) : m.group(3);
    }

    static String md5(String text) throws Exception {
        return hexDigest("MD5", encodeString(text));
    }

    static String hexDigest(String algorithm, byte[] data) throws Exception {
        // Lower-case hex of the digest: 32 characters for MD5, 64 for SHA-256.
        return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(data));
    }

    // ------------------------------------------------------------------ engine state

    /** True while a call's audio runs. */
    boolean isActiveRaw() {
        return applet != null && applet.audioTestRunning;
    }

    /** True once a transport client got an answer from the server. */
    boolean isReachable() {
        return engine != null && engine.isRegistered();
    }

    boolean isBlocked() {
        return accessDenied;
    }

    int getCallCount() {
        // Counts at most one call: 1 while the audio runs, else 0.
        return isActiveRaw() ? 1 : 0;
    }

    int getDefaultTimeout() {
        return defaultTimeout;
    }

    /** A transport error: a running call's media is set up again on the next usable client. */
    void restartCall() {
        // Here the request is only counted and logged.
        restartCount++;
        logAt(6, "EVENT,restart call requested " + intToString(restartCount));
    }

    // ------------------------------------------------------------------ services

    /** GET when postData is empty, else POST; the answer body, or "" on failure. */
    String httpRequest(String url, String postData) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // Connecting and reading give up after 6 and 10 seconds.
            conn.setConnectTimeout(6000);
            conn.setReadTimeout(10000);
            if (postData.length() > 0) {
                // setDoOutput makes HttpURLConnection send a POST; the body is written as UTF-8.
                conn.setDoOutput(true);
                conn.getOutputStream().write(encodeString(postData));
            }
            try (InputStream in = conn.getInputStream()) {
                // The answer is trimmed. An HTTP error status makes getInputStream() throw, so it
                // too ends in the "" below.
                return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
            }
        } catch (Throwable e) {
            logWarningAt(3, "httprequest " + url, e);
            return "";
        }
    }

    String serverApiRequest(String request) {
        // For example, "status" sends a GET to apiUrl/status.
        return httpRequest(apiUrl + "/" + request, "");
    }

    void sendApiNotification(String message) {
        // Dropped without notice when no sender thread is set.
        if (jsSender != null) jsSender.enqueue(message);
    }

    /** The stand-in for the web page's JavaScript: each notification line on standard output. */
    void callJsInterface(String data) {
        System.out.println("JS: " + data);
    }

    void getCountry(boolean quiet) {
        // A failed request leaves country as "", and the status then shows "unknown".
        country = httpRequest(apiUrl + "/country", "");
        logAt(eventLevel, "EVENT,country is " + country);
        if (!quiet) sendApiNotification("COUNTRY:" + country);
        if (applet != null) applet.setStatus("Country: " + (country.length() > 0 ? country : "unknown"));
    }

    /** Checks that the server answers on its TCP port; the result is kept in inetStatus. */
    boolean getInetStatus(boolean show) {
        String host = engine != null ? engine.serverAddress : "";
        boolean online = false;
        try (Socket s = new Socket()) {
            // The port is the tcpport setting, default 5060, with a 3-second connect timeout. With
            // no engine, the host is "".
            s.connect(new InetSocketAddress(host, getIntParameter("tcpport", 5060)), 3000);
            online = true;
        } catch (Throwable ignored) {
        }
        inetStatus = online ? "online" : "offline";
        logAt(eventLevel, "EVENT,internet status " + inetStatus + " (" + host + ")");
        // The resolve check reads the DNS cache but stores nothing new.
        if (show && applet != null) applet.setStatus("Network: " + host + " " + (hostToIp(host, true, false).length() > 0 ? "resolves" : "does not resolve") + ", server " + inetStatus);
        return online;
    }

    /** Reads the contacts file (names by line or comma) into contactsRaw and contactSnapshot. */
    void loadContacts(boolean quiet, String path) {
        try {
            String text = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
            // A file starting with "ERROR" keeps the previous contacts, as does a read failure.
            if (text.startsWith("ERROR")) {
                logAt(2, "WARNING,no contacts in " + path + ": " + text);
                return;
            }
            StringBuilder names = new StringBuilder();
            // Names are split on commas and line breaks, with blanks dropped:
            // "alice,\r\nbob,,carol" gives "alice,bob,carol".
            for (String name : text.split("[,\r\n]+")) {
                if (name.trim().length() > 0) names.append(names.length() > 0 ? "," : "").append(name.trim());
            }
            contactsRaw = names.toString();
            contactSnapshot = contactsRaw;
            if (!quiet) logAt(eventLevel, "EVENT,contacts loaded: " + contactsRaw);
        } catch (Throwable e) {
            logException(2, "loadcontacts " + path, e);
        }
    }

    /**
     * The licence answer. No licence server can be reached to verify it, so the phone stays
     * unlicensed and expiredFlag is set.
     */
    void onLicenseLoaded(String licenceText) {
        licensed = false;
        expiredFlag = true;
        logAt(1, "WARNING,licence not verified, the phone is unlicensed");
    }
}
