/*
 * Passes every action event straight to the target's handleAction method.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class EventActionForwarder implements ActionListener {
  private quarivia_2 target;

  EventActionForwarder(quarivia_2 target) {
    this.target = target;
  }

  public void actionPerformed(ActionEvent e) {
    target.handleAction(e);
  }
}
