/*
 * Static helpers for the HOME role. isHeld uses RoleManager on API 29+ when the role is available,
 * and otherwise compares the package of the resolved default home activity with this app's
 * package. request returns early when isHeld is true. Otherwise it launches the role request for a
 * result, or the home settings screen when the role API cannot be used.
 */
package app.control.launcher;

import android.app.Activity;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

/**
 * The HOME role: checks whether this app is the default launcher, and
 * {@link #request} asks the system to make it so (RoleManager on 29+, the
 * HOME_SETTINGS screen as a fallback).
 */
public final class HomeRole {

    private HomeRole() {}

    public static boolean isHeld(Context ctx) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            RoleManager rm = (RoleManager) ctx.getSystemService(Context.ROLE_SERVICE);
            // On API 29+ with the role unavailable, control falls through to the resolve check
            // below.
            if (rm != null && rm.isRoleAvailable(RoleManager.ROLE_HOME)) {
                return rm.isRoleHeld(RoleManager.ROLE_HOME);
            }
        }
        try {
            Intent resolve = new Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_HOME);
            ResolveInfo info = ctx.getPackageManager()
                    .resolveActivity(resolve, PackageManager.MATCH_DEFAULT_ONLY);
            return info != null && info.activityInfo != null
                    && ctx.getPackageName().equals(info.activityInfo.packageName);
        } catch (Exception e) {
            return false;
        }
    }

    public static void request(Activity act, int requestCode) {
        if (isHeld(act)) {
            Toast.makeText(act, "Control is already your home app.",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            RoleManager rm = (RoleManager) act.getSystemService(Context.ROLE_SERVICE);
            if (rm != null && rm.isRoleAvailable(RoleManager.ROLE_HOME)) {
                // The outcome goes to the caller's onActivityResult under requestCode; nothing
                // here reads it.
                act.startActivityForResult(
                        rm.createRequestRoleIntent(RoleManager.ROLE_HOME),
                        requestCode);
                return;
            }
        }
        try {
            act.startActivity(new Intent(Settings.ACTION_HOME_SETTINGS));
        } catch (Exception e) {
            Toast.makeText(act, "Open Settings → Apps → Default apps → Home app",
                    Toast.LENGTH_LONG).show();
        }
    }
}
