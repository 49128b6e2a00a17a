/*
 * Queues JSON-encoded commands and runs them one at a time on the BackgroundGeolocation thread
 * pool. enqueue parses each command array into a PendingCommand under the queue lock, then starts
 * processing only if no chain is already in flight; the static queue and running flag are shared
 * by all callers. processNext removes the head and hands it a Callback. Each handler must end by
 * calling onSuccess or onFailure, and both pull the next item, so commands execute strictly in
 * arrival order. When the queue empties the flag resets, so the next enqueue restarts the chain.
 */
package com.dorbefen.locationmanager.command;

import android.content.Context;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.data.SQLQuery;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.TrackingService;
import com.dorbefen.tslocationmanager.Application;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PendingCommand implements Runnable {

    public static final String PREFIX = Application.HFF("");
    private static final String DEFAULT_KEY = Application.HFF("");

    /**
     * Static FIFO shared by every caller, guarded by synchronizing on the list itself;
     * enqueueSingle adds without locking and relies on enqueue already holding this lock.
     */
    private static final List<PendingCommand> queue = new ArrayList<>();
    /**
     * True while a chain of commands is in flight; enqueue's compareAndSet lets only one caller
     * start processNext, and processNext clears it once the queue is empty.
     */
    private static final AtomicBoolean running = new AtomicBoolean(false);

    /**
     * Held weakly so a waiting command does not keep the Context alive; if it has been collected,
     * getContext throws and the command reports failure.
     */
    private WeakReference<Context> contextRef;
    private String action;
    /**
     * Stays null when the array has a single element; handlers that need it reject null through
     * checkArgumentType, except removeGeofences, which substitutes an empty array.
     */
    private Object argument = null;
    private Callback callback;


    /**
     * Parses a command array: the action name, then an optional argument.
     * @param command
     * @throws CommandException
     */
    private PendingCommand(JSONArray command) throws CommandException {
        try {
            // A missing element 0 throws JSONException, which is rethrown as CommandException so
            // enqueueSingle can log and drop the command.
            action = command.getString(0);
            if (command.length() > 1) {
                // Keeps whatever type org.json produced (JSONObject, JSONArray, String, Boolean,
                // Integer...), which handlers later match by exact class.
                argument = command.get(1);
            }
        } catch (JSONException e) {
            throw new CommandException(Application.HFF(""));
        }
    }

    /**
     * Copies each key that is present into the builder; absent keys leave the builder's own
     * defaults, and build() may still throw TSGeofence.Exception, which callers turn into a
     * command failure.
     */
    private static TSGeofence buildGeofence(JSONObject geofenceData) throws TSGeofence.Exception, JSONException {
        TSGeofence.Builder builder = new TSGeofence.Builder();
        if(geofenceData.has(Application.HFF(""))) {
            builder.setIdentifier(geofenceData.getString(Application.HFF("")));
        }
        if (geofenceData.has(Application.HFF(""))) {
            builder.setLatitude(geofenceData.getDouble(Application.HFF("")));
        }
        if (geofenceData.has(Application.HFF(""))) {
            builder.setLongitude(geofenceData.getDouble(Application.HFF("")));
        }
        if (geofenceData.has(Application.HFF(""))) {
            // The JSON double is narrowed to the float the builder takes.
            builder.setRadius((float) geofenceData.getDouble(Application.HFF("")));
        }
        if (geofenceData.has(Application.HFF(""))) {
            // Direct casts require the JSON value to already have that type; any other type throws
            // ClassCastException, a RuntimeException that run() reports as a command failure.
            builder.setNotifyOnEntry((Boolean) geofenceData.get(Application.HFF("")));
        }
        if (geofenceData.has(Application.HFF(""))) {
            builder.setNotifyOnExit((Boolean) geofenceData.get(Application.HFF("")));
        }
        if (geofenceData.has(Application.HFF(""))) {
            builder.setNotifyOnDwell((Boolean) geofenceData.get(Application.HFF("")));
        }
        if (geofenceData.has(Application.HFF(""))) {
            // For example, 5000 is parsed by org.json as Integer and passes this cast, while
            // 5000.0 is a Double and makes it throw.
            builder.setLoiteringDelay((Integer) geofenceData.get(Application.HFF("")));
        }
        if (geofenceData.has(Application.HFF(""))) {
            builder.setExtras(geofenceData.getJSONObject(Application.HFF("")));
        }
        return builder.build();
    }

    /**
     * Queue a command, or an array of commands.
     * @param ctx
     * @param command
     */
    public static void enqueue(Context ctx, JSONArray command) {
        // The lock is held for the whole batch so processNext never sees only part of it.
        synchronized (queue) {
            try {
                Object item = command.get(0);
                // For example, [["a"],["b",true]] is a batch because element 0 is itself an array,
                // while ["a",true] is one command; an empty array makes get(0) throw, so the error
                // is logged and nothing is queued.
                if (item.getClass() == JSONArray.class) {
                    int length = command.length();
                    for (int i = 0; i < length; i++) {
                        // A non-array element throws JSONException and ends the loop, but the
                        // elements already queued stay queued.
                        enqueueSingle(command.getJSONArray(i));
                    }
                } else {
                    enqueueSingle(command);
                }
            } catch (JSONException e) {
                TSLog.logger.error(TSLog.error(Application.HFF("") + e.getMessage()));
            }
        }
        // Runs outside the lock; if a chain is already active, it will reach the new commands by
        // itself.
        if (running.compareAndSet(false, true)) {
            processNext(ctx);
        }
    }

    /**
     * Execute this command on the thread pool.
     * @param ctx
     * @param callback
     */
    private void start(Context ctx, Callback callback) {
        // Both fields are set before execute so run() sees them on the pool thread.
        this.contextRef = new WeakReference<>(ctx);
        this.callback = callback;
        BackgroundGeolocation.getThreadPool().execute(this);
    }

    /**
     * Pull next command from queue and Process it.
     * @param ctx
     */
    private static void processNext(final Context ctx) {
        // Checking for empty and clearing the flag under one lock means an enqueue that adds
        // afterwards sees running false and restarts processing.
        synchronized (queue) {
            if (queue.isEmpty()) {
                running.set(false);
                return;
            }
            PendingCommand cmd = queue.remove(0);
            // Both callbacks recurse into processNext from whatever thread completes the command,
            // while execution of the next command still goes to the pool.
            cmd.start(ctx, new Callback() {
                @Override
                public void onSuccess() {
                    processNext(ctx);
                }
                @Override
                public void onFailure(CommandException e) {
                    // Failures are only logged; the queue carries on with the next command.
                    TSLog.logger.error(TSLog.error(e.toString() + Application.HFF("")), e);
                    processNext(ctx);
                }
            });
        }
    }

    /**
     * Queue a single command array.
     * @param command
     */
    private static void enqueueSingle(JSONArray command) {
        try {
            // A malformed command is logged and dropped, and the rest of a batch still gets
            // queued.
            PendingCommand cmd = new PendingCommand(command);
            queue.add(cmd);
        } catch (CommandException e) {
            TSLog.logger.error(TSLog.error(e.toString()), e);
        }
    }

    /**
     * Ensure the command argument is a specific type.
     * @param type
     * @throws CommandException
     */
    private void checkArgumentType(Class<?> type) throws CommandException {
        // The class must match exactly, so a subclass does not pass, and an Integer argument given
        // where Boolean is expected is rejected.
        if (argument == null) {
            throw new CommandException(action + Application.HFF("") + type + Application.HFF(""));
        } else if (argument.getClass() != type) {
            throw new CommandException(action + Application.HFF("") + type + Application.HFF("") + argument.getClass().toString());
        }
    }

    /**
     * Command thread.
     */
    @Override
    public void run() {
        TSLog.logger.info(Application.HFF("") + action + Application.HFF("") + argument + Application.HFF(""));
        try {
            // Actions match case-insensitively, and the first matching branch handles the command.
            if (action.equalsIgnoreCase(Application.HFF(""))) {
                this.stop();
            } else if (action.equalsIgnoreCase(Application.HFF(""))) {
                this.changeTrackingMode(1);
            } else if (action.equalsIgnoreCase(Application.HFF(""))) {
                this.changeTrackingMode(0);
            } else if (action.equalsIgnoreCase(Application.HFF(""))) {
                this.changePace();
            } else if (action.equalsIgnoreCase(Application.HFF(""))) {
                this.updateConfig();
            } else if (action.equalsIgnoreCase(Application.HFF(""))) {
                this.addGeofence();
            } else if (action.equalsIgnoreCase(Application.HFF(""))) {
                this.addGeofences();
            } else if (action.equalsIgnoreCase(Application.HFF(""))) {
                this.removeGeofence();
            } else if (action.equalsIgnoreCase(Application.HFF(""))) {
                this.removeGeofences();
            } else if (action.equalsIgnoreCase(Application.HFF(""))) {
                this.uploadLog();
            } else if (action.equalsIgnoreCase(Application.HFF(""))) {
                this.destroyLog();
            } else {
                // An unknown action still reports failure so the queue advances instead of
                // stalling.
                callback.onFailure(new CommandException(Application.HFF("") + action));
            }
        } catch (CommandException e) {
            callback.onFailure(e);
        } catch (RuntimeException e) {
            // A handler that fails unexpectedly still reports, so the queue goes on.
            callback.onFailure(new CommandException(e.toString()));
        }
    }

    /**
     * Stops tracking.
     * @throws CommandException
     */
    private void stop() throws CommandException {
        // Completion is reported only when the asynchronous stop callback fires, which keeps the
        // next command waiting until then.
        Context ctx = getContext();
        BackgroundGeolocation.getInstance(ctx).stop(new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onFailure(String error) {
                callback.onFailure(new CommandException(error));
            }
        });
    }
    /**
     * Starts tracking in the given tracking mode.
     * @param trackingMode
     * @throws CommandException
     */
    private void changeTrackingMode(final int trackingMode) throws CommandException {
        Context context = getContext();
        TSConfig config = TSConfig.getInstance(context);
        boolean isEnabled = config.getEnabled();
        // Computed before setTrackingMode overwrites the stored mode, since afterwards the
        // comparison would always be false.
        boolean isModeChanged = config.getTrackingMode() != trackingMode;
        config.setTrackingMode(trackingMode);

        // This local shadows the callback field, hence PendingCommand.this.callback; success is
        // reported when the first location arrives.
        TSLocationCallback callback = new TSLocationCallback() {
            @Override
            public void onLocation(TSLocation location) {
                PendingCommand.this.callback.onSuccess();
            }

            @Override
            public void onError(Integer errorCode) {
                PendingCommand.this.callback.onFailure(new CommandException(errorCode.toString()));
            }
        };

        // If we're already running in one mode and changing to another mode, we must [re]start the service in new mode.
        if ((isModeChanged) && (isEnabled)) {
            TrackingService.changeTrackingMode(context, trackingMode, callback);
        } else {
            TrackingService.start(context, callback);
        }
    }

    /**
     * Changes the moving state when it differs from the current one.
     * @throws CommandException
     */
    private void changePace() throws CommandException {
        checkArgumentType(Boolean.class);

        Context context = getContext();
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(context);
        TSConfig config = TSConfig.getInstance(context);
        boolean isMoving = (Boolean) argument;

        // When the state already matches, success is reported at once without calling changePace.
        if (config.getIsMoving() != isMoving) {
            bgGeo.changePace(isMoving, new TSCallback() {
                @Override
                public void onSuccess() {
                    callback.onSuccess();
                }

                @Override
                public void onFailure(String error) {
                    callback.onSuccess();
                }
            });
        } else {
            callback.onSuccess();
        }
    }

    /**
     * Adds a single geofence.
     * @throws CommandException
     */
    private void addGeofence() throws CommandException {
        // A wrong or missing argument throws here, before any work, and run() reports it.
        checkArgumentType(JSONObject.class);

        try {
            JSONObject geofenceData = (JSONObject) argument;
            BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(getContext());
            TSGeofence geofence = buildGeofence(geofenceData);
            // addGeofence returns without a callback, so success is reported right after the call.
            bgGeo.addGeofence(geofence);
            this.callback.onSuccess();
        } catch (JSONException | TSGeofence.Exception e) {
            this.callback.onFailure(new CommandException(e.getMessage()));
        }
    }

    /**
     * Adds a list of geofences.
     * @throws CommandException
     */
    private void addGeofences() throws CommandException {
        checkArgumentType(JSONArray.class);

        JSONArray geofencesData = (JSONArray) argument;
        List<TSGeofence> geofences = new ArrayList<>();
        int length = geofencesData.length();
        try {
            // Every entry is built before anything is added, so one bad entry fails the whole
            // command and no geofence is added.
            for (int i=0;i<length;i++) {
                TSGeofence geofence = buildGeofence(geofencesData.getJSONObject(i));
                geofences.add(geofence);
            }
        } catch (JSONException | TSGeofence.Exception e) {
            this.callback.onFailure(new CommandException(e.getMessage()));
            return;
        }
        // The whole list goes in one call, and its callback decides the command's outcome.
        BackgroundGeolocation.getInstance(getContext()).addGeofences(geofences, new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
            @Override
            public void onFailure(String error) {
                callback.onFailure(new CommandException(error));
            }
        });
    }

    /**
     * Removes a geofence by identifier.
     * @throws CommandException
     */
    private void removeGeofence() throws CommandException {
        checkArgumentType(String.class);
        Context ctx = getContext();
        String identifier = String.valueOf(argument);

        BackgroundGeolocation.getInstance(ctx).removeGeofence(identifier, new TSCallback() {
            @Override
            public void onSuccess() { callback.onSuccess(); }
            @Override
            public void onFailure(String error) { callback.onSuccess(); }
        });
    }

    /**
     * Removes the geofences with the given identifiers.
     * @throws CommandException
     */
    private void removeGeofences() throws CommandException {
        // A missing argument is treated as an empty identifier list rather than rejected.
        if (argument == null) { argument = new JSONArray(); }
        checkArgumentType(JSONArray.class);
        List<String> identifiers = new ArrayList<>();
        try {
            JSONArray jsonArray = (JSONArray) argument;
            int length = jsonArray.length();
            for (int i=0; i<length; i++) {
                // toString turns each element into an identifier, for example the number 7 becomes
                // "7".
                identifiers.add(jsonArray.get(i).toString());
            }
        } catch (JSONException e) {
            // Thrown to run(), which reports it through the callback.
            throw new CommandException(e.getMessage());
        }

        BackgroundGeolocation.getInstance(getContext()).removeGeofences(identifiers, new TSCallback() {
            @Override
            public void onSuccess() { callback.onSuccess(); }
            @Override
            public void onFailure(String error) { callback.onSuccess(); }
        });
    }

    /**
     * Applies a config update.
     * @throws CommandException
     */
    private void updateConfig() throws CommandException {
        checkArgumentType(JSONObject.class);
        JSONObject params = (JSONObject) argument;
        TSConfig config = TSConfig.getInstance(getContext());
        // Success is reported as soon as the update returns, with no asynchronous confirmation.
        config.updateWithJSONObject(params);
        callback.onSuccess();
    }

    /**
     * Uploads the log to the given url.
     */
    private void uploadLog() throws CommandException {
        checkArgumentType(String.class);
        String url = String.valueOf(argument);
        // The url is the command argument, and the upload callback decides the outcome.
        TSLog.uploadLog(getContext(), url, SQLQuery.create(), new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onFailure(String error) {
                callback.onFailure(new CommandException(error));
            }
        });
    }
    /**
     * Destroys the log.
     */
    private void destroyLog() throws CommandException {
        Context ctx = getContext();
        BackgroundGeolocation.getInstance(ctx).destroyLog(new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onFailure(String error) {
                callback.onFailure(new CommandException(error));
            }
        });
    }

    /**
     * Called inside each handler so a collected Context surfaces as a CommandException that run()
     * reports.
     */
    private Context getContext() throws CommandException {
        Context ctx = contextRef.get();
        if (ctx == null) {
            throw new CommandException(Application.HFF(""));
        }
        return ctx;
    }

    /**
     * Every handler must call exactly one of these once, because each call advances the queue.
     */
    interface Callback {
        void onSuccess();
        void onFailure(CommandException error);
    }

    /**
     * The message is kept in its own field and super() gets none, so getMessage() returns null;
     * toString is what the logging here prints.
     */
    static class CommandException extends Exception {
        private String message;

        CommandException(String message) {
            super();
            this.message = message;
        }

        @Override
        public String toString() {
            return Application.HFF("") + message;
        }
    }
}
