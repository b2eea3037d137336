package pl.brarevo.mobile;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Hands every startService / stopService / bindService / unbindService the app makes to AppHost,
 * which creates, starts, binds and stops the service as Android does. Robolectric alone only
 * records them.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ServiceHostShadow extends ShadowContextImpl {

    @Implementation
    @Override
    protected ComponentName startService(Intent service) {
        AppHost.queue(AppHost.ServiceCall.START, service, null);
        return super.startService(service);
    }

    @Implementation
    @Override
    protected boolean stopService(Intent name) {
        AppHost.queue(AppHost.ServiceCall.STOP, name, null);
        return super.stopService(name);
    }

    @Implementation
    @Override
    protected boolean bindService(Intent service, ServiceConnection connection, int flags) {
        AppHost.queue(AppHost.ServiceCall.BIND, service, connection);
        return true;
    }

    @Implementation
    @Override
    protected void unbindService(ServiceConnection connection) {
        AppHost.queue(AppHost.ServiceCall.UNBIND, null, connection);
    }
}
