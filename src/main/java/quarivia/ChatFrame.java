/*
 * Shows a fixed-size chat window with a history pane, an input pane, an editable target box and a
 * send button. The constructor builds the layout first, then applies translations and any colour
 * settings from the main window. sendChat sends the input through the session's engine, or else
 * through the main window's engine, and echoes it into the history. appendLine adds lines from
 * elsewhere in the same form. The main window reference is shared for colours, the username and
 * the fallback engine.
 */
package quarivia;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

import com.borland.jbcl.layout.XYConstraints;
import com.borland.jbcl.layout.XYLayout;

public class ChatFrame extends JFrame {
    XYLayout layout = new XYLayout();
    JLabel recipientLabel = new JLabel();
    JEditorPane chatHistory = new JEditorPane();
    JEditorPane messageInput = new JEditorPane();
    JButton sendButton = new JButton();
    JComboBox targetBox = new JComboBox();
    /**
     * Supplies the colour settings, the username echoed into the history and the fallback engine
     * for sendChat.
     */
    public quarivia_2 mainWindow = null;
    /**
     * Null until a caller assigns it. When it is set and has an engine, sendChat sends through
     * that engine and passes the session along.
     */
    public AudioSource session = null;
    JScrollPane historyScroll = new JScrollPane();
    JScrollPane inputScroll = new JScrollPane();
    ConfigStore client = null;

    //Construct the frame
    public ChatFrame(ConfigStore client, quarivia_2 mainWindow) {
        try {
            this.client = client;
            this.mainWindow = mainWindow;
            buildLayout();
            this.client.translateLabel(recipientLabel);
            this.client.translateButton(sendButton);
            // A colour is applied only when its setting is non-empty. The current colour is
            // passed as the fallback.
            if (this.mainWindow.color_background.length() > 0) {
                // Both the frame and its content pane are coloured, and each falls back to the
                // frame's current background.
                this.setBackground(this.client.parseColorWithDefault(this.mainWindow.color_background, getBackground()));
                this.getContentPane().setBackground(this.client.parseColorWithDefault(this.mainWindow.color_background, getBackground()));
            }
            if (this.mainWindow.color_label_background.length() > 0) {
                recipientLabel.setBackground(this.client.parseColorWithDefault(this.mainWindow.color_label_background, recipientLabel.getBackground()));
            }
            if (this.mainWindow.color_label_foreground.length() > 0) {
                recipientLabel.setForeground(this.client.parseColorWithDefault(this.mainWindow.color_label_foreground, recipientLabel.getForeground()));
            }
            // One edit colour covers the target box and both text panes.
            if (this.mainWindow.color_edit_background.length() > 0) {
                targetBox.setBackground(this.client.parseColorWithDefault(this.mainWindow.color_edit_background, targetBox.getBackground()));
                chatHistory.setBackground(this.client.parseColorWithDefault(this.mainWindow.color_edit_background, chatHistory.getBackground()));
                messageInput.setBackground(this.client.parseColorWithDefault(this.mainWindow.color_edit_background, messageInput.getBackground()));
            }
            if (this.mainWindow.color_edit_foreground.length() > 0) {
                targetBox.setForeground(this.client.parseColorWithDefault(this.mainWindow.color_edit_foreground, targetBox.getForeground()));
                chatHistory.setForeground(this.client.parseColorWithDefault(this.mainWindow.color_edit_foreground, chatHistory.getForeground()));
                messageInput.setForeground(this.client.parseColorWithDefault(this.mainWindow.color_edit_foreground, messageInput.getForeground()));
            }
            if (this.mainWindow.color_buton_background.length() > 0) {
                sendButton.setBackground(this.client.parseColorWithDefault(this.mainWindow.color_buton_background, sendButton.getBackground()));
            }
            if (this.mainWindow.color_buton_foreground.length() > 0) {
                sendButton.setForeground(this.client.parseColorWithDefault(this.mainWindow.color_buton_foreground, sendButton.getForeground()));
            }
        } catch (Throwable e) {
            this.client.logException(1, "chatjbinit", e);
        }
    }

    /**
     * Places every component at fixed pixel positions with XYLayout on a 369 by 227 area. The
     * frame is not resizable, so these positions stay valid.
     */
    private void buildLayout() throws Throwable {
        this.getContentPane().setLayout(layout);
        recipientLabel.setForeground(Color.darkGray);
        recipientLabel.setText("Send to: ");
        sendButton.setToolTipText("Send message");
        sendButton.setSelectedIcon(null);
        sendButton.setText("Send");
        sendButton.addActionListener(new ContactsActionListener(this));
        layout.setWidth(369);
        layout.setHeight(227);
        // This default background is set before the constructor's colour settings are applied, so
        // those settings may replace it.
        chatHistory.setBackground(new Color(249, 249, 255));
        chatHistory.setEditable(false);
        // Language 9 keeps the pane's default font; any other value switches to bold Tahoma at
        // size 11.
        if (client.language != 9) {
            messageInput.setFont(new Font("Tahoma", Font.BOLD, 11));
        }
        // Tab from the input moves focus to the send button.
        messageInput.setNextFocusableComponent(sendButton);
        messageInput.setToolTipText("");
        this.setResizable(false);
        // Editable, so a target that is not in the list can be typed in.
        targetBox.setEditable(true);
        inputScroll.getViewport().add(messageInput);
        historyScroll.getViewport().add(chatHistory);
        this.getContentPane().add(recipientLabel, new XYConstraints(5, 153, 71, -1));
        this.getContentPane().add(targetBox, new XYConstraints(76, 150, 169, -1));
        this.getContentPane().add(historyScroll, new XYConstraints(6, 7, 357, 139));
        this.getContentPane().add(sendButton, new XYConstraints(293, 174, 70, 46));
        this.getContentPane().add(inputScroll, new XYConstraints(2, 175, 291, 46));
    }

    /**
     * Blank input and a missing target both end the call with nothing sent. The trimmed text is
     * used only for the blank test; the untrimmed text is what gets sent and echoed.
     */
    public void sendChat(ActionEvent e) {
        try {
            if (messageInput.getText().trim().length() < 1) {
                return;
            }
            String chattarget = "";
            if (targetBox.getSelectedItem() != null) {
                chattarget = (String) targetBox.getSelectedItem();
            }
            chattarget = chattarget.trim();
            if (chattarget.length() < 1) {
                client.logAt(1, "ERROR,No target found");
                return;
            }
            // The session's engine is preferred. The main window's engine is used only when the
            // session or its engine is absent.
            CallEventHandler chatphone = null;
            if (this.session != null && this.session.engine != null) {
                chatphone = this.session.engine;
            } else if (this.mainWindow != null && this.mainWindow.mainthread != null) {
                chatphone = this.mainWindow.mainthread;
            }
            if (chatphone == null) {
                client.logAt(1, "ERROR,No phone instance found");
                return;
            }
            // The history is updated only after dispatch returns without throwing, so a failed
            // send leaves both the history and the input unchanged.
            chatphone.dispatch(CallEventHandler.CMD_CHAT, this.session, -1, chattarget, messageInput.getText());
            // Each sent line is echoed as username, colon, text and CRLF, for example alice: hi.
            chatHistory.setText(chatHistory.getText() + mainWindow.usr_username + ": " + messageInput.getText() + "\r\n");
            messageInput.setText("");
            messageInput.requestFocus();
        } catch (Throwable ee) {
            client.logException(1, "SendChat", ee);
        }
    }

    /**
     * Appends an incoming line in the same form as sendChat's echo; source bob with text hi gives
     * bob: hi plus CRLF. The whole text is read and set again on each call, so the cost grows with
     * the length of the history.
     */
    public void appendLine(String source, String chattext) {
        chatHistory.setText(chatHistory.getText() + source + ": " + chattext + "\r\n");
    }
}
