/*
 * Fakes the device and the network for Robolectric runs. One loopback HTTP server per class loader
 * answers feed, episode, page and stream requests, and three static flags, read by the server's
 * worker threads, change what it returns. Each Host instance keeps its own table of the services
 * the app starts or binds and drives their lifecycle. A test builds a Host, which resets shared
 * singletons and starts the server if needed, marks intents as bindable, then calls start or
 * waitFor. waitFor repeatedly idles the main looper and calls runServices, which replays recorded
 * startService calls and destroys services that stopped themselves.
 */
package com.mivorio.dev763603.app856348;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * Plays the device's and the network's part for the tests and the start: serves the playlists'
 * URLs on 127.0.0.1:18856 and runs the services the app starts, as the system would.
 */
final class Host {
    static final String BASE = "http://127.0.0.1:18856";
    /**
     * Pause after each chunk of the slow responses. At the default of 20 ms, the 64 chunks of a
     * slow download take at least 1280 ms, and the 200 spaces of the slow feed take about 4 s.
     */
    static volatile int slowChunkDelayMs = 20;
    /**
     * When true, episode paths skip the fast branch in handle and fall through to the paced
     * branch. Each episode then arrives as 64 chunks of 65536 zero bytes instead of the short
     * asset.
     */
    static volatile boolean slowEpisodes;
    /**
     * When true, each feed item's description reads "Episode N revised notes" instead of "Episode
     * N notes".
     */
    static volatile boolean revisedNotes;

    /**
     * Shared by every Host in this class loader and never stopped. serve() creates it at most
     * once.
     */
    private static HttpServer server;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by fully qualified class name, so each service class has one controller. A second
     * start or bind reaches the same instance until runServices destroys it.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * The start id most recently handed to each service. runServices compares it with the id given
     * to stopSelf(id) to decide whether the stop covers the latest start.
     */
    private final Map<String, Integer> lastStartIds = new HashMap<>();
    /**
     * Start ids count up from 1 across all services of this Host, not per service.
     */
    private int nextStartId = 1;
    /**
     * Every intent passed to start, in order, including those replayed by runServices. Iterating
     * it needs the list's own lock.
     */
    final List<Intent> started = Collections.synchronizedList(new ArrayList<Intent>());
    /**
     * Intents registered through bindable. runServices skips recorded starts that filterEquals one
     * of these.
     */
    private final List<Intent> bindings = new ArrayList<>();

    Host() {
        // Clearing these statics means this test gets a fresh broadcast manager and cache maps
        // instead of ones left by an earlier test in the same class loader. The receivers that
        // record() registered earlier are dropped with the old manager.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "instance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        serve();
        // What the device knows: its shared storage is there; every audio source plays for 30 s,
        // assets are told apart by where they start in the package, and each screen's asset is tagged.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        // Keys every file-descriptor data source as "asset@<offset>". This is the same key the
        // loop below builds, so the metadata added there is found when the app opens an asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String screen : new String[] {"Audio427047", "Audio427050", "Audio427052"}) {
            // openFd yields the asset's start offset in the package, which tells the screens'
            // assets apart. A missing asset fails the constructor with IllegalStateException.
            try (AssetFileDescriptor fd = app.getAssets().openFd(screen + "_track.wav")) {
                String asset = "asset@" + fd.getStartOffset();
                ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, screen + " tune");
                ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio Players");
                ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Samples");
                ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Lets the app bind to a service with this intent: the service is created as on a first bind. */
    void bindable(Intent intent) {
        // Recorded first so that runServices ignores the start entry Robolectric lists for this
        // bind.
        bindings.add(intent);
        // controller(intent) creates the service if needed. The binder its onBind returns is what
        // the app receives when it binds with an equal intent.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), controller(intent).get().onBind(intent));
    }

    /** The running instance of the service an intent names, created first if there is none. */
    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> controller(Intent intent) {
        // The intent must name an explicit component; its class name is both the map key and the
        // class to load.
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        try {
            if (controller == null) {
                // create() runs onCreate once, before any start command or bind reaches the new
                // instance.
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, controller);
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return controller;
    }

    /**
     * Reads from the source tree relative to the working directory, so callers must run from the
     * module directory. A missing file becomes IllegalStateException.
     */
    static byte[] asset(String name) {
        try {
            return Files.readAllBytes(Paths.get("src/main/assets", name));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The class lock makes the null check and the creation one step. Hosts built concurrently
     * still create only one server.
     */
    static synchronized void serve() {
        if (server != null) {
            return;
        }
        try {
            // A backlog of 0 lets the system choose its default queue length.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18856), 0);
        } catch (BindException e) {
            return; // served already by this JVM's other class loader
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        server.createContext("/", Host::handle);
        // A cached pool gives each request its own thread, so a slow, paced response does not hold
        // up the others.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /**
     * Routes by path, and the first matching branch wins. For example, "/Audio427050/episode2.wav"
     * gets the asset when slowEpisodes is false and the 64 paced chunks when it is true.
     */
    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.endsWith("/feed.xml")) {
                // The screen is the first path segment: "/Audio427050/feed.xml" gives
                // "Audio427050". A feed must therefore sit under a screen directory.
                String screen = path.substring(1, path.indexOf('/', 1));
                StringBuilder rss = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>"
                        + screen + " podcast</title><description>Episodes</description>");
                // Two items, each with an enclosure pointing back at this server under the same
                // screen, e.g. BASE + "/Audio427050/episode2.wav". The length attribute is fixed
                // and is not compared with the body served.
                for (int i = 1; i <= 2; i++) {
                    rss.append("<item><title>Episode ").append(i).append("</title><description>Episode ").append(i)
                            .append(revisedNotes ? " revised notes" : " notes").append("</description><enclosure url=\"").append(BASE).append('/').append(screen)
                            .append("/episode").append(i).append(".wav\" type=\"audio/wav\" length=\"8044\"/></item>");
                }
                reply(exchange, 200, "application/rss+xml", rss.append("</channel></rss>").toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.contains("/episode") && !slowEpisodes) {
                // Every episode URL serves the same asset bytes, whatever its screen or number.
                reply(exchange, 200, "audio/wav", asset("Audio427047_track.wav"));
            } else if (path.equals("/7.html")) {
                // A fixed comma-separated line inside the body, the same on every request.
                reply(exchange, 200, "text/html", "<html><body>12,1,30,100,9,128,Live Song</body></html>".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/page.html")) {
                reply(exchange, 200, "text/html", "<html><body>Sign in</body></html>".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/slow.wav") || path.contains("/episode")) {
                exchange.getResponseHeaders().set("Content-Type", "audio/wav");
                // The declared length is 64 × 65536 = 4,194,304 bytes, exactly what the loop
                // writes.
                exchange.sendResponseHeaders(200, 64L * 65536);
                try (OutputStream out = exchange.getResponseBody()) {
                    for (int i = 0; i < 64; i++) {
                        out.write(new byte[65536]);
                        out.flush();
                        Thread.sleep(slowChunkDelayMs);
                    }
                }
            } else if (path.equals("/slow-feed.xml")) {
                exchange.getResponseHeaders().set("Content-Type", "application/rss+xml");
                // A length of 0 sends the body chunked. The body is the rss and channel opening
                // followed by 200 paced spaces, and it ends without closing tags.
                exchange.sendResponseHeaders(200, 0);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel>".getBytes(StandardCharsets.UTF_8));
                    for (int i = 0; i < 200; i++) {
                        out.write(' ');
                        out.flush();
                        Thread.sleep(slowChunkDelayMs);
                    }
                }
            } else if (path.equals("/stream")) {
                // 4096 zero bytes labelled as MPEG audio.
                reply(exchange, 200, "audio/mpeg", new byte[4096]);
            } else {
                reply(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException | InterruptedException e) {
            // A client that disconnects mid-stream, or an interrupted sleep, only closes this
            // exchange; nothing reaches the server's threads.
            exchange.close();
        }
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Starts (creating it first if needed) the service an intent names, as the system would. */
    @SuppressWarnings("unchecked")
    <T extends Service> T start(Intent intent) {
        // Recorded even when the start comes from runServices.
        started.add(intent);
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = controller(intent);
        ShadowService shadow = shadowOf(controller.get());
        // Resets the stop state from an earlier run of this instance. Otherwise runServices would
        // take an old stopSelf as a stop of this new start and destroy the service.
        ReflectionHelpers.setField(shadow, "selfStopped", false);
        ReflectionHelpers.setField(shadow, "stopSelfId", -1);
        // For example, the first start in a Host gets id 1 and the next gets 2, even for a
        // different service.
        int startId = nextStartId++;
        lastStartIds.put(name, startId);
        controller.withIntent(intent).startCommand(0, startId);
        return (T) controller.get();
    }

    /** The running instance of a service, or null. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        // Null if the service was never created or runServices has already destroyed it.
        ServiceController<? extends Service> controller = services.get(type.getName());
        return controller != null ? (T) controller.get() : null;
    }

    /** Starts what the app asked to start and ends the services that stopped themselves. */
    void runServices() {
        // The label lets a binding match jump straight to the next recorded start.
        next:
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            for (Intent binding : bindings) {
                if (binding.filterEquals(intent)) {
                    continue next; // Robolectric lists a bind among the starts; a bind starts nothing
                }
            }
            start(intent);
        }
        // The keys are copied because the loop removes entries while it walks them.
        for (String name : new ArrayList<>(services.keySet())) {
            ServiceController<? extends Service> controller = services.get(name);
            ShadowService shadow = shadowOf(controller.get());
            int stopId = shadow.getStopSelfId();
            // A plain stopSelf() shows as -1 and always ends the service. stopSelf(id) ends it
            // only for the latest start id: after starts 3 and 5, stopSelf(3) keeps the service
            // running.
            if (shadow.isStoppedBySelf() && (stopId == -1 || stopId == lastStartIds.get(name))) {
                services.remove(name);
                controller.destroy();
            }
        }
    }

    /** Runs the main looper and the started services until the condition holds. */
    void waitFor(BooleanSupplier condition) {
        // The deadline is 15 s of wall time, because the servers and workers run on real threads.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Idling first runs main-thread work that may ask for services. Idling again after
            // runServices delivers what the started services posted, such as broadcasts, before
            // the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            runServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                // The short sleep lets the server threads and background work progress between
                // polls.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Collects the local broadcasts with these actions. */
    List<Intent> record(String... actions) {
        // has() locks this list while reading it, so a broadcast added at the same time cannot
        // break its loop.
        final List<Intent> received = Collections.synchronizedList(new ArrayList<Intent>());
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent matches only if the filter holds all of its categories. Adding DEFAULT
        // therefore also admits broadcasts that carry that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is never unregistered. It lives until the next Host clears the broadcast
        // manager.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    static boolean has(List<Intent> received, String action) {
        // Iterating a synchronized list needs its lock held for the whole loop.
        synchronized (received) {
            for (Intent intent : received) {
                if (action.equals(intent.getAction())) {
                    return true;
                }
            }
        }
        return false;
    }
}
