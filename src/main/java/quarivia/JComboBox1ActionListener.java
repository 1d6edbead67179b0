/*
 * Forwards every combo-box action event, unchanged, to the quarivia_2 instance given at
 * construction through jComboBox1_actionPerformed.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class JComboBox1ActionListener implements ActionListener {
  
  private quarivia_2 adaptee;
  
  JComboBox1ActionListener(quarivia_2 adaptee) {
    this.adaptee = adaptee;
  }
  
  public void actionPerformed(ActionEvent e) {
    adaptee.jComboBox1_actionPerformed(e);
  }
}
