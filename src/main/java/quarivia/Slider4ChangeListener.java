package quarivia;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class Slider4ChangeListener implements ChangeListener {
  
  private QuariviaUi adaptee;  
  
  Slider4ChangeListener(QuariviaUi adaptee) { 
    this.adaptee = adaptee;
  }
  
  public void stateChanged(ChangeEvent e) { 
    adaptee.jSlider4_stateChanged(e);
  }
}
