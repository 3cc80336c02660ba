/*
 * Shows the call screen over the lock screen and keeps it lit while it is open. The view is built
 * in code with Ui helpers. Its content is redrawn by refresh, which runs three ways: at creation,
 * whenever CallStore.changed() runs the registered observer, and once a second while the activity
 * is resumed. refresh closes the screen as soon as no call is selected; otherwise it swaps between
 * answer/reject buttons for a ringing call and an end button for any other call. On resume it also
 * tries to restart VoiceService if the saved setting and both permissions allow it.
 */
package ro.lanlerix.aproape;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telecom.Call;
import android.telecom.CallAudioState;
import android.telecom.VideoProfile;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class CallActivity extends Activity {
    private TextView name, state, voice;
    private Button answer, reject, end;
    /**
     * Kept as one field so the exact Runnable added to CallStore.observers in onCreate is the one
     * removed in onDestroy; a new this::refresh need not be equal to it.
     */
    private final Runnable observer = this::refresh;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Re-posts itself every 1000 ms, so once onResume posts it, it keeps refreshing even when
     * CallStore reports no change, until onPause removes it.
     */
    private final Runnable statusRefresh = new Runnable() {
        @Override public void run() {
            refresh();
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * SINGLE_TOP sends a repeat launch to onNewIntent instead of stacking a second screen;
     * NEW_TASK lets non-activity contexts start it.
     */
    static Intent screenIntent(Context context) {
        return new Intent(context, CallActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        setShowWhenLocked(true);
        setTurnScreenOn(true);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        LinearLayout box = Ui.column(this);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(box);
        setContentView(scroll);
        Ui.text(this, box, "ALO", 24);
        name = Ui.text(this, box, "", 32);
        state = Ui.text(this, box, "", 23);
        voice = Ui.text(this, box, "", 19);
        // Answer and reject look up CallStore.ringing() at tap time and do nothing if the call
        // stopped ringing; the voice assistant is silenced before acting.
        answer = Ui.button(this, box, "Raspunde", Ui.GREEN, v -> {
            Call call = CallStore.ringing();
            if (call != null) { VoiceService.silence(); call.answer(VideoProfile.STATE_AUDIO_ONLY); }
        });
        reject = Ui.button(this, box, "Respinge", Ui.RED, v -> {
            Call call = CallStore.ringing();
            if (call != null) { VoiceService.silence(); call.reject(false, null); }
        });
        // Uses selected(), which returns any call that is not ending, so a dialing call can be
        // hung up too.
        end = Ui.button(this, box, "Incheie apelul", Ui.RED, v -> {
            Call call = CallStore.selected();
            if (call != null) call.disconnect();
        });
        Ui.button(this, box, "Porneste difuzorul", Ui.GREEN,
                v -> FamilyCallService.manualRoute(CallAudioState.ROUTE_SPEAKER));
        Ui.button(this, box, "Asculta la telefon", Ui.GREEN,
                v -> FamilyCallService.manualRoute(CallAudioState.ROUTE_EARPIECE));
        CallStore.observers.add(observer);
        refresh();
    }

    /**
     * Each call rebuilds the whole screen from CallStore. For example, a ringing call shows answer
     * and reject plus the voice status; after it becomes active, only end is shown and the voice
     * line says the command microphone is off.
     */
    private void refresh() {
        Call call = CallStore.selected();
        if (call == null) {
            // When this screen started its own task, that task is removed too, so it does not stay
            // in recents after the call.
            if (isTaskRoot()) finishAndRemoveTask(); else finish();
            return;
        }
        boolean incoming = call.getState() == Call.STATE_RINGING;
        name.setText(Contacts.caller(this, CallStore.number(call)));
        state.setText(CallStore.state(call));
        voice.setText(incoming
                ? (VoiceService.instance == null
                    ? "Asistenta vocala nu este activa" : VoiceService.status)
                : "Microfonul pentru comenzi este oprit");
        answer.setVisibility(incoming ? View.VISIBLE : View.GONE);
        reject.setVisibility(incoming ? View.VISIBLE : View.GONE);
        end.setVisibility(incoming ? View.GONE : View.VISIBLE);
    }
    @Override protected void onResume() {
        super.onResume();
        handler.post(statusRefresh);
        // Restart the voice service if it is enabled and allowed but not running.
        SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
        // Start only when the service is not running, the "enabled" setting is true and both
        // microphone and notification permissions are granted.
        if (VoiceService.instance == null && settings.getBoolean("enabled", false)
                && checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                    == android.content.pm.PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            try {
                startForegroundService(new Intent(this, VoiceService.class).setAction("activate"));
            } catch (RuntimeException ignored) { }
        }
    }
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent() return the newest launch; the lock-screen flags are
        // re-applied for that launch.
        setIntent(intent);
        setShowWhenLocked(true);
        setTurnScreenOn(true);
        refresh();
    }
    /**
     * Polling stops while paused; the observer is dropped on destroy so CallStore stops calling
     * into a dead activity.
     */
    @Override protected void onPause() { handler.removeCallbacks(statusRefresh); super.onPause(); }
    @Override protected void onDestroy() { CallStore.observers.remove(observer); super.onDestroy(); }
}
