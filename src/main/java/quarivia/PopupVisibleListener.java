/*
 * Passes only the will-become-visible notification of a popup menu to onPopupMenuVisible on the
 * given quarivia_2 instance, and ignores the invisible and canceled notifications.
 */
package quarivia;

import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

class PopupVisibleListener implements PopupMenuListener
{
    private quarivia_2 owner;
    PopupVisibleListener(quarivia_2 acaller)
    {
        this.owner = acaller;
    }

    public void popupMenuWillBecomeVisible(PopupMenuEvent e)
    {
       owner.onPopupMenuVisible(e);
    }

    public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
    {
    }

    public void popupMenuCanceled(PopupMenuEvent e)
    {
    }
}
