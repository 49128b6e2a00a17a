/*
 * Decides whether a plugin may run, and runs plugins by reflection. isPluginAvailable reads an
 * event setting from TSConfig and maps it to a plugin name. checkPlugin then compares a signature
 * from the app's manifest metadata with a digest of that name and the package name, and retries
 * once with the package's last segment removed when that segment is in KNOWN_SUFFIXES. If the
 * check fails, a flag bit read from ApplicationInfo can still make the plugin available.
 * invokePluginsFor maps event ids to class names and calls each class.
 */
package com.dorbefen.locationmanager.plugin;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Verifies and invokes plugins registered for events.
 */
public class PluginLoader {

    public static final int PLUGIN_EVENT                      = 1;

    private static final String PLUGIN_KEY                  = Application.HFF("");
    private static final String PLUGIN_TAG                  = Application.HFF("");
    private static final String LOG_TAG                     = Application.HFF("");

    /**
     * Once true, isPluginAvailable returns true at once; while false, every call repeats the
     * check.
     */
    private Boolean loaded = false;
    /**
     * Null means not yet computed; after the first isApplicationFlagSet call it keeps that result,
     * including a false caused by an exception.
     */
    private Boolean applicationFlagSet = null;

    private static PluginLoader instance;

    /**
     * Maps event ids to the class names that invokePluginsFor loads; only PLUGIN_EVENT is added,
     * so any other id yields null.
     */
    private static final Map<Integer, String> pluginClassNames = new HashMap<Integer, String>();

    static {
        pluginClassNames.put(PLUGIN_EVENT, Application.HFF(""));
    }
    /**
     * Final package-name segments that checkPlugin may drop to make a second signature attempt.
     */
    private static final List<String> KNOWN_SUFFIXES = Arrays.asList(
        Application.HFF(""), Application.HFF(""), Application.HFF(""), Application.HFF(""),
                Application.HFF(""), Application.HFF(""), Application.HFF("")
    );

    /**
     * The unlocked null test is only a fast path; createInstance repeats it under the class lock,
     * so concurrent first calls get one object.
     */
    public static PluginLoader getInstance() {
        if (instance == null) {
            instance = createInstance();
        }
        return instance;
    }

    /**
     * Returns null when the package lookup fails, when there is no metadata bundle or when the key
     * is absent; callers treat null as "no signature".
     */
    private String getMetaDataString(Context context, String name) {
        try {
            ApplicationInfo applicationInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (applicationInfo.metaData == null) {
                return null;
            }
            String value = applicationInfo.metaData.getString(name);

            if (value == null) {
                return null;
            }
            return value;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Puts the separator only between items, so ["a","b","c"] with "/" gives "a/b/c" and an empty
     * list gives "".
     */
    private static String join(List<String> list, String separator) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String item : list) {
            if (first) {
                first = false;
            } else {
                sb.append(separator);
            }
            sb.append(item);
        }
        return sb.toString();
    }

    private void logError(String key, String packageName) {
        TSLog.logger.error(TSLog.error(key + Application.HFF("") + packageName));
    }

    /**
     * Hashes a string built from the key, the package name and fixed pieces, then compares the
     * formatted digest with the signature, ignoring case; a missing algorithm or any later
     * exception gives false.
     */
    private boolean checkSignature(String packageName, String key, String signature) {
        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance(Application.HFF(""));
        } catch (Exception e) {
            logError(Application.HFF("") + key, packageName);
            return false;
        }
        try {
            byte[] digest = messageDigest.digest((key + Application.HFF("") + packageName + Application.HFF("") + Application.HFF("")).getBytes(Application.HFF("")));
            // BigInteger with signum 1 reads the digest as a non-negative number; the width is two
            // characters per byte, for example 64 for a 32-byte digest.
            String token = String.format(Application.HFF("") + (digest.length * 2) + Application.HFF(""), new BigInteger(1, digest));
            if (token.equalsIgnoreCase(signature)) {
                return true;
            }
        } catch (Exception e) {
            TSLog.logger.error(TSLog.error(Application.HFF("")));
        }
        return false;
    }

    private synchronized static PluginLoader createInstance() {
        if (instance == null) {
            instance = new PluginLoader();
        }
        return instance;
    }

    /**
     * The exceptions shown are only logged, so a missing class or method never reaches the caller.
     */
    private void invokePlugin(Context context, String className) {
        try {
            // Call a static method taking a Context, then a no-arg method on its result.
            Class<?> pluginClazz = Class.forName(className);
            Method contextMethod = pluginClazz.getMethod(Application.HFF(""), Context.class);
            Method noArgMethod = pluginClazz.getMethod(Application.HFF(""));
            // The static method is called with the class as its ignored receiver; the no-argument
            // method then runs on the object it returns.
            noArgMethod.invoke(contextMethod.invoke(pluginClazz, context));
        } catch (ClassNotFoundException e) {
            Log.e(Application.HFF(""), e.toString());
        } catch (NoSuchMethodException e) {
            Log.e(Application.HFF(""), e.toString());
        } catch (IllegalAccessException e) {
            Log.e(Application.HFF(""), e.toString());
        } catch (InvocationTargetException e) {
            Log.e(Application.HFF(""), e.toString());
        } catch (Exception e) {
            Log.e(Application.HFF(""), e.toString());
        }
    }

    /**
     * Tests one ApplicationInfo flag bit whose constant is looked up by name through reflection;
     * getInt ignores its argument because the constant is static.
     */
    private boolean isApplicationFlagSet(Context context) {
        if (applicationFlagSet != null) { return applicationFlagSet; }

        String packageName = context.getPackageName();
        Boolean result;
        try {
            Field flagField = ApplicationInfo.class
                    .getDeclaredField(Application.HFF(""));
            int flags = context.getPackageManager()
                    .getApplicationInfo(packageName, 0).flags;
            // The result is true when that bit is set in the installed package's flags.
            result = (flags & flagField.getInt(flagField)) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            result = false;
        } catch (NoSuchFieldException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            result = false;
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            result = false;
        }
        applicationFlagSet = result;
        return applicationFlagSet;
    }

    /**
     * Fails when the metadata has no entry under the plugin name; otherwise tries the full package
     * name first.
     */
    private boolean checkPlugin(Context context, String pluginName) {
        String packageName = context.getPackageName();
        String signature = getMetaDataString(context, pluginName);

        if (signature == null) {
            logError(Application.HFF("") + pluginName, Application.HFF("") + pluginName + Application.HFF(""));
            return false;
        }

        try {
            if (checkSignature(packageName, pluginName, signature)) {
                return true;
            }
            // For segments A, B and C where C is a known suffix, the second attempt uses A and B
            // rejoined with the same separator.
            String[] parts = packageName.split(Application.HFF(""));
            String last = parts[parts.length -1];
            if (KNOWN_SUFFIXES.contains(last)) {
                // Strip off last part.
                packageName = join(Arrays.asList(Arrays.copyOf(parts, parts.length - 1)), Application.HFF(""));
                if (checkSignature(packageName, pluginName, signature)) {
                    return true;
                }
            }
        } catch (Exception e) {
            TSLog.logger.error(TSLog.error(Application.HFF("")));
        }
        // The logged package name is the last one tried, so it is the shortened name when a suffix
        // was dropped.
        logError(Application.HFF("") + pluginName, packageName);
        return false;
    }

    /**
     * Stores a new setting and then checks again; if loaded is already true, isPluginAvailable
     * returns without looking at that setting.
     */
    public void handlePluginEvent(final Context context, int eventId) {
        if (eventId == PLUGIN_EVENT) {
            TSConfig.getInstance(context).setPluginForEvent(PLUGIN_EVENT, Application.HFF(""));
            // Re-evaluate plugin availability.
            isPluginAvailable(context);
        }
    }

    /**
     * Invokes the plugin registered for each event id in the given object.
     */
    public void invokePluginsFor(Context context, JSONObject pluginEvents) {
        // Each key is an event name whose value should be an event id.
        Iterator<String> plugins = pluginEvents.keys();
        while (plugins.hasNext()) {
            String eventName = plugins.next();
            try {
                // A value that cannot be read as an int throws JSONException; that entry is logged
                // and skipped, and the loop goes on.
                Integer eventId = pluginEvents.getInt(eventName);
                // An unmapped id gives a null class name; the failure this causes inside
                // invokePlugin is caught and logged there.
                String className = pluginClassNames.get(eventId);
                invokePlugin(context, className);
            } catch (JSONException e) {
                TSLog.logger.debug(e.getMessage(), e);
                e.printStackTrace();
            }
        }
    }

    public boolean isPluginAvailable(Context context) {
        if (!loaded) {
            // A setting of zero or less skips the signature check and leaves only the flag
            // fallback.
            int setting = TSConfig.getInstance(context).getPluginForEvent(Application.HFF(""));
            String className = null;
            if (setting > 0) {
                if (setting == PLUGIN_EVENT) {
                    className = Application.HFF("");
                }
                if (className != null) {
                    loaded = checkPlugin(context, className);
                }
            }
            // The flag fallback is tried only after the signature check has failed or been
            // skipped, and its result is cached separately.
            if (!loaded && isApplicationFlagSet(context)) {
                loaded = true;
            }
        }
        return loaded;
    }
}
