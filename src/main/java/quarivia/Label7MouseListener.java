package quarivia;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Forwards label clicks to quarivia_2.label7_mouseClicked and ignores other mouse events.
 */
class Label7MouseListener extends MouseAdapter {
    private quarivia_2 adaptee;

    Label7MouseListener(quarivia_2 adaptee) {
        this.adaptee = adaptee;
    }

    public void mouseClicked(MouseEvent e) {
        adaptee.label7_mouseClicked(e);
    }
}
