package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards action events to the GUI's jButton7_actionPerformed handler.
 */
class JButton7ActionListener implements ActionListener
{
    private QuariviaGui adaptee;
    JButton7ActionListener(QuariviaGui adaptee)
    {
        this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e)
    {
        adaptee.jButton7_actionPerformed(e);
    }
}
