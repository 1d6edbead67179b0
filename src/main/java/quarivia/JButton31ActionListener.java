package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards action events to the GUI's jButton31_actionPerformed handler.
 */
class JButton31ActionListener implements ActionListener
{
    private QuariviaGui adaptee;
    JButton31ActionListener(QuariviaGui adaptee)
    {
        this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e)
    {
        adaptee.jButton31_actionPerformed(e);
    }
}
