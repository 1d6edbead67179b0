/*
 * Builds a three-row grid for proxy credentials, with the stored user name filled in. Both buttons
 * go through one DialogActionForwarder each into handleAction. handleAction writes the answer into
 * the owning window's asyncneedproxyauthui and then closes the dialog that holds the panel.
 */
package quarivia;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * The proxy credentials panel: user name, password, OK and Cancel. OK stores the credentials in
 * the core and answers 3 to the transport waiting in asyncneedproxyauthui, Cancel answers 4.
 */
public class DialPanel extends JPanel {
    ConfigStore core = null;
    quarivia_2 owner = null;
    /**
     * The code that wraps the panel in a dialog sets this; while it is null, the panel closes
     * nothing.
     */
    JDialog dialog = null;
    JTextField userField = new JTextField(16);
    JPasswordField passwordField = new JPasswordField(16);
    JButton okButton = new JButton("OK");
    JButton cancelButton = new JButton("Cancel");

    public DialPanel(ConfigStore core, quarivia_2 owner) {
        super(new GridLayout(3, 2, 4, 4));
        this.core = core;
        this.owner = owner;
        userField.setText(core.proxyUsername);
        add(new JLabel("Proxy user name"));
        add(userField);
        add(new JLabel("Proxy password"));
        add(passwordField);
        add(okButton);
        add(cancelButton);
        // Each button has its own forwarder; handleAction tells them apart by the event source.
        okButton.addActionListener(new DialogActionForwarder(this));
        cancelButton.addActionListener(new DialogActionForwarder(this));
    }

    void handleAction(ActionEvent e) {
        if (e.getSource() == okButton) {
            core.proxyUsername = userField.getText().trim();
            // The password is kept exactly as typed, without the trimming applied to the user
            // name.
            core.proxyPassword = new String(passwordField.getPassword());
            owner.asyncneedproxyauthui = 3;
        } else {
            owner.asyncneedproxyauthui = 4;
        }
        // Disposing ends the modal setVisible in the caller, so the answer is already set when
        // control returns there.
        if (dialog != null) dialog.dispose();
    }
}
