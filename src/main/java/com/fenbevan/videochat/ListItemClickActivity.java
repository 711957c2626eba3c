package com.fenbevan.videochat;

import android.app.Activity;

/**
 * Base activity of the app's full-screen call screens.
 */
public class ListItemClickActivity extends Activity {
}
