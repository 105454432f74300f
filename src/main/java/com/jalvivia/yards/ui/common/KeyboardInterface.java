/*
 * One-method callback type that a host can implement for lookup through
 * FragmentUtils.searchInterface.
 */
package com.jalvivia.yards.ui.common;

public interface KeyboardInterface {
    void hideKeyboard();
}
