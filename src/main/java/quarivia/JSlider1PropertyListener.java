/*
 * Forwards every property change event from the component it is registered on to
 * jSlider1_propertyChange of the quarivia_2 instance given at construction.
 */
package quarivia;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class JSlider1PropertyListener implements PropertyChangeListener
{
    private quarivia_2 adaptee;
    JSlider1PropertyListener(quarivia_2 adaptee)
    {
        this.adaptee = adaptee;
    }
    public void propertyChange(PropertyChangeEvent e)
    {
        adaptee.jSlider1_propertyChange(e);
    }
}
