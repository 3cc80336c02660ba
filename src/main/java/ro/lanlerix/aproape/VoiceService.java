package ro.lanlerix.aproape;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.telecom.Call;
import android.telecom.VideoProfile;

/** Runs LocalVoice in the foreground: a one-time test, or "Alo"/"Nu" while a call rings. */
public class VoiceService extends Service {
    static volatile VoiceService instance;
    static volatile String status = "Asistenta vocala oprita";
    private static final String READY = "Asistenta vocala este pregatita.";
    private final Runnable observer = this::follow;
    private LocalVoice voice;
    private boolean ready;
    /** A test asked for before the model was ready. */
    private boolean testPending;
    /** The assistant was activated, so it listens whenever a call rings. */
    private boolean assistant;
    private boolean listening;

    /** Stops the listening under way, so a tap and a voice command do not both act. */
    static void silence() {
        VoiceService service = instance;
        if (service != null && service.voice != null) service.voice.cancel();
    }

    @Override public IBinder onBind(Intent intent) {
        return null;
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        instance = this;
        NotificationManager notifications = getSystemService(NotificationManager.class);
        notifications.createNotificationChannel(new NotificationChannel(
                "voice", "Asistenta vocala", NotificationManager.IMPORTANCE_LOW));
        startForeground(2, new Notification.Builder(this, "voice")
                .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setContentTitle("ALO")
                .setContentText("Asistenta vocala asculta doar cand suna telefonul.")
                .setOngoing(true).build());
        if ("test".equals(intent.getAction())) testPending = true;
        else assistant = true;
        if (voice == null) {
            CallStore.observers.add(observer);
            voice = new LocalVoice(this);
            status = "Se incarca modelul vocal...";
            voice.prepare(() -> {
                ready = true;
                status = READY;
                run();
            }, error -> status = error);
        } else if (ready) {
            run();
        }
        // Not restarted by the system with no intent: the call screen restarts an enabled assistant.
        return START_NOT_STICKY;
    }

    private void run() {
        if (testPending) {
            testPending = false;
            listening = false;
            voice.listen(new Heard() {
                @Override public void result(String value) {
                    status = value.isBlank() ? "Nu am auzit nimic. Incearca din nou."
                            : heard(value, VoiceCommand.parse(value, Float.NaN));
                }
            }, false);
        } else {
            follow();
        }
    }

    /** Listens while a call rings and stops when the ringing ends. */
    private void follow() {
        boolean ringing = CallStore.ringing() != null;
        if (ringing && assistant && ready && !listening) {
            listening = true;
            voice.listen(new Heard() {
                @Override public void result(String value) {
                    Call call = CallStore.ringing();
                    VoiceCommand.Action action = VoiceCommand.parse(value, Float.NaN);
                    if (call == null || action == VoiceCommand.Action.NONE) return;
                    status = heard(value, action);
                    if (action == VoiceCommand.Action.ANSWER) call.answer(VideoProfile.STATE_AUDIO_ONLY);
                    else call.reject(false, null);
                }
            }, true);
        } else if (!ringing && listening) {
            listening = false;
            voice.cancel();
            status = READY;
        }
    }

    private static String heard(String text, VoiceCommand.Action action) {
        return "Am auzit: " + text.trim() + " - " + (action == VoiceCommand.Action.ANSWER ? "raspuns la apel"
                : action == VoiceCommand.Action.REJECT ? "respingere apel" : "nu este o comanda");
    }

    /** LocalVoice's state and error texts go to status as they are. */
    private abstract static class Heard implements LocalVoice.Listener {
        @Override public void state(String value) { status = value; }
        @Override public void error(String value) { status = value; }
    }

    @Override public void onDestroy() {
        CallStore.observers.remove(observer);
        if (voice != null) voice.close();
        instance = null;
        status = "Asistenta vocala oprita";
        super.onDestroy();
    }
}
