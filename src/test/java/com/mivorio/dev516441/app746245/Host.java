package com.mivorio.dev516441.app746245;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.locks.LockSupport;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import radiostub.RadioServer;

/**
 * Test helper (not a test): the device-side stand-ins Robolectric 4.18.1 lacks, generic over Service classes.
 * start() (call before launching activities): radio stub on radio.port, service binding, media info, tags.
 * pump(): runs started/stopped/bound services and worker threads until nothing changes. stop(): after the test.
 */
public final class Host {

    /** MediaPlayer duration of files and assets; live URLs report -1 and never complete. */
    public static int fileDurationMs = 2000;
    public static int prepareDelayMs = 100;
    /** Upper bound for one pump() waiting on worker threads (a worker still busy then is not waited on again). */
    public static long workerTimeoutMs = 20000;

    private static final String[] TAGS = {"title", "artist", "album", "year"};
    private static final int[] KEYS = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
            MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR};
    /** ShadowInstrumentation's protected class of the ComponentName + IBinder that a bindService call connects with. */
    private static final Class<?> WRAPPER = ReflectionHelpers.loadClass(Host.class.getClassLoader(),
            ShadowInstrumentation.class.getName() + "$ServiceConnectionDataWrapper");
    private static RadioServer server;
    private static final Map<Class<?>, Running> services = new LinkedHashMap<>();
    private static final Set<Intent> bindIntents = Collections.newSetFromMap(new IdentityHashMap<Intent, Boolean>());
    private static final Map<Object, Binding> bindings = new IdentityHashMap<>();
    private static final Map<Thread, Integer> dispatches = new ConcurrentHashMap<>();   // messages run per looper thread
    private static final Map<Thread, Integer> stuck = new HashMap<>();   // busy at a pump timeout: dispatch count then
    private static int stuckTasks;

    /** One live service instance, shared by starts and binds. */
    private static final class Running {
        final ServiceController<? extends Service> controller;
        final Service service;
        final Map<Intent.FilterComparison, IBinder> binders = new LinkedHashMap<>();
        final Set<ServiceConnection> connections = new HashSet<>();
        int lastStartId, pendingBinds;
        boolean started, rebind;

        Running(Class<? extends Service> cls, Intent intent) {
            controller = ServiceController.of(Shadow.newInstanceOf(cls), intent);
            service = controller.get();
            service.onCreate();
        }
    }

    /** One bindService call, known by the wrapper object handed to Robolectric. */
    private static final class Binding {
        final Running running;
        boolean connected, released;

        Binding(Running r) {
            running = r;
        }
    }

    /** Answers bindService for app services: creates or reuses the instance; onBind once per intent, as on a device. */
    private static final class BindHook extends HashMap<Object, Object> {
        @Override
        public Object getOrDefault(Object key, Object fallback) {
            Intent intent = ((Intent.FilterComparison) key).getIntent();
            Class<? extends Service> cls = containsKey(key) ? null : serviceClass(intent);
            if (cls == null) {
                return super.getOrDefault(key, fallback);
            }
            // earlier startService calls wait for pump(), as on a device they run after the caller's callback
            bindIntents.add(intent);
            Running r = running(cls, intent);
            Intent.FilterComparison fc = new Intent.FilterComparison(new Intent(intent));
            if (!r.binders.containsKey(fc)) {
                r.binders.put(fc, r.service.onBind(intent));
            } else if (r.rebind && r.connections.isEmpty()) {
                r.rebind = false;
                r.service.onRebind(intent);
            }
            r.pendingBinds++;
            Object wrapper = ReflectionHelpers.callConstructor(WRAPPER, ClassParameter.from(ComponentName.class,
                    new ComponentName(app(), cls)), ClassParameter.from(IBinder.class, r.binders.get(fc)));
            bindings.put(wrapper, new Binding(r));
            return wrapper;
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** install(), then the radio stub on radio.port (default 8765; a port in use is waited for, up to a minute). */
    public static RadioServer start() throws IOException {
        if (server != null) {
            server.stop();                           // left over from a test that did not call stop()
            server = null;
        }
        install();
        for (long end = System.currentTimeMillis() + 60000; server == null; ) {
            try {
                server = new RadioServer(Integer.getInteger("radio.port", 8765)).start();
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                LockSupport.parkNanos(200_000_000);
            }
        }
        learnTags(server.url("/song.mp3"));
        return server;
    }

    /** Destroys the services still running (their worker threads end) and stops the radio stub. */
    public static void stop() {
        for (Running r : new ArrayList<>(services.values())) {
            try {
                r.controller.destroy();
            } catch (RuntimeException e) {
                System.err.println("Host.stop: " + r.service.getClass().getSimpleName() + ".onDestroy: " + e);
            }
        }
        services.clear();
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    public static RadioServer server() {
        return server;
    }

    /** The running instance of a service class, or null. */
    public static <T extends Service> T service(Class<T> cls) {
        Running r = services.get(cls);
        return r == null ? null : cls.cast(r.service);
    }

    /** Binding, media info and tag stand-ins, without the server. Before activities bind: they bind in setup(). */
    public static void install() {
        services.clear();
        bindIntents.clear();
        bindings.clear();
        stuck.clear();
        dispatches.clear();
        stuckTasks = 0;
        Looper.setObserver(new Looper.Observer() {
            @Override
            public Object messageDispatchStarting() {
                return dispatches.merge(Thread.currentThread(), 1, Integer::sum);
            }

            @Override
            public void messageDispatched(Object token, Message msg) {
            }

            @Override
            public void dispatchingThrewException(Object token, Message msg, Exception exception) {
            }
        });
        ShadowInstrumentation si = Shadow.extract(ShadowInstrumentation.getInstrumentation());
        Map<?, ?> old = ReflectionHelpers.getField(si, "serviceConnectionDataForIntent");
        if (!(old instanceof BindHook)) {
            BindHook hook = new BindHook();
            hook.putAll(old);
            ReflectionHelpers.setField(si, "serviceConnectionDataForIntent", hook);
        }
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);   // a device with shared storage
        ShadowMediaPlayer.setMediaInfoProvider(ds -> mediaInfo(ReflectionHelpers.getField(ds, "dataSource")));
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            String key = fd.toString() + offset;     // Robolectric's own key; the tags come from the bytes at offset
            try {
                register(key, RadioServer.readTags(new FileInputStream(fd).getChannel(), offset)); // not closed: fd stays
            } catch (IOException e) {
                // unreadable: no tags
            }
            return key;
        });
    }

    /** Runs services, worker loopers and AsyncTasks (waiting up to workerTimeoutMs) and the main looper until quiet. */
    public static void pump() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long deadline = System.currentTimeMillis() + workerTimeoutMs;
        for (int round = 0; round < 10000; round++) {
            boolean acted = services();
            while (!workersIdle(false) && System.currentTimeMillis() < deadline) {
                LockSupport.parkNanos(5_000_000);
            }
            if (!workersIdle(false)) {
                System.err.println("Host.pump: workers still busy after " + workerTimeoutMs + " ms; not waited on again");
                workersIdle(true);
            }
            if (!main.isIdle()) {
                main.idle();
                acted = true;
            }
            if (!acted && workersIdle(false) && shadowOf(app()).peekNextStartedService() == null) {
                return;
            }
        }
    }

    /** Lets ms of (fake) time pass on the main looper in 50 ms steps, pumping after each. */
    public static void advance(long ms) {
        for (long done = 0; done < ms; done += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(50, ms - done)));
            pump();
        }
    }

    private static boolean startServices() {
        boolean acted = false;
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            Class<? extends Service> cls = bindIntents.remove(intent) ? null : serviceClass(intent); // binds are listed too
            if (cls != null) {
                Running r = running(cls, intent);
                r.started = true;
                r.service.onStartCommand(intent, 0, ++r.lastStartId);
                acted = true;
            }
        }
        return acted;
    }

    private static boolean services() {
        boolean acted = startServices();
        for (Intent intent; (intent = shadowOf(app()).getNextStoppedService()) != null; ) {
            Running r = services.get(serviceClass(intent));
            if (r != null) {
                r.started = false;
                acted |= maybeDestroy(r);
            }
        }
        for (Running r : new ArrayList<>(services.values())) {
            ShadowService s = Shadow.extract(r.service);
            if (s.isStoppedBySelf()) {               // stopSelf() or stopSelf(id) / stopSelfResult(id) of the last start
                int id = Math.max(s.getStopSelfId(), s.getStopSelfResultId());
                for (String f : new String[] {"stopSelfId", "stopSelfResultId"}) {
                    ReflectionHelpers.setField(ShadowService.class, s, f, 0);
                }
                ReflectionHelpers.setField(ShadowService.class, s, "selfStopped", false);
                if (id == 0 || id == r.lastStartId) {
                    r.started = false;
                    acted |= maybeDestroy(r);
                }
            }
        }
        ShadowInstrumentation si = Shadow.extract(ShadowInstrumentation.getInstrumentation());
        Map<ServiceConnection, Object> conns = ReflectionHelpers.getField(si, "serviceConnectionDataForServiceConnection");
        List<ServiceConnection> bound = shadowOf(app()).getBoundServiceConnections();
        for (Map.Entry<ServiceConnection, Object> e : new LinkedHashMap<>(conns).entrySet()) {
            Binding b = bindings.get(e.getValue());
            if (b != null && !b.connected) {         // onServiceConnected has run
                b.connected = true;
                b.running.pendingBinds--;
                b.running.connections.add(e.getKey());
            }
            if (b != null && !b.released && !bound.contains(e.getKey())) {   // unbindService
                b.released = true;
                Running r = b.running;
                r.connections.remove(e.getKey());
                if (r.connections.isEmpty() && r.pendingBinds == 0 && services.get(r.service.getClass()) == r) {
                    for (Intent.FilterComparison fc : r.binders.keySet()) {
                        r.rebind |= r.service.onUnbind(fc.getIntent());
                    }
                    maybeDestroy(r);
                    acted = true;
                }
            }
        }
        return acted;
    }

    private static Running running(Class<? extends Service> cls, Intent intent) {
        Running r = services.get(cls);
        if (r == null) {
            r = new Running(cls, intent);
            services.put(cls, r);
        }
        return r;
    }

    private static boolean maybeDestroy(Running r) {
        if (r.started || !r.connections.isEmpty() || r.pendingBinds > 0) {
            return false;
        }
        services.remove(r.service.getClass());
        r.controller.destroy();
        return true;
    }

    private static Class<? extends Service> serviceClass(Intent intent) {
        String name = intent.getComponent() != null ? intent.getComponent().getClassName() : null;
        if (name == null) {
            ResolveInfo ri = app().getPackageManager().resolveService(intent, 0);
            name = ri == null || ri.serviceInfo == null ? null : ri.serviceInfo.name;
        }
        try {
            Class<?> c = name == null ? Object.class : Class.forName(name, false, Host.class.getClassLoader());
            return Service.class.isAssignableFrom(c) ? c.asSubclass(Service.class) : null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** Worker loopers and AsyncTasks idle? One still in the message it ran at a pump timeout is not waited on. */
    private static boolean workersIdle(boolean timedOut) {
        boolean idle = true;
        for (Looper l : ShadowLooper.getAllLoopers()) {
            Thread t = l.getThread();
            if (l != Looper.getMainLooper() && t.isAlive() && !shadowOf(l).isIdle()) {
                if (timedOut) {
                    stuck.put(t, dispatches.getOrDefault(t, 0));
                } else {
                    idle &= dispatches.getOrDefault(t, 0).equals(stuck.get(t));
                }
            }
        }
        if (AsyncTask.THREAD_POOL_EXECUTOR instanceof ThreadPoolExecutor) {
            ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            int unfinished = (int) (pool.getTaskCount() - pool.getCompletedTaskCount());   // counts one not yet started
            stuckTasks = timedOut ? unfinished : Math.min(stuckTasks, unfinished);
            idle &= unfinished <= stuckTasks;
        }
        return idle;
    }

    /** Every source gets a duration; an http(s) URL without an audio file name is live: -1, never completes. */
    private static ShadowMediaPlayer.MediaInfo mediaInfo(String src) {
        String path = src.startsWith("http://") || src.startsWith("https://") ? Uri.parse(src).getPath() : null;
        boolean live = path != null && !path.matches("(?i).*\\.(mp3|ogg|oga|m4a|aac|wav|flac|mp4|3gp|opus)$");
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(live ? -1 : fileDurationMs, prepareDelayMs);
        if (live) {
            info.events.clear();                     // drop the completion; one far-off no-op keeps it playing
            info.scheduleEventAtOffset(Integer.MAX_VALUE, (mp, smp) -> { });
        }
        return info;
    }

    /** Registers for MediaMetadataRetriever the ID3 tags of a URL (fetched) or a file path. */
    public static void learnTags(String src) {
        boolean web = src.startsWith("http://") || src.startsWith("https://");
        try (InputStream in = web ? new URL(src).openStream()
                : new FileInputStream(src.startsWith("file:") ? Uri.parse(src).getPath() : src)) {
            register(src, RadioServer.readTags(in));
        } catch (IOException e) {
            // no tags registered: the retriever returns null, as for a source without tags
        }
    }

    private static void register(String key, Map<String, String> tags) {
        for (int i = 0; i < KEYS.length; i++) {
            if (tags.get(TAGS[i]) != null) {
                ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(key), KEYS[i], tags.get(TAGS[i]));
            }
        }
    }

    /** Opt-in shadow, @Config(shadows = Host.Tags.class): string sources (URLs, file paths) get their real tags. */
    @Implements(MediaMetadataRetriever.class)
    public static class Tags extends ShadowMediaMetadataRetriever {
        @Implementation
        @Override
        protected void setDataSource(String path) {
            learnTags(path);
            super.setDataSource(path);
        }

        @Implementation
        @Override
        protected void setDataSource(String uri, Map<String, String> headers) {
            learnTags(uri);
            super.setDataSource(uri, headers);
        }
    }
}
