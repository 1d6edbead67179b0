/*
 * Adapts a ChatFrame to ActionListener: every action event it receives goes unchanged to that
 * frame's sendChat.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards the chat window's Send button to ChatFrame.sendChat.
 */
class ContactsActionListener implements ActionListener {
    private ChatFrame adaptee;

    ContactsActionListener(ChatFrame adaptee) {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
        adaptee.sendChat(e);
    }
}
