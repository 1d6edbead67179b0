/*
 * Forwards each action event from the control it is registered on to button5_actionPerformed of
 * the quarivia_2 instance given at construction.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class Button5ActionListener implements ActionListener
{
    private quarivia_2 adaptee;
    Button5ActionListener(quarivia_2 adaptee)
    {
        this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e)
    {
        adaptee.button5_actionPerformed(e);
    }
}
