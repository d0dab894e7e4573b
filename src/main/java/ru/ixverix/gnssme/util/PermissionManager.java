/*
 * Static helpers that pick the runtime permissions the app needs on the running Android version,
 * check whether they are granted, and build an intent to a system settings screen where the user
 * can grant them. makeSystemIntent tests each candidate screen with isIntentSupported and uses
 * getPackage to address the app details page. locationNotified is a process-wide flag that these
 * methods neither read nor write.
 */
package ru.ixverix.gnssme.util;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import java.util.concurrent.atomic.AtomicBoolean;

/** Permission management. */
public abstract class PermissionManager {
    public static final AtomicBoolean locationNotified = new AtomicBoolean();

    /**
     * Falls back to the package part of the context's class name when getPackageName is empty. For
     * example, a class "a.b.Main" yields "a.b", while a class with no canonical name or no package
     * yields "".
     */
    public static @NonNull String getPackage(@NonNull Context context) {
        String result = context.getPackageName();
        if (result.isEmpty()) {
            String klass = context.getClass().getCanonicalName();
            if (klass == null)
                klass = "";
            int p = klass.lastIndexOf('.');
            if (p >= 0)
                result = klass.substring(0, p);
        }
        return result;
    }

    /**
     * From API 33 the list adds POST_NOTIFICATIONS to the three location permissions.
     */
    public static @NonNull String[] getRequiredPermissions() {
        if (Build.VERSION.SDK_INT >= 33)
            return new String[]{
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_MOCK_LOCATION,
                    Manifest.permission.POST_NOTIFICATIONS
            };
        return new String[]{
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_MOCK_LOCATION
        };
    }

    /**
     * Requires coarse and fine location, plus notifications only from API 33; mock location is not
     * checked here.
     */
    public static boolean haveAllPermissions(@NonNull Context context) {
        return (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) &&
                (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED) &&
                ((Build.VERSION.SDK_INT < 33) || (ActivityCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
                        PackageManager.PERMISSION_GRANTED));
    }

    public static boolean isIntentSupported(@NonNull Context context, @NonNull Intent intent) {
        PackageManager pm = context.getPackageManager();
        // API 33 added the ResolveInfoFlags overload, so older levels use the int form. A non-null
        // result means some activity can handle the intent.
        return (Build.VERSION.SDK_INT < 33) ? (pm.resolveActivity(intent, 0) != null) : (pm.resolveActivity(intent, PackageManager.ResolveInfoFlags.of(0)) != null);
    }

    /** Get an intent for showing the settings activity, or null if not available. */
    public static @Nullable Intent makeSystemIntent(@NonNull Context context, @NonNull String intentAction) {

        // Tries the requested action, then security settings, then this app's details page, and
        // keeps the first that resolves.
        Intent result = new Intent(intentAction);
        if (!isIntentSupported(context, result)) {
            result = new Intent(android.provider.Settings.ACTION_SECURITY_SETTINGS);
            if (!isIntentSupported(context, result)) {
                result = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                String package_ = getPackage(context);
                // With an empty package name, the details intent carries no data and is returned
                // without a further resolve check.
                if (!package_.isEmpty()) {
                    result.setData(Uri.fromParts("package", package_, null));
                    if (!isIntentSupported(context, result))
                        result = null;
                }
            }
        }
        // NEW_TASK lets callers start the intent from a non-activity context, and the second flag
        // keeps the screen out of the recents list.
        if (result != null) {
            result.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            result.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        }
        return result;
    }
}
