package com.calvivia.messenger.app;

import android.support.v7.app.AppCompatActivity;

/**
 * Base activity of the chat screens.
 */
public class AppViewController extends AppCompatActivity {
}
