/*
 * Declares a class with no members, fields or behavior.
 */
package com.calvivia.messenger.adapter;

public class LanguageSelectorAdapter {
}
