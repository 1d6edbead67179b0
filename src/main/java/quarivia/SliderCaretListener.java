package quarivia;

import java.awt.event.InputMethodEvent;
import java.awt.event.InputMethodListener;

class SliderCaretListener implements InputMethodListener {
  private QuariVia owner;

  SliderCaretListener(QuariVia owner) {
    this.owner = owner;
  }

  /**
   * Left empty on purpose; only caret changes are forwarded.
   */
  public void inputMethodTextChanged(InputMethodEvent e) {
  }

  public void caretPositionChanged(InputMethodEvent e) {
    this.owner.jSlider2_caretPositionChanged(e);
  }
}
