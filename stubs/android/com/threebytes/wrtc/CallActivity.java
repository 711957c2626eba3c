/*
 * Stand-in for the WebRTC call screen of the com.threebytes.wrtc library, which can't be had here.
 * It shows whom the call is with; it sends no video.
 */
package com.threebytes.wrtc;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class CallActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView label = new TextView(this);
        label.setText("Video call with " + getIntent().getStringExtra("com.threebytes.wrtc.REMOTE_CLIENT_ID"));
        setContentView(label);
    }
}
