/*
 * Robolectric tests that drive FamilyCallService through Host.Telephony, which passes calls over
 * the in-call binder and records every request the app sends back as text such as "answerCall[1,
 * 0]". Together they cover answering from the screen and rejecting from the notification, the
 * screen through a call's life, the speaker rule and a manual route, the 20-second auto-answer,
 * which call counts as selected, and a refused notification reaching the diagnostics report. A new
 * Telephony is made before each test and clears CallStore's static lists.
 */
package ro.lanlerix.aproape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.telecom.Call;
import android.telecom.CallAudioState;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CallTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Host.Telephony phone;

    @Before
    public void bind() throws Exception {
        phone = new Host.Telephony();
    }

    /**
     * Takes the activity that the service started on the application, checks that it is
     * CallActivity, and builds it from that same intent.
     */
    private Activity screen() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(CallActivity.class, intent).setup().get();
    }

    /**
     * The service posts under one id only, so the first notification is the call notification.
     */
    private Notification notification() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
    }

    @Test
    public void ringingCallIsAnsweredFromTheScreenAndRejectedFromTheNotification() throws Exception {
        // Host turns id "1" into the number 07210001.
        phone.add("1", Call.STATE_RINGING);
        Activity screen = screen();
        assertEquals(View.VISIBLE, Host.view(screen, "Apel primit").getVisibility());
        assertEquals(View.VISIBLE, Host.view(screen, "Respinge").getVisibility());
        assertEquals(View.GONE, Host.view(screen, "Incheie apelul").getVisibility());
        Host.click(screen, "Raspunde");
        // The recorded arguments are call id 1 and video state 0, the audio-only profile.
        assertEquals("answerCall[1, 0]", phone.requests.get(phone.requests.size() - 1));

        // The answer action comes first and reject second, in the order the service adds them.
        Notification.Action[] actions = notification().actions;
        assertEquals("Raspunde", actions[0].title.toString());
        actions[1].actionIntent.send();
        // The broadcast is only delivered after the main looper idles.
        Host.idle();
        assertEquals("rejectCall[1, false, null]", phone.requests.get(phone.requests.size() - 1));
    }

    @Test
    public void activeCallEndsAndTheScreenReopensUntilTheCallIsGone() throws Exception {
        phone.add("1", Call.STATE_DIALING);
        Activity screen = screen();
        assertEquals(View.VISIBLE, Host.view(screen, "Conectare apel").getVisibility());
        // Moving the call to ACTIVE swaps the screen's status text and buttons, and the
        // notification now offers only "Incheie".
        phone.update("1", Call.STATE_ACTIVE);
        assertEquals(View.VISIBLE, Host.view(screen, "Apel in curs").getVisibility());
        assertEquals(View.GONE, Host.view(screen, "Raspunde").getVisibility());
        assertEquals("Incheie", notification().actions[0].title.toString());
        Host.click(screen, "Incheie apelul");
        assertEquals("disconnectCall[1]", phone.requests.get(phone.requests.size() - 1));

        Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.click(home, "Deschide apelul in curs");
        assertEquals(CallActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // Once the call is DISCONNECTED the screen finishes, and the home button that opened it
        // before now starts nothing.
        phone.update("1", Call.STATE_DISCONNECTED);
        assertTrue(screen.isFinishing());
        Host.click(home, "Deschide apelul in curs");
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void speakerFollowsTheSettingUnlessThePersonChose() throws Exception {
        phone.add("1", Call.STATE_RINGING);
        phone.update("1", Call.STATE_ACTIVE);
        // The "speaker" setting is unset here, and it defaults to on.
        assertEquals(CallAudioState.ROUTE_SPEAKER, phone.service.getCallAudioState().getRoute());

        // Marks call 1 as routed by hand, so the hold and resume that follow leave the earpiece in
        // place.
        FamilyCallService.manualRoute(CallAudioState.ROUTE_EARPIECE);
        phone.update("1", Call.STATE_HOLDING);
        phone.update("1", Call.STATE_ACTIVE);
        assertEquals(CallAudioState.ROUTE_EARPIECE, phone.service.getCallAudioState().getRoute());

        // With "speaker" off, the new call 2 going active does not touch the route, so the earlier
        // earpiece stays.
        app.getSharedPreferences("settings", 0).edit().putBoolean("speaker", false).commit();
        phone.add("2", Call.STATE_DIALING);
        phone.update("2", Call.STATE_ACTIVE);
        assertEquals(CallAudioState.ROUTE_EARPIECE, phone.service.getCallAudioState().getRoute());
    }

    @Test
    public void autoAnswerTakesACallStillRingingAfterTwentySecondsUnlessSwitchedOff() throws Exception {
        // "speaker" is off so that the speaker route checked afterward can come only from the
        // fallback.
        app.getSharedPreferences("settings", 0).edit().putBoolean("auto_answer", true)
                .putBoolean("speaker", false).commit();
        phone.add("1", Call.STATE_RINGING);
        // Nineteen seconds is still short of the 20_000 ms delay; the next second reaches it.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
        assertFalse(phone.requests.contains("answerCall[1, 0]"));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(phone.requests.contains("answerCall[1, 0]"));
        assertEquals(CallAudioState.ROUTE_SPEAKER, phone.service.getCallAudioState().getRoute());

        phone.add("2", Call.STATE_RINGING);
        Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Call 2 has a fallback armed, and the test expects that switching auto-answer off from
        // the home screen keeps call 2 from being answered even after 30 s.
        Host.click(home, "Raspunde automat dupa 20 de secunde");
        assertFalse(app.getSharedPreferences("settings", 0).getBoolean("auto_answer", true));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertFalse(phone.requests.contains("answerCall[2, 0]"));
    }

    @Test
    public void selectedPrefersRingingThenActiveThenTheNewestLiveCall() throws Exception {
        // Call 3 is disconnecting and is not picked. Holding call 2 is the newest remaining call,
        // so its number 07210002 is chosen.
        phone.add("1", Call.STATE_DIALING);
        phone.add("2", Call.STATE_HOLDING);
        phone.add("3", Call.STATE_DISCONNECTING);
        assertEquals("07210002", CallStore.number(CallStore.selected()));
        phone.update("1", Call.STATE_ACTIVE);
        assertEquals("07210001", CallStore.number(CallStore.selected()));
        // A ringing call wins over the active call 1.
        phone.add("4", Call.STATE_RINGING);
        assertSame(CallStore.ringing(), CallStore.selected());
        assertEquals("07210004", CallStore.number(CallStore.selected()));
    }

    /**
     * Replaces notification posting with a SecurityException, so showNotification takes its catch
     * branch.
     */
    @Implements(NotificationManager.class)
    public static class RefusingNotifications extends ShadowNotificationManager {
        @Implementation
        @Override
        protected void notify(String tag, int id, Notification notification) {
            throw new SecurityException("notificari blocate");
        }
    }

    @Test
    @Config(shadows = RefusingNotifications.class)
    public void refusedNotificationReachesTheDiagnosticsReport() throws Exception {
        // The ringing call sets off showNotification, whose failure must show up in the report
        // with its heading and the exception message.
        phone.add("1", Call.STATE_RINGING);
        assertTrue(Diagnostics.report(app).contains("Ultima notificare refuzata:"));
        assertTrue(Diagnostics.report(app).contains("notificari blocate"));
    }
}
