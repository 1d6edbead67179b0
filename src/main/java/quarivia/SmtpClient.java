/*
 * Sends one plain-text email over a raw socket with SMTP commands. A caller stores the message and
 * server settings with configure or sendMail and then starts the thread, whose run passes the
 * stored fields to deliverMail; deliverMail can also be called directly and runs synchronously.
 * deliverMail fills empty settings with defaults built from the ConfigStore domain, opens the
 * socket, and then sends greeting, HELO, optional AUTH LOGIN, MAIL FROM, RCPT TO and DATA. The
 * reader and writer fields are shared with sendCommand, so sendCommand works only while
 * deliverMail holds an open connection.
 */
package quarivia;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;

/**
 * send commands to a smtp server without external libraries
 */
public class SmtpClient extends Thread
{
    BufferedReader reader;
    PrintWriter writer;
    ConfigStore owner = null;

    String subject = "";
    String body = "";
    String recipient = "";
    String sender = "";
    String username = "";
    String password = "";
    String host = "";
    int port = -1;


    public SmtpClient()
    {
        setName("SMTPClient");
    }


    private void sendCommand(String command) throws IOException
    {
        sendCommand(command, false);
    }


    /**
     * Writes the command when it is not null, then blocks for one reply line and logs it. Passing
     * null only reads, which is how the server greeting is consumed. With secret set, the command
     * is logged as *** instead of its text.
     */
    private void sendCommand(String command, boolean secret) throws IOException
    {
        owner.logAt(6, "EVENT, SMTP send: " + (secret ? "***" : command));
        if (command != null)
        {
            writer.println(command);
            writer.flush();
        }
        String line = reader.readLine();
        owner.logAt(6, "EVENT, SMTP rec: " + line);
    }


    /**
     * configure a message with the default sender and server
     */
    public boolean sendMail(String subject, String body, String recipient)
    {
        // Only stores the message. Empty sender, credentials and host plus port -1 make
        // deliverMail apply its defaults when the thread runs.
        return configure(subject, body, recipient, "", "", "", "", -1);
    }


    /**
     * configure a message without sending
     */
    public boolean configure(String subject, String body, String recipient,
        String sender, String username, String password, String host, int port)
    {
        this.subject = subject;
        this.body = body;
        this.recipient = recipient;
        this.sender = sender;
        this.username = username;
        this.password = password;
        this.host = host;
        this.port = port;

        return true;
    }


    /**
     * Uses the fields set by configure or sendMail, so one of them must be called before start.
     * Otherwise subject and body are empty and deliverMail returns false at its subject check.
     */
    public void run()
    {
        deliverMail(subject, body, recipient, sender, username, password, host, port);
    }

    /**
     * send an email. sync method.
     * the email will be sent
     */
    public boolean deliverMail(String subject, String body, String recipient,
        String sender, String username, String password, String host, int port)
    {
        // step records the stage reached, so the catch block can log where a failure happened.
        int step = 0;
        Socket smtpSocket = null;
        try
        {
            step = 1;
            ThreadHelper.init();
            step = 2;
            owner = ConfigStore.getInstance();

            owner.setPriorityMin("ftp9");

            if (owner == null) return false;

            // A message is refused only when both subject and body are empty.
            if (subject.length() < 1 && body.length() < 1)
            {
                owner.logAt(5, "WARNING, SMTP no subjecjt ");
                return false;
            }

            step = 3;
            owner.logAt(5, "EVENT, SMTP begin");

            // Defaults apply only when both username and sender are empty. If just one is set, the
            // lines below copy it to the other.
            if (username.length() < 1 && sender.length() < 1)
            {
                // fill the defaults
                step = 4;
                username = "cmailer" + "@" + owner.domain;
                sender = "cmailer" + "@" + owner.domain;
                password = "SMTP_PASSWORD_PLACEHOLDER";
            }

            step = 5;
            if (sender.length() < 1) sender = username;
            if (username.length() < 1) username = sender;
            if (password.length() < 1 && username.equals("cmailer@"+owner.domain))
            {
                password = "SMTP_PASSWORD_PLACEHOLDER"; // default password for the default user
            }

            if (recipient.length() < 1) recipient = "support@" + owner.domain;
            // An empty host selects owner.domain on port 2025 and replaces any given port. With a
            // host given, a port below 1 becomes 25; for example, a set host with port -1 connects
            // on 25.
            if (host.length() < 1)
            {
                // default to the configured domain
                host = owner.domain;
                port = 2025;
            }
            if (port < 1) port = 25;

            step = 6;
            smtpSocket = new Socket(host, port);

            step = 7;
            // Each readLine waits at most 5000 ms. A silent server then throws, and the catch
            // block ends the delivery with false.
            smtpSocket.setSoTimeout(5000);

            step = 71;
            // println is overridden to end lines with CRLF, as SMTP requires, whatever the
            // platform separator. PrintWriter.println(String) calls this println, so every command
            // and header line ends this way.
            writer = new PrintWriter(smtpSocket.getOutputStream()) { public void println() { print("\r\n"); } };

            step = 8;
            reader = new BufferedReader(new InputStreamReader(smtpSocket.getInputStream()));

            step = 9;
            if (writer == null || reader == null)
            {
                owner.logAt(5, "WARNING, SMTP cannot get connection");
                return false;
            }

            step = 10;
            owner.logAt(5, "EVENT, SMTP start to sent");

            step = 11;
            sendCommand(null); // let the server report the server's version

            step = 12;
            String localhost = "127.0.0.1";
            // If the local host name cannot be resolved, HELO is sent with the loopback address.
            try { localhost = InetAddress.getLocalHost().getHostName(); } catch (Throwable ipe) {}

            step = 13;
            sendCommand("HELO " + localhost);

            if (password.length() > 0)
            {
                step = 14;
                sendCommand("AUTH LOGIN");
                sendCommand(Base64Util.encode(username));
                sendCommand(Base64Util.encode(password), true);
            }
            step = 15;
            sendCommand("MAIL FROM: " + sender);
            sendCommand("RCPT TO: " + recipient);
            sendCommand("DATA");

            step = 16;
            // send the headers
            owner.logAt(6, "EVENT, SMTP send: " + "Subject: " + subject);
            // Headers and body are written without reading replies, because the server answers
            // only after the terminating dot. The empty line separates the headers from the body.
            writer.println("Subject:" + subject);
            writer.println("From:" + sender);
            writer.println("To:" + recipient);
            writer.println("Content-Type: text/plain");
            writer.println("");

            step = 17;
            // For bodies longer than 15 characters, only the first 10 are logged.
            if (body.length()>15)
            {
               owner.logAt(6, "EVENT, SMTP send body: " + body.substring(0, 10) + "...");
            }
            else
            {
                owner.logAt(6, "EVENT, SMTP send body: " + body);
            }
            writer.println(body);

            sendCommand(".");

            step = 18;
            smtpSocket.close();
            step = 19;
            owner.logAt(5, "EVENT, SMTP finished");
            return true;
        }
        catch (Throwable e)
        {
            // The instance is fetched again because owner is unset if the failure came before step
            // 2. The socket is closed on any failure.
            ConfigStore core = ConfigStore.getInstance();
            core.logException(5, "EVENT, SMTP send (" + core.intToString(step) + ") ", e);
            try { if (smtpSocket != null) smtpSocket.close(); } catch (Throwable ce) {}
            return false;
        }
    }
}
