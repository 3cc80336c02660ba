package ro.lanlerix.aproape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.telecom.Call;
import android.telecom.TelecomManager;

import com.k2fsa.sherpa.onnx.OfflineRecognizer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> home;
    /**
     * Stays null until start() first runs, so tests that never start the service leave it unset.
     */
    private ServiceController<VoiceService> voice;
    /** The loudness of the person's voice at the microphone, 0 for silence. */
    private volatile short loudness = 8_000;

    @Before
    public void microphone() throws Exception {
        // CallStore.calls is static, so calls from an earlier test would otherwise carry over.
        CallStore.calls.clear();
        // Robolectric's AudioRecord asks the audio service whether Android silenced it; this one
        // lists no recordings, so none is silenced.
        ReflectionHelpers.setStaticField(Class.forName("android.media.AudioRecordingMonitorImpl"), "sService",
                Proxy.newProxyInstance(getClass().getClassLoader(),
                        new Class<?>[] { Class.forName("android.media.IAudioService") },
                        (proxy, method, arguments) -> List.of()));
        // Each sample is loudness·sin(time/5), so at 8000 the wave swings between -8000 and 8000
        // with a period of about 31 samples. Because time keeps counting across reads, the wave
        // stays continuous, and setting loudness to 0 gives silence.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private int time;
            @Override public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) data[offset + i] = (short) (loudness * Math.sin(time++ / 5.0));
                return size;
            }
        });
        // Both permissions are granted up front; the refusal test takes the microphone back to
        // check the guard.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        home = Robolectric.buildActivity(MainActivity.class).setup();
        // The voice buttons pressed by the tests are reached from this settings screen.
        Host.click(home.get(), "Setari");
    }

    @After
    public void stop() {
        // The instance check covers tests that never started the service or have already destroyed
        // it.
        if (VoiceService.instance != null) voice.destroy();
    }

    /**
     * Presses a button that must start VoiceService and then drives the service through its
     * lifecycle. The first call creates it, and later calls reuse the same controller with the new
     * intent, so a second press reaches the running instance.
     */
    private void start(String button) {
        Host.click(home.get(), button);
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(VoiceService.class.getName(), intent.getComponent().getClassName());
        voice = voice == null ? Robolectric.buildService(VoiceService.class, intent).create()
                : voice.withIntent(intent);
        voice.startCommand(0, 1);
    }

    @Test
    public void voiceTestSaysWhatItHeardAndWhenItHeardNothing() {
        // This must be set before start() so that the first decoded stream already yields "Alo!".
        OfflineRecognizer.spoken = "Alo!";
        start("Testeaza comanda vocala");
        Host.await(() -> VoiceService.status.startsWith("Am auzit"));
        assertEquals("Am auzit: Alo! - raspuns la apel", VoiceService.status);

        // With a silent microphone, the service reports that it heard nothing.
        loudness = 0;
        start("Testeaza comanda vocala");
        Host.await(() -> VoiceService.status.startsWith("Nu am auzit"));
        // The settings' status lines refresh every second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(Host.textStarting(home.get(), "Telefon implicit")
                .endsWith("Nu am auzit nimic. Incearca din nou."));
    }

    @Test
    public void assistantAnswersOnAloAndRejectsOnNuWhileACallRings() throws Exception {
        Host.Telephony phone = new Host.Telephony();
        shadowOf(app.getSystemService(TelecomManager.class)).setDefaultDialerPackage(app.getPackageName());
        start("Activeaza asistenta vocala");
        // Waiting for the ready status means the assistant is listening before a call rings.
        Host.await(() -> "Asistenta vocala este pregatita.".equals(VoiceService.status));

        OfflineRecognizer.spoken = "Alo";
        phone.add("1", Call.STATE_RINGING);
        // The expected request is answerCall for call "1" with video state 0.
        Host.await(() -> phone.requests.contains("answerCall[1, 0]"));
        // Marking call 1 active leaves call 2 as the only ringing call.
        phone.update("1", Call.STATE_ACTIVE);

        OfflineRecognizer.spoken = "Nu";
        phone.add("2", Call.STATE_RINGING);
        // The rejection carries no text message, hence false and null.
        Host.await(() -> phone.requests.contains("rejectCall[2, false, null]"));
    }

    @Test
    public void withoutTheMicrophoneTheAssistantIsRefused() {
        // Without the microphone, the press only shows a message and starts no service.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        Host.click(home.get(), "Testeaza comanda vocala");
        assertEquals("Permite microfonul si notificarile inainte de activare.", Host.message());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void stopEndsTheAssistant() {
        start("Testeaza comanda vocala");
        Host.click(home.get(), "Opreste asistenta");
        assertEquals(VoiceService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Robolectric records the stop request without destroying the service, so the test
        // destroys it itself and then checks that instance was cleared.
        voice.destroy();
        assertNull(VoiceService.instance);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(Host.textStarting(home.get(), "Telefon implicit").endsWith("Asistenta vocala oprita"));
    }
}
