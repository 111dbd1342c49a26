package app.control.launcher;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/** Device admin: lock the phone for real, and the wipe that the two-step SMS command asks for. */
public final class AdminControl {
    private AdminControl() {}

    /** The admin component the system activates; its policies are in res/xml/device_admin.xml. */
    public static class Receiver extends DeviceAdminReceiver {
        @Override public void onEnabled(Context context, Intent intent) {
            OwnLog.log(context, "Device admin", "Device admin turned on");
        }

        @Override public void onDisabled(Context context, Intent intent) {
            OwnLog.log(context, "Device admin", "Device admin turned off");
        }
    }

    static ComponentName component(Context ctx) {
        return new ComponentName(ctx, Receiver.class);
    }

    private static DevicePolicyManager dpm(Context ctx) {
        return (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    public static boolean isActive(Context ctx) {
        DevicePolicyManager dpm = dpm(ctx);
        return dpm != null && dpm.isAdminActive(component(ctx));
    }

    public static void deactivate(Context ctx) {
        DevicePolicyManager dpm = dpm(ctx);
        if (dpm != null) dpm.removeActiveAdmin(component(ctx));
    }

    /** The system screen that asks the user to turn admin on. */
    public static Intent activationIntent(Context ctx) {
        return new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
                .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, component(ctx))
                .putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                        "Lets Control lock this phone, and erase it only through the two-step WIPE DEVICE text command.");
    }

    /** Locks the screen now; audited with who asked. */
    public static void lockNow(Context ctx, String origin, String detail) {
        String result;
        try {
            dpm(ctx).lockNow();
            result = "Phone locked";
        } catch (Exception e) {
            result = "Refused/failed: " + e.getMessage();
        }
        SmsControl.logDetailed(ctx, origin, "", "LOCK", "This phone", detail, result);
        OwnLog.log(ctx, "Device admin", "Lock now (" + origin + "): " + result);
    }

    /** Erases the phone. Only the confirmed WIPE DEVICE text command calls this. */
    static void wipeDevice(Context ctx) {
        dpm(ctx).wipeData(0);
    }
}
