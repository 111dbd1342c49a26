/*
 * Builds entries for launchable apps through PackageManager, looks up one package's label or
 * entry, and starts an app by package. all() queries MAIN/LAUNCHER activities, while label() and
 * one() read the application record, each falling back to the package name when no label comes
 * back.
 */
package app.control.launcher;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Lists the apps on this phone the user might want on the home page: every app with a launch entry,
 *  except Control itself. */
public final class InstalledApps {
    private InstalledApps() {}

    public static final class Entry {
        public final String pkg;
        public final String label;
        public final Drawable icon;
        Entry(String pkg, String label, Drawable icon) { this.pkg = pkg; this.label = label; this.icon = icon; }
    }

    /** Apps with a launcher entry, sorted by name. */
    public static List<Entry> all(Context c) {
        PackageManager pm = c.getPackageManager();
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> ris = pm.queryIntentActivities(i, 0);
        List<Entry> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (ResolveInfo ri : ris) {
            String pkg = ri.activityInfo.packageName;
            if (pkg.equals(c.getPackageName())) continue;
            // seen.add returns false for a package already kept, so an app with several launcher
            // activities gives one entry, with the first activity's label and icon.
            if (!seen.add(pkg)) continue;
            CharSequence label = ri.loadLabel(pm);
            out.add(new Entry(pkg, label != null ? label.toString() : pkg, ri.loadIcon(pm)));
        }
        // Collator uses the default locale, so labels are ordered by that language's rules rather
        // than by raw character codes.
        Collator col = Collator.getInstance();
        Collections.sort(out, (a, b) -> col.compare(a.label, b.label));
        return out;
    }

    /** Human label of an installed package, falling back to the package name. */
    public static String label(Context c, String pkg) {
        try {
            PackageManager pm = c.getPackageManager();
            // A package that isn't installed throws here; the catch returns pkg, so this method
            // never returns null.
            ApplicationInfo ai = pm.getApplicationInfo(pkg, 0);
            CharSequence label = pm.getApplicationLabel(ai);
            return label != null ? label.toString() : pkg;
        } catch (Exception e) { return pkg; }
    }

    /** One app by package, or null if it isn't installed. */
    public static Entry one(Context c, String pkg) {
        PackageManager pm = c.getPackageManager();
        try {
            ApplicationInfo ai = pm.getApplicationInfo(pkg, 0);
            CharSequence label = pm.getApplicationLabel(ai);
            // This is the application icon, which can differ from the launcher activity icon that
            // all() loads.
            return new Entry(pkg, label != null ? label.toString() : pkg, pm.getApplicationIcon(pkg));
        } catch (PackageManager.NameNotFoundException e) { return null; }
    }

    public static boolean launch(Context c, String pkg) {
        Intent i = c.getPackageManager().getLaunchIntentForPackage(pkg);
        // Null when the package isn't installed or has no launch entry, and then nothing is
        // started.
        if (i == null) return false;
        // A Context that isn't an Activity needs this flag to start an activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        c.startActivity(i);
        return true;
    }
}
