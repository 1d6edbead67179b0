/*
 * Forwards each action event from the control it is registered on to jButton7_actionPerformed of
 * the quarivia_2 instance given at construction.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class JButton7ActionListener implements ActionListener
{
    private quarivia_2 adaptee;
    JButton7ActionListener(quarivia_2 adaptee)
    {
        this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e)
    {
        adaptee.jButton7_actionPerformed(e);
    }
}
