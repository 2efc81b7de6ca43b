package com.calvivia.messenger.expandablegridview;

/**
 * Header of one group of media in the sectioned grid.
 */
public class Section {

    private final String name;

    public boolean isExpanded;

    public Section(String name) {
        this.name = name;
        isExpanded = true;
    }

    public String getName() {
        return name;
    }
}
