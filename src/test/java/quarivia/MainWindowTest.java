/*
 * Starts a client with no server and checks that the main window is showing, has its title, and
 * has each control wired to its listener class by simple name. It also checks the transport combo
 * box and that the jsSender thread is running.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.ActionListener;

import javax.swing.AbstractButton;

import org.junit.jupiter.api.Test;

class MainWindowTest {

    @Test
    void mainOpensTheWindowWithItsTitleAndWiredControls() throws Exception {
        ConfigStore core = Phones.start("carol", "serveraddress=");
        try {
            quarivia_2 window = core.applet;
            assertTrue(window.isShowing());
            assertEquals("Sample Softphone", window.getTitle());
            AbstractButton[] buttons = {window.jButton6, window.jButton21, window.jButton3, window.button5, window.jButton24,
                    window.jButton12, window.jButton15, window.jButton18, window.jButton7, window.jButton31};
            String[] adapters = {"Button6Listener", "Button21Listener", "Button3Listener", "Button5ActionListener", "Button24ActionListener",
                    "ButtonTwelveListener", "ButtonFifteenListener", "ButtonEighteenListener", "JButton7ActionListener", "JButton31ActionListener"};
            // The buttons and adapters arrays are matched by index. Only the first listener of
            // each control is checked, and a control with no listener fails on the index.
            for (int i = 0; i < buttons.length; i++) {
                assertTrue(buttons[i].isShowing());
                ActionListener[] listeners = buttons[i].getActionListeners();
                assertEquals(adapters[i], listeners[0].getClass().getSimpleName());
            }
            assertEquals("JComboBox1ActionListener", window.jComboBox1.getActionListeners()[0].getClass().getSimpleName());
            assertEquals("Label7MouseListener", window.label7.getMouseListeners()[0].getClass().getSimpleName());
            assertEquals("SliderCaretListener", window.jSlider2.getInputMethodListeners()[0].getClass().getSimpleName());
            // The transport combo holds eight entries, and index 7 is SOCKS.
            assertEquals(8, window.jComboBox1.getItemCount());
            assertEquals("SOCKS", window.jComboBox1.getItemAt(7));
            // The jsSender thread must already be running once startup returns.
            assertTrue(core.jsSender.isAlive());
        } finally {
            Phones.stop(core);
        }
    }
}
