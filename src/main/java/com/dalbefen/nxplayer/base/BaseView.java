package com.dalbefen.nxplayer.base;

/**
 * Base interface for the view.
 * @param <T> Object which extends BasePresenter
 */
public interface BaseView<T> {

    /**
     * Sets the presenter to the view.
     * @param presenter Object which extends BasePresenter interface.
     */
    void setPresenter(T presenter);
}
