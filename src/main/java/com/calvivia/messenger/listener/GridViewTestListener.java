/*
 * Callback that hands the grid item the user selected, as a string, to its listener.
 */
package com.calvivia.messenger.listener;

public interface GridViewTestListener {

    void onItemSelected(String item);
}
