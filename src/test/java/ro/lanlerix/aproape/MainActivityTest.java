/*
 * Robolectric tests of the home screen and its settings. They cover which buttons show, typing and
 * erasing on the dial pad and its 40-character cap, the number check, permission request and
 * confirmation before a call, tel: intents from other apps, Agenda through the contact picker, and
 * the settings actions for the Phone role, battery and update link. They also cover back and
 * recreation, the auto-answer confirmation dialog, and the diagnostics report of exit reasons and
 * the last Java crash. Every test starts from a freshly set-up activity through one controller.
 */
package ro.lanlerix.aproape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.app.role.RoleManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.telecom.TelecomManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivityManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept as a field so the settings test can recreate the same activity.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private Activity home = controller.get();

    private EditText number() {
        // Goes from the "1" key up two parents to the pad's container, whose first child is taken
        // as the number field.
        return (EditText) ((ViewGroup) Host.view(home, "1").getParent().getParent()).getChildAt(0);
    }

    private String title() {
        return shadowOf(Host.dialog()).getTitle().toString();
    }

    @Test
    public void homeScreenShowsTitleGearAndButtons() {
        // "Setari" is the gear, found by its content description.
        for (String text : new String[] { "ALO", "Setari", "Tastatura de apelare", "Apeluri pierdute",
                "Istoric apeluri", "Agenda", "Deschide apelul in curs" }) {
            assertTrue(text, Host.view(home, text).isShown());
        }
        assertFalse(Host.view(home, "Suna").isShown());
    }

    @Test
    public void dialPadTypesErasesAndCapsTheNumber() {
        Host.click(home, "Tastatura de apelare");
        Host.click(home, "1");
        Host.click(home, "#");
        // A long press on "0" types "+", giving "1#+" after "1" and "#".
        assertTrue(Host.view(home, "0").performLongClick());
        assertEquals("1#+", number().getText().toString());
        Host.click(home, "Sterge");
        assertEquals("1#", number().getText().toString());
        assertTrue(Host.view(home, "Sterge").performLongClick());
        assertEquals("", number().getText().toString());

        // With 40 characters and the cursor at the end, one more digit leaves the length at 40.
        number().setText("0123456789012345678901234567890123456789");
        number().setSelection(40);
        Host.click(home, "5");
        assertEquals(40, number().length());
        // A selection is replaced: the first three characters become "5", giving "53456789..."
        // with 38 characters.
        number().setSelection(0, 3);
        Host.click(home, "5");
        assertEquals("53456789", number().getText().toString().substring(0, 8));
    }

    @Test
    public void sunaChecksTheNumberAsksForThePermissionThenConfirmsAndPlacesTheCall() {
        Host.click(home, "Tastatura de apelare");
        // A lone "0" fails the number check and only shows the message.
        Host.click(home, "0");
        Host.click(home, "Suna");
        assertEquals("Verifica numarul de telefon.", Host.message());

        // Spaces, a dash and "#" pass the check; without CALL_PHONE the first tap asks for it.
        number().setText("021 555-12#");
        Host.click(home, "Suna");
        assertEquals(Manifest.permission.CALL_PHONE,
                shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        Host.click(home, "Suna");
        assertEquals("Apelezi 021 555-12#?", title());
        // Confirming places the call through TelecomManager with the typed text unchanged as the
        // tel address.
        Host.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(Uri.fromParts("tel", "021 555-12#", null),
                shadowOf(app.getSystemService(TelecomManager.class)).getLastOutgoingCall().address);
    }

    @Test
    public void telUriFromAnotherAppOpensTheFilledPad() {
        // The manifest must route ACTION_DIAL with a tel: URI to MainActivity, which fills the pad
        // and shows it.
        Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:021"));
        assertEquals(MainActivity.class.getName(),
                app.getPackageManager().resolveActivity(dial, 0).activityInfo.name);
        home = Robolectric.buildActivity(MainActivity.class, dial).setup().get();
        assertEquals("021", number().getText().toString());
        assertTrue(number().isShown());
    }

    @Test
    public void agendaAsksForContactsThenAPickGoesToTheConfirmation() {
        Host.PhoneData.install();
        Host.PhoneData.contact("Ion", "0722222222");
        Host.PhoneData.contact("Ana", "0721111111");
        // A contact whose number is blank is expected to be left out, which gives 2 results, not
        // 3.
        Host.PhoneData.contact("Fara numar", " ");
        Host.click(home, "Agenda");
        assertEquals(Manifest.permission.READ_CONTACTS,
                shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE);
        Host.click(home, "Agenda");
        ShadowActivity.IntentForResult asked = shadowOf(home).getNextStartedActivityForResult();
        Activity picker = Robolectric.buildActivity(ContactPickerActivity.class, asked.intent).setup().get();
        // The picker searches off the main thread, so the test waits for its count.
        Host.await(() -> Host.view(picker, "2 rezultate") != null);
        ViewGroup box = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        ListView list = (ListView) box.getChildAt(3);
        assertEquals("Ana\n0721111111", list.getItemAtPosition(0));

        ((EditText) box.getChildAt(1)).setText("Ion");
        // Moves the main-looper clock 200 ms so that work posted with a delay after typing can
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Host.await(() -> Host.view(picker, "1 rezultate") != null);
        list.performItemClick(null, 0, 0);
        assertTrue(picker.isFinishing());

        // Passes the picker's result back to home, which has to open the call confirmation for
        // Ion's number.
        shadowOf(home).receiveResult(asked.intent, shadowOf(picker).getResultCode(),
                shadowOf(picker).getResultIntent());
        assertEquals("Apelezi 0722222222?", title());
    }

    @Test
    public void settingsOpenFromTheGearAndCloseOnBackKeepingTheScreenAcrossRecreation() throws Exception {
        Host.click(home, "Setari");
        assertTrue(Host.view(home, "Setari ALO").isShown());
        // Without any grants the status lists each missing access, and the voice service is shown
        // as stopped.
        assertEquals("Telefon implicit: alta aplicatie\nAgenda: fara acces\nMicrofon: fara acces\n"
                + "Asistenta vocala oprita", Host.textStarting(home, "Telefon implicit"));
        // Asking for the Phone role before the permissions gives this message and no role request.
        Host.click(home, "Alege ca aplicatie Telefon");
        assertEquals("Acorda mai intai permisiunile si testeaza vocea. Apoi schimbam aplicatia Telefon.",
                Host.message());

        // With notifications and calls granted and the dialer role available, the tap starts the
        // system role request.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.CALL_PHONE);
        shadowOf(app.getSystemService(RoleManager.class)).addAvailableRole(RoleManager.ROLE_DIALER);
        Host.click(home, "Alege ca aplicatie Telefon");
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, shadowOf(home).getNextStartedActivity().getAction());
        Host.click(home, "Setari baterie");
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
                shadowOf(home).getNextStartedActivity().getAction());
        Host.click(home, "Descarca actualizarea");
        Uri update = shadowOf(home).getNextStartedActivity().getData();
        assertEquals("https", update.getScheme());
        // The link names the release that this installation is, never an older one.
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        // The download path includes this installation's versionName, for example
        // "/aproape-<version>/telefon.apk".
        assertEquals("/aproape-" + version + "/telefon.apk", update.getPath());

        // Back closes the settings screen and brings back the home buttons.
        home.onBackPressed();
        assertFalse(Host.view(home, "Setari ALO").isShown());
        assertTrue(Host.view(home, "Agenda").isShown());

        // The typed digit and the open settings screen must both survive recreation, and back must
        // then return to the pad still holding "7".
        Host.click(home, "Tastatura de apelare");
        Host.click(home, "7");
        Host.click(home, "Setari");
        home = controller.recreate().get();
        assertTrue(Host.view(home, "Setari ALO").isShown());
        home.onBackPressed();
        assertEquals("7", number().getText().toString());
        assertTrue(number().isShown());
    }

    @Test
    public void autoAnswerStaysOffUntilTheDialogIsConfirmed() {
        Host.click(home, "Setari");
        Switch fallback = (Switch) Host.view(home, "Raspunde automat dupa 20 de secunde");
        // Tapping the switch only opens a dialog; the switch stays off until the positive button
        // is pressed, and the negative button leaves "auto_answer" false.
        Host.click(home, "Raspunde automat dupa 20 de secunde");
        assertFalse(fallback.isChecked());
        Host.dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertFalse(app.getSharedPreferences("settings", 0).getBoolean("auto_answer", false));

        Host.click(home, "Raspunde automat dupa 20 de secunde");
        Host.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(fallback.isChecked());
        assertTrue(app.getSharedPreferences("settings", 0).getBoolean("auto_answer", false));
    }

    @Test
    public void diagnosticsShowsExitReasonsAndTheLastJavaCrash() {
        // A fake ANR exit with status 3 must show up in the report as "Aplicatia nu a raspuns; cod
        // 3".
        shadowOf(app.getSystemService(ActivityManager.class)).addApplicationExitInfo(
                ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
                        .setProcessName(app.getPackageName()).setReason(ApplicationExitInfo.REASON_ANR)
                        .setStatus(3).setTimestamp(1_000).build());
        // The default handler is swapped for a stub, the application installs its own handler on
        // top of it, and that handler is called with an IllegalStateException. The finally block
        // restores the original handler for the other tests.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        try {
            // The application's handler chains to the one before it; a harmless one stands there.
            Thread.setDefaultUncaughtExceptionHandler((thread, error) -> { });
            app.onCreate();
            Thread.getDefaultUncaughtExceptionHandler()
                    .uncaughtException(Thread.currentThread(), new IllegalStateException());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        Host.click(home, "Setari");
        Host.click(home, "Diagnostic dupa eroare");
        String report = Host.message();
        // The report lists exit reasons and the class name of the last crash.
        assertTrue(report, report.contains("Aplicatia nu a raspuns; cod 3"));
        assertTrue(report, report.contains("Ultima eroare Java:\nIllegalStateException\n"));
    }
}
