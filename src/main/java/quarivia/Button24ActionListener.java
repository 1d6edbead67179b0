/*
 * Forwards each action event from the button it is registered on, unchanged, to the
 * jButton24_actionPerformed handler of quarivia_2.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class Button24ActionListener implements ActionListener {
  
  private quarivia_2 adaptee; 
  
  Button24ActionListener(quarivia_2 adaptee) {
    this.adaptee = adaptee;
  }
  
  public void actionPerformed(ActionEvent e) {
    adaptee.jButton24_actionPerformed(e);
  }
}
