package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards button clicks to quarivia_2.jButton6_actionPerformed and holds no state.
 */
class Button6Listener implements ActionListener {
    private quarivia_2 adaptee;

    Button6Listener(quarivia_2 adaptee) {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
        adaptee.jButton6_actionPerformed(e);
    }
}
