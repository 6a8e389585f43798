package com.fenbelor.wfbdownloader;

import android.app.Application;

/**
 * The application object that the activities cast getApplication() to.
 */
public class App extends Application {
}
