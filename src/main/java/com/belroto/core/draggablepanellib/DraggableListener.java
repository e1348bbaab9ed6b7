package com.belroto.core.draggablepanellib;

/**
 * Told of the draggable panel's moves and touches.
 */
public interface DraggableListener {

    void onMaximized();

    void onMinimized();

    void onClosedToLeft();

    void onClosedToRight();

    /** On every touch that starts on the panel. */
    void onTouchListener();

    /** On every step of a slide or a drag. */
    void smoothSlide();

    /** A tap has started a move to the minimized panel. */
    void clickedToMinimize();

    /** A tap has started a move to the maximized panel. */
    void clickedToMaximize();
}
