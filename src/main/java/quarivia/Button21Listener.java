package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards button clicks to quarivia_2.jButton21_actionPerformed and holds no state.
 */
class Button21Listener implements ActionListener {
    private quarivia_2 adaptee;

    Button21Listener(quarivia_2 adaptee) {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
        adaptee.jButton21_actionPerformed(e);
    }
}
