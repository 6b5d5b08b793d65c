// Replacement for SlidingRootNav's SlidingRootNav interface (the sliding menu library is not
// served here): a menu behind the activity's content, opened by sliding the content aside.
package com.yarolegovich.slidingrootnav;

public interface SlidingRootNav {

    /** The root that holds the menu and the content; the menu's views are found in it. */
    SlidingRootNavLayout getLayout();

    boolean isMenuClosed();

    void openMenu();

    /**
     * Unlike the library, no animated or lock variants.
     */
    void closeMenu();
}
