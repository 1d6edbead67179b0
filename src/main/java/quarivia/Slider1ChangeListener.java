package quarivia;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class Slider1ChangeListener implements ChangeListener {
  
  private QuariviaUi adaptee; 
  
  Slider1ChangeListener(QuariviaUi adaptee) {
    this.adaptee = adaptee;
  }
  
  public void stateChanged(ChangeEvent e) {
    adaptee.jSlider1_stateChanged(e);
  }
}
