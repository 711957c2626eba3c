package com.fenbevan.videochat;

import android.app.Activity;

/**
 * Superclass of IncomingCallActivity, the full-screen incoming-call screen.
 */
public class ListItemClickActivity extends Activity {
}
