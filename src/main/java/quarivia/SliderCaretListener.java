/*
 * Forwards caret position changes to the owner's jSlider2_caretPositionChanged handler and ignores
 * input text changes.
 */
package quarivia;

import java.awt.event.InputMethodEvent;
import java.awt.event.InputMethodListener;

class SliderCaretListener implements InputMethodListener {
  private quarivia_2 owner;

  SliderCaretListener(quarivia_2 owner) {
    this.owner = owner;
  }

  public void inputMethodTextChanged(InputMethodEvent e) {
  }

  public void caretPositionChanged(InputMethodEvent e) {
    this.owner.jSlider2_caretPositionChanged(e);
  }
}
