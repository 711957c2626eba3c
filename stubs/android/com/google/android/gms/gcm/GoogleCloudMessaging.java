/*
 * Stand-in for Google Play services' GCM client, which can't be had here. register() hands out a
 * new registration id; pushes arrive as GCM's RECEIVE broadcast, which a test or a run sends.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    public String register(String... senderIds) throws IOException {
        // This never fails here, while the real call can throw IOException.
        return senderIds[0] + ":" + UUID.randomUUID();
    }

    /** A push without a "message_type" extra is a plain message, "gcm". */
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type == null ? "gcm" : type;
    }
}
