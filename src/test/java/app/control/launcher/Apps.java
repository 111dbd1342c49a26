/*
 * Installs a fake launchable app into Robolectric's shadowed package manager so launcher tests can
 * list and start it: one package with a label and a solid-color icon, plus a `.Main` activity that
 * answers the launcher intent.
 */
package app.control.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;

/** Test helper: installs a launchable app in the shadowed package manager. */
final class Apps {
    private Apps() {}

    static void install(Context ctx, String pkg, String label) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.nonLocalizedLabel = label;
        shadowOf(ctx.getPackageManager()).installPackage(pi);
        shadowOf(ctx.getPackageManager()).setApplicationIcon(pkg, new ColorDrawable(0xFF336699));
        ActivityInfo ai = shadowOf(ctx.getPackageManager())
                .addActivityIfNotPresent(new ComponentName(pkg, pkg + ".Main"));
        // Pointing the activity at the package's ApplicationInfo keeps the activity's package and
        // label consistent with the installed package when the launcher resolves it.
        ai.applicationInfo = pi.applicationInfo;
        ai.nonLocalizedLabel = label;
        // MAIN with LAUNCHER makes the activity appear in launcher queries; DEFAULT also lets
        // implicit-intent resolution match it.
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(ctx.getPackageManager()).addIntentFilterForActivity(new ComponentName(pkg, ai.name), f);
    }
}
