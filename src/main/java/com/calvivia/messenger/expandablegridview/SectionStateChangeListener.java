package com.calvivia.messenger.expandablegridview;

/**
 * Callback for when sections state are changed
 */
public interface SectionStateChangeListener {

    /**
     * Change Listener
     * @param section Section that has changed its state
     * @param isOpen  boolean indicating whether the expanded state of the Section
     */
    void onSectionStateChanged(Section section, boolean isOpen);
}
