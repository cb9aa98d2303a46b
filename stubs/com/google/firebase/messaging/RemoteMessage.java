// Stand-in for Firebase Cloud Messaging's incoming message, which needs Google's servers: the
// delivered bundle, and its data map once it has been read.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Map;

public final class RemoteMessage {
    public final Bundle bundle;
    public Map<String, String> data;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }
}
