package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards button clicks to quarivia_2.jButton3_actionPerformed and holds no state.
 */
class Button3Listener implements ActionListener {
    private quarivia_2 adaptee;

    Button3Listener(quarivia_2 adaptee) {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
        adaptee.jButton3_actionPerformed(e);
    }
}
