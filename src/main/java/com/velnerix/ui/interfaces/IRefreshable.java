/*
 * Declares a single no-argument refresh callback for implementing classes.
 */
package com.velnerix.ui.interfaces;

// refresh interface
public interface IRefreshable {

    void refresh();

}
