/*
 * Passes every action event straight to the DialPanel's handleAction method.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DialogActionForwarder implements ActionListener {
  private DialPanel target;

  DialogActionForwarder(DialPanel target) {
    this.target = target;
  }

  public void actionPerformed(ActionEvent e) {
    target.handleAction(e);
  }
}
