/*
 * Stands for the device's media session service (system_server's MediaSessionRecord), which
 * Robolectric leaves out: a MediaController reaches the MediaSession its token came from. Commands,
 * transport controls and media buttons sent through ISessionController go to the session's
 * ISessionCallback (so its Callback runs on its handler), and the metadata, playback state and queue
 * the session sets are kept, answered to controllers and pushed to their registered callbacks.
 * Use both shadows: {@code @Config(shadows = {MediaSessionService.Manager.class,
 * MediaSessionService.Controller.class})}.
 */
package stubs.session;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ParceledListSlice;
import android.media.MediaMetadata;
import android.media.session.ISession;
import android.media.session.ISessionCallback;
import android.media.session.ISessionController;
import android.media.session.ISessionControllerCallback;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.ParcelableListBinder;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.service.media.MediaBrowserService;
import android.view.KeyEvent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSessionManager;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

public class MediaSessionService {

    /**
     * Lets clients bind to a running MediaBrowserService as on a device: bindService for its
     * component (MediaBrowserCompat.connect) reaches the service's binder, where Robolectric would
     * hand them none.
     */
    public static void bind(Service service) {
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(service, service.getClass()),
                service.onBind(new Intent(MediaBrowserService.SERVICE_INTERFACE)));
    }

    /** Creates each session's record in place of the system service. */
    @Implements(MediaSessionManager.class)
    public static class Manager extends ShadowMediaSessionManager {
        @Implementation
        protected ISession createSession(MediaSession.CallbackStub cb, String tag, Bundle info) {
            return new SessionRecord(cb, tag, info).session;
        }
    }

    /** Lets the real MediaController read and watch the session through its binder. */
    @Implements(MediaController.class)
    public static class Controller extends ShadowMediaController {
        @RealObject
        private MediaController real;

        @Implementation
        protected MediaMetadata getMetadata() {
            return reflector(Real.class, real).getMetadata();
        }

        @Implementation
        protected void registerCallback(MediaController.Callback callback, Handler handler) {
            reflector(Real.class, real).registerCallback(callback, handler);
        }

        @Implementation
        protected void unregisterCallback(MediaController.Callback callback) {
            reflector(Real.class, real).unregisterCallback(callback);
        }
    }

    @ForType(MediaController.class)
    interface Real {
        @Direct
        MediaMetadata getMetadata();

        @Direct
        void registerCallback(MediaController.Callback callback, Handler handler);

        @Direct
        void unregisterCallback(MediaController.Callback callback);
    }

    static class SessionRecord {
        final ISessionCallback cb;
        final String tag;
        final Bundle info;
        final Binder binder = new Binder();
        final List<ISessionControllerCallback> listeners = new ArrayList<>();
        MediaMetadata metadata;
        PlaybackState state;
        List<MediaSession.QueueItem> queue;
        long flags;
        final ISession session;
        final ISessionController controller;

        SessionRecord(ISessionCallback cb, String tag, Bundle info) {
            this.cb = cb;
            this.tag = tag;
            this.info = info;
            session = proxy(ISession.class, this::onSession);
            controller = proxy(ISessionController.class, this::onController);
        }

        private Object onSession(Method m, Object[] a) throws Exception {
            switch (m.getName()) {
                case "getController":
                    return controller;
                case "setFlags":
                    flags = (Integer) a[0];
                    return null;
                case "setMetadata":
                    metadata = (MediaMetadata) a[0];
                    for (ISessionControllerCallback l : new ArrayList<>(listeners)) l.onMetadataChanged(metadata);
                    return null;
                case "setPlaybackState":
                    state = (PlaybackState) a[0];
                    for (ISessionControllerCallback l : new ArrayList<>(listeners)) l.onPlaybackStateChanged(state);
                    return null;
                case "getBinderForSetQueue":
                    return new ParcelableListBinder<>(MediaSession.QueueItem.class, this::onQueue);
                case "resetQueue":
                    onQueue(null);
                    return null;
                case "destroySession":
                    for (ISessionControllerCallback l : new ArrayList<>(listeners)) l.onSessionDestroyed();
                    listeners.clear();
                    return null;
                // Other ISession calls, such as setActive, setExtras, setQueueTitle and
                // setRatingType, are dropped here. The system's session record stores them, and it
                // tells controllers when the extras or the queue title change.
                default:
                    return null;
            }
        }

        private void onQueue(List<MediaSession.QueueItem> items) {
            queue = items;
            for (ISessionControllerCallback l : new ArrayList<>(listeners)) {
                try {
                    l.onQueueChanged(items == null ? null : new ParceledListSlice<>(items));
                } catch (android.os.RemoteException e) {
                    throw new IllegalStateException(e);
                }
            }
        }

        private Object onController(Method m, Object[] a) throws Exception {
            int pid = Process.myPid(), uid = Process.myUid();
            switch (m.getName()) {
                case "sendCommand":
                    cb.onCommand((String) a[0], pid, uid, (String) a[1], (Bundle) a[2], (android.os.ResultReceiver) a[3]);
                    return null;
                case "sendMediaButton":
                    cb.onMediaButtonFromController((String) a[0], pid, uid,
                            new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, (KeyEvent) a[1]));
                    return true;
                case "registerCallback":
                    // A callback registered twice is kept twice here, so it hears each change
                    // twice. The system's record adds a callback only once.
                    listeners.add((ISessionControllerCallback) a[1]);
                    return null;
                case "unregisterCallback":
                    listeners.remove(a[0]);
                    return null;
                case "getPackageName":
                    return RuntimeEnvironment.getApplication().getPackageName();
                case "getTag":
                    return tag;
                case "getSessionInfo":
                    return info;
                case "getFlags":
                    return flags;
                case "getMetadata":
                    return metadata;
                case "getPlaybackState":
                    return state;
                case "getQueue":
                    return queue == null ? null : new ParceledListSlice<>(queue);
                case "skipToQueueItem":
                    cb.onSkipToTrack((String) a[0], pid, uid, (Long) a[1]);
                    return null;
                default:
                    // play(pkg), pause, stop, next, previous, seekTo(pkg, pos) ... -> onPlay(pkg, pid, uid) ...
                    String name = "on" + Character.toUpperCase(m.getName().charAt(0)) + m.getName().substring(1);
                    for (Method target : ISessionCallback.class.getMethods()) {
                        if (target.getName().equals(name) && a != null
                                && target.getParameterCount() == a.length + 2) {
                            Object[] args = new Object[a.length + 2];
                            args[0] = a[0];
                            args[1] = pid;
                            args[2] = uid;
                            System.arraycopy(a, 1, args, 3, a.length - 1);
                            return target.invoke(cb, args);
                        }
                    }
                    // A controller call with no matching callback method, such as getExtras,
                    // getQueueTitle or getRatingType, answers null, false or 0 here. The system's
                    // record answers with the value the session set.
                    return defaultValue(m.getReturnType());
            }
        }

        interface Handler2 {
            Object handle(Method m, Object[] a) throws Exception;
        }

        private <T> T proxy(Class<T> type, Handler2 handler) {
            InvocationHandler h = (p, m, a) -> {
                if (m.getDeclaringClass() == Object.class) {
                    switch (m.getName()) {
                        case "equals":
                            return p == a[0];
                        case "hashCode":
                            return System.identityHashCode(p);
                        default:
                            return type.getSimpleName() + "@" + tag;
                    }
                }
                if (m.getName().equals("asBinder")) return binder;
                Object r = handler.handle(m, a);
                return r != null ? r : defaultValue(m.getReturnType());
            };
            return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, h));
        }

        private static Object defaultValue(Class<?> type) {
            if (type == boolean.class) return false;
            if (type == int.class) return 0;
            if (type == long.class) return 0L;
            if (type == float.class) return 0f;
            return null;
        }
    }
}
