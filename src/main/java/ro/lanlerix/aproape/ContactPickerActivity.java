/*
 * Builds a search field, a status line and a list, then loads contacts at once. Each keystroke
 * clears the list and schedules a single load 200 ms later. load reads matching phone rows on a
 * one-thread executor and posts the labels back to the main thread. Each run takes a ticket from
 * generation, and its results are shown only if no newer change has bumped that counter. Tapping a
 * row returns that row's number under the extra "number" with RESULT_OK.
 */
package ro.lanlerix.aproape;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Searches the device address book off the main thread and returns the chosen number. */
public class ContactPickerActivity extends Activity {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Raw numbers at the same index as their adapter labels, so a clicked position maps straight
     * to a number.
     */
    private final List<String> numbers = new ArrayList<>();
    private final Runnable lookup = this::load;
    private EditText search;
    private TextView status;
    private ArrayAdapter<String> adapter;
    /**
     * Bumped by each text change, each load and destroy; a background query shows its results only
     * if its ticket still equals this value.
     */
    private int generation;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        LinearLayout box = Ui.column(this);
        setContentView(box);
        Ui.text(this, box, "Agenda", 30);
        search = new EditText(this);
        search.setHint("Cauta nume sau numar");
        search.setTextSize(24);
        search.setSingleLine(true);
        box.addView(search);
        status = Ui.text(this, box, "", 17);
        ListView list = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        list.setAdapter(adapter);
        box.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        list.setOnItemClickListener((parent, view, position, id) -> {
            // Text changes empty numbers before the list redraws, so a tap can arrive with a
            // position past the end.
            if (position >= numbers.size()) return;
            setResult(RESULT_OK, new Intent().putExtra("number", numbers.get(position)));
            finish();
        });
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) {
                // Clearing at once and bumping generation hides stale rows and voids any query
                // already running. Removing then re-posting debounces the search: typing "Ana"
                // quickly runs one lookup, 200 ms after the last key.
                generation++;
                numbers.clear();
                adapter.clear();
                handler.removeCallbacks(lookup);
                handler.postDelayed(lookup, 200);
            }
            @Override public void afterTextChanged(Editable text) { }
        });
        load();
    }

    private void load() {
        // load bumps the counter itself, so an earlier query still running gets a mismatched
        // ticket and is dropped.
        int ticket = ++generation;
        if (checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            status.setText("Permite accesul la agenda din ecranul principal.");
            return;
        }
        String query = search.getText().toString().trim();
        status.setText("Caut...");
        worker.execute(() -> {
            List<String> labels = new ArrayList<>();
            List<String> result = new ArrayList<>();
            String error = null;
            try {
                // An empty query lists every phone row; otherwise the encoded text is appended to
                // the provider's filter URI.
                Uri uri = query.isEmpty() ? ContactsContract.CommonDataKinds.Phone.CONTENT_URI
                        : Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI,
                                Uri.encode(query));
                try (Cursor cursor = getContentResolver().query(uri,
                        new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                                ContactsContract.CommonDataKinds.Phone.NUMBER },
                        null, null, ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY + " ASC")) {
                    // Stops after 100 kept rows; rows with blank numbers are skipped and do not
                    // count toward the limit.
                    while (cursor != null && cursor.moveToNext() && labels.size() < 100) {
                        String number = cursor.getString(1);
                        String name = cursor.getString(0);
                        if (number == null || number.isBlank()) continue;
                        labels.add((name == null || name.isBlank() ? "Fara nume" : name) + "\n" + number);
                        result.add(number);
                    }
                }
            } catch (RuntimeException ignored) {
                error = "Agenda nu a putut fi citita. Verifica permisiunea.";
            }
            // Copied into a variable that is never reassigned, so the UI lambda can capture it.
            String problem = error;
            runOnUiThread(() -> {
                // The ticket check runs on the main thread, where generation is changed, so it
                // compares against the current value.
                if (isDestroyed() || isFinishing() || ticket != generation) return;
                numbers.clear();
                numbers.addAll(result);
                adapter.clear();
                adapter.addAll(labels);
                // For example, exactly 100 rows reads as the first-100 notice, 7 rows as "7
                // rezultate", and an error text wins over both.
                status.setText(problem != null ? problem
                        : labels.isEmpty() ? "Niciun contact gasit."
                        : labels.size() == 100 ? "Primele 100 rezultate" : labels.size() + " rezultate");
            });
        });
    }

    @Override
    protected void onDestroy() {
        // Bumping generation drops any result still to be posted; shutdownNow also interrupts the
        // worker.
        generation++;
        handler.removeCallbacks(lookup);
        worker.shutdownNow();
        super.onDestroy();
    }
}
