/*
 * Lifecycle contract for presenters: a start hook and a stop hook.
 */
package com.dalbefen.nxplayer.base;

public interface BasePresenter {

    void start();

    void stop();
}
