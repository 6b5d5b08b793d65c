// Stand-in for SlidingRootNav's DragStateListener (the sliding menu library is not served here;
// see SlidingRootNavBuilder): told when the menu starts moving and where it ended.
package com.yarolegovich.slidingrootnav.callback;

public interface DragStateListener {

    void onDragStart();

    void onDragEnd(boolean isMenuOpened);
}
