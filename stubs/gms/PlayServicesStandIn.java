/*
 * Stand-in for Google Play services' push registration, a device service that Robolectric lacks.
 * Installed into a Robolectric application, it makes Play services present: the registration
 * intent (com.google.android.c2dm.intent.REGISTER to com.google.android.gms) resolves, and
 * answerRequests() answers each request the app started with the REGISTRATION broadcast a device
 * sends, carrying a registration id derived from the app's package and the sender id (or the
 * error INVALID_SENDER without a sender). Robolectric records started services without running
 * them, so the test or host calls answerRequests() once the app has asked.
 */
package gms;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.robolectric.Shadows;

public class PlayServicesStandIn {
    public static final String ACTION_REGISTER = "com.google.android.c2dm.intent.REGISTER";
    public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String GMS_PACKAGE = "com.google.android.gms";

    /**
     * Registers the registration service in Robolectric's package manager and grants the send
     * permission that Play services holds, so its replies pass the receiver's permission.
     */
    public static void install(Application application) {
        ComponentName service = new ComponentName(GMS_PACKAGE, PlayServicesStandIn.class.getName());
        Shadows.shadowOf(application.getPackageManager()).addServiceIfNotPresent(service);
        Shadows.shadowOf(application.getPackageManager()).addIntentFilterForService(service, new IntentFilter(ACTION_REGISTER));
        Shadows.shadowOf(application).grantPermissions("com.google.android.c2dm.permission.SEND");
    }

    /**
     * Takes the services the app has started since the last call from Robolectric's record and
     * answers the registration requests among them. Returns the number answered.
     */
    public static int answerRequests(Application application) {
        int answered = 0;
        Intent request;
        while ((request = Shadows.shadowOf(application).getNextStartedService()) != null) {
            if (!ACTION_REGISTER.equals(request.getAction()) || !GMS_PACKAGE.equals(request.getPackage())) {
                continue;
            }
            PendingIntent app = request.getParcelableExtra("app");
            if (app == null) {
                continue;
            }
            String packageName = app.getCreatorPackage();
            String sender = request.getStringExtra("sender");
            Intent reply = new Intent(ACTION_REGISTRATION).setPackage(packageName).addCategory(packageName);
            if (sender == null || sender.isEmpty()) {
                reply.putExtra("error", "INVALID_SENDER");
            } else {
                reply.putExtra("registration_id", registrationId(packageName, sender));
            }
            application.sendBroadcast(reply);
            answered++;
        }
        return answered;
    }

    /**
     * The same app and sender always get the same id, as on a device that keeps its registration.
     */
    public static String registrationId(String packageName, String sender) {
        return "stand-in-" + UUID.nameUUIDFromBytes((packageName + "/" + sender).getBytes(StandardCharsets.UTF_8));
    }
}
