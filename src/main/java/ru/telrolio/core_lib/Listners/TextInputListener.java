package ru.telrolio.core_lib.Listners;

/**
 * Receives a text the user entered in a dialog; sender is the object the text belongs to.
 */
public interface TextInputListener {
    void OnTextInput(String Input, Object sender);
}
