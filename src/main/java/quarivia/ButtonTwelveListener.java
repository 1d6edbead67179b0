package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards button clicks to the owner's jButton12 handler.
 */
class ButtonTwelveListener implements ActionListener {
  private QuariVia owner;

  ButtonTwelveListener( QuariVia owner) {
    this.owner = owner;
  }

  public void actionPerformed(ActionEvent e) {
    this.owner.jButton12_actionPerformed(e);
  }
}
