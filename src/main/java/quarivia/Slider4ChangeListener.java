/*
 * Relays every change event from the slider it listens to into jSlider4_stateChanged on the held
 * quarivia_2 instance.
 */
package quarivia;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class Slider4ChangeListener implements ChangeListener {
  
  private quarivia_2 adaptee;  
  
  Slider4ChangeListener(quarivia_2 adaptee) { 
    this.adaptee = adaptee;
  }
  
  public void stateChanged(ChangeEvent e) { 
    adaptee.jSlider4_stateChanged(e);
  }
}
