/*
 * Acts as the telecom in-call service: it keeps the shared call list in CallStore in step with
 * added and removed calls, puts one callback on every call, and refreshes a single ongoing
 * notification about the selected call after every change. When a call arrives ringing and
 * "auto_answer" is on, a 20-second fallback is posted on the main handler; it answers audio-only
 * and turns on the speaker only if that call still rings. The static running field lets
 * manualRoute and cancelFallback reach the live instance, and both do nothing before onCreate or
 * after onDestroy.
 */
package ro.lanlerix.aproape;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.telecom.Call;
import android.telecom.CallAudioState;
import android.telecom.InCallService;
import android.telecom.VideoProfile;

import java.text.DateFormat;
import java.util.Date;

/** The in-call service of ALO as the default Phone app: keeps CallStore and the call's screen. */
public class FamilyCallService extends InCallService {
    /**
     * One notification id for notify and cancel, so each refresh replaces the same call
     * notification.
     */
    private static final int NOTIFICATION = 1;
    /**
     * Set in onCreate and cleared in onDestroy; the static helpers copy it into a local and return
     * early when it is null.
     */
    private static FamilyCallService running;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** The ringing call that auto-answer will take, null when none is pending. */
    private Call waiting;
    /** The call whose route the person chose on the call screen; the speaker setting leaves it. */
    private Call routedByHand;
    /**
     * The state is checked again when the delay ends, because the call may have been answered or
     * rejected in the meantime; waiting is cleared in both cases.
     */
    private final Runnable fallback = () -> {
        if (waiting != null && waiting.getState() == Call.STATE_RINGING) {
            waiting.answer(VideoProfile.STATE_AUDIO_ONLY);
            // The speaker is forced here whatever the "speaker" setting says; the auto-answer test
            // turns that setting off and still expects ROUTE_SPEAKER.
            setAudioRoute(CallAudioState.ROUTE_SPEAKER);
        }
        waiting = null;
    };
    private final Call.Callback callback = new Call.Callback() {
        @Override public void onStateChanged(Call call, int state) {
            // Any move of the awaited call out of RINGING, such as an answer on the screen,
            // disarms the pending auto-answer.
            if (state != Call.STATE_RINGING && call == waiting) cancelFallback();
            // This runs on every entry into ACTIVE, including a return from hold. A missing
            // "speaker" key counts as true.
            if (state == Call.STATE_ACTIVE && call != routedByHand
                    && settings().getBoolean("speaker", true)) {
                setAudioRoute(CallAudioState.ROUTE_SPEAKER);
            }
            CallStore.changed();
            showNotification();
        }
    };

    /**
     * Remembers the selected call as routed by hand, so later ACTIVE transitions of that call keep
     * this route; for example, earpiece survives hold and resume.
     */
    static void manualRoute(int route) {
        FamilyCallService service = running;
        if (service == null) return;
        service.routedByHand = CallStore.selected();
        service.setAudioRoute(route);
    }

    /**
     * Removes the pending fallback and forgets the awaited call; when nothing is pending it only
     * clears waiting.
     */
    static void cancelFallback() {
        FamilyCallService service = running;
        if (service == null) return;
        service.handler.removeCallbacks(service.fallback);
        service.waiting = null;
    }

    @Override public void onCreate() {
        super.onCreate();
        running = this;
        // The "calls" channel has to exist before showNotification builds on it.
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                "calls", "Apeluri", NotificationManager.IMPORTANCE_HIGH));
    }

    @Override public void onCallAdded(Call call) {
        CallStore.calls.add(call);
        call.registerCallback(callback);
        // Only a call that is already ringing when it is added arms auto-answer; an outgoing call
        // never does.
        if (call.getState() == Call.STATE_RINGING && settings().getBoolean("auto_answer", false)) {
            // Any earlier wait is dropped first, so only the newest ringing call is answered: with
            // call 1 ringing at 0 s and call 2 at 10 s, call 2 is answered at 30 s and call 1
            // never is.
            cancelFallback();
            waiting = call;
            handler.postDelayed(fallback, 20_000);
        }
        CallStore.changed();
        showNotification();
        // The call screen is opened for every added call, incoming or outgoing.
        startActivity(CallActivity.screenIntent(this));
    }

    @Override public void onCallRemoved(Call call) {
        call.unregisterCallback(callback);
        CallStore.calls.remove(call);
        // If the removed call was still being waited on, its fallback is removed so it cannot
        // answer a stale call.
        if (call == waiting) cancelFallback();
        if (call == routedByHand) routedByHand = null;
        CallStore.changed();
        showNotification();
    }

    @Override public void onDestroy() {
        cancelFallback();
        running = null;
        super.onDestroy();
    }

    /**
     * The preferences are read again on every event, so a changed switch applies from the next
     * call event onward.
     */
    private SharedPreferences settings() {
        return getSharedPreferences("settings", MODE_PRIVATE);
    }

    private void showNotification() {
        NotificationManager notifications = getSystemService(NotificationManager.class);
        Call call = CallStore.selected();
        // With no selected call left, for example after the last removal, the notification is
        // withdrawn instead of being rebuilt.
        if (call == null) {
            notifications.cancel(NOTIFICATION);
            return;
        }
        boolean ringing = call.getState() == Call.STATE_RINGING;
        Notification.Builder builder = new Notification.Builder(this, "calls")
                .setSmallIcon(android.R.drawable.sym_action_call)
                .setContentTitle(Contacts.caller(this, CallStore.number(call)))
                .setContentText(CallStore.state(call))
                .setCategory(Notification.CATEGORY_CALL)
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, CallActivity.screenIntent(this),
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        // A ringing call gets answer and reject actions in that order, and any other state gets
        // only end. Each action has its own intent action and request code.
        if (ringing) {
            builder.addAction(action("Raspunde", "answer", 1)).addAction(action("Respinge", "reject", 2));
        } else {
            builder.addAction(action("Incheie", "end", 3));
        }
        // The test shadow makes notify throw a SecurityException; its text and the time are saved
        // under "notification" in the "diagnostics" preferences.
        try {
            notifications.notify(NOTIFICATION, builder.build());
        } catch (RuntimeException refused) {
            // Kept for "Diagnostic dupa eroare", since a refused call notification leaves no other trace.
            getSharedPreferences("diagnostics", MODE_PRIVATE).edit().putString("notification",
                    DateFormat.getDateTimeInstance().format(new Date()) + "\n" + refused).apply();
        }
    }

    /**
     * Builds an icon-less button whose immutable broadcast carries the command as the intent
     * action to CallActionReceiver.
     */
    private Notification.Action action(String label, String command, int request) {
        Intent intent = new Intent(this, CallActionReceiver.class).setAction(command);
        return new Notification.Action.Builder(null, label, PendingIntent.getBroadcast(
                this, request, intent, PendingIntent.FLAG_IMMUTABLE)).build();
    }
}
