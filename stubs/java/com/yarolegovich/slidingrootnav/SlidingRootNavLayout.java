// Replacement for SlidingRootNav's root layout (the sliding menu library is not served here):
// a FrameLayout with the menu behind and the activity's content in front. Opening moves the
// content 70% of the width to the right, uncovering the menu; closing moves it back. The menu is
// hidden while closed, so it neither shows through the content nor takes its touches. Each
// change of state tells the listeners onDragStart() and then onDragEnd(isOpened); asking for the
// state the menu is already in changes nothing and tells no one.
package com.yarolegovich.slidingrootnav;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.yarolegovich.slidingrootnav.callback.DragStateListener;

import java.util.ArrayList;
import java.util.List;

public class SlidingRootNavLayout extends FrameLayout implements SlidingRootNav {

    private static final float OPEN_FRACTION = 0.7f;

    private final List<DragStateListener> dragStateListeners = new ArrayList<>();
    private View menuView;
    private View contentView;
    private boolean opened;

    public SlidingRootNavLayout(Context context) {
        super(context);
    }

    void setViews(View menu, View content, boolean menuOpened, List<DragStateListener> listeners) {
        menuView = menu;
        contentView = content;
        opened = menuOpened;
        dragStateListeners.addAll(listeners);
        addView(menu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        applyState();
    }

    @Override
    public SlidingRootNavLayout getLayout() {
        return this;
    }

    @Override
    public boolean isMenuClosed() {
        return !opened;
    }

    @Override
    public void openMenu() {
        changeState(true);
    }

    @Override
    public void closeMenu() {
        changeState(false);
    }

    /**
     * There is no touch handling, so swiping the content never opens the menu, unlike the library,
     * where a drag opens it unless the menu is locked.
     */
    private void changeState(boolean open) {
        if (opened == open) return;
        for (DragStateListener listener : new ArrayList<>(dragStateListeners)) {
            listener.onDragStart();
        }
        opened = open;
        applyState();
        for (DragStateListener listener : new ArrayList<>(dragStateListeners)) {
            listener.onDragEnd(opened);
        }
    }

    private void applyState() {
        menuView.setVisibility(opened ? View.VISIBLE : View.INVISIBLE);
        // The move is applied at once, unlike the library, whose openMenu() and closeMenu()
        // animate it.
        contentView.setTranslationX(opened ? getWidth() * OPEN_FRACTION : 0f);
    }

    /** The slide depends on the width, which is known only once laid out. */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (contentView != null) applyState();
    }
}
