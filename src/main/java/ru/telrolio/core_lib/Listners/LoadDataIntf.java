package ru.telrolio.core_lib.Listners;

/**
 * A part of a screen that reloads its data when the screen is swiped.
 */
public interface LoadDataIntf {
    void LoadDataSwipe();
}
