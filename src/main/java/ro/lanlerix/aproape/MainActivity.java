/*
 * Builds two screens in code, a phone home screen and a settings screen, stacked in one
 * FrameLayout with only one visible at a time. The home screen offers a dial pad, call history,
 * contacts and a way back to the active call. The settings screen requests permissions and the
 * default dialer role, starts or stops the voice service, and stores its toggles in shared
 * preferences. While the activity is resumed, a main-thread Runnable refreshes the status text
 * once a second. Dial pad text, dial pad visibility and the open screen are saved in
 * onSaveInstanceState and read back in onCreate.
 */
package ro.lanlerix.aproape;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.role.RoleManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telecom.TelecomManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

public class MainActivity extends Activity {
    /**
     * Private "settings" preferences; the keys written here are "enabled", "speaker" and
     * "auto_answer".
     */
    private SharedPreferences preferences;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Re-posts itself every 1000 ms so the status lines stay current. onResume starts the loop and
     * onPause removes it, so it does not run while the activity is paused.
     */
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            updateStatus();
            handler.postDelayed(this, 1_000);
        }
    };
    /**
     * Registered with the back dispatcher only while settings are shown, so back returns to the
     * home screen instead of leaving the activity.
     */
    private final OnBackInvokedCallback settingsBack = () -> showSettings(false);

    private TextView status;
    private EditText number;
    private LinearLayout dialPad;
    private ScrollView homeScreen;
    private ScrollView settingsScreen;
    /**
     * Mirrors which ScrollView is visible; showSettings compares against it so the back callback
     * is registered or unregistered once per change.
     */
    private boolean settingsOpen;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        preferences = getSharedPreferences("settings", MODE_PRIVATE);

        FrameLayout root = new FrameLayout(this);
        homeScreen = new ScrollView(this);
        settingsScreen = new ScrollView(this);
        root.addView(homeScreen);
        root.addView(settingsScreen);
        // Settings start hidden; the end of onCreate reopens them if the saved state says so.
        settingsScreen.setVisibility(View.GONE);
        setContentView(root);

        LinearLayout box = Ui.column(this);
        homeScreen.addView(box);
        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        box.addView(header);
        TextView title = Ui.text(this, header, "ALO", 32);
        // Zero width with weight 1 lets the title take the remaining header width and pushes the
        // gear button to the right edge.
        title.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        android.widget.ImageButton gear = new android.widget.ImageButton(this);
        gear.setImageResource(android.R.drawable.ic_menu_preferences);
        gear.setContentDescription("Setari");
        gear.setTooltipText("Setari");
        header.addView(gear, new LinearLayout.LayoutParams(Ui.dp(this, 56), Ui.dp(this, 56)));
        gear.setOnClickListener(view -> showSettings(true));
        addDialPad(box, saved);
        Ui.button(this, box, "Apeluri pierdute", Ui.RED, view -> startActivity(
            new Intent(this, HistoryActivity.class).putExtra("missed", true)));
        Ui.button(this, box, "Istoric apeluri", Ui.GREEN, view -> startActivity(
            new Intent(this, HistoryActivity.class)));
        Ui.button(this, box, "Agenda", Ui.GREEN, view -> showContacts());
        Ui.button(this, box, "Deschide apelul in curs", Ui.GREEN, view -> {
            // Does nothing when CallStore has no selected call.
            if (CallStore.selected() != null) startActivity(CallActivity.screenIntent(this));
        });

        box = Ui.column(this);
        settingsScreen.addView(box);
        Ui.button(this, box, "Inapoi la telefon", Ui.GREEN, view -> showSettings(false));
        Ui.text(this, box, "Setari ALO", 28);
        Ui.text(this, box, "Versiunea 0.4.9", 17);
        status = Ui.text(this, box, "", 19);
        Ui.button(this, box, "Alege ca aplicatie Telefon", Ui.GREEN, view -> {
            // The role is requested only after both notification and calling permission are
            // granted; otherwise the user is asked to grant permissions first.
            if (granted(Manifest.permission.POST_NOTIFICATIONS)
                    && granted(Manifest.permission.CALL_PHONE)) {
                RoleManager role = getSystemService(RoleManager.class);
                // If the dialer role is not available, the click has no effect.
                if (role.isRoleAvailable(RoleManager.ROLE_DIALER)) {
                    startActivityForResult(role.createRequestRoleIntent(RoleManager.ROLE_DIALER), 1);
                }
            } else {
                alert("Acorda mai intai permisiunile si testeaza vocea. Apoi schimbam aplicatia Telefon.");
            }
        });
        Ui.button(this, box, "Permite agenda si microfonul", Ui.GREEN, view ->
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.CALL_PHONE,
                Manifest.permission.POST_NOTIFICATIONS}, 2));
        Ui.button(this, box, "Activeaza asistenta vocala", Ui.GREEN, view -> startVoice(false));
        Ui.button(this, box, "Testeaza comanda vocala", Ui.GREEN, view -> startVoice(true));
        Ui.button(this, box, "Opreste asistenta", Ui.RED, view -> {
            // Clears "enabled" before stopping the service, then refreshes the status at once
            // instead of waiting for the next tick.
            preferences.edit().putBoolean("enabled", false).apply();
            stopService(new Intent(this, VoiceService.class));
            updateStatus();
        });
        Switch speaker = new Switch(this);
        speaker.setText("Difuzor automat la apel");
        speaker.setTextSize(21);
        // Speaker defaults to on when never set, while auto answer below defaults to off.
        speaker.setChecked(preferences.getBoolean("speaker", true));
        speaker.setPadding(0, 16, 0, 16);
        speaker.setOnCheckedChangeListener((control, enabled) ->
            preferences.edit().putBoolean("speaker", enabled).apply());
        box.addView(speaker);
        Switch fallback = new Switch(this);
        fallback.setText("Raspunde automat dupa 20 de secunde");
        fallback.setTextSize(21);
        fallback.setPadding(0, 16, 0, 16);
        fallback.setChecked(preferences.getBoolean("auto_answer", false));
        // A click listener runs after the switch has already flipped. Turning it on is undone at
        // once, and only the dialog's positive button stores true and re-checks it. setChecked
        // does not fire the click listener, so this does not loop. Cancelling leaves both the
        // switch and the preference off.
        fallback.setOnClickListener(control -> {
            // Keep the switch off until the user confirms in the dialog.
            if (fallback.isChecked()) {
                fallback.setChecked(false);
                new AlertDialog.Builder(this).setTitle("Raspuns automat pe difuzor")
                    .setMessage("Apelurile, inclusiv de la numere necunoscute, pot fi preluate "
                        + "automat dupa 20 de secunde. Persoana care suna va putea auzi ce se "
                        + "intampla langa telefon.")
                    .setNegativeButton("Anuleaza", null)
                    .setPositiveButton("Activeaza", (dialog, which) -> {
                        preferences.edit().putBoolean("auto_answer", true).apply();
                        fallback.setChecked(true);
                    })
                    .show();
            } else {
                // Turning off stores false and also cancels any pending fallback answer in
                // FamilyCallService.
                preferences.edit().putBoolean("auto_answer", false).apply();
                FamilyCallService.cancelFallback();
            }
        });
        box.addView(fallback);
        Ui.button(this, box, "Setari baterie", Ui.GREEN, view -> openSettings(
            new Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)));

        Ui.button(this, box, "Descarca actualizarea", Ui.GREEN, view -> {
            // The current time in milliseconds is appended as a query parameter, so each tap opens
            // a distinct URL.
            Uri file = Uri.parse("https://updates.example/aproape-0.4.9/telefon.apk")
                    .buildUpon()
                    .appendQueryParameter("download", Long.toString(System.currentTimeMillis()))
                    .build();
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, file));
            } catch (ActivityNotFoundException missing) {
                alert("Nu am gasit un browser pentru descarcare.");
            }
        });
        Ui.button(this, box, "Diagnostic dupa eroare", Ui.GREEN, view -> alert(Diagnostics.report(this)));
        Ui.text(this, box, "Configurarea se face de un apartinator. Inainte de utilizare verificati comenzile cu telefonul blocat, la distanta obisnuita si dupa repornire. Aplicatia nu este un sistem de urgenta.", 16);
        Ui.text(this, box, "Romana este inclusa in aplicatie. Asteapta Ascult acum, apoi spune Alo ca sa raspunzi sau Nu ca sa respingi. Spune o singura data si asteapta rezultatul. Si alte persoane sau televizorul pot declansa comenzile. Audio este procesat local, fara salvare sau trimitere pe internet.", 16);
        // Runs last, when both screens are built. settingsOpen is still false here, so
        // showSettings goes through and registers the back callback.
        if (saved != null && saved.getBoolean("settings_open")) showSettings(true);
    }

    /**
     * Swaps the visible screen and keeps the back callback registered only while settings show. A
     * call matching the current state returns early, so the same callback is never registered
     * twice or unregistered when absent.
     */
    private void showSettings(boolean visible) {
        if (settingsOpen == visible) return;
        settingsOpen = visible;
        homeScreen.setVisibility(visible ? View.GONE : View.VISIBLE);
        settingsScreen.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT, settingsBack);
        } else {
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(settingsBack);
        }
    }

    @Override
    public void onBackPressed() {
        // Covers back events delivered through onBackPressed instead of the registered callback,
        // with the same order: leave settings first, then the activity.
        if (settingsOpen) showSettings(false);
        else super.onBackPressed();
    }

    /**
     * Builds a toggle button, the number field, a 4x3 key grid and the call and erase actions. All
     * of them except the toggle sit inside dialPad, so one visibility change hides them together.
     */
    private void addDialPad(LinearLayout box, Bundle saved) {
        Ui.button(this, box, "Tastatura de apelare", Ui.GREEN,
            view -> dialPad.setVisibility(
                dialPad.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
        dialPad = new LinearLayout(this);
        dialPad.setOrientation(LinearLayout.VERTICAL);
        box.addView(dialPad);
        number = new EditText(this);
        number.setHint("Numar de telefon");
        number.setTextSize(26);
        number.setInputType(android.text.InputType.TYPE_CLASS_PHONE);
        // Keeps the system keyboard closed; digits come only from the on-screen keys, which edit
        // the field at its cursor.
        number.setShowSoftInputOnFocus(false);
        number.setSingleLine(true);
        dialPad.addView(number);
        Uri called = getIntent().getData();
        // A tel: URI in the launching intent pre-fills the number; any other scheme, or no data,
        // gives an empty string.
        String prefilled = called != null && "tel".equals(called.getScheme())
                ? called.getSchemeSpecificPart() : "";
        // On a fresh start, launching with tel:0721 shows "0721" with the pad open, while no
        // number leaves the pad closed. After recreation, the text and visibility come from the
        // saved Bundle instead.
        number.setText(saved == null ? prefilled : saved.getString("dial_number", ""));
        // Places the cursor at the end so the next key appends.
        number.setSelection(number.length());
        dialPad.setVisibility((saved == null ? !prefilled.isEmpty()
                : saved.getBoolean("dial_open")) ? View.VISIBLE : View.GONE);

        String[] rows = {"123", "456", "789", "*0#"};
        for (String row : rows) {
            LinearLayout line = new LinearLayout(this);
            dialPad.addView(line);
            for (char key : row.toCharArray()) {
                // Each listener captures its own key char. Ui.button adds the key with full-width
                // params, which are replaced below by equal weights so three keys share a row.
                Button button = Ui.button(this, line, String.valueOf(key), Ui.INK,
                    view -> insertDigit(String.valueOf(key)));
                LinearLayout.LayoutParams itemLayout = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                itemLayout.setMargins(Ui.dp(this, 2), 0, Ui.dp(this, 2), Ui.dp(this, 4));
                button.setLayoutParams(itemLayout);
                if (key == '0') {
                    button.setContentDescription("0, tine apasat pentru plus");
                    // Returning true consumes the long press, so the click does not also insert 0.
                    button.setOnLongClickListener(view -> {
                        insertDigit("+");
                        return true;
                    });
                }
            }
        }

        LinearLayout actions = new LinearLayout(this);
        dialPad.addView(actions);
        Button call = Ui.button(this, actions, "Suna", Ui.GREEN, view -> dial());
        Button erase = Ui.button(this, actions, "Sterge", Ui.INK, view -> eraseDigit());
        call.setLayoutParams(new LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        erase.setLayoutParams(new LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // A tap erases one character or the selection; a long press clears the whole number.
        erase.setOnLongClickListener(view -> {
            number.setText("");
            return true;
        });
    }

    /**
     * Replaces the current selection, or inserts at the cursor, and moves the cursor after the
     * digit. A selection offset of -1, meaning no cursor, is treated as 0, so the digit goes at
     * the start.
     */
    private void insertDigit(String digit) {
        int start = Math.max(0, number.getSelectionStart());
        int end = Math.max(0, number.getSelectionEnd());
        // Caps the result at 40 characters, counting the selected text as removed. With 40
        // characters and nothing selected the key is ignored; with 3 selected, 40 - 3 = 37 passes
        // and the result has 38.
        if (number.length() - Math.abs(end - start) >= 40) return;
        // A backwards selection has start after end, so min and max put the offsets in order.
        int from = Math.min(start, end);
        number.getText().replace(from, Math.max(start, end), digit);
        // Math.min keeps the cursor within the text length.
        number.setSelection(Math.min(number.length(), from + digit.length()));
    }

    /**
     * Deletes the selection if there is one, otherwise the character before the cursor. With no
     * cursor (offset -1) or the cursor at 0, nothing changes.
     */
    private void eraseDigit() {
        int start = number.getSelectionStart();
        int end = number.getSelectionEnd();
        if (start < 0 || end < 0) return;
        if (start != end) number.getText().delete(Math.min(start, end), Math.max(start, end));
        else if (start > 0) number.getText().delete(start - 1, start);
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Read back by addDialPad and by the end of onCreate when the activity is recreated.
        out.putString("dial_number", number.getText().toString());
        out.putBoolean("dial_open", dialPad.getVisibility() == View.VISIBLE);
        out.putBoolean("settings_open", settingsOpen);
    }

    private boolean granted(String permission) {
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True only when the telecom default dialer package equals this app's package name.
     */
    private boolean defaultPhone() {
        return getPackageName().equals(getSystemService(TelecomManager.class).getDefaultDialerPackage());
    }

    /**
     * In test mode the service is sent "test" and this app need not be the default dialer.
     * Otherwise the default dialer role is required, enabled=true is stored and "activate" is
     * sent. Both modes need microphone and notification permission, and a test is refused while
     * CallStore holds any call. A RuntimeException from starting the service becomes an alert.
     */
    private void startVoice(boolean test) {
        if (!test && !defaultPhone()) {
            alert("Alege mai intai ALO ca aplicatie Telefon implicita.");
            return;
        }
        if (!(granted(Manifest.permission.RECORD_AUDIO)
                && granted(Manifest.permission.POST_NOTIFICATIONS))) {
            alert("Permite microfonul si notificarile inainte de activare.");
            return;
        }
        if (test && !CallStore.calls.isEmpty()) {
            alert("Inchide apelul inainte de testul vocal.");
            return;
        }
        if (!test) preferences.edit().putBoolean("enabled", true).apply();
        try {
            startForegroundService(new Intent(this, VoiceService.class)
                .setAction(test ? "test" : "activate"));
        } catch (RuntimeException blocked) {
            alert("Asistenta nu a putut porni. Verifica accesul la microfon si setarile de baterie.");
        }
    }

    /**
     * Writes four lines: default dialer, contacts access, microphone access and voice state. The
     * voice line is VoiceService.status when an instance exists. Returns early if the status view
     * does not exist yet.
     */
    private void updateStatus() {
        if (status == null) return;
        status.setText((defaultPhone() ? "Telefon implicit: ALO" : "Telefon implicit: alta aplicatie")
                + "\n" + (granted(Manifest.permission.READ_CONTACTS)
                ? "Agenda: permisa" : "Agenda: fara acces")
                + "\n" + (granted(Manifest.permission.RECORD_AUDIO)
                ? "Microfon: permis" : "Microfon: fara acces")
                + "\n" + (VoiceService.instance == null ? "Asistenta vocala oprita" : VoiceService.status));
    }

    private void dial() {
        String intended = number.getText().toString().trim();
        // After trimming, accepts 2 to 40 characters of digits, +, *, #, spaces, parentheses and
        // hyphens. "+40 (721) 000-000" passes; "5", or anything with a letter, is rejected.
        if (!intended.matches("[+0-9*# ()-]{2,40}")) {
            alert("Verifica numarul de telefon.");
            return;
        }
        // Without CALL_PHONE, the method only requests it and returns; the user taps call again
        // after granting.
        if (!granted(Manifest.permission.CALL_PHONE)) {
            requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 3);
            return;
        }
        new AlertDialog.Builder(this).setTitle("Apelezi " + intended + "?")
            .setNegativeButton("Anuleaza", null)
            .setPositiveButton("Suna", (dialog, button) -> {
                // Checked again on confirm because the permission can be revoked while the dialog
                // is open.
                if (checkSelfPermission(Manifest.permission.CALL_PHONE)
                        != PackageManager.PERMISSION_GRANTED) {
                    alert("Permisiunea de apelare nu mai este activa.");
                    return;
                }
                try {
                    // Uri.fromParts keeps the whole number as the scheme-specific part, so
                    // characters such as # are encoded rather than read as a fragment.
                    getSystemService(TelecomManager.class).placeCall(
                        Uri.fromParts("tel", intended, null), new Bundle());
                } catch (RuntimeException blocked) {
                    alert("Apelul nu a putut fi pornit.");
                }
            }).show();
    }

    private void showContacts() {
        if (!granted(Manifest.permission.READ_CONTACTS)) {
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 4);
            return;
        }
        // Request code 20 is the one onActivityResult matches.
        startActivityForResult(new Intent(this, ContactPickerActivity.class), 20);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Only a successful pick with a "number" extra fills the field. dial then validates it and
        // asks for confirmation, just as for a typed number.
        if (request == 20 && result == RESULT_OK && data != null
                && data.getStringExtra("number") != null) {
            number.setText(data.getStringExtra("number"));
            dial();
        }
    }

    /**
     * Falls back to the general settings screen when the given intent cannot be started;
     * ActivityNotFoundException is a RuntimeException, so it is caught here.
     */
    private void openSettings(Intent intent) {
        try {
            startActivity(intent);
        } catch (RuntimeException missing) {
            startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
        }
    }

    private void alert(String message) {
        new AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton("Am inteles", null).show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts the once-a-second loop; onPause removes every pending post of it.
        handler.post(refresh);
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(refresh);
        super.onPause();
    }
}
