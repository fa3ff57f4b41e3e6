// Stand-in detail of Android's service binding: a ServiceConnection bound again while it is still
// bound gets no second onServiceConnected (Android's LoadedApk ignores the same binder again),
// where Robolectric would call it once per bindService.
package host;

import android.content.Intent;
import android.content.ServiceConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.HashSet;
import java.util.Set;

/** Registered for all tests in src/test/resources/robolectric.properties. */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowBindOnce extends ShadowContextImpl {
    final Set<ServiceConnection> bound = new HashSet<>();

    @Override
    @Implementation
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        // A repeat bind of a still-bound connection returns true without reaching Robolectric at
        // all, while a null connection is never tracked and always goes through.
        if (connection != null && !bound.add(connection)) return true;
        return super.bindService(intent, connection, flags);
    }

    @Override
    @Implementation
    protected void unbindService(ServiceConnection connection) {
        bound.remove(connection);
        super.unbindService(connection);
    }
}
