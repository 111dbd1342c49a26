package app.control.launcher;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.net.InetAddress;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * mDNS discovery of the phone's wireless-debugging services.
 */
public final class AdbMdns {

    public static final String TYPE_PAIRING = "_adb-tls-pairing._tcp";
    public static final String TYPE_CONNECT = "_adb-tls-connect._tcp";

    public interface Callback {
        void onFound(InetAddress host, int port, String serviceName);
        void onError(String message);
    }

    private AdbMdns() {}

    /** A live discovery session; {@link #stop()} ends it. */
    public static final class Session {
        private NsdManager manager;
        private NsdManager.DiscoveryListener listener;
        private final AtomicBoolean stopped = new AtomicBoolean(false);

        public void stop() {
            if (!stopped.compareAndSet(false, true)) {
                return;
            }
            try {
                if (manager != null && listener != null) {
                    manager.stopServiceDiscovery(listener);
                }
            } catch (Exception ignored) {
            }
        }
    }

    /** Start discovering {@code serviceType}; only the first service found is resolved and reported. */
    public static Session discover(Context context, String serviceType, Callback callback) {
        Session session = new Session();
        AtomicBoolean reported = new AtomicBoolean(false);
        try {
            session.manager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
            if (session.manager == null) {
                callback.onError("This phone has no mDNS (NSD) service.");
                return session;
            }
            session.listener = new NsdManager.DiscoveryListener() {
                @Override public void onDiscoveryStarted(String type) {
                }

                @Override public void onServiceFound(NsdServiceInfo found) {
                    if (!reported.compareAndSet(false, true)) {
                        return;
                    }
                    try {
                        session.manager.resolveService(found, new NsdManager.ResolveListener() {
                            @Override public void onResolveFailed(NsdServiceInfo info,
                                                                   int errorCode) {
                                session.stop();
                                callback.onError("Found the service but could not resolve it "
                                        + "(error " + errorCode + ").");
                            }

                            @Override public void onServiceResolved(NsdServiceInfo info) {
                                session.stop();
                                callback.onFound(info.getHost(), info.getPort(), info.getServiceName());
                            }
                        });
                    } catch (Exception e) {
                        session.stop();
                        callback.onError("Resolve failed: " + e.getMessage());
                    }
                }

                @Override public void onServiceLost(NsdServiceInfo lost) {
                }

                @Override public void onDiscoveryStopped(String type) {
                }

                @Override public void onStartDiscoveryFailed(String type, int errorCode) {
                    if (reported.compareAndSet(false, true)) {
                        callback.onError("Discovery failed to start (error " + errorCode + ").");
                    }
                }

                @Override public void onStopDiscoveryFailed(String type, int errorCode) {
                }
            };
            session.manager.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, session.listener);
        } catch (Exception e) {
            callback.onError("Discovery failed: " + e.getMessage());
        }
        return session;
    }
}
