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
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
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
import java.util.concurrent.ThreadPoolExecutor;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowInstrumentation.ServiceConnectionDataWrapper;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;
import radiostub.RadioServer;

/**
 * Test helper (not a test): the device-side stand-ins Robolectric lacks, generic over Service classes.
 * start() (before launching activities): radio stub on radio.port, service binding, media info and tags.
 * pump(): runs started/stopped/bound services and worker threads until nothing changes. stop() after the test.
 */
public final class Host {

    /** Duration reported by MediaPlayer for files and assets; live URLs report -1 and never complete. */
    public static int fileDurationMs = 2000;
    public static int prepareDelayMs = 100;
    /** Upper bound for one pump() waiting on worker threads. */
    public static long workerTimeoutMs = 20000;

    private static RadioServer server;
    private static final Map<Class<?>, Running> services = new LinkedHashMap<>();
    private static final Set<Intent> bindIntents = Collections.newSetFromMap(new IdentityHashMap<Intent, Boolean>());

    private Host() {
    }

    /** One live service instance, shared by starts and binds. */
    private static final class Running {
        final ServiceController<? extends Service> controller;
        final Map<Intent.FilterComparison, IBinder> binders = new LinkedHashMap<>();
        final Set<ServiceConnection> connections = new HashSet<>();
        int lastStartId, pendingBinds;
        boolean started, rebind;

        Running(Class<? extends Service> cls, Intent intent) {
            controller = ServiceController.of(Shadow.newInstanceOf(cls), intent);
            controller.get().onCreate();
        }
    }

    /** The connection data handed to one bindService call. */
    private static final class Binding extends ServiceConnectionDataWrapper {
        final Running running;
        boolean connected, released;

        Binding(ComponentName name, IBinder binder, Running running) {
            super(name, binder);
            this.running = running;
        }
    }

    /** Answers bindService for app services: creates (or reuses) the instance, calls onBind once per intent. */
    private static final class BindHook extends HashMap<Intent.FilterComparison, ServiceConnectionDataWrapper> {
        @Override
        public ServiceConnectionDataWrapper getOrDefault(Object key, ServiceConnectionDataWrapper fallback) {
            Intent intent = ((Intent.FilterComparison) key).getIntent();
            Class<? extends Service> cls = containsKey(key) ? null : serviceClass(intent);
            if (cls == null) {
                return super.getOrDefault(key, fallback);
            }
            bindIntents.add(intent);
            Running r = running(cls, intent);
            Intent.FilterComparison fc = new Intent.FilterComparison(new Intent(intent));
            if (!r.binders.containsKey(fc)) {
                r.binders.put(fc, r.controller.get().onBind(intent));
            } else if (r.rebind && r.connections.isEmpty()) {
                r.rebind = false;
                r.controller.get().onRebind(intent);
            }
            r.pendingBinds++;
            return new Binding(new ComponentName(app(), cls), r.binders.get(fc), r);
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Installs the stand-ins and starts the radio stub on radio.port (default 8765). */
    public static RadioServer start() throws IOException {
        install();
        server = new RadioServer(Integer.getInteger("radio.port", 8765)).start();
        learnTags(server.url("/song.mp3"));
        return server;
    }

    /** Destroys the services still running (their worker threads end) and stops the radio stub. */
    public static void stop() {
        for (Running r : new ArrayList<>(services.values())) {
            try {
                r.controller.destroy();
            } catch (RuntimeException e) {
                System.err.println("Host.stop: " + r.controller.get().getClass().getSimpleName() + ".onDestroy: " + e);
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
        return r == null ? null : cls.cast(r.controller.get());
    }

    /** Binding, media info and tag stand-ins without the server; start() calls it. Call before activities bind. */
    public static void install() throws IOException {
        services.clear();
        bindIntents.clear();
        ShadowInstrumentation si = Shadow.extract(ShadowInstrumentation.getInstrumentation());
        try {
            Field f = ShadowInstrumentation.class.getDeclaredField("serviceConnectionDataForIntent");
            f.setAccessible(true);
            @SuppressWarnings("unchecked")
            Map<Intent.FilterComparison, ServiceConnectionDataWrapper> old = (Map) f.get(si);
            if (!(old instanceof BindHook)) {
                BindHook hook = new BindHook();
                hook.putAll(old);
                f.set(si, hook);
            }
        } catch (ReflectiveOperationException e) {
            throw new IOException("Robolectric changed: " + e, e);
        }
        ShadowMediaPlayer.setMediaInfoProvider(ds -> mediaInfo(source(ds)));
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            String key = fd.toString() + offset;   // Robolectric's own key, plus the tags read from the bytes
            register(key, RadioServer.readTags(readId3(fd, offset)));
            return key;
        });
    }

    /** Runs the services and threads until nothing changes (workers waited on up to workerTimeoutMs). */
    public static void pump() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long deadline = System.currentTimeMillis() + workerTimeoutMs;
        for (int round = 0; round < 10000; round++) {
            boolean acted = services();
            while (!workersIdle() && System.currentTimeMillis() < deadline) {
                sleep(5);
            }
            if (!main.isIdle()) {
                main.idle();
                acted = true;
            }
            if (!acted && workersIdle() && shadowOf(app()).peekNextStartedService() == null) {
                return;
            }
            if (System.currentTimeMillis() >= deadline && !workersIdle()) {
                System.err.println("Host.pump: workers still busy after " + workerTimeoutMs + " ms");
                return;
            }
        }
    }

    /** Lets ms of (fake) time pass on the main looper in small steps, pumping after each. */
    public static void advance(long ms) {
        for (long done = 0; done < ms; done += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(50, ms - done)));
            pump();
        }
    }

    private static boolean services() {
        boolean acted = false;
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (bindIntents.remove(intent)) {
                continue;                                   // Robolectric lists bindService intents here too
            }
            Class<? extends Service> cls = serviceClass(intent);
            if (cls != null) {
                Running r = running(cls, intent);
                r.started = true;
                r.controller.get().onStartCommand(intent, 0, ++r.lastStartId);
                acted = true;
            }
        }
        while ((intent = shadowOf(app()).getNextStoppedService()) != null) {
            Running r = services.get(serviceClass(intent));
            if (r != null) {
                r.started = false;
                acted |= maybeDestroy(r);
            }
        }
        for (Running r : new ArrayList<>(services.values())) {
            ShadowService s = Shadow.extract(r.controller.get());
            if (s.isStoppedBySelf()) {
                int id = Math.max(s.getStopSelfId(), s.getStopSelfResultId());
                setField(s, "selfStopped", false);
                setField(s, "stopSelfId", 0);
                setField(s, "stopSelfResultId", 0);
                if (id == 0 || id == r.lastStartId) {
                    r.started = false;
                    acted |= maybeDestroy(r);
                }
            }
        }
        ShadowInstrumentation si = Shadow.extract(ShadowInstrumentation.getInstrumentation());
        Map<ServiceConnection, ServiceConnectionDataWrapper> conns = getField(si, "serviceConnectionDataForServiceConnection");
        List<ServiceConnection> bound = shadowOf(app()).getBoundServiceConnections();
        for (Map.Entry<ServiceConnection, ServiceConnectionDataWrapper> e : new LinkedHashMap<>(conns).entrySet()) {
            if (!(e.getValue() instanceof Binding)) {
                continue;
            }
            Binding b = (Binding) e.getValue();
            if (!b.connected) {
                b.connected = true;
                b.running.pendingBinds--;
                b.running.connections.add(e.getKey());
            }
            if (!b.released && !bound.contains(e.getKey())) {
                b.released = true;
                Running r = b.running;
                r.connections.remove(e.getKey());
                if (r.connections.isEmpty() && r.pendingBinds == 0 && services.get(r.controller.get().getClass()) == r) {
                    for (Intent.FilterComparison fc : r.binders.keySet()) {
                        r.rebind |= r.controller.get().onUnbind(fc.getIntent());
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
        services.remove(r.controller.get().getClass());
        r.controller.destroy();
        return true;
    }

    private static Class<? extends Service> serviceClass(Intent intent) {
        String name = intent.getComponent() != null ? intent.getComponent().getClassName() : null;
        if (name == null) {
            ResolveInfo ri = app().getPackageManager().resolveService(intent, 0);
            if (ri == null || ri.serviceInfo == null) {
                return null;
            }
            name = ri.serviceInfo.name;
        }
        try {
            Class<?> c = Class.forName(name, false, Host.class.getClassLoader());
            return Service.class.isAssignableFrom(c) ? c.asSubclass(Service.class) : null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private static boolean workersIdle() {
        for (Looper l : ShadowLooper.getAllLoopers()) {
            if (l != Looper.getMainLooper() && l.getThread().isAlive() && !shadowOf(l).hasQuit() && !shadowOf(l).isIdle()) {
                return false;
            }
        }
        if (AsyncTask.THREAD_POOL_EXECUTOR instanceof ThreadPoolExecutor) {
            ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            return pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
        }
        return true;
    }

    /** MediaPlayer: every source gets a duration; http(s) URLs without an audio file name are live (endless). */
    private static ShadowMediaPlayer.MediaInfo mediaInfo(String src) {
        String path = src.startsWith("http://") || src.startsWith("https://") ? Uri.parse(src).getPath() : null;
        boolean live = path != null && !path.matches("(?i).*\\.(mp3|ogg|oga|m4a|aac|wav|flac|mp4|3gp|opus)$");
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(live ? -1 : fileDurationMs, prepareDelayMs);
        if (live) {
            info.events.clear();                            // no completion; a far event keeps it "playing"
            info.scheduleEventAtOffset(Integer.MAX_VALUE, (mp, smp) -> { });
        }
        return info;
    }

    private static String source(DataSource ds) {
        return getField(ds, "dataSource");
    }

    /** Registers the ID3 tags of a URL (fetched) or file path for MediaMetadataRetriever. */
    public static void learnTags(String src) {
        try {
            if (src.startsWith("http://") || src.startsWith("https://")) {
                HttpURLConnection c = (HttpURLConnection) new URL(src).openConnection();
                c.setConnectTimeout(5000);
                c.setReadTimeout(5000);
                try (InputStream in = c.getInputStream()) {
                    register(src, RadioServer.readTags(readId3(in)));
                } finally {
                    c.disconnect();
                }
            } else {
                try (InputStream in = new FileInputStream(src.startsWith("file://") ? Uri.parse(src).getPath() : src)) {
                    register(src, RadioServer.readTags(readId3(in)));
                }
            }
        } catch (IOException e) {
            // no tags: the retriever returns null, as for a source without tags
        }
    }

    private static void register(String key, Map<String, String> tags) {
        DataSource ds = DataSource.toDataSource(key);
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
                MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR};
        String[] names = {"title", "artist", "album", "year"};
        for (int i = 0; i < keys.length; i++) {
            if (tags.get(names[i]) != null) {
                ShadowMediaMetadataRetriever.addMetadata(ds, keys[i], tags.get(names[i]));
            }
        }
    }

    /** The leading ID3v2 tag bytes at offset of a file descriptor, read without moving or closing it. */
    private static byte[] readId3(FileDescriptor fd, long offset) {
        try {
            FileChannel ch = new FileInputStream(fd).getChannel();   // not closed: that would close fd
            ByteBuffer head = ByteBuffer.allocate(10);
            ch.read(head, offset);
            ByteBuffer tag = ByteBuffer.allocate(RadioServer.id3Length(head.array()));
            ch.read(tag, offset);
            return tag.array();
        } catch (IOException e) {
            return new byte[0];
        }
    }

    private static byte[] readId3(InputStream in) throws IOException {
        byte[] head = in.readNBytes(10);
        int len = RadioServer.id3Length(head);
        if (len == 0) {
            return head;
        }
        byte[] tag = new byte[len];
        System.arraycopy(head, 0, tag, 0, 10);
        in.readNBytes(tag, 10, len - 10);
        return tag;
    }

    /** Opt-in shadow (@Config(shadows = Host.Tags.class)): string sources (URLs, file paths) get their real tags. */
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

    @SuppressWarnings("unchecked")
    private static <T> T getField(Object o, String name) {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalStateException("no field " + name + " in " + o.getClass());
    }

    private static void setField(Object o, String name, Object value) {
        try {
            Field f = ShadowService.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(o, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
