/*
 * Forwards each action event it gets to the owner's jButton12_actionPerformed handler, keeping no
 * state of its own.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ButtonTwelveListener implements ActionListener {
  private quarivia_2 owner;

  ButtonTwelveListener( quarivia_2 owner) {
    this.owner = owner;
  }

  public void actionPerformed(ActionEvent e) {
    this.owner.jButton12_actionPerformed(e);
  }
}
