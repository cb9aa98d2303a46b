// Stand-in for Firebase Cloud Messaging's incoming message, which needs Google's servers: the
// delivered bundle, and its data map once it has been read.
package messaging;

import android.os.Bundle;

import java.util.Map;

public final class PushMessage {
    public final Bundle bundle;
    public Map<String, String> data;

    public PushMessage(Bundle bundle) {
        this.bundle = bundle;
    }
}
