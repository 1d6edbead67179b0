package quarivia;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class TransportClient extends Thread {
    ConfigStore context = null;
    TunnelThread dispatcher = null;
    TunnelProtocol transportInfo = null;
    ServerInfo serverInfo = null;
    CallEventHandler connection = null;
    HttpTunnel httpTunnel = null;
    quarivia_2 applet = null;
    int transportType = 0;
    int readMode = 0;
    static int instanceCount = 0;
    int instanceId = 0;
    boolean splitWrites = false;
    String remoteHost = "";
    int remotePort = 0;
    String lastHost = "";
    int lastRemotePort = 0;
    public int localPort = 0;
    int bindPort = 0;
    long lastReceiveTime = 0;
    long connectTime = 0;
    int caseValue = 0;
    int connectTimeout = 0;
    int connectDeadline = 0;
    long initTime = 0;
    long retryDelay = 0;
    boolean pendingFlag = false;
    boolean headerSent = false;
    boolean sendBlocked = false;
    boolean wasReset = false;
    boolean acked = false;
    int errorStreak = 0;
    long invalidPacketCount = 0;
    long lastSendTime = 0;
    long lastActivityTime = 0;
    long lastTickTime = 0;
    int noPacketCount = 0;
    SSLSocket tlsSocket = null;
    SSLSocketFactory tlsSocketFactory = null;
    public DatagramSocket udpSocket = null;
    Socket tcpSocket = null;
    InputStream inputStream = null;
    OutputStream outputStream = null;
    InetAddress remoteAddress = null;
    DatagramPacket udpSendPacket = null;
    DatagramPacket receivePacket = null;
    boolean initialized = false;
    boolean initFailed = false;
    boolean terminated = false;
    boolean closed = false;
    byte[] scratch = null;
    int unusedCounter = 0;
    int localAddressChecks = 0;
    int maxPacketSize = 2176;
    int bufferSize = 1024;
    int authenticatorMode = -1;
    byte[] sendBuffer = new byte[maxPacketSize + bufferSize];
    int sendOffset = 0;
    byte[] receiveBuffer = new byte[maxPacketSize + bufferSize];
    int rxCounter = 0;
    byte[] workBuffer = new byte[maxPacketSize + bufferSize * 2];
    int pendingCount = 0;
    int tickCount = 0;
    byte[] pendingBytes = null;
    int pendingOffset = 0;
    boolean retryPending = false;
    int protocolVersion = 1;
    byte[] headerBytes = null;
    int retryLimit = 0;
    int contentLength = 0;
    int sequence = 0;
    int retryIndex = 0;
    boolean answerReceived = false;
    int lastRequestMode = -1;
    int lastMsgType = 0;
    long httpDisconnectTime = 0;
    long lastFailTime = 0;
    int failCount = 0;
    boolean disconnectSignaled = false;
    boolean reconnectPending = false;
    boolean irnSent = false;
    int preferredProxyMode = -1;
    int lastProxyMode = -1;
    int proxyMode = -1;
    int forcedProxyMode = -1;
    long lastInitTime = 0;
    String addressHistory = ",";
    private int httpWriteCounter = 0;
    private int httpFlushInterval = 0;
    static long lastNetworkErrorTime = 0;
    int sessionCount = 1;
    boolean checkedFlag = false;
    String lastUdpHost = "";
    long lastSentTime = 0;
    long lastHttpErrorTime = 0;
    int sendErrorCount = 0;
    int sendCount = 0;
    int pendingSendBytes = 0;
    int quickInitLength = 0;
    byte xorKey = 0;
    DatagramPacket tempReceivePacket = null;
    byte[] receiveBuf = null;
    int receivedCount = 0;
    String localAddressCache = "";
    int httpRecvCount = 0;
    int httpRecvLimit = 0;
    int connState = 0;
    boolean needReconnect = false;
    int timeoutCount = 0;
    int errorCount = 0;
    long lastWriteTime = 0;
    int arStage = 0;
    long lastEventTime = 0;
    String lastAuthKey = "";
    boolean proxyConnected = false;


    public TransportClient(ConfigStore configStore) {
        instanceCount++;
        this.instanceId = instanceCount;
        this.context = configStore;
        this.dispatcher = this.context.engine;
        this.transportInfo = this.context.engine.connPool;
        this.connection = this.context.connection;
        this.applet = this.context.applet;
    }

    void log(int logLevel, String remark) {
        if ((this.context != null) && (logLevel <= this.context.verbosity)) {
            if ((logLevel < 2) && (this.context.verbosity <= 5)) {
                this.context.logAt(logLevel, remark);
            } else {
                this.context.logAt(logLevel, remark + " [tclient" + ConfigStore.intToString(this.instanceId) + "]");
            }
        }
    }

    int canSend() {
        try {
            if (!this.initialized || closed) return 0;
            if ((this.udpSocket == null) && (this.httpTunnel == null) && ((this.tcpSocket == null) || !this.tcpSocket.isConnected()) && ((this.tlsSocket == null) || !this.tlsSocket.isConnected())) return 0;
            if (this.readMode == 1) return 1;
            if (this.httpDisconnectTime != 0) return 1;

            return this.usableState();
        } catch (Throwable ignored) {
        }
        return 1;
    }

    public ServerInfo findSession() {
        if (this.serverInfo != null) return this.serverInfo;

        if ((this.transportInfo == null) ||
                ((this.lastHost == null) || (this.lastHost.length() <= 0))) {
            return null;
        }
        return this.transportInfo.findServerByName(this.lastHost);
    }

    int usableState() {
        try {
            if (!this.initialized || closed) return 0;
            if ((this.udpSocket == null) && (this.httpTunnel == null) && ((this.tcpSocket == null) || !this.tcpSocket.isConnected()) && ((this.tlsSocket == null) || !this.tlsSocket.isConnected()))
                return 0;

            if ((this.errorCount > 1) || (this.sendErrorCount > 1)) return 1;

            if (this.needReconnect || this.reconnectPending || !this.acked) return 1;
            if (this.disconnectSignaled) return 1;
            if (this.arStage >= 3) return 1;
            if (this.httpDisconnectTime != 0) return 1;
            if (this.noPacketCount > 1) return 1;
            if (this.invalidPacketCount > 3) return 1;

            if (this.reconnectPending &&
                    (this.arStage < 1)) {
                return 1;
            }

            if ((this.lastHttpErrorTime != 0) &&
                    (this.context.currentMillis() - this.lastHttpErrorTime < 60000)) {
                return 1;
            }

            if (((this.lastReceiveTime == 0) || (this.context.currentMillis() - this.lastReceiveTime > 90000)) && (this.context.currentMillis() - this.connectTime > 20000)) {
                return 1;
            }

            if (((this.lastReceiveTime == 0) || (this.context.currentMillis() - this.lastReceiveTime > 50000)) && (this.readMode != 2) && (this.context.currentMillis() - this.connectTime > 10000)) {
                return 1;
            }

            if ((this.lastSentTime != 0) &&
                    (this.context.currentMillis() - this.lastSentTime > 600000)) {
                return 1;
            }

            if ((this.failCount > 1) &&
                    (this.context.currentMillis() - this.lastFailTime > 5000)) {
                return 1;
            }

            if (((this.context.currentMillis() - this.lastActivityTime) > 40000) && (this.context.currentMillis() - this.connectTime > 10000) && (this.transportType != 8))
                return 1;
            if (this.localPort < 0) return 1;
            if (this.terminated) return 1;
            if (this.httpTunnel != null) return this.httpTunnel.getStatus();
            if ((this.arStage >= 1) || this.reconnectPending
                    || (this.errorCount > 0) || (this.sendErrorCount > 0)) {
                return 2;
            }
            return 3;
        } catch (Throwable ignored) {
        }
        return 1;
    }

    int canSendExtended() {
        return this.computeScore(true);
    }

    String describeState() {
        String statusText = "";

        statusText = statusText + "localport: " + ConfigStore.intToString(this.localPort) + " ";
        statusText = statusText + "remoteport: " + ConfigStore.intToString(this.getRemotePort()) + " ";
        statusText = statusText + "rwmode: " + TunnelProtocol.directionLabel(this.readMode) + " ";
        statusText = statusText + "acked: " + (this.acked ? "yes" : "no") + " ";
        statusText = statusText + "usable: " + ConfigStore.intToString(this.usableState()) + " ";
        statusText = statusText + "cansend: " + ConfigStore.intToString(this.canSend()) + " ";
        statusText = statusText + "cansendex: " + ConfigStore.intToString(this.canSendExtended()) + " ";
        if (!this.initialized) statusText = statusText + "noinit ";
        if (this.errorCount > 0)
            statusText = statusText + "errors: " + ConfigStore.intToString(this.errorCount) + " ";
        if (this.sendErrorCount > 0)
            statusText = statusText + "senderrorcount: " + ConfigStore.intToString(this.sendErrorCount) + " ";
        if (this.invalidPacketCount > 0)
            statusText = statusText + "subsinvalidpackets: " + ConfigStore.longToString(this.invalidPacketCount) + " ";
        if (this.noPacketCount > 0)
            statusText = statusText + "nopacketproblemcount: " + ConfigStore.longToString(this.noPacketCount) + " ";
        if (this.arStage > 0)
            statusText = statusText + "ar_stage: " + ConfigStore.intToString(this.arStage) + " ";
        if (this.needReconnect) statusText = statusText + "needreconnect ";
        if (this.httpDisconnectTime != 0) statusText = statusText + "httpdisconnected ";
        if (this.disconnectSignaled) statusText = statusText + "discwassignaled ";
        if (this.lastSentTime != 0)
            statusText = statusText + "lastsenttick: " + ConfigStore.longToString(ConfigStore.currentMillis() - this.lastSentTime) + " ";
        if (this.lastReceiveTime != 0)
            statusText = statusText + "lastrectick: " + ConfigStore.longToString(ConfigStore.currentMillis() - this.lastReceiveTime) + " ";
        return statusText;
    }

    int computeScore(boolean extended) {
        int score = 0;

        try {
            if (!this.initialized || closed) score = score - 1000000;
            if ((this.udpSocket == null) && ((this.tcpSocket == null) || !this.tcpSocket.isConnected()) && ((this.tlsSocket == null) || !this.tlsSocket.isConnected()))
                score = score - 100000;

            if (extended) {
                if (this.readMode == 1)
                    score = score - 1000;
                else if (this.readMode == 2)
                    score = score + 100;

                if ((this.pendingSendBytes > this.contentLength) &&
                        (this.contentLength > 0)) {
                    score--;
                }
            }

            if (this.httpDisconnectTime != 0) {
                score -= 10000;
                if (this.context.currentMillis() - this.httpDisconnectTime > 1900) score -= 10000;
            }

            if ((this.errorCount > 0) || (this.sendErrorCount > 0)) score = score - 2000;
            if ((this.errorCount > 1) || (this.sendErrorCount > 1)) score = score - 2000;
            if ((this.errorCount > 2) || (this.sendErrorCount > 2)) score = score - 2000;
            if (!this.acked) score = score - 1000;
            if (this.needReconnect || this.reconnectPending) score -= 3000;
            if (this.disconnectSignaled) score -= 2000;
            if (this.arStage > 0) score = score - 100;
            if (this.arStage >= 3) score = score - 3000;
            if (this.invalidPacketCount > 0) score -= 10;
            if (this.invalidPacketCount > 6) score -= 200;
            if (this.noPacketCount > 0) score = score - 1000;
            if (this.noPacketCount > 1) score = score - 1000;
            if (this.noPacketCount > 1) score = score - 1000;

            if (this.reconnectPending &&
                    (this.arStage < 1)) {
                score = score - 1000;
            }

            if ((this.lastHttpErrorTime != 0) &&
                    (this.context.currentMillis() - this.lastHttpErrorTime < 60000)) {
                score = score - 500;
            }

            if ((this.lastSentTime != 0) &&
                    (this.context.currentMillis() - this.lastSentTime > 600000)) {
                score = score - 600;
            }

            if ((this.lastSentTime != 0) &&
                    (this.context.currentMillis() - this.lastSentTime > 6000000)) {
                score = score - 2000;
            }

            if (((this.lastReceiveTime == 0) || (this.context.currentMillis() - this.lastReceiveTime > 60000)) && (this.context.currentMillis() - this.connectTime > 20000))
                score -= 300;
            if ((this.failCount > 3) &&
                    (this.lastFailTime != 0) &&
                    (this.context.currentMillis() - this.lastFailTime > 10000)) {
                score = score - 2000;
            } else if ((this.failCount > 1) &&
                    (this.lastFailTime != 0) &&
                    (this.context.currentMillis() - this.lastFailTime > 5000)) {
                score = score - 500;
            } else if ((this.lastFailTime != 0) &&
                    (this.context.currentMillis() - this.lastFailTime > 1200)) {
                score -= 30;
            }

            if (((this.lastReceiveTime == 0) || (this.context.currentMillis() - this.lastReceiveTime > 90000)) && (this.context.currentMillis() - this.connectTime > 20000)) {
                score = score - 300;
            } else if (((this.lastReceiveTime == 0) || (this.context.currentMillis() - this.lastReceiveTime > 50000)) && (this.readMode != 2) && (this.context.currentMillis() - this.connectTime > 10000)) {
                score -= 300;
            }

            if ((this.context.currentMillis() - this.lastTickTime > 80000) && (this.context.currentMillis() - this.connectTime > 30000) && (this.transportType != 8))
                score = score - 100;
            if ((this.context.currentMillis() - this.lastActivityTime > 40000) && (this.context.currentMillis() - this.connectTime > 10000) && (this.transportType != 8))
                score = score - 100;
            if (this.localPort < 0) score = score - 300;
            if (this.terminated) score = score - 500;

            if ((this.httpTunnel != null) && (this.httpTunnel.getStatus() < 2)) {
                score -= 50;
                if (this.httpTunnel.getStatus() < 2) score -= 450;
            }

            if (this.receivedCount < 1) score -= 2;
            if (this.sendCount < 1) score--;
        } catch (Throwable ignored) {
            return score - 100000;
        }

        return score;
    }

    public void disconnect() {
        if (this.disconnectSignaled) return;

        this.disconnectSignaled = true;
        this.requestClose();
        if (this.dispatcher != null) {
            this.dispatcher.handleSockClose(this);
        }
    }

    public void requestClose() {
        this.sendInitEvent(false, false);
    }

    public boolean sendInitEvent(boolean lastResort, boolean emergency) {
        try {
            if (!this.acked) return false;
            if (this.reconnectPending) return false;

            if ((this.transportType == 8) &&
                    ((this.transportInfo.httpMode == 0) || (this.readMode == 1)) &&
                    !lastResort) {
                return false;
            }

            this.reconnectPending = true;
            this.irnSent = false;
            if ((this.canSend() <= 0) || (this.dispatcher == null))
                return false;

            int maxAttempts = 1;
            if ((this.transportType == 0) && !lastResort) maxAttempts = 2;

            if (maxAttempts <= 0) return false;

            if (lastResort) {
                return this.dispatcher.sendCommandOptions(this, "Icn", true, true);
            }
            if (emergency) {
                return this.dispatcher.sendCommandOptions(this, "Isl", true, true);
            }
            return this.dispatcher.sendCommandOptions(this, "Isn", true, true);
        } catch (Throwable ignored) {
        }
        return false;
    }

    public void sendReadyEvent() {
        try {
            if (!this.acked) return;
            if (this.irnSent) return;
            this.irnSent = true;
            this.reconnectPending = false;
            if ((this.transportType == 8) &&
                    ((this.transportInfo.httpMode == 0) || (this.readMode == 1))) {
                return;
            }
            if ((this.canSend() > 0) && (this.dispatcher != null)) {
                this.dispatcher.sendCommandOptions(this, "Irn", true, true);
            }
        } catch (Throwable ignored) {
        }
    }

    public void terminateSocket() {
        try {
            if (!this.terminated) {
                this.log(5, "EVENT, terminated sock " + this.describeState());
            }

            this.requestClose();
            this.terminated = true;
        } catch (Throwable ignored) {
        }
    }

    public void closeAllSockets() {
        try {
            if (this.closed) return;

            this.closed = true;
            if (this.initialized) {
                this.initialized = false;
            }

            try {
                if (this.udpSocket != null) {
                    this.udpSocket.close();
                }
            } catch (Throwable ignored) {
            }

            this.localPort = -1;
            if (this.httpTunnel != null) {
                try {
                    this.httpTunnel.close();
                } catch (Throwable ignored) {
                }
            }

            if (this.inputStream != null) {
                try {
                    this.inputStream.close();
                } catch (Throwable ignored) {
                }
            }

            if (this.outputStream != null) {
                try {
                    this.outputStream.close();
                } catch (Throwable ignored) {
                }
            }

            if (this.tcpSocket != null) {
                try {
                    this.tcpSocket.close();
                } catch (Throwable ignored) {
                }
            }

            if (this.tlsSocket != null) {
                try {
                    this.tlsSocket.close();
                } catch (Throwable ignored) {
                }
            }

            this.httpTunnel = null;
            this.udpSocket = null;
            this.tcpSocket = null;
            this.tlsSocket = null;
            this.tlsSocketFactory = null;
            this.inputStream = null;
            this.outputStream = null;
            this.initialized = false;
            this.closed = true;
        } catch (Throwable ignored) {
        }
    }

    boolean initDefault() {
        return this.initTls(null, "", 0);
    }

    boolean initWithProxy(Proxy p) {
        return this.initTls(p, "", 0);
    }

    boolean initWithHost(String hostname, int port) {
        return this.initTls(null, hostname, port);
    }

    boolean initTls(Proxy proxy, String overrideHost, int overridePort) {
        try {
            if (this.tlsSocket != null) {
                try {
                    this.tlsSocket.close();
                } catch (Throwable ignored) {
                }
            }

            this.tlsSocket = null;
            this.tlsSocketFactory = null;
            if ((overrideHost.length() < 1) || (overridePort < 1)) {
                overrideHost = this.remoteHost;
                overridePort = this.remotePort;
            }

            this.log(5, "EVENT, TLS connect to " + overrideHost + ":" + ConfigStore.intToString(overridePort));

            if (this.tlsSocketFactory == null) {
                this.tlsSocketFactory = ((SSLSocketFactory) SSLSocketFactory.getDefault());
            }

            if ((proxy == null) || (proxy == Proxy.NO_PROXY)) {
                this.log(5, "EVENT,tls init with def proxy");
                this.tlsSocket = ((SSLSocket) this.tlsSocketFactory.createSocket());
            } else {
                this.log(5, "EVENT,tls init with proxy " + overrideHost + ":" + ConfigStore.intToString(overridePort));

                Socket baseSocket = new Socket(proxy);
                baseSocket.connect(new InetSocketAddress(overrideHost, overridePort), this.context.randomInt(6000, 25000));
                this.tlsSocket = ((SSLSocket) this.tlsSocketFactory.createSocket(baseSocket, overrideHost, overridePort, true));
            }
            try {
                this.tlsSocket.setUseClientMode(true);
                this.tlsSocket.setNeedClientAuth(false);
                this.tlsSocket.setWantClientAuth(false);
                SSLParameters tlsParameters = this.tlsSocket.getSSLParameters();
                tlsParameters.setEndpointIdentificationAlgorithm("HTTPS");
                this.tlsSocket.setSSLParameters(tlsParameters);
            } catch (Throwable e) {
                this.context.logWarningAt(3, "tlssetparams", e);
            }
        } catch (Throwable e) {
            this.context.logWarningAt(3, "InitTLSSocket", e);
            return false;
        }
        return true;
    }

    public int initBind(int port, boolean aggressive) {
        return this.initTransport(port, "", 0, aggressive);
    }

    int pickLocalPort(int basePort) {
        int candidatePort = basePort;

        if (candidatePort < 3) {
            candidatePort = this.context.randomInt(5000, 63000);
        }

        for (int tries = 0; (tries < 80) && (this.addressHistory.indexOf("," + ConfigStore.intToString(candidatePort) + ",") >= 0); tries++) {
            candidatePort = this.context.randomInt(5000, 63000);
        }

        if (this.addressHistory.length() > 800)
            this.addressHistory = ("," + this.addressHistory.substring(400));
        this.addressHistory = (this.addressHistory + ConfigStore.intToString(candidatePort) + ",");

        return candidatePort;
    }

    public int initTransport(int bindBasePort, String targetHost, int targetPort, boolean aggressive) {
        int connectTries = 0;
        int roll = 0;
        long waitStartTime = 0;
        try {
            if (this.terminated) return -1;
            if ((this.lastInitTime != 0) && (ConfigStore.currentMillis() - this.lastInitTime < 90000) && (ConfigStore.currentMillis() - this.lastInitTime >= 0)) {
                return -1;
            }
            this.lastInitTime = ConfigStore.currentMillis();
            this.closeAllSockets();
            this.terminated = false;
            this.closed = false;
            this.needReconnect = false;
            this.timeoutCount = 0;
            this.errorCount = 0;
            this.disconnectSignaled = false;
            this.reconnectPending = false;
            this.errorStreak = 0;
            this.proxyConnected = false;
            this.invalidPacketCount = 0;
            this.lastSendTime = 0;
            this.lastActivityTime = 0;
            this.lastTickTime = 0;
            this.noPacketCount = 0;
            this.rxCounter = 0;
            this.pendingCount = 0;
            this.connectTime = ConfigStore.currentMillis();
            this.connectTimeout = this.context.randomInt(2, 10000);
            this.connectDeadline = this.connectTimeout;
            this.initTime = ConfigStore.currentMillis();
            this.retryDelay = this.context.randomInt(6000, 10000);
            this.lastTickTime = ConfigStore.currentMillis();
            this.lastActivityTime = ConfigStore.currentMillis();
            if (bindBasePort < 3) {
                bindBasePort = this.context.randomBetween(1024, 64435);
            }

            this.bindPort = bindBasePort;
            if ((targetHost != null) && (targetHost.length() > 0)) {
                this.remoteHost = targetHost;
            }

            if (targetPort > 0) {
                this.remotePort = targetPort;
            }

            String effectiveHost = this.remoteHost;
            int effectivePort = this.remotePort;

            if ((this.serverInfo != null) && ((this.serverInfo.type == 6) || (this.serverInfo.type == 7))) {
                String serverAddress = this.transportInfo.buildAddress(this.serverInfo, this.transportType, false);
                effectiveHost = this.context.extractHost(serverAddress);
                effectivePort = this.context.getPortOrDefault(serverAddress, 0);
            }

            this.log(3, "EVENT,tclient init with transport " + TunnelProtocol.transportName(this.transportType) + " local: " + ConfigStore.intToString(bindBasePort) + " remote: " + effectiveHost
                    + ":" + ConfigStore.intToString(effectivePort));
            int stage = 101;
            if ((this.transportType == 11) ||
                    (this.transportType == 6)) {
                stage = 102;

                if ((this.transportType == 11) &&
                        (this.dispatcher.httpProxyPort > 0) &&
                        (this.dispatcher.httpProxyHost.length() > 0)) {
                    effectiveHost = this.context.getHttpProxyHost(this.dispatcher.httpProxyHost, this.remoteHost);
                    effectivePort = this.context.getHttpProxyPort(this.dispatcher.httpProxyPort, this.remoteHost);
                } else {
                    this.context.detectHttpProxy(this.remoteHost);
                    effectiveHost = this.context.proxyHost;
                    effectivePort = this.context.proxyPort;
                }

                if ((effectivePort < 1) || (effectiveHost.length() < 1)) {
                    effectiveHost = this.remoteHost;
                    effectivePort = this.remotePort;
                }
            }
            this.lastHost = effectiveHost;
            this.lastRemotePort = effectivePort;
            waitStartTime = ConfigStore.currentMillis();
            int startPort = bindBasePort;
            int endPort = bindBasePort + 100;

            for (int attemptPort = startPort; (attemptPort < endPort) && (!this.terminated); attemptPort += 2) {
                try {
                    this.closed = false;
                    if (!aggressive && (connectTries > 0) && (ConfigStore.currentMillis() - waitStartTime) > 1000) {
                        if ((ConfigStore.currentMillis() - waitStartTime) > 8000 && (connectTries > 1)) {
                            this.log(5, "WARNING,init timeout0");
                            break;
                        } else if ((ConfigStore.currentMillis() - waitStartTime) > 5000 && (connectTries > 2)) {
                            this.log(5, "WARNING,init timeout1");
                            break;
                        } else if ((ConfigStore.currentMillis() - waitStartTime) > 15000) {
                            this.log(5, "WARNING,init timeout2");
                            break;
                        } else if ((this.transportType > 12) && (connectTries > 3)) {
                            this.log(5, "WARNING,init timeout3");
                            break;
                        } else if ((this.transportType > 2) && (connectTries > 5)) {
                            this.log(5, "WARNING,init timeout4");
                            break;
                        }
                    }
                    connectTries++;

                    this.log(3, "EVENT,tclient bind to port " + ConfigStore.intToString(attemptPort) + " (" + this.transportName() + ") " + ConfigStore.intToString(connectTries));

                    if ((connectTries > 7) && (this.transportType > 2)) {
                        sleep(300L);
                    }

                    this.closeStreams();

                    if (this.transportType < 2) {
                        if (this.context.randomInt(0, 100) > 70) {
                            this.udpSocket = new DatagramSocket(this.pickLocalPort(attemptPort));
                        } else if (this.context.randomInt(0, 100) > 22) {
                            this.udpSocket = new DatagramSocket(this.pickLocalPort(0));
                        } else {
                            this.udpSocket = new DatagramSocket();
                        }

                        if (this.context.randomInt(0, 100) > 20) {
                            this.udpSocket.setSoTimeout(this.context.randomInt(18000, 28000));
                        }
                    } else {
                        this.proxyMode = 1;
                        roll = this.context.randomInt(0, 100);
                        if ((this.transportType == 1) || (this.transportType == 4) || (this.transportType == 10)) {
                            if (roll > 60) {
                                this.proxyMode = 3;
                            } else if (roll > 15) {
                                this.proxyMode = 2;
                            } else if (roll < 5) {
                                this.proxyMode = 0;
                            }
                        } else if (this.transportType == 6) {
                            if (roll > 96) {
                                this.proxyMode = 3;
                            } else if (roll > 88) {
                                this.proxyMode = 2;
                            } else if (roll < 45) {
                                this.proxyMode = 0;
                            }
                        } else if (this.transportType == 11) {
                            if (roll > 90) {
                                this.proxyMode = 3;
                            } else if (roll > 75) {
                                this.proxyMode = 2;
                            } else if (roll < 35) {
                                this.proxyMode = 0;
                            }
                        } else if (this.transportType == 7) {
                            if (roll > 95) {
                                this.proxyMode = 3;
                            } else if (roll > 83) {
                                this.proxyMode = 2;
                            } else if (roll < 25) {
                                this.proxyMode = 0;
                            }
                        } else if (roll > 90) {
                            this.proxyMode = 3;
                        } else if (roll > 50) {
                            this.proxyMode = 2;
                        } else if (roll < 20) {
                            this.proxyMode = 0;
                        }

                        if ((this.lastProxyMode >= 0) && (this.lastProxyMode == this.proxyMode)) {
                            for (int retry = 0; retry < 3; retry++) {
                                roll = this.context.randomInt(0, 100);
                                if (roll < 15) {
                                    this.proxyMode = 0;
                                } else if (roll < 50) {
                                    this.proxyMode = 1;
                                } else if (roll < 85) {
                                    this.proxyMode = 2;
                                } else {
                                    this.proxyMode = 3;
                                }

                                if (this.lastProxyMode != this.proxyMode) {
                                    break;
                                }
                            }
                        } else if ((this.transportInfo.lastFailedProxyType >= 0) && (this.transportInfo.lastFailedProxyType == this.proxyMode) && (this.lastProxyMode < 0)) {
                            for (int retry = 0; retry < 1; retry++) {
                                roll = this.context.randomInt(0, 100);
                                if (roll < 15) {
                                    this.proxyMode = 0;
                                } else if (roll < 50) {
                                    this.proxyMode = 1;
                                } else if (roll < 85) {
                                    this.proxyMode = 2;
                                } else {
                                    this.proxyMode = 3;
                                }

                                if (this.transportInfo.lastFailedProxyType != this.proxyMode) {
                                    break;
                                }
                            }
                        }

                        if ((this.preferredProxyMode >= 0) && (this.preferredProxyMode != this.proxyMode) && (this.preferredProxyMode != this.lastProxyMode)) {
                            if (this.context.randomInt(0, 100) > 20) {
                                this.proxyMode = this.preferredProxyMode;
                            }
                        } else if ((this.transportInfo.lastProxyType >= 0) && (this.preferredProxyMode < 0) && (this.transportInfo.lastProxyType != this.proxyMode) && (this.transportInfo.lastProxyType != this.lastProxyMode) && (this.context.randomInt(0, 100) > 40)) {
                            this.proxyMode = this.transportInfo.lastProxyType;
                        }

                        if (this.forcedProxyMode >= 0) {
                            this.proxyMode = this.forcedProxyMode;
                        }

                        this.proxyMode = this.transportInfo.getConnInt("usesocksproxy", this.proxyMode);
                        this.transportInfo.setConnDetailInt("usesocksproxy", this.proxyMode);
                        boolean setAutoAuth = false;
                        boolean clearAutoAuth = false;
                        roll = this.context.randomInt(0, 100);
                        if (this.proxyMode > 2) {
                            if (roll > 15) {
                                setAutoAuth = true;
                            }

                            if (roll < 8) {
                                clearAutoAuth = true;
                            }
                        } else if ((this.proxyMode <= 1) && (this.transportType != 4) && (this.transportType != 6) && (this.transportType != 10) && (this.transportType != 11)) {
                            if (roll > 70) {
                                setAutoAuth = true;
                            }

                            if (roll < 32) {
                                clearAutoAuth = true;
                            }
                        } else {
                            if (roll > 30) {
                                setAutoAuth = true;
                            }

                            if (roll < 10) {
                                clearAutoAuth = true;
                            }
                        }

                        setAutoAuth = this.transportInfo.getConnBool("setautoauth", setAutoAuth);
                        this.transportInfo.setConnDetailBool("setautoauth", setAutoAuth);
                        clearAutoAuth = this.transportInfo.getConnBool("clearautoauth", clearAutoAuth);
                        this.transportInfo.setConnDetailBool("clearautoauth", clearAutoAuth);
                        if (this.dispatcher.connPool.authMode == 1) {
                            Authenticator.setDefault(new AuthProvider(this.context));
                            this.authenticatorMode = 1;
                            this.log(6, "EVENT,authenticator set L");
                        } else if (this.dispatcher.connPool.authMode == 3) {
                            Authenticator.setDefault(null);
                            this.authenticatorMode = 2;
                            this.log(6, "EVENT,authenticator cleared L");
                        } else if (this.dispatcher.connPool.authMode == 2) {
                            this.authenticatorMode = 3;
                            this.log(6, "EVENT,authenticator not set L");
                        } else if (setAutoAuth) {
                            Authenticator.setDefault(new AuthProvider(this.context));
                            this.authenticatorMode = 1;
                            this.log(6, "EVENT,authenticator set");
                        } else if (clearAutoAuth) {
                            Authenticator.setDefault(null);
                            this.authenticatorMode = 2;
                            this.log(6, "EVENT,authenticator cleared");
                        } else {
                            this.authenticatorMode = 3;
                            this.log(6, "EVENT,authenticator not set");
                        }

                        this.dispatcher.connPool.authMode = -1;
                        String proxyLabel = "";
                        if (this.proxyMode == 0) {
                            proxyLabel = "no";
                        } else if (this.proxyMode == 1) {
                            proxyLabel = "def";
                        } else if (this.proxyMode == 2) {
                            proxyLabel = "yes";
                        } else if (this.proxyMode == 3) {
                            proxyLabel = "forceyes";
                        } else {
                            proxyLabel = "unknown";
                        }

                        this.log(5, "EVENT, tclient connect via proxy " + proxyLabel + " with autoauth set " + ConfigStore.booleanToString(setAutoAuth) + " clear " + ConfigStore.booleanToString(clearAutoAuth) + " " + ConfigStore.intToString(this.authenticatorMode));
                        Proxy systemProxy = null;
                        if ((this.dispatcher.socksProxyAddress.length() > 0) &&
                                (this.proxyMode > 1) &&
                                ((this.transportType == 10) ||
                                        (this.context.randomInt(0, 100) > 70))) {
                            try {
                                String socksUser = this.context.extractUserPart(this.dispatcher.socksProxyAddress, "");
                                InetAddress socksAddr = this.context.resolveHost(socksUser);
                                int socksPort = this.context.getPortOrDefault(this.dispatcher.socksProxyAddress, 1080);
                                InetSocketAddress socksSocketAddr = new InetSocketAddress(socksAddr, socksPort);
                                systemProxy = new Proxy(Proxy.Type.SOCKS, socksSocketAddr);
                            } catch (Throwable e) {
                                this.context.logWarningAt(5, "eproxy resolve", e);
                            }
                        }

                        if (this.transportType == 13) {
                            this.httpTunnel = new HttpTunnel(this);
                            int tunnelPort = this.httpTunnel.connect(effectiveHost, effectivePort, attemptPort);
                            if (tunnelPort > 0) {
                                this.httpTunnel.start();
                                bindBasePort = tunnelPort;
                            } else {
                                this.httpTunnel.close();
                                this.httpTunnel = null;
                            }
                        } else if (this.transportType == 7) {
                            String tlsProxyHost = "";
                            int tlsProxyPort = 0;

                            if (((connectTries > 13) && (connectTries < 16) && (this.context.randomInt(0, 100) > 10)) || ((connectTries > 4) && (connectTries < 7) && (this.context.randomInt(0, 100) > 50))) {
                                tlsProxyHost = effectiveHost;
                                tlsProxyPort = effectivePort;
                            }

                            if (this.proxyMode == 0) {
                                this.initTls(Proxy.NO_PROXY, tlsProxyHost, tlsProxyPort);
                            } else if (this.proxyMode <= 1) {
                                this.initTls(null, tlsProxyHost, tlsProxyPort);
                            } else if (systemProxy != null) {
                                this.initTls(systemProxy, tlsProxyHost, tlsProxyPort);
                            } else {
                                String proxyHostPort = effectiveHost + ":" + ConfigStore.intToString(effectivePort);
                                if ((this.transportType == 11) &&
                                        (this.dispatcher.httpProxyPort > 0) &&
                                        (this.dispatcher.httpProxyHost.length() > 0)) {
                                    proxyHostPort = "";
                                }

                                String systemProxyHost = this.context.getHttpProxyHost("", proxyHostPort);
                                Proxy foundProxy = this.context.findSocksProxy(proxyHostPort);

                                if ((foundProxy == null) && (systemProxyHost.length() > 0) && (this.proxyMode > 2)) {
                                    this.log(5, "EVENT, set system proxy " + systemProxyHost + ":1080");
                                    System.setProperty("socksProxyHost", systemProxyHost);
                                    System.setProperty("socksProxyPort", "1080");
                                    this.context.systemProxyFlag = 1;
                                }

                                if (foundProxy == null) {
                                    if (this.context.randomInt(0, 100) > 15) {
                                        this.initTls(null, tlsProxyHost, tlsProxyPort);
                                    } else {
                                        this.initTls(Proxy.NO_PROXY, tlsProxyHost, tlsProxyPort);
                                    }
                                } else {
                                    if (this.context.randomInt(0, 100) > 20) {
                                        this.context.setSystemProperty("java.net.useSystemProxies", "false");
                                    }

                                    this.initTls(foundProxy, tlsProxyHost, tlsProxyPort);
                                }
                            }

                            if (this.tlsSocket == null) {
                                continue;
                            }
                        } else if (this.proxyMode == 0) {
                            this.tcpSocket = new Socket(Proxy.NO_PROXY);
                            if (this.context.randomInt(0, 100) > 82) {
                                this.tcpSocket.bind(new InetSocketAddress("0.0.0.0", this.pickLocalPort(attemptPort)));
                            } else if (this.context.randomInt(0, 100) > 67) {
                                this.tcpSocket.bind(new InetSocketAddress("0.0.0.0", this.pickLocalPort(0)));
                            }
                        } else if (this.proxyMode <= 1) {
                            this.tcpSocket = new Socket();
                            if (this.context.randomInt(0, 100) > 70) {
                                this.tcpSocket.bind(new InetSocketAddress("0.0.0.0", this.pickLocalPort(attemptPort)));
                            } else if (this.context.randomInt(0, 100) > 50) {
                                this.tcpSocket.bind(new InetSocketAddress("0.0.0.0", this.pickLocalPort(0)));
                            }
                        } else if (systemProxy != null) {
                            this.tcpSocket = new Socket(systemProxy);
                        } else {
                            Proxy foundProxy = null;
                            String systemProxyHost = "";
                            if ((this.transportType != 11) ||
                                    (this.dispatcher.httpProxyOverride.length() <= 0)) {
                                String proxyHostPort = effectiveHost + ":" + ConfigStore.intToString(effectivePort);
                                if ((this.transportType == 11) &&
                                        (this.dispatcher.httpProxyPort > 0) &&
                                        (this.dispatcher.httpProxyHost.length() > 0)) {
                                    proxyHostPort = "";
                                }

                                systemProxyHost = this.context.getHttpProxyHost("", proxyHostPort);
                                foundProxy = this.context.findSocksProxy(proxyHostPort);
                            }

                            if ((foundProxy == null) && (systemProxyHost.length() > 0) && (this.proxyMode > 2)) {
                                this.log(5, "EVENT, set system proxy " + systemProxyHost + ":1080");
                                System.setProperty("socksProxyHost", systemProxyHost);
                                System.setProperty("socksProxyPort", "1080");
                                this.context.systemProxyFlag = 1;
                            }

                            if (foundProxy == null) {
                                if (this.context.randomInt(0, 100) > 15) {
                                    this.tcpSocket = new Socket();
                                } else {
                                    this.tcpSocket = new Socket(Proxy.NO_PROXY);
                                }
                            } else {
                                if (this.context.randomInt(0, 100) > 20) {
                                    this.context.setSystemProperty("java.net.useSystemProxies", "false");
                                }

                                this.tcpSocket = new Socket(foundProxy);
                            }
                        }
                    }

                    try {
                        if (this.context.udpTos == 1) {
                            this.context.udpTos = 16;
                        }

                        if (this.transportType != 13) {
                            if (this.transportType < 2) {
                                if ((this.context.udpTos >= 2) && (this.context.randomInt(0, 100) > 20)) {
                                    this.udpSocket.setTrafficClass(this.context.udpTos);
                                }
                            } else if (this.transportType == 7) {
                                boolean wantTrafficClass = false;
                                boolean wantPerfPref = false;
                                if ((this.context.udpTos >= 2) && (this.context.randomInt(0, 100) > 35)) {
                                    wantTrafficClass = true;
                                }

                                if (this.context.randomInt(0, 100) > 30) {
                                    wantPerfPref = true;
                                }

                                boolean setTrafficClass = this.transportInfo.getConnBool("settrafficclasstls", wantTrafficClass);
                                this.transportInfo.setConnDetailBool("settrafficclasstls", setTrafficClass);
                                boolean setPerfPref = this.transportInfo.getConnBool("setperfpreftls", wantPerfPref);
                                this.transportInfo.setConnDetailBool("setperfpreftls", setPerfPref);
                                if (setTrafficClass) {
                                    this.tlsSocket.setTrafficClass(this.context.udpTos);
                                }

                                if (setPerfPref) {
                                    this.tlsSocket.setPerformancePreferences(1, 5, 1);
                                }

                                int nagleDelay = 50;
                                if (this.context.getCallCount() < 2) {
                                    nagleDelay = 15;
                                } else if (this.context.getCallCount() > 4) {
                                    nagleDelay = 50;
                                }

                                boolean enableNoDelay;
                                if (this.context.randomInt(0, 100) > nagleDelay) {
                                    enableNoDelay = true;
                                } else {
                                    enableNoDelay = false;
                                }

                                boolean useNoDelay = this.transportInfo.getConnBool("disablenagle", enableNoDelay);
                                this.transportInfo.setConnDetailBool("disablenagle", useNoDelay);
                                if (useNoDelay) {
                                    this.tlsSocket.setTcpNoDelay(true);
                                } else {
                                    this.tlsSocket.setTcpNoDelay(false);
                                }
                            } else {
                                boolean wantTrafficClass = false;
                                boolean wantPerfPref = false;
                                if ((this.context.udpTos >= 2) && (this.context.randomInt(0, 100) > 35)) {
                                    wantTrafficClass = true;
                                }

                                if (this.context.randomInt(0, 100) > 30) {
                                    wantPerfPref = true;
                                }

                                boolean setTrafficClass = this.transportInfo.getConnBool("settrafficclass", wantTrafficClass);
                                this.transportInfo.setConnDetailBool("settrafficclass", setTrafficClass);
                                boolean setPerfPref = this.transportInfo.getConnBool("setperfpref", wantPerfPref);
                                this.transportInfo.setConnDetailBool("setperfpref", setPerfPref);
                                if (setTrafficClass) {
                                    this.tcpSocket.setTrafficClass(this.context.udpTos);
                                }

                                if (setPerfPref) {
                                    this.tcpSocket.setPerformancePreferences(1, 5, 1);
                                }

                                this.splitWrites = false;
                                int nagleDelay = 50;
                                if (this.context.getCallCount() < 2) {
                                    nagleDelay = 15;
                                } else if (this.context.getCallCount() > 4) {
                                    nagleDelay = 50;
                                }

                                boolean enableNoDelay;
                                if (this.context.randomInt(0, 100) > nagleDelay) {
                                    enableNoDelay = true;
                                } else {
                                    enableNoDelay = false;
                                }

                                boolean useNoDelay = this.transportInfo.getConnBool("disablenagle", enableNoDelay);
                                this.transportInfo.setConnDetailBool("disablenagle", useNoDelay);
                                if (useNoDelay) {
                                    this.tcpSocket.setTcpNoDelay(true);
                                    if (this.context.randomInt(0, 100) > 80) {
                                        this.splitWrites = true;
                                    }

                                    this.splitWrites = this.transportInfo.getConnBool("userandflush", this.splitWrites);
                                    if (this.dispatcher.qualityPercent < 70) {
                                        this.splitWrites = false;
                                    }

                                    this.transportInfo.setConnDetailBool("userandflush", this.splitWrites);
                                } else {
                                    this.tcpSocket.setTcpNoDelay(false);
                                }
                            }
                        }
                    } catch (Throwable e) {
                        this.context.logWarningAt(5, "tclient set parameters", e);
                    }

                    if (this.transportType == 13) {
                        this.context.restartCall();
                        if (this.httpTunnel == null) {
                            continue;
                        }
                    } else if (this.transportType == 7) {
                        if (!this.tlsSocket.isConnected()) {
                            stage = 109;
                            this.tlsSocket.setSoTimeout(this.context.randomInt(18000, 28000));
                            this.log(5, "EVENT,actually connect A to " + effectiveHost + ":" + ConfigStore.intToString(effectivePort));
                            this.tlsSocket.connect(new InetSocketAddress(effectiveHost, effectivePort), this.context.randomInt(6000, 25000));
                            stage = 110;
                            if (!this.tlsSocket.isConnected()) {
                                this.lastProxyMode = this.proxyMode;
                                this.context.restartCall();
                                continue;
                            }

                            this.log(4, "EVENT,tls connected to " + effectiveHost + ":" + ConfigStore.intToString(effectivePort));
                            if (this.context.tlsPolicy > 1) {
                                if (this.tlsSocket.getSession().isValid()) {
                                    this.log(4, "EVENT,secured");
                                } else {
                                    this.log(4, "WARNING,Securing failed");
                                    if (this.context.tlsPolicy > 2) {
                                        this.localPort = -1;
                                        this.tlsSocket.close();
                                        this.lastInitTime = 0;
                                        this.initFailed = true;
                                        return -1;
                                    }
                                }
                            }

                            this.lastHost = effectiveHost;
                            this.lastRemotePort = effectivePort;
                        } else {
                            this.log(4, "EVENT,tls connected to " + effectiveHost + ":" + ConfigStore.intToString(effectivePort));
                        }

                        stage = 111;
                        this.inputStream = this.tlsSocket.getInputStream();
                        this.outputStream = this.tlsSocket.getOutputStream();
                        stage = 112;
                        if ((this.inputStream == null) || (this.outputStream == null)) {
                            this.context.restartCall();
                            continue;
                        }

                        stage = 114;
                    } else if (this.transportType > 2) {
                        if (!this.tcpSocket.isConnected()) {
                            stage = 109;
                            this.log(5, "EVENT,actually connect B to " + effectiveHost + ":" + ConfigStore.intToString(effectivePort));
                            this.tcpSocket.connect(new InetSocketAddress(effectiveHost, effectivePort), this.context.randomInt(3000, 20000));
                            stage = 110;
                            if (!this.tcpSocket.isConnected()) {
                                this.lastProxyMode = this.proxyMode;
                                this.context.restartCall();
                                continue;
                            }

                            this.log(4, "EVENT,tcp connected to " + effectiveHost + ":" + ConfigStore.intToString(effectivePort));
                            this.lastHost = effectiveHost;
                            this.lastRemotePort = effectivePort;
                        } else {
                            this.log(4, "EVENT,tcp connected to " + effectiveHost + ":" + ConfigStore.intToString(effectivePort));
                        }

                        stage = 111;
                        this.inputStream = this.tcpSocket.getInputStream();
                        this.outputStream = this.tcpSocket.getOutputStream();
                        stage = 112;
                        if ((this.transportType == 11) || (this.transportType == 6)) {
                            String proxyDomain = "";
                            int proxyPort = 0;

                            stage = 113;
                            if (this.transportType == 11) {
                                proxyDomain = effectiveHost;
                                proxyPort = effectivePort;
                            }

                            if (!this.proxyConnect(proxyDomain, proxyPort) || (this.tcpSocket == null)) {
                                this.lastProxyMode = this.proxyMode;
                                this.transportInfo.lastFailedProxyType = this.proxyMode;
                                if (this.preferredProxyMode == this.proxyMode) {
                                    this.preferredProxyMode = -1;
                                }

                                if (this.transportInfo.lastProxyType == this.proxyMode) {
                                    this.transportInfo.lastProxyType = -1;
                                }

                                continue;
                            }
                        }

                        if ((this.inputStream == null) || (this.outputStream == null)) {
                            this.context.restartCall();
                            continue;
                        }

                        stage = 114;
                    }

                    stage = 1141;
                    int fallbackPort = attemptPort;
                    if (fallbackPort < 1) fallbackPort = this.localPort;

                    if (this.transportType == 13) {
                        if (this.localPort < 3) {
                            this.localPort = 8888;
                        }
                    } else if ((this.transportType < 2) && (this.udpSocket != null))
                        this.localPort = this.udpSocket.getLocalPort();
                    else if ((this.transportType == 7) && (this.tlsSocket != null))
                        this.localPort = this.tlsSocket.getLocalPort();
                    else if ((this.transportType > 2) && (this.tcpSocket != null))
                        this.localPort = this.tcpSocket.getLocalPort();

                    if (this.localPort < 1) this.localPort = fallbackPort;

                    if (this.localPort < 1) this.localPort = 8888;

                    this.initialized = true;
                    if (this.localPort > 0) {
                        this.preferredProxyMode = this.proxyMode;
                        this.transportInfo.lastProxyType = this.proxyMode;

                        if (this.lastProxyMode == this.proxyMode) {
                            this.lastProxyMode = -1;
                        }

                        if (this.transportInfo.lastFailedProxyType == this.proxyMode) {
                            this.transportInfo.lastFailedProxyType = -1;
                        }

                        this.needReconnect = false;
                        this.timeoutCount = 0;
                        this.errorCount = 0;
                        this.connectTimeout = this.context.randomInt(2, 10000);
                        this.connectDeadline = this.connectTimeout;
                        this.initTime = ConfigStore.currentMillis();
                        this.retryDelay = this.context.randomInt(500, 7000);
                        this.initFailed = false;
                    } else {
                        this.initFailed = true;
                        this.transportInfo.connectionDetails = "";
                    }
                    this.lastInitTime = 0;
                    return this.localPort;
                } catch (Throwable e) {
                    if ((e != null) && (e.getMessage() != null) && (e.getMessage().indexOf("ddress already in use") > 0)) {
                        this.context.logWarningAt(5, "tclient bind (" + ConfigStore.intToString(stage) + ") ", e);
                    } else {
                        this.lastProxyMode = this.proxyMode;
                        this.transportInfo.lastFailedProxyType = this.proxyMode;

                        if (this.preferredProxyMode == this.proxyMode) {
                            this.preferredProxyMode = -1;
                        }

                        if (this.transportInfo.lastProxyType == this.proxyMode) {
                            this.transportInfo.lastProxyType = -1;
                        }

                        this.context.logException(5, "tclient initi (" + ConfigStore.intToString(stage) + ") ", e);
                        try {
                            this.context.restartCall();
                        } catch (Throwable ignored) {
                        }
                    }

                    this.closeAllSockets();
                    try {
                        if (this.terminated) break;

                        if (connectTries > 20) {
                            sleep(0L, 1);
                        } else if ((connectTries % 43) == 0) {
                            sleep(200L);
                        }
                    } catch (Throwable sleepError) {
                        this.context.logWarningAt(3, "tclient init sleep", sleepError);
                    }
                }
            }
            this.log(3, "ERROR,tclient cannot init on " + ConfigStore.intToString(bindBasePort));
        } catch (Throwable ignored) {
        }

        try {
            this.lastInitTime = 0;
            this.initFailed = true;
            this.transportInfo.connectionDetails = "";
        } catch (Throwable ignored) {
        }

        return -1;
    }

    String getRemoteHost() {
        if ((this.lastRemotePort > 0) &&
                (this.lastHost.length() > 0)) {
            return this.lastHost;
        }
        if ((this.receivePacket != null) && (this.receivePacket.getPort() > 0))
            return this.context.cachedHostAddressOf(this.receivePacket.getAddress());
        if ((this.tempReceivePacket != null) && (this.tempReceivePacket.getPort() > 0))
            return this.context.cachedHostAddressOf(this.tempReceivePacket.getAddress());
        return "";
    }

    int getRemotePort() {
        if ((this.lastRemotePort > 0) &&
                (this.lastHost.length() > 0)) {
            return this.lastRemotePort;
        }
        if ((this.receivePacket != null) && (this.receivePacket.getPort() > 0))
            return this.receivePacket.getPort();
        if ((this.tempReceivePacket != null) && (this.tempReceivePacket.getPort() > 0)) {
            return this.tempReceivePacket.getPort();
        }
        return 0;
    }

    public boolean sendText(String message) {
        try {
            return this.sendTextTo(this.getRemoteHost(), this.getRemotePort(), message);
        } catch (Throwable e) {
            this.context.logException(2, "tclient send buff135", e);
        }
        return false;
    }

    public boolean sendBytes(byte[] payload, int length) {
        try {
            return this.sendBufferTo(this.getRemoteHost(), this.getRemotePort(), payload, 0, length);
        } catch (Throwable e) {
            this.context.logException(2, "tclient send buff136", e);
        }
        return false;
    }

    public boolean sendBytesAt(byte[] payload, int length, int modeCode) {
        try {
            return this.sendPacket(this.getRemoteHost(), this.getRemotePort(), payload, 0, length, modeCode);
        } catch (Throwable e) {
            this.context.logException(2, "tclient send buff136", e);
        }
        return false;
    }

    public boolean sendTextTo(String hostname, int port, String message) {
        try {
            byte[] msgBytes = ConfigStore.encodeString(message);
            return this.sendBufferTo(hostname, port, msgBytes, 0, msgBytes.length);
        } catch (Throwable e) {
            this.context.logException(2, "tclient send buff99 " + hostname + ":" + ConfigStore.intToString(port), e);
        }
        return false;
    }

    public boolean sendBytesTo(String hostname, int port, byte[] payload, int length) {
        return this.sendBufferTo(hostname, port, payload, 0, length);
    }

    public boolean sendBufferTo(String hostname, int port, byte[] payload, int offset, int length) {
        return this.sendPacket(hostname, port, payload, offset, length, 15);
    }

    int scrambleInt(int value) {
        value ^= value << 21;
        value ^= value >> 35;
        value ^= value << 4;
        return value;
    }

    boolean expandKey() {
        try {
            if (this.serverInfo.address.length() < 1) return false;

            this.serverInfo.payload = new byte[this.context.tableLength + 100];

            byte[] addressKeyBytes = ConfigStore.encodeString(this.serverInfo.address);
            int scrambledKey = 111;
            int addressIndex = 1;

            for (int i = 0; i < this.context.tableLength; i++) {
                scrambledKey = this.scrambleInt(scrambledKey);
                this.serverInfo.payload[i] = ((byte) (scrambledKey ^ addressKeyBytes[addressIndex]));
                if (i > 0) this.serverInfo.payload[i] ^= this.serverInfo.payload[i - 1];

                addressIndex++;
                if (addressIndex >= addressKeyBytes.length) addressIndex = 0;
            }
            return true;
        } catch (Throwable ex) {
            this.context.logException(3, "jproxymain.ExpandKey", ex);
            return false;
        }
    }

    int wrapOutgoing(byte[] buffer, int offset, int length) {
        int firstByte = 0;

        if (this.serverInfo == null) return length;
        if ((this.serverInfo.type != 6) && (this.serverInfo.type != 7))
            return length;
        if (!this.serverInfo.enabled) return length;
        if (this.serverInfo.address.length() < 1) return length;
        if (this.serverInfo.payload == null) {
            this.expandKey();
        }

        if (this.transportType < 2) {
            boolean badPrefix = true;
            firstByte = this.context.randomBetween(3, 254);

            // avoid a first byte that could be mistaken for a known protocol start
            for (int attempts = 0; badPrefix && (attempts < 10); attempts++) {
                badPrefix = (firstByte == 30) || (firstByte == 31) || (firstByte == 72) || (firstByte == 80) || (firstByte == 71) || (firstByte == 83) || ((firstByte & 192) == 128);

                if (badPrefix) firstByte = this.context.randomInt(3, 254);
            }

            if (this.quickInitLength < 1) {
                this.quickInitLength = this.context.randomInt(5, 15);
            }

            if (this.sendCount < this.quickInitLength) {
                String quickInitText = "_FRW" + this.remoteHost + ":" + ConfigStore.intToString(this.remotePort) + ":";
                byte[] quickInitBytes = ConfigStore.encodeString(quickInitText);
                System.arraycopy(buffer, offset, buffer, quickInitBytes.length + offset, length);
                System.arraycopy(quickInitBytes, 0, buffer, offset, quickInitBytes.length);
                length += quickInitBytes.length;
            }

            System.arraycopy(buffer, offset, buffer, offset + 1, length);
            length++;
            buffer[0 + offset] = ((byte) firstByte);

            for (int i = 1; i < length; i++) {
                buffer[i + offset] = ((byte) (buffer[i + offset] ^ this.serverInfo.payload[firstByte]));
                firstByte++;
                if (firstByte >= this.context.tableLength) firstByte = 3;
            }
        } else if ((this.transportType < 12) && (this.transportType != 8)) {
            if (this.sendCount == 0) {
                firstByte = this.context.randomBetween(3, 254);

                boolean badPrefix = true;
                for (int attempts = 0; badPrefix && (attempts < 10); attempts++) {
                    badPrefix = (firstByte == 30) || (firstByte == 31) || (firstByte == 72) || (firstByte == 80) || (firstByte == 71) || (firstByte == 83) || ((firstByte & 192) == 128);

                    if (badPrefix) firstByte = this.context.randomInt(3, 254);
                }

                this.xorKey = this.serverInfo.payload[firstByte];
                String quickInitText = "_FRW" + this.remoteHost + ":" + ConfigStore.intToString(this.remotePort) + ":";
                byte[] quickInitBytes = ConfigStore.encodeString(quickInitText);
                byte[] quickInitBuffer = new byte[length + 128];
                quickInitBuffer[0] = ((byte) firstByte);
                System.arraycopy(quickInitBytes, 0, quickInitBuffer, 1, quickInitBytes.length);

                int encryptEnd = quickInitBytes.length + 1;

                for (int i = 1; i < encryptEnd; i++) {
                    quickInitBuffer[i] = ((byte) (quickInitBuffer[i] ^ this.serverInfo.payload[firstByte]));
                    firstByte++;
                    if (firstByte >= this.context.tableLength) firstByte = 3;
                }

                for (int i = 0; i < length; i++) {
                    buffer[i + offset] = ((byte) (buffer[i + offset] ^ this.xorKey));
                }

                System.arraycopy(buffer, offset, buffer, encryptEnd + offset, length);
                System.arraycopy(quickInitBuffer, 0, buffer, offset, encryptEnd);
                length += encryptEnd;
            } else {
                for (int i = 0; i < length; i++) {
                    buffer[i + offset] = ((byte) (buffer[i + offset] ^ this.xorKey));
                }
            }
        }

        return length;
    }

    public boolean sendHttpPoll() {
        return this.sendHttpRequest(false);
    }

    public boolean sendHttpPost() {
        int stage = 0;
        try {
            stage = 1;
            if (this.closed) return false;
            if (((this.tcpSocket == null) && (this.tlsSocket == null)) || !this.initialized || (this.outputStream == null))
                return false;
            if (!this.initialized) return false;
            if (this.dispatcher.contentLength < 1) return false;

            if (this.context.verbosity > 7) {
                this.log(8, "EVENT, xxxx send http init post (" + ConfigStore.intToString(this.dispatcher.contentLength) + ")");
            }
            String httpRequest = this.transportInfo.buildHttpRequest(this, true, -1);
            byte[] headerLine = ConfigStore.encodeString(httpRequest + "Content-Length: " + ConfigStore.intToString(this.dispatcher.contentLength) + "\r\n\r\n");
            byte[] requestBuffer = new byte[this.maxPacketSize + this.bufferSize * 2];
            int len = 0;
            System.arraycopy(headerLine, 0, requestBuffer, len, headerLine.length);
            len += headerLine.length;
            System.arraycopy(this.dispatcher.headerBytes, 0, requestBuffer, len, this.dispatcher.contentLength);
            len += this.dispatcher.contentLength;
            this.answerReceived = false;
            if (this.splitWrites) {
                int splitPos = this.context.randomInt(2, len - 2);
                this.outputStream.write(requestBuffer, 0, splitPos);
                this.outputStream.flush();
                this.outputStream.write(requestBuffer, splitPos, len - splitPos);
            } else {
                this.outputStream.write(requestBuffer, 0, len);
            }

            this.lastHttpErrorTime = 0;
            this.sendErrorCount /= 2;
            this.lastSentTime = ConfigStore.currentMillis();
            this.sendCount++;
            this.headerSent = true;
            if (this.context.verbosity > 5) {
                this.log(5, "EVENT,xxxxxxx http sentA " + ConfigStore.intToString(len) + " " + ConfigStore.decodeString(requestBuffer, 0, len));
            }

            this.lastSentTime = ConfigStore.currentMillis();
        } catch (Throwable e) {
            this.context.logException(5, "tclient send http get (" + ConfigStore.intToString(stage) + ") ", e);

            this.context.lastRegisterAttemptTime = ConfigStore.currentMillis();
            this.lastHttpErrorTime = ConfigStore.currentMillis();
            this.sendErrorCount++;
        }

        return false;
    }

    public boolean sendHttpRequest(boolean isPost) {
        return this.sendHttpRequestWithRetry(isPost, 0);
    }

    public boolean sendHttpRequestWithRetry(boolean isPost, int retryCount) {
        int stage = 0;
        try {
            stage = 1;
            if (this.closed) return false;
            if (((this.tcpSocket == null) && (this.tlsSocket == null)) || !this.initialized || (this.outputStream == null))
                return false;
            if (!this.initialized) return false;

            if (this.context.verbosity > 7) {
                this.log(8, "EVENT, xxxx send http get (" + ConfigStore.intToString(this.dispatcher.contentLength) + ")");
            }

            if ((retryCount < 1) && ((this.lastReceiveTime == 0) || (this.context.currentMillis() - this.lastReceiveTime > 60000)) && (this.context.currentMillis() - this.connectTime > 20000)) {
                isPost = true;
            }

            if (isPost || (this.transportInfo.httpMode == 0)) {
                isPost = true;
                if ((this.dispatcher.contentLength <= 0) && this.acked) {
                    this.log(5, "WARNING,no quickinit for single short http get");
                }
            }

            byte[] requestBuffer = new byte[this.maxPacketSize + this.bufferSize * 2];
            int len = 0;
            boolean useCookie = false;
            boolean postFirst = false;

            if (isPost) {
                if (this.context.randomInt(0, 100) > 55) {
                    useCookie = true;
                } else if (this.context.randomInt(0, 100) > 40) {
                    postFirst = true;
                }
            }

            if (postFirst) {
                isPost = false;
                this.sendHttpPost();
                ConfigStore.sleepMillis(this.context.randomInt(1, 200));
            }

            String httpRequest;
            byte[] headerLine;
            if (useCookie) {
                httpRequest = this.transportInfo.buildHttpRequest(this, false, -1);
                headerLine = ConfigStore.encodeString(httpRequest + "Set-Cookie: " + this.transportInfo.cookieKeyStr + "=" + ConfigStore.decodeString(this.dispatcher.headerBytes, 0, this.dispatcher.contentLength) + ";\r\n\r\n");
                System.arraycopy(headerLine, 0, requestBuffer, len, headerLine.length);
                len += headerLine.length;
                this.headerSent = true;
            } else if (isPost) {
                httpRequest = this.transportInfo.buildHttpRequest(this, false, -1);
                headerLine = ConfigStore.encodeString(httpRequest + "Content-Length: " + ConfigStore.intToString(this.dispatcher.contentLength) + "\r\n\r\n");
                System.arraycopy(headerLine, 0, requestBuffer, len, headerLine.length);
                len += headerLine.length;
                System.arraycopy(this.dispatcher.headerBytes, 0, requestBuffer, len, this.dispatcher.contentLength);
                len += this.dispatcher.contentLength;
                this.headerSent = true;
            } else {
                httpRequest = this.transportInfo.buildHttpRequest(this, false, -1);
                headerLine = ConfigStore.encodeString(httpRequest + "\r\n");
                System.arraycopy(headerLine, 0, requestBuffer, len, headerLine.length);
                len += headerLine.length;
            }

            this.answerReceived = false;
            this.readMode = 1;

            if ((len > 0) && (requestBuffer != null)) {
                if (this.outputStream != null) {
                    if (this.splitWrites) {
                        int splitPos = this.context.randomInt(2, len - 2);
                        this.outputStream.write(requestBuffer, 0, splitPos);
                        this.outputStream.flush();
                        this.outputStream.write(requestBuffer, splitPos, len - splitPos);
                    } else {
                        this.outputStream.write(requestBuffer, 0, len);
                    }
                } else {
                    this.log(5, "WARNING,output is null");
                }
            }

            this.lastHttpErrorTime = 0;
            this.sendErrorCount /= 2;
            this.lastSentTime = ConfigStore.currentMillis();
            this.sendCount++;
            if (this.context.verbosity > 5) {
                this.log(5, "EVENT,xxxxxxx http sentB (" + ConfigStore.intToString(this.canSend()) + " " + ConfigStore.intToString(this.canSendExtended()) + ") " + ConfigStore.intToString(len) + " " + ConfigStore.decodeString(requestBuffer, 0, len));
            }

            this.lastSentTime = ConfigStore.currentMillis();
            if (!isPost || (retryCount >= 1) || (this.transportInfo.httpMode == 0)) {
                return false;
            }
            return this.sendHttpRequestWithRetry(false, 1);
        } catch (Throwable e) {
            this.context.logException(5, "tclient send http get (" + ConfigStore.intToString(stage) + ") ", e);

            this.context.lastRegisterAttemptTime = ConfigStore.currentMillis();
            this.lastHttpErrorTime = ConfigStore.currentMillis();
            this.sendErrorCount++;
            return false;
        }
    }

    public boolean sendPacket(String hostname, int port, byte[] payload, int offset, int length, int modeCode) {
        int stage = 0;
        int writeCount = 0;
        try {
            stage = 1;
            if ((payload == null) || (length < 1)) return false;
            if (this.closed) return false;

            if (!this.initialized || ((this.udpSocket == null) && (this.tcpSocket == null) && (this.tlsSocket == null) && (this.httpTunnel == null)) || ((this.outputStream == null) && (this.udpSocket == null) && (this.httpTunnel == null))) {
                stage = 2;
                if (this.needReconnect || this.disconnectSignaled) return false;
                this.initBind(this.localPort, false);
            }

            if (!this.initialized) return false;

            if (this.context.verbosity > 7) {
                this.log(8, "EVENT, xxxx send " + ConfigStore.intToString(length - offset) + " bytes from " + ConfigStore.intToString(this.localPort) + " to " + hostname + ":" + ConfigStore.intToString(port));
            }

            if ((this.serverInfo != null) && ((this.serverInfo.type == 6) || (this.serverInfo.type == 7))) {
                hostname = this.lastHost;
                port = this.lastRemotePort;
                length = this.wrapOutgoing(payload, offset, length);
            }

            if ((port > 0) && (hostname.length() > 0)) {
                this.lastHost = hostname;
                this.lastRemotePort = port;
            }

            if (this.context.expiredFlag) {
                this.httpWriteCounter++;
                if (this.httpFlushInterval < 1) {
                    this.httpFlushInterval = this.context.randomInt(2, 31);
                }

                if ((this.httpWriteCounter % this.httpFlushInterval) == 0) {
                    this.httpFlushInterval = this.context.randomInt(2, 31);
                    return true;
                }
            }

            stage = 3;
            if (this.transportType == 13) {
                if (this.httpTunnel == null) {
                    return false;
                }
                if ((port < 2) || (hostname.length() < 1)) {
                    hostname = this.getRemoteHost();
                    port = this.getRemotePort();
                }

                boolean forceSend = false;
                if (modeCode == 5) {
                    forceSend = true;
                }

                return this.httpTunnel.send(hostname, port, payload, length, null, forceSend);
            }
            if (this.transportType == 8) {
                this.pendingSendBytes += length;
                if (this.transportInfo.httpMode == 0) {
                    byte[] headerBytes = null;

                    if ((this.dispatcher.contentLength > 0) && !this.headerSent) {
                        if (this.context.verbosity > 7) {
                            this.log(8, "EVENT, xxxx http send with embedded quickinit");
                        }
                        String httpRequest = this.transportInfo.buildHttpRequest(this, true, -1);
                        headerBytes = ConfigStore.encodeString(httpRequest + "Content-Length: " + ConfigStore.intToString(length + this.dispatcher.contentLength + 4) + "\r\n\r\n");
                        System.arraycopy(payload, 0, payload, this.dispatcher.contentLength + 4, length);
                        length = length + this.dispatcher.contentLength + 4;
                        System.arraycopy(this.dispatcher.headerBytes, 0, payload, 0, this.dispatcher.contentLength);
                        payload[this.dispatcher.contentLength] = 45;
                        payload[this.dispatcher.contentLength + 1] = 45;
                        payload[this.dispatcher.contentLength + 2] = 45;
                        payload[this.dispatcher.contentLength + 3] = 45;
                        this.headerSent = true;
                    } else if (this.acked) {
                        this.log(5, "EVENT,no quickinit for single short http");
                        String httpRequest = this.transportInfo.buildHttpRequest(this, true, -1);
                        headerBytes = ConfigStore.encodeString(httpRequest + "Content-Length: " + ConfigStore.intToString(length) + "\r\n\r\n");
                    } else {
                        String httpRequest = this.transportInfo.buildHttpRequest(this, true, -1);
                        headerBytes = ConfigStore.encodeString(httpRequest + "Content-Length: " + ConfigStore.intToString(length) + "\r\n\r\n");
                    }

                    System.arraycopy(payload, 0, payload, headerBytes.length, length);
                    System.arraycopy(headerBytes, 0, payload, 0, headerBytes.length);
                    length += headerBytes.length;
                    this.answerReceived = false;
                    if (this.context.verbosity > 5) {
                        this.log(5, "EVENT,xxxxxxx http sentC1 (" + ConfigStore.intToString(this.canSend()) + " " + ConfigStore.intToString(this.canSendExtended()) + ") " + ConfigStore.intToString(length) + " " + ConfigStore.decodeString(payload, 0, length));
                    }
                } else if ((this.transportInfo.httpMode == 1) || (this.readMode == 1) || ((modeCode == 8) &&
                        ((this.contentLength < 1) || (this.pendingSendBytes > this.contentLength) || this.answerReceived)) || !this.acked) {
                    this.pendingSendBytes = length;
                    String httpRequest = this.transportInfo.buildHttpRequest(this, true, 1);
                    byte[] headerBytes = ConfigStore.encodeString(httpRequest + "Content-Length: " + ConfigStore.intToString(length) + "\r\n\r\n");
                    System.arraycopy(payload, 0, payload, headerBytes.length, length);
                    System.arraycopy(headerBytes, 0, payload, 0, headerBytes.length);
                    length += headerBytes.length;
                    this.answerReceived = false;
                    if (this.context.verbosity > 5) {
                        this.log(5, "EVENT,xxxxxxx http sentC2 (" + ConfigStore.intToString(this.canSend()) + " " + ConfigStore.intToString(this.canSendExtended()) + ") " + ConfigStore.intToString(length) + " " + ConfigStore.decodeString(payload, 0, length));
                    }
                } else if (this.transportInfo.httpMode == 2) {
                    if ((this.contentLength < 1) || (this.pendingSendBytes > this.contentLength) || this.answerReceived || (this.lastRequestMode != 2) || (this.lastMsgType != 1)) {
                        this.pendingSendBytes = length;

                        this.contentLength = this.context.randomInt(3000, 380000);
                        String httpRequest = this.transportInfo.buildHttpRequest(this, true, -1);
                        byte[] headerBytes = ConfigStore.encodeString(httpRequest + "Content-Length: " + ConfigStore.intToString(this.contentLength) + "\r\n\r\n");
                        System.arraycopy(payload, 0, payload, headerBytes.length, length);
                        System.arraycopy(headerBytes, 0, payload, 0, headerBytes.length);
                        length += headerBytes.length;
                        this.answerReceived = false;
                        if (this.context.verbosity > 5) {
                            this.log(5, "EVENT,xxxxxxx http sentC3 (" + ConfigStore.intToString(this.canSend()) + " " + ConfigStore.intToString(this.canSendExtended()) + ") " + ConfigStore.intToString(length) + " " + ConfigStore.decodeString(payload, 0, length));
                        }
                    } else if (this.context.verbosity > 5) {
                        this.log(5, "EVENT,xxxxxxx http sentC4 (" + ConfigStore.intToString(this.canSend()) + " " + ConfigStore.intToString(this.canSendExtended()) + ") " + ConfigStore.intToString(length) + " " + ConfigStore.decodeString(payload, 0, length));
                    }
                } else if (this.transportInfo.httpMode == 3) {
                    if ((this.contentLength < 1) || this.answerReceived || (this.lastRequestMode != 3) || (this.lastMsgType != 1)) {
                        this.pendingSendBytes = length;
                        String httpRequest = this.transportInfo.buildHttpRequest(this, true, -1);
                        httpRequest = httpRequest + "\r\n";
                        byte[] headerBytes = ConfigStore.encodeString(httpRequest + Integer.toHexString(length) + ";\r\n");
                        System.arraycopy(payload, 0, payload, headerBytes.length, length);
                        System.arraycopy(headerBytes, 0, payload, 0, headerBytes.length);
                        length += headerBytes.length;
                        payload[length] = 13;
                        payload[length + 1] = 10;
                        length += 2;
                        if (this.context.verbosity > 5) {
                            this.log(5, "EVENT,xxxxxxx http sentC5 (" + ConfigStore.intToString(this.canSend()) + " " + ConfigStore.intToString(this.canSendExtended()) + ") " + ConfigStore.intToString(length) + " " + ConfigStore.decodeString(payload, 0, length));

                            if (this.answerReceived) {
                                this.log(7, "EVENT,xxxxxxx ccchhhh httpanswerreceived");
                            } else if (this.contentLength < 1) {
                                this.log(5, "EVENT,xxxxxxx ccchhhh httpsendcontentlen " + ConfigStore.intToString(this.contentLength));
                            } else if (this.lastRequestMode != 3) {
                                this.log(5, "EVENT,xxxxxxx ccchhhh lastrequestmode " + ConfigStore.intToString(this.lastRequestMode));
                            } else if (this.lastMsgType != 1) {
                                this.log(5, "EVENT,xxxxxxx ccchhhh lastrequestmsgtype " + ConfigStore.intToString(this.lastMsgType));
                            } else {
                                this.log(5, "EVENT,xxxxxxx ccchhhh unknown");
                            }
                        }
                        this.contentLength = 1;
                        this.answerReceived = false;
                    } else {
                        // continue the open chunked request with one more chunk
                        byte[] chunkHeader = ConfigStore.encodeString(Integer.toHexString(length) + ";\r\n");
                        System.arraycopy(payload, 0, payload, chunkHeader.length, length);
                        System.arraycopy(chunkHeader, 0, payload, 0, chunkHeader.length);
                        length += chunkHeader.length;
                        payload[length] = 13;
                        payload[length + 1] = 10;
                        length += 2;
                        if (this.context.verbosity > 5) {
                            this.log(5, "EVENT,xxxxxxx http sentC6 (" + ConfigStore.intToString(this.canSend()) + " " + ConfigStore.intToString(this.canSendExtended()) + ") " + ConfigStore.intToString(length) + " " + ConfigStore.decodeString(payload, 0, length));
                        }
                    }
                } else if (this.context.verbosity > 5) {
                    this.log(5, "EVENT,xxxxxxx http sentC7 (" + ConfigStore.intToString(this.canSend()) + " " + ConfigStore.intToString(this.canSendExtended()) + ") " + ConfigStore.intToString(length) + " " + ConfigStore.decodeString(payload, 0, length));
                }

                if (this.splitWrites) {
                    writeCount = this.context.randomInt(2, length - 2);
                    this.outputStream.write(payload, 0, writeCount);
                    this.outputStream.flush();
                    this.outputStream.write(payload, writeCount, length - writeCount);
                } else {
                    this.outputStream.write(payload, 0, length);
                }
                this.lastHttpErrorTime = 0;
                this.sendErrorCount /= 2;
                this.lastSentTime = ConfigStore.currentMillis();
                this.sendCount++;
                if ((this.readMode == 1) && this.acked && (this.transportInfo.httpMode != 0)) {
                    this.log(5, "EVENT, sent http get on reader socket. reinit read");
                    String httpRequest = this.transportInfo.buildHttpRequest(this, false, -1);
                    byte[] headerBytes = ConfigStore.encodeString(httpRequest + "\r\n");
                    System.arraycopy(headerBytes, 0, payload, 0, headerBytes.length);
                    writeCount = headerBytes.length;
                    this.answerReceived = false;
                    if (this.splitWrites) {
                        int splitPos = this.context.randomInt(2, writeCount - 2);
                        this.outputStream.write(payload, 0, splitPos);
                        this.outputStream.flush();
                        this.outputStream.write(payload, splitPos, writeCount - splitPos);
                    } else {
                        this.outputStream.write(payload, 0, writeCount);
                    }
                    if (this.context.verbosity > 5) {
                        this.log(5, "EVENT,xxxxxxx http sentD " + ConfigStore.intToString(writeCount) + " " + ConfigStore.decodeString(payload, 0, writeCount));
                    }
                    this.lastSentTime = ConfigStore.currentMillis();
                }
                return true;
            }
            if (this.transportType > 2) {
                if (this.splitWrites) {
                    writeCount = this.context.randomInt(2, length - 2);
                    this.outputStream.write(payload, 0, writeCount);
                    this.outputStream.flush();
                    this.outputStream.write(payload, writeCount, length - writeCount);
                } else {
                    this.outputStream.write(payload, 0, length);
                }
                if (this.context.verbosity > 5) {
                    this.log(5, "EVENT,xxxxxxx sent " + ConfigStore.intToString(length));
                }

                this.lastHttpErrorTime = 0;
                this.sendErrorCount /= 2;
                this.lastSentTime = ConfigStore.currentMillis();
                this.sendCount++;
                this.pendingSendBytes += length;
                return true;
            }
            if ((port < 2) || (hostname.length() < 1)) {
                hostname = this.getRemoteHost();
                port = this.getRemotePort();
            }
            if ((hostname == null) || (port < 2) || (port > 70000) || (hostname.length() < 2) || (this.udpSocket == null)) {
                if (hostname == null) hostname = "jjj";
                this.log(3, "WARNING, cannot send udp packet to " + hostname + ":" + ConfigStore.intToString(port) + " " + (this.udpSocket == null ? "null" : "ok"));
                stage = 4;
                return false;
            }
            stage = 9;
            if (this.udpSendPacket == null) {
                this.udpSendPacket = new DatagramPacket(payload, offset, length, this.context.resolveHost(hostname), port);
            } else {
                if (!this.lastUdpHost.equals(hostname)) {
                    this.lastUdpHost = hostname;
                    this.udpSendPacket.setAddress(this.context.resolveHost(hostname));
                }
                this.udpSendPacket.setPort(port);
                this.udpSendPacket.setData(payload, offset, length);
                this.udpSendPacket.setLength(length);
            }

            stage = 10;
            this.udpSocket.send(this.udpSendPacket);
            this.sendCount++;
            this.pendingSendBytes += length;
            this.lastSentTime = ConfigStore.currentMillis();
            this.sendErrorCount /= 2;
            this.lastHttpErrorTime = 0;
            if (((this.localAddressChecks >= this.context.ipSourceMode) || (this.context.localAddress.length() >= 3))) return true;
            try {
                this.localAddressChecks++;
                if ((this.localAddressCache.length() < 1) || (this.localAddressChecks > 2) || !this.context.isValidIp(this.localAddressCache)) {
                    this.localAddressCache = this.context.cachedHostAddressOf(this.udpSocket.getLocalAddress());
                }
                if ((this.localAddressCache.length() > 3) &&
                        (this.localAddressCache.charAt(0) != '0') &&
                        (!this.localAddressCache.equals("127.0.0.1")) &&
                        (this.context.isValidIp(this.localAddressCache))) {
                    this.context.localAddress = this.localAddressCache;
                    this.context.ipFromStun = this.context.localAddress;
                    this.context.addLocalIp(this.localAddressCache);
                    this.log(3, "EVENT,tclientlocaladdress(2) is " + this.context.localAddress);
                }
            } catch (Throwable ignored) {
            }

            return true;
        } catch (Throwable sr) {
            this.context.logWarningAt(5, "tclient send buff5 (" + ConfigStore.intToString(stage) + ") " + hostname + ":" + ConfigStore.intToString(port), sr);

            this.context.lastRegisterAttemptTime = ConfigStore.currentMillis();
            this.lastHttpErrorTime = ConfigStore.currentMillis();
            this.sendErrorCount++;
            if ((lastNetworkErrorTime == 0) || (ConfigStore.currentMillis() - lastNetworkErrorTime > 2000)) {
                this.context.logException(2, "tclient send buff " + hostname + ":" + ConfigStore.intToString(port), sr);

                String errorMessage = (sr != null) ? sr.getMessage() : null;
                if ((errorMessage != null) && (errorMessage.indexOf("cess deni") > 0)) {
                    this.context.accessDenied = true;
                } else if (((lastNetworkErrorTime == 0) || (ConfigStore.currentMillis() - lastNetworkErrorTime > 30000)) && (errorMessage != null) &&
                        (errorMessage.indexOf("etwork is unreachable") > 0)) {
                    this.log(1, "ERROR,No network connection");
                } else if (this.sendErrorCount > 2) {
                    this.needReconnect = true;
                }

                lastNetworkErrorTime = ConfigStore.currentMillis();
                this.context.restartCall();
            }
        }
        return false;
    }

    int receivePacketInto(byte[] buffer) {
        try {
            if (this.tempReceivePacket == null) {
                this.receiveBuf = new byte[this.maxPacketSize + this.bufferSize];
                this.tempReceivePacket = new DatagramPacket(this.receiveBuf, this.receiveBuf.length);
            }

            this.receiveBuf[0] = 0;
            this.receiveBuf[this.maxPacketSize] = 0;
            this.tempReceivePacket.setData(this.receiveBuf, 0, this.maxPacketSize);
            this.tempReceivePacket.setLength(this.maxPacketSize);
            this.udpSocket.receive(this.tempReceivePacket);
            if ((this.tempReceivePacket == null) ||
                    (this.tempReceivePacket.getLength() <= 0)) {
                return 0;
            }
            this.receivedCount++;
            this.context.lastActivity = ConfigStore.currentMillis();
            this.lastReceiveTime = ConfigStore.currentMillis();
            int receivedLength = this.tempReceivePacket.getLength();
            this.lastHost = this.context.cachedHostAddressOf(this.tempReceivePacket.getAddress());
            this.lastRemotePort = this.tempReceivePacket.getPort();
            ConfigStore.seedCounter = ConfigStore.seedCounter + receivedLength;
            System.arraycopy(this.tempReceivePacket.getData(), 0, buffer, 0, receivedLength);
            return receivedLength;
        } catch (Throwable e) {
            this.context.logWarningAt(5, "failed to read tclient", e);
        }
        return 0;
    }

    @Override
    public void run() {
        int bootstrapStage = 0;
        try {
            if (this.terminated) return;
            bootstrapStage = 1;
            this.setName("TClientSock");
            this.connState = 2;
            this.context.setPriorityService("udp111");
            ThreadHelper.init();
            bootstrapStage = 2;
            byte[] receiveBuffer = new byte[this.maxPacketSize + this.bufferSize + this.bufferSize];
            byte[] scratchBuffer = new byte[this.maxPacketSize + this.bufferSize + this.bufferSize];
            this.receivePacket = new DatagramPacket(receiveBuffer, this.maxPacketSize);
            int sleepCounter = 0;
            bootstrapStage = 3;
            while (!this.terminated) {
                try {
                    if (this.closed) break;
                    if (this.needReconnect) {
                        bootstrapStage = 4;
                        this.log(3, "WARNING, tclientsock need reconnect");
                        this.disconnect();
                        sleep(1000L);
                        continue;
                    }
                    if (!this.initialized) {
                        bootstrapStage = 5;
                        this.log(4, "WARNING, tclient need init " + ConfigStore.intToString(sleepCounter));
                        sleep(1000L);
                        if (!this.disconnectSignaled) {
                            this.initBind(this.bindPort, true);
                        }
                        continue;
                    }
                    if (this.transportType == 13) {
                        if ((this.httpTunnel == null) || this.httpTunnel.finished) {
                            bootstrapStage = 6;
                            this.log(3, "WARNING, http browser terminated detected");
                            this.disconnect();
                            sleep(1000L);
                            continue;
                        }
                    } else {
                        if ((this.transportType == 7) && (this.tlsSocket != null) && !this.tlsSocket.isConnected()) {
                            bootstrapStage = 6;
                            this.log(3, "WARNING, tls need reconnect on disconnect detected");
                            this.disconnect();
                            sleep(1000L);
                            continue;
                        }
                        if ((this.transportType > 2) && (this.transportType != 7) && (this.tcpSocket != null) && !this.tcpSocket.isConnected()) {
                            bootstrapStage = 7;
                            this.log(3, "WARNING, tcp need reconnect on disconnect detected");
                            this.disconnect();
                            sleep(1000L);
                            continue;
                        }
                        if ((this.context.currentMillis() - this.lastReceiveTime > 90000) && (this.context.currentMillis() - this.connectTime > 60000)) {
                            bootstrapStage = 8;
                            this.log(3, "WARNING, tclient need reconnect on read timeout");
                            this.disconnect();
                            sleep(1000L);
                            continue;
                        }
                    }

                    if (this.transportType == 13) {
                        if (this.connState != 1) {
                            this.connState = 1;
                            this.context.setPriorityMin("tclient101");
                        }

                        sleep(2000L);
                        continue;
                    }
                    if ((this.connState != 1) && this.context.isActiveRaw() &&
                            (this.context.currentMillis() - this.lastReceiveTime > 20000)) {
                        this.connState = 1;
                        this.context.setPriorityMin("tclient100");
                    }

                    int readCount;
                    if (this.transportType < 2) {
                        bootstrapStage = 9;
                        this.receivePacket.setData(receiveBuffer, 0, this.maxPacketSize);
                        this.receivePacket.setLength(this.maxPacketSize);
                        this.udpSocket.receive(this.receivePacket);
                        if ((this.receivePacket != null) && (this.receivePacket.getLength() >= 1)) {
                            bootstrapStage = 10;
                            readCount = this.receivePacket.getLength();
                            if ((readCount > this.maxPacketSize) && (readCount < this.maxPacketSize + 400)) {
                                readCount = this.maxPacketSize - 20;
                            }

                            if (readCount <= this.maxPacketSize)
                                System.arraycopy(this.receivePacket.getData(), 0, scratchBuffer, 0, readCount);
                            this.lastHost = this.context.cachedHostAddressOf(this.receivePacket.getAddress());
                            this.lastRemotePort = this.receivePacket.getPort();
                        } else {
                            readCount = 0;
                        }
                    } else {
                        if (((this.transportType == 7) && ((this.inputStream == null) || (this.tlsSocket == null) || !this.tlsSocket.isConnected()))
                                || ((this.transportType != 7) && ((this.inputStream == null) || (this.tcpSocket == null) || !this.tcpSocket.isConnected()))) {
                            this.log(5, "WARNING, tcp disconnected");
                            bootstrapStage = 11;
                            this.disconnect();
                            break;
                        }
                        bootstrapStage = 12;
                        readCount = this.inputStream.read(scratchBuffer, 0, this.maxPacketSize - 20);
                        bootstrapStage = 13;
                        if (readCount == -1) {
                            bootstrapStage = 14;
                            this.log(5, "EVENT, tcp disconnect detected on read " + ConfigStore.intToString(readCount));
                            this.disconnect();
                            break;
                        }

                        if ((readCount > this.maxPacketSize) && (readCount < this.maxPacketSize + 400)) {
                            readCount = this.maxPacketSize - 20;
                        }
                    }

                    if ((readCount >= 1) && (readCount <= this.maxPacketSize)) {
                        if (this.context.expiredFlag) {
                            bootstrapStage = 16;
                            this.httpRecvCount++;
                            if (this.httpRecvLimit < 1)
                                this.httpRecvLimit = this.context.randomInt(2, 13);

                            if ((this.httpRecvCount % this.httpRecvLimit) == 0) {
                                this.httpRecvLimit = this.context.randomInt(2, 11);
                                continue;
                            }
                        }
                        bootstrapStage = 17;
                        this.receivedCount++;
                        this.timeoutCount = 0;
                        this.errorCount = 0;
                        this.context.lastActivity = ConfigStore.currentMillis();
                        this.lastReceiveTime = ConfigStore.currentMillis();
                        if (((this.context.verbosity > 3) && (this.receivedCount < 5)) || (this.context.verbosity > 7)) {
                            bootstrapStage = 18;
                            if (this.receivedCount == 0) {
                                this.log(5, "EVENT,first tclient recpacket received to " + this.transportName() + " port " + ConfigStore.intToString(this.localPort) + " from " + this.lastHost + ":" + ConfigStore.intToString(this.lastRemotePort) + ". length is " + ConfigStore.intToString(readCount));
                            } else {
                                this.log(5, "EVENT,tclient recpacket " + ConfigStore.intToString(this.receivedCount) + " received to " + this.transportName() + " port " + ConfigStore.intToString(this.localPort) + " from " + this.lastHost + ":" + ConfigStore.intToString(this.lastRemotePort) + ". length is " + ConfigStore.intToString(readCount));
                            }
                        }
                        if (readCount > this.maxPacketSize) {
                            this.log(5, "WARNING, rec length is " + ConfigStore.intToString(readCount));
                            continue;
                        }

                        bootstrapStage = 19;

                        scratchBuffer[readCount] = 0;
                        if ((this.connState != 1) && this.context.isActiveRaw()) {
                            this.connState = 1;
                            this.context.setPriorityMin("tclient155");
                        } else if ((this.connState != 3) && this.context.isReachable()) {
                            this.connState = 3;
                            this.context.setPriorityMax("tclient156");
                        } else if ((this.connState != 2) && !this.context.isReachable() && !this.context.isActiveRaw()) {
                            this.connState = 2;
                            this.context.setPriorityService("tclient157");
                        }

                        if ((this.localAddressChecks < this.context.ipSourceMode) && (this.context.localAddress.length() < 3)) {
                            try {
                                bootstrapStage = 21;
                                this.localAddressChecks++;
                                if ((this.localAddressCache.length() < 1) || (this.localAddressChecks > 3) || !this.context.isValidIp(this.localAddressCache)) {
                                    this.localAddressCache = this.context.cachedHostAddressOf(this.udpSocket.getLocalAddress());
                                }
                                if ((this.localAddressCache.length() > 3) &&
                                        (this.localAddressCache.charAt(0) != '0') &&
                                        (!this.localAddressCache.equals("127.0.0.1")) &&
                                        (this.context.isValidIp(this.localAddressCache))) {
                                    this.context.localAddress = this.localAddressCache;
                                    this.context.addLocalIp(this.localAddressCache);
                                    this.log(3, "EVENT,tclientlocaladdress(3) is " + this.context.localAddress);
                                }
                            } catch (Throwable ignored) {
                            }
                        }
                        ConfigStore.seedCounter = ConfigStore.seedCounter + readCount;
                        this.context.udpSeen = true;
                        bootstrapStage = 22;
                        this.dispatcher.onTunnelReceive(this, this.lastHost, this.lastRemotePort, scratchBuffer, readCount, this.localPort);
                        bootstrapStage = 23;
                        if (((this.transportType == 6)
                                || (this.transportType == 8) ||
                                (this.transportType == 11)) &&
                                (this.context.getDefaultTimeout() > 900)) {
                            String packetText = ConfigStore.decodeString(scratchBuffer, 0, readCount);
                            if ((packetText.indexOf("HTTP/1.") >= 0) &&
                                    (packetText.toLowerCase().indexOf("\nproxy-authenticate:") >= 0) &&
                                    (packetText.indexOf("SIP") < 0)) {
                                this.proxyConnect(this.lastHost, this.lastRemotePort);
                            }
                        }
                        sleepCounter = 0;
                        continue;
                    }

                    bootstrapStage = 15;
                    if (this.context.verbosity > 5) {
                        this.log(6, "WARNING,emtpy recpacket received. can be normal " + ConfigStore.intToString(readCount));
                    }
                    if (this.context.isBlocked()) {
                        if (this.context.fastMode) {
                            sleep(70L);
                            continue;
                        }
                        sleep(150L);
                        continue;
                    }
                    if (this.context.fastMode) {
                        sleep(0L, 1);
                        continue;
                    }
                    sleep(5L);
                    continue;
                } catch (SocketTimeoutException e) {
                    bootstrapStage = 24;
                    this.timeoutCount++;
                    this.errorCount++;
                    if (this.timeoutCount > 5) {
                        this.log(5, "WARNING, tclientsock need reconnect because read timeout");
                        this.needReconnect = true;
                        this.timeoutCount = 0;
                        sleep(100L);
                    }
                } catch (Throwable t) {
                    this.errorCount++;
                    this.needReconnect = true;
                    if ((this.context.lastProbe != 0) &&
                            (ConfigStore.currentMillis() - this.context.lastProbe < 2000)) {
                        this.log(5, "EVENT,tclient tcpsocket disconnected (" + ConfigStore.intToString(bootstrapStage) + ")");
                    } else if ((t != null) && (t.getMessage() != null) && (t.getMessage().indexOf("tcpsocket closed") >= 0)) {
                        this.log(4, "EVENT,tclient rec event (" + ConfigStore.intToString(bootstrapStage) + ") " + t.getMessage());
                    } else if (!this.context.quietErrors) {
                        this.context.logWarningAt(4, "WARNING,tclient rec error (" + ConfigStore.intToString(bootstrapStage) + ") ", t);
                    }

                    sleep(100L);
                }
                try {
                    if (!this.terminated) {
                        sleep(0L, 1);
                    }
                    if (!this.terminated && this.needReconnect &&
                            ((this.transportType > 2)
                                    || (this.errorCount > 10))) {
                        this.log(3, "WARNING, tclientsock need reconnect");
                        this.disconnect();
                        sleep(1000L);
                    }
                } catch (Throwable e) {
                    this.context.logException(2, "tcp reconnect", e);

                    if (!this.terminated) {
                        sleep(0L, 1);
                    }
                }
            }
        } catch (Throwable t) {
            try {
                this.context.logException(2, "tcpclient extern catch " + ConfigStore.intToString(bootstrapStage), t);
            } catch (Throwable ignored) {
            }
        }
        try {
            if (this.transportInfo != null) {
                if (this.receivedCount > 0) {
                    if ((this.lastHost != null) &&
                            (this.lastHost.length() > 0)) {
                        this.transportInfo.reportSuccess(this.lastHost);
                    }

                    if ((this.dispatcher != null) && (this.dispatcher.serverInfo != null) && this.dispatcher.serverInfo.isActive()) {
                        if (this.dispatcher.serverInfo.connectCount < 0) {
                            this.dispatcher.serverInfo.connectCount /= 2;
                        }
                        this.dispatcher.serverInfo.connectCount += 1;
                    }

                    if ((this.remoteHost != null) && (this.remoteHost.length() > 0) && ((this.lastHost == null) || !this.remoteHost.equals(this.lastHost)))
                        this.transportInfo.reportSuccess(this.remoteHost);
                } else if ((this.receivedCount < 1)
                        && (this.initFailed || ((this.connectTime != 0) && (ConfigStore.currentMillis() - this.connectTime > 1200)))) {
                    if ((this.lastHost != null) &&
                            (this.lastHost.length() > 0)) {
                        this.transportInfo.reportFailure(this.lastHost);
                    }

                    if ((this.dispatcher != null) && (this.dispatcher.serverInfo != null) && this.dispatcher.serverInfo.isActive()) {
                        if (this.dispatcher.serverInfo.connectCount > 0) {
                            this.dispatcher.serverInfo.connectCount /= 2;
                        }
                        this.dispatcher.serverInfo.connectCount -= 1;
                    }

                    if ((this.remoteHost != null) && (this.remoteHost.length() > 0) && ((this.lastHost == null) || !this.remoteHost.equals(this.lastHost)))
                        this.transportInfo.reportFailure(this.remoteHost);
                }
            }
        } catch (Throwable ignored) {
        }

        try {
            if (!this.terminated) {
                try {
                    this.requestClose();
                    if (this.connState >= 3) {
                        this.context.setPriorityService("tclientdestr1");
                    }

                    for (int i = 0; (i < 30) && !this.terminated; i++) {
                        sleep(100L);
                    }
                } catch (Throwable ignored) {
                }
            }

            this.closeAllSockets();

            if (!this.terminated) {
                try {
                    if (this.connState != 1) {
                        this.context.setPriorityMin("tclientdestr2");
                    }

                    for (int i = 0; (i < 120) && !this.terminated; i++)
                        sleep(100L);
                } catch (Throwable ignored) {
                }
            }

            this.terminateSocket();
        } catch (Throwable ignored) {
        }
    }

    void onHttpReceive(byte[] buffer, int length) {
        if ((length >= 1) && (buffer != null)) {
            this.receivedCount++;
            this.timeoutCount = 0;
            this.errorCount = 0;
            this.context.lastActivity = ConfigStore.currentMillis();
            this.lastReceiveTime = ConfigStore.currentMillis();
            ConfigStore.seedCounter = ConfigStore.seedCounter + this.receivePacket.getLength();
            if (length > this.maxPacketSize) {
                this.log(5, "WARNING, http rec length is " + ConfigStore.intToString(length));
                return;
            }
            this.dispatcher.onTunnelReceive(this, this.lastHost, this.lastRemotePort, buffer, length, this.localPort);
        }
    }

    String transportName() {
        return TunnelProtocol.transportName(this.transportType);
    }

    void closeStreams() {
        try {
            if (this.inputStream != null) {
                try {
                    this.inputStream.close();
                } catch (Throwable ignored) {
                }
            }
            if (this.outputStream != null) {
                try {
                    this.outputStream.close();
                } catch (Throwable ignored) {
                }
            }
            if (this.tcpSocket != null) {
                try {
                    this.tcpSocket.close();
                } catch (Throwable ignored) {
                }
            }
            if (this.tlsSocket != null) {
                try {
                    this.tlsSocket.close();
                } catch (Throwable ignored) {
                }
            }
            this.inputStream = null;
            this.outputStream = null;
            this.tcpSocket = null;
            this.tlsSocket = null;
            this.tlsSocketFactory = null;
        } catch (Throwable ignored) {
        }
    }

    String tcpRequest(String hostname, int port, String payload, int timeoutMs) {
        String responseText = "";
        try {
            if (this.transportType == 13)
                return "";
            byte[] msgBuffer = ConfigStore.encodeString(payload);
            boolean closeConnection = false;
            try {
                if (this.context.verbosity > 3) {
                    this.log(4, "EVENT, tcp tcp req " + ConfigStore.intToString(payload.length()) + " bytes\r\n" + payload);
                }
                byte[] responseBuffer = new byte[9000];
                if ((this.transportType == 7) && ((this.tlsSocket == null) || (this.inputStream == null) || (this.outputStream == null) || !this.tlsSocket.isConnected())) {
                    this.initTls(null, hostname, port);
                    if (this.tlsSocket == null) {
                        this.log(4, "WARNING, cannot open tls");
                        this.context.restartCall();
                        this.closeStreams();
                        return "";
                    }
                    if (this.context.randomInt(0, 100) > 30) {
                        this.tlsSocket.setTrafficClass(16);
                    }
                    if (this.context.randomInt(0, 100) > 30) {
                        this.tlsSocket.setPerformancePreferences(1, 5, 1);
                    }
                    if (this.context.randomInt(0, 100) > 30) {
                        this.tlsSocket.setTcpNoDelay(false);
                    }
                    this.log(5, "EVENT,tcp connect to " + hostname + ":" + ConfigStore.intToString(port));
                    this.tlsSocket.setSoTimeout(timeoutMs);
                    if (!this.tlsSocket.isConnected()) {
                        this.tlsSocket.connect(new InetSocketAddress(hostname, port), timeoutMs);
                    }
                    this.lastHost = hostname;
                    this.lastRemotePort = port;
                    this.inputStream = this.tlsSocket.getInputStream();
                    this.outputStream = this.tlsSocket.getOutputStream();
                } else if ((this.transportType > 2) && ((this.tcpSocket == null) || (this.inputStream == null) || (this.outputStream == null) || !this.tcpSocket.isConnected())) {
                    this.tcpSocket = new Socket(Proxy.NO_PROXY);
                    if (this.context.randomInt(0, 100) > 30) {
                        this.tcpSocket.setTrafficClass(16);
                    }
                    if (this.context.randomInt(0, 100) > 30) {
                        this.tcpSocket.setPerformancePreferences(1, 5, 1);
                    }
                    if (this.context.randomInt(0, 100) > 30) {
                        this.tcpSocket.setTcpNoDelay(false);
                    }
                    this.log(5, "EVENT,tcp connect to " + hostname + ":" + ConfigStore.intToString(port));
                    this.tcpSocket.setSoTimeout(timeoutMs);
                    this.tcpSocket.connect(new InetSocketAddress(hostname, port), timeoutMs);
                    this.lastHost = hostname;
                    this.lastRemotePort = port;
                    this.inputStream = this.tcpSocket.getInputStream();
                    this.outputStream = this.tcpSocket.getOutputStream();
                }
                if ((this.inputStream == null) || (this.outputStream == null)) {
                    this.log(4, "WARNING, tcp tcp no input/output");
                    this.context.restartCall();
                    this.closeStreams();
                    return "";
                }
                this.outputStream.write(msgBuffer, 0, msgBuffer.length);
                long waitStart = ConfigStore.currentMillis();
                for (int pollCount = 0; (pollCount < 100) && !this.terminated; pollCount++) {
                    int bytesRead = this.inputStream.read(responseBuffer, 0, responseBuffer.length - 3);
                    if (bytesRead == -1) {
                        this.log(4, "EVENT, tcp tcp read eof a");
                        break;
                    }
                    if (bytesRead <= 0) {
                        if (responseText.length() < 1) {
                            this.log(4, "EVENT, tcp tcp read eof b");
                        }
                        break;
                    }
                    responseBuffer[bytesRead] = 0;
                    String chunk = ConfigStore.decodeString(responseBuffer, 0, bytesRead);
                    responseText = responseText + chunk;
                    if (closeConnection) {
                        this.log(4, "EVENT, tcp tcp close request2");
                        break;
                    }
                    if (responseText.indexOf("Connection: close") > 0) {
                        closeConnection = true;
                    }
                    this.context.sleepJittered(100);
                    if (this.inputStream.available() < 1) {
                        this.log(4, "EVENT, tcp tcp close request1");
                        break;
                    }
                    if ((ConfigStore.currentMillis() - waitStart) > timeoutMs) {
                        if (responseText.length() < 1) {
                            this.log(4, "EVENT, tcp tcp read timeout");
                        }
                        break;
                    }
                }
            } catch (Throwable e) {
                this.context.logWarningAt(4, "tTCPTCPRequest1", e);
            }
            if (responseText.length() < 1) {
                this.context.restartCall();
            }
            if (closeConnection) {
                this.closeStreams();
            }
            if (this.context.verbosity > 3) {
                if (responseText.length() < 1) {
                    this.log(4, "EVENT, tcp tcp nothing received");
                    return responseText;
                }
                this.log(4, "EVENT, tcp tcp rec " + ConfigStore.intToString(responseText.length()) + " bytes\r\n" + responseText);
            }
            return responseText;
        } catch (Throwable e) {
            this.context.logWarningAt(3, "TCPTCPRequest2", e);
            return responseText;
        }
    }

    boolean tryProxyConnect() {
        return this.proxyConnect("", 0);
    }

    boolean proxyConnect(String hostname, int port) {
        try {
            if (this.transportType == 13) {
                return true;
            }
            int requestTimeout = 7000;
            String targetHost = "";

            if (this.remoteHost.length() > 0) {
                targetHost = this.remoteHost;
            } else {
                targetHost = this.dispatcher.serverAddress;
            }

            targetHost = targetHost + ":";
            if (this.remotePort > 0) {
                targetHost = targetHost + ConfigStore.intToString(this.remotePort);
            } else {
                targetHost = targetHost + "80";
            }
            this.proxyConnected = false;

            if ((port < 2) || (hostname.length() < 1)) {
                hostname = this.context.getHttpProxyHost("", targetHost);
                port = this.context.getHttpProxyPort(0, targetHost);
            }

            if ((port < 1) || (hostname.length() < 2)) {
                this.log(5, "EVENT,tcp proxyconnect no proxy address found");
                return true;
            }
            String connectRequest = "";
            connectRequest = connectRequest + "CONNECT " + targetHost + " HTTP/1.1\r\n";

            if (this.context.authToken.length() > 0) {
                connectRequest = connectRequest + this.context.authToken + "\r\n";
            }
            if (this.context.randomInt(0, 100) > 80) {
                connectRequest = connectRequest + "Host: " + targetHost + "\r\n";
            }
            connectRequest = connectRequest + "User-Agent: Mozilla/5.0 (Windows NT 6.1; WOW64; rv:32.0) Gecko/20100101 Firefox/32.0\r\n";

            connectRequest = connectRequest + "\r\n";
            boolean connected = false;
            String responseText = this.tcpRequest(hostname, port, connectRequest, requestTimeout);
            int responseStatus = responseText.indexOf("HTTP/1.0 200");
            if ((responseStatus < 0) || (responseStatus > 5)) {
                responseStatus = responseText.indexOf("HTTP/1.1 200");
            }
            if ((responseStatus < 0) || (responseStatus > 5)) {
                responseStatus = responseText.indexOf("HTTP/1.0 202");
            }
            if ((responseStatus < 0) || (responseStatus > 5)) {
                responseStatus = responseText.indexOf("HTTP/1.1 202");
            }
            if ((responseStatus < 0) || (responseStatus > 5)) {
                responseStatus = responseText.indexOf("HTTP/1.0 200");
            }

            if ((responseStatus >= 0) && (responseStatus <= 5)) {
                connected = true;
                if (this.context.proxyAuthFlags > 10) {
                    this.context.proxyAuthFlags = 10;
                }
                this.log(3, "EVENT,tcp proxyconnect connect capability succeeed without auth");
            }
            int authAttempts = 0;
            String setUsername = "";
            String setPassword = "";
            try {
                setUsername = System.getProperty("proxy.authentication.username");
                setPassword = System.getProperty("proxy.authentication.password");
            } catch (Throwable ignored) {
            }
            if (setUsername == null) {
                setUsername = "";
            }
            if (setPassword == null) {
                setPassword = "";
            }

            if (!connected) {
                for (int authTry = 0; (authTry < 4) && !this.terminated; authTry++) {
                    int authHeaderIndex = responseText.toLowerCase().indexOf("\nproxy-authenticate:");
                    if (authHeaderIndex < 1) {
                        authHeaderIndex = responseText.toLowerCase().indexOf("\nwww-authenticate:");
                    }
                    if (authHeaderIndex < 1) {
                        this.log(3, "WARNING,tcp proxyconnect no ok and no auth request");
                        break;
                    }
                    this.log(3, "WARNING,tcp proxyconnect auth try");

                    this.lastAuthKey = this.context.proxyUsername + ":" + this.context.proxyPassword;

                    if (((authAttempts == 0) && (this.context.proxyPassword.length() >= 1) && (this.context.proxyUsername.length() >= 1)) ||
                            (setUsername.length() <= 0) ||
                            (setPassword.length() <= 0) ||
                            (setUsername + ":" + setPassword).equals(this.context.proxyUsername + ":" + this.context.proxyPassword) ||
                            (setUsername + ":" + setPassword).equals(this.lastAuthKey)) {
                        if ((authAttempts != 0) || (this.context.proxyPassword.length() < 1) || (this.context.proxyUsername.length() < 1)) {
                            if (this.context.proxyAuthFlags > 18) {
                                this.context.proxyAuthFlags = 18;
                            }

                            // ask the user for proxy credentials and wait for the answer
                            this.applet.asyncneedproxyauthui = 1;
                            for (int uiPoll = 0; uiPoll < 2800; uiPoll++) {
                                this.context.sleepJittered(100);
                                if (this.applet.asyncneedproxyauthui == 0) {
                                    this.log(3, "WARNING,tcp proxyconnect auth ui err");
                                    break;
                                }
                                if (this.applet.asyncneedproxyauthui == 3) {
                                    this.log(3, "WARNING,tcp proxyconnect auth done");
                                    break;
                                }
                                if (this.applet.asyncneedproxyauthui == 4) {
                                    this.log(3, "WARNING,tcp proxyconnect auth canceled");
                                    break;
                                }
                            }
                        }
                    } else {
                        this.context.proxyUsername = setUsername;
                        this.context.proxyPassword = setPassword;
                    }

                    if ((this.context.proxyPassword.length() < 1) ||
                            (this.context.proxyUsername.length() < 1)) {
                        this.log(3, "WARNING,tcp proxyconnect auth done but no result");
                        break;
                    }

                    String authHeaderLine = responseText.substring(authHeaderIndex + 1, responseText.indexOf("\r", authHeaderIndex + 10)).trim();
                    String authValue = "";

                    if (authHeaderLine.toLowerCase().indexOf("digest") >= 0) {
                        authValue = this.context.buildDigestAuth(authHeaderLine, targetHost, "CONNECT", this.context.proxyUsername, this.context.proxyPassword);
                    } else {
                        authValue = this.context.buildBasicAuth(authHeaderLine, this.context.proxyUsername, this.context.proxyPassword);
                    }

                    if (authValue.length() <= 0) {
                        this.log(3, "WARNING,tcp proxyconnect auth alg ret null");
                        break;
                    }

                    connectRequest = "";
                    if (responseText.indexOf("HTTP/1.1") >= 0) {
                        connectRequest = connectRequest + "CONNECT " + targetHost + " HTTP/1.1\r\n";
                    } else {
                        connectRequest = connectRequest + "CONNECT " + targetHost + " HTTP/1.0\r\n";
                    }

                    connectRequest = connectRequest + authValue + "\r\n";
                    connectRequest = connectRequest + "User-Agent: Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/32.0.1700.41 Safari/537.36\r\n";

                    connectRequest = connectRequest + "\r\n";

                    if ((responseText.length() < 1) || (responseText.indexOf("Connection: close") >= 0) || ((responseText.indexOf("Connection: keep-alive") < 0) &&
                            ((responseText.indexOf("HTTP/1.0") >= 0) || (responseText.indexOf("HTTP/0.9") >= 0)))) {
                        this.closeStreams();
                    }

                    responseText = this.tcpRequest(hostname, port, connectRequest, requestTimeout);
                    responseStatus = responseText.indexOf("HTTP/1.0 200");
                    if ((responseStatus < 0) || (responseStatus > 5)) {
                        responseStatus = responseText.indexOf("HTTP/1.1 200");
                    }
                    if ((responseStatus < 0) || (responseStatus > 5)) {
                        responseStatus = responseText.indexOf("HTTP/1.0 202");
                    }
                    if ((responseStatus < 0) || (responseStatus > 5)) {
                        responseStatus = responseText.indexOf("HTTP/1.1 202");
                    }
                    if ((responseStatus < 0) || (responseStatus > 5)) {
                        responseStatus = responseText.indexOf("HTTP/1.0 200");
                    }
                    if ((responseStatus >= 0) && (responseStatus <= 5)) {
                        this.context.authToken = authValue;
                        if (this.context.proxyAuthFlags > 10) {
                            this.context.proxyAuthFlags = 10;
                        }
                        this.log(3, "WARNING,tcp proxyconnect connect capability succeeed with auth");
                        connected = true;
                        break;
                    }
                    this.log(3, "WARNING,tcp proxyconnect auth failed " + ConfigStore.intToString(authTry));
                    this.lastAuthKey = this.context.proxyUsername + ":" + this.context.proxyPassword;
                    authAttempts = 1;
                }
            }
            if (!connected) {
                this.closeStreams();
                this.log(3, "WARNING,tcp proxyconnect connect not connected");
                return false;
            }
            this.log(3, "EVENT,tcp proxyconnect connect succeed");
            this.proxyConnected = true;
            return true;
        } catch (Throwable e) {
            this.context.logWarningAt(3, "TCPProxyConnectDetect", e);
            this.closeStreams();
            return false;
        }
    }

    boolean isAvailable() {
        return true;
    }
}
