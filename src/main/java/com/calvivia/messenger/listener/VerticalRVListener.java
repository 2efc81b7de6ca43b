/*
 * Callback that passes a category's name when that category's All button is clicked.
 */
package com.calvivia.messenger.listener;

public interface VerticalRVListener {
    void onAllBtnClicked(String categoryName);
}
