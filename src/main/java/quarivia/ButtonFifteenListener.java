package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards button clicks to the owner's jButton15 handler.
 */
class ButtonFifteenListener implements ActionListener {
  private QuariVia owner;

  ButtonFifteenListener( QuariVia owner) {
    this.owner = owner;
  }

  public void actionPerformed(ActionEvent e) {
    this.owner.jButton15_actionPerformed(e);
  }
}
