package com.calvivia.messenger.helper;

/**
 * Device-contact helper held by ChatsAdapter; none of its members are used yet.
 */
public class ContactHandler {
}
