/*
 * Drives the location library end to end under Robolectric against a real local HTTP server. setUp
 * registers an EventBus subscriber that records TSLocation and GeofenceEvent posts. It also points
 * the config's url at a server that stores each request body and answers with the status field.
 * Tests act through events, broadcasts, commands and the public API. They then check the recorded
 * events, the LocationDAO rows, the posted JSON, wake locks, logcat errors and toasts. await polls
 * for work done on other threads, while idling the main looper flushes work posted there.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.command.PendingCommand;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.event.GetCurrentPositionEvent;
import com.dorbefen.locationmanager.event.PersistEvent;
import com.dorbefen.locationmanager.event.StartEvent;
import com.dorbefen.locationmanager.geofence.GeofenceBroadcastReceiver;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.license.LicenseChecker;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.plugin.PluginLoader;
import com.dorbefen.locationmanager.settings.SettingsManager;
import com.google.android.gms.common.internal.safeparcel.SafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.Geofence;
import com.sun.net.httpserver.HttpServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import team.trainyour.trainurteam.AppTestBase;

/** The location library, called the way its users call it. */
public class LocationLibraryTest extends AppTestBase {
    private Application app;
    private TSConfig config;
    /**
     * Copy-on-write lists, because the subscriber and the server handler add from other threads
     * while the test reads.
     */
    private final List<Object> events = new CopyOnWriteArrayList<>();
    private final List<String> posted = new CopyOnWriteArrayList<>();
    private HttpServer server;
    /**
     * The status the server answers with; a test changes it between syncs to make one post fail
     * and the next succeed.
     */
    private int status = 200;

    /**
     * An inner class, so its handlers add to this test's events list.
     */
    public class Subscriber {
        @Subscribe
        public void onLocation(TSLocation location) {
            events.add(location);
        }

        @Subscribe
        public void onGeofence(GeofenceEvent event) {
            events.add(event);
        }
    }

    /**
     * Its handler does nothing. The test expects that, with no plugin available, merely having a
     * PersistEvent subscriber registered keeps locations out of LocationDAO.
     */
    public static class PersistPlugin {
        @Subscribe
        public void onPersist(PersistEvent event) {
        }
    }

    private final Subscriber subscriber = new Subscriber();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        config = TSConfig.getInstance(app);
        EventBus.getDefault().register(subscriber);
        // Port 0 lets the system pick a free port; the url below reads the real one from
        // getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/locations", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                in.transferTo(body);
                posted.add(body.toString(StandardCharsets.UTF_8));
            }
            // -1 sends the headers with no response body.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        // Every test starts with the url pointing at this server's /locations path.
        config.updateWithJSONObject(new JSONObject()
                .put("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/locations"));
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(subscriber);
        // stop(0) closes at once, without waiting for open exchanges.
        server.stop(0);
    }

    private static Location location(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 100 times at 50 ms, about five seconds, then asserts once more, so a timeout
        // fails the test.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static boolean loggedError(String text) {
        // ShadowLog collects logcat output, which includes TSLog's logcat entries.
        return ShadowLog.getLogs().stream().anyMatch(log -> log.type == Log.ERROR && log.msg.contains(text));
    }

    private <T> List<T> events(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Object event : events) {
            if (type.isInstance(event)) {
                found.add(type.cast(event));
            }
        }
        return found;
    }

    private List<LocationModel> stored() {
        return LocationDAO.getInstance(app).all();
    }

    /**
     * A radius is set because build refuses a geofence without one, as
     * geofenceWithoutRadiusIsRefused expects.
     */
    private static TSGeofence geofence(String identifier) throws TSGeofence.Exception {
        return new TSGeofence.Builder().setIdentifier(identifier).setLatitude(52.52).setLongitude(13.40)
                .setRadius(200f).build();
    }

    /** Plays Google Play services: a transition of the given geofences sent to the library's receiver. */
    private void transition(int transition, String... identifiers) throws Exception {
        ArrayList<byte[]> geofences = new ArrayList<>();
        for (String identifier : identifiers) {
            // Each geofence is turned into bytes, the form the geofence_list extra carries.
            geofences.add(SafeParcelableSerializer.serializeToBytes((SafeParcelable) geofence(identifier).toGeofence()));
        }
        app.sendBroadcast(new Intent(app, GeofenceBroadcastReceiver.class)
                .putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", geofences)
                .putExtra("com.google.android.location.intent.extra.triggering_location", location(52.52, 13.40)));
        // Idling runs the receiver's onReceive and any work it posts to the main looper before the
        // test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void runDelayedTasks() {
        // Moves the main looper's clock on by two seconds, running tasks posted with delays up to
        // that long, such as releasing a transition's wake lock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void startRecordsPersistsAndPostsLocations() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Creating the event is what starts tracking, and config shows enabled straight away.
        new StartEvent(app);
        assertTrue(config.getEnabled());
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // One simulated fix, delivered when the main looper is idled.
        shadowOf(lm).simulateLocation(location(48.1, 11.5));
        shadowOf(Looper.getMainLooper()).idle();

        List<TSLocation> locations = events(TSLocation.class);
        // Exactly one TSLocation event and one stored row, which share the same uuid.
        assertEquals(1, locations.size());
        assertEquals(48.1, locations.get(0).toJson().getJSONObject("coords").getDouble("latitude"), 0);
        assertEquals(1, stored().size());
        assertEquals(locations.get(0).toJson().getString("uuid"), stored().get(0).json.getString("uuid"));
    }

    @Test
    public void getCurrentPositionRecordsTheLatestLocation() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // No simulated update and no idling: the last known fix is expected to be recorded while
        // the event is being built.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(40.4, -3.7));
        new GetCurrentPositionEvent(app);

        assertEquals(1, events(TSLocation.class).size());
        assertEquals(-3.7, stored().get(0).json.getJSONObject("coords").getDouble("longitude"), 0);
    }

    @Test
    public void knownGeofenceTransitionIsPostedPersistedSyncedAndTheTaskStopped() throws Exception {
        // Registers "office", so the transition below matches a known geofence.
        BackgroundGeolocation.getInstance(app).addGeofence(geofence("office"));
        // With autoSync on, the stored location is posted to the server and then deleted.
        config.updateWithJSONObject(new JSONObject().put("autoSync", true));
        transition(Geofence.GEOFENCE_TRANSITION_ENTER, "office");

        assertEquals(1, events(TSLocation.class).size());
        GeofenceEvent event = events(GeofenceEvent.class).get(0);
        assertEquals("office", event.geofence.identifier);
        assertEquals(Geofence.GEOFENCE_TRANSITION_ENTER, event.transition);
        // The sync runs off the test thread, so await waits for the row to go and the body to
        // arrive.
        await(() -> stored().isEmpty() && !posted.isEmpty());
        // The body has the form {"location":[...]}, with the transition's location first.
        JSONArray synced = new JSONObject(posted.get(0)).getJSONArray("location");
        assertEquals(event.getLocation().toJson().getString("uuid"), synced.getJSONObject(0).getString("uuid"));
        runDelayedTasks();
        // The wake lock taken for the transition must be released once the delayed tasks have run.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void unknownGeofenceIsLoggedAndPersistsNothing() throws Exception {
        // "nowhere" was never added.
        transition(Geofence.GEOFENCE_TRANSITION_EXIT, "nowhere");

        // A TSLocation is still posted for the triggering location, but there is no GeofenceEvent
        // and no stored row.
        assertEquals(1, events(TSLocation.class).size());
        assertTrue(events(GeofenceEvent.class).isEmpty());
        assertTrue(stored().isEmpty());
        assertTrue(loggedError("nowhere"));
        // The wake lock for this transition stays held until the delayed tasks run.
        PowerManager.WakeLock task = ShadowPowerManager.getLatestWakeLock();
        assertTrue(task.isHeld());
        runDelayedTasks();
        assertFalse(task.isHeld());
    }

    @Test
    public void persistSubscriberWithoutAvailablePluginKeepsLocationsOut() throws Exception {
        PersistPlugin plugin = new PersistPlugin();
        EventBus.getDefault().register(plugin);
        try {
            // The geofence is written only to GeofenceDAO, and that is enough for the receiver to
            // recognise "gym".
            GeofenceDAO.getInstance(app).create(geofence("gym"));
            transition(Geofence.GEOFENCE_TRANSITION_DWELL, "gym");
            assertEquals(1, events(GeofenceEvent.class).size());
            assertTrue(stored().isEmpty());
        } finally {
            // EventBus.getDefault() is shared, so the plugin must be unregistered before later
            // tests run.
            EventBus.getDefault().unregister(plugin);
        }
    }

    @Test
    public void syncDeletesAcceptedRecordsAndKeepsRefusedOnes() throws Exception {
        // One row with longitude 2 is stored directly, with no event.
        LocationDAO.getInstance(app).persist(new TSLocation(app, location(1, 2), null));
        List<Object> results = new CopyOnWriteArrayList<>();
        TSSyncCallback callback = new TSSyncCallback() {
            @Override
            public void onSuccess(List<LocationModel> records) {
                results.add(records);
            }

            @Override
            public void onFailure(String error) {
                results.add(error);
            }
        };
        // A 500 answer must fail the sync with "HTTP status 500" and keep the row.
        status = 500;
        BackgroundGeolocation.getInstance(app).sync(callback);
        await(() -> results.size() == 1);
        assertEquals("HTTP status 500", results.get(0));
        assertEquals(1, stored().size());

        // With 200, onSuccess gets the one record, the row is deleted, and the second body, at
        // index 1, carries longitude 2.
        status = 200;
        BackgroundGeolocation.getInstance(app).sync(callback);
        await(() -> results.size() == 2);
        assertEquals(1, ((List<?>) results.get(1)).size());
        assertTrue(stored().isEmpty());
        assertEquals(2, new JSONObject(posted.get(1)).getJSONArray("location").getJSONObject(0)
                .getJSONObject("coords").getDouble("longitude"), 0);
    }

    @Test
    public void geofencesAreStoredAndRemoved() throws Exception {
        BackgroundGeolocation geolocation = BackgroundGeolocation.getInstance(app);
        GeofenceDAO dao = GeofenceDAO.getInstance(app);
        // Three geofences added in one call, each with the helper's 200 m radius.
        geolocation.addGeofences(List.of(geofence("a"), geofence("b"), geofence("c")), null);
        assertEquals(200f, dao.find("a").radius, 0);
        geolocation.removeGeofence("a", null);
        assertNull(dao.find("a"));
        assertEquals("b", dao.find("b").identifier);
        // An empty list removes every remaining geofence, here b and c.
        geolocation.removeGeofences(List.of(), null);
        assertNull(dao.find("b"));
        assertNull(dao.find("c"));
    }

    @Test(expected = TSGeofence.Exception.class)
    public void geofenceWithoutRadiusIsRefused() throws Exception {
        // No radius is set, so build must throw.
        new TSGeofence.Builder().setIdentifier("x").setLatitude(1).setLongitude(2).build();
    }

    @Test
    public void commandsRunInOrderAndAnUnknownOneDoesNotStopTheQueue() throws Exception {
        config.setEnabled(true);
        // The queue holds an unknown "jump" command followed by a "" command. The test expects the
        // queue to go past "jump", log it as an error and end with tracking disabled.
        PendingCommand.enqueue(app, new JSONArray().put(new JSONArray().put("jump")).put(new JSONArray().put("")));
        await(() -> !config.getEnabled());
        assertTrue(loggedError("jump"));

        config.setEnabled(true);
        // Here the entry is a bare string, not a nested array, and it is expected to disable
        // tracking as well.
        PendingCommand.enqueue(app, new JSONArray().put(""));
        await(() -> !config.getEnabled());
    }

    @Test
    public void pluginLoaderFindsNoPlugin() throws Exception {
        PluginLoader loader = PluginLoader.getInstance();
        // With no plugin class found, PLUGIN_EVENT is expected to become the config's plugin for
        // "". isPluginAvailable stays false, and invoking plugins logs a ClassNotFoundException.
        loader.handlePluginEvent(app, PluginLoader.PLUGIN_EVENT);
        assertEquals(PluginLoader.PLUGIN_EVENT, config.getPluginForEvent(""));
        assertFalse(loader.isPluginAvailable(app));
        loader.invokePluginsFor(app, new JSONObject().put("location", PluginLoader.PLUGIN_EVENT));
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.type == Log.ERROR
                && log.msg.contains("ClassNotFoundException")));
    }

    @Test
    public void licenceCheckRefusesWithoutKeyAndShowsTheError() {
        // With no licence key, isLicensed returns false and posts one toast to the main looper.
        // verify posts a second, and the licence name stays empty.
        assertFalse(LicenseChecker.isLicensed(app));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowToast.shownToastCount());
        LicenseChecker.verify(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("", LicenseChecker.getLicenseName());
    }

    @Test
    public void settingsGiveNoLocationAccessWithoutLicence() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        config.setEnabled(true);
        // Even with the permission granted and tracking enabled, hasLocationAccess is expected to
        // be false. ensureServiceRunning is expected to register no location listener, and
        // settings are expected to stay unloaded.
        assertFalse(SettingsManager.hasLocationAccess(app));
        SettingsManager.ensureServiceRunning(app);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        assertFalse(SettingsManager.hasLoaded());
    }
}
