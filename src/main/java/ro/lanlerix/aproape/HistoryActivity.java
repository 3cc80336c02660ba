/*
 * Lists the phone's call log newest first, either every call with its kind or, with the boolean
 * extra "missed", only missed calls. The screen is built on the main thread, READ_CALL_LOG is
 * checked, and a single worker thread then queries CallLog and formats one three-line row per
 * call. The rows and a status line are posted back to the UI thread, which ignores them once the
 * activity is finishing or destroyed.
 */
package ro.lanlerix.aproape;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CallLog;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Lists the phone's call log off the main thread; with the extra "missed", missed calls only. */
public class HistoryActivity extends Activity {
    /**
     * This executor belongs to the activity alone and is stopped in onDestroy.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // The extra selects the title, the query filter and the empty message, and it removes the
        // kind suffix, since every row would read " - pierdut".
        boolean missed = getIntent().getBooleanExtra("missed", false);
        LinearLayout box = Ui.column(this);
        setContentView(box);
        Ui.text(this, box, missed ? "Apeluri pierdute" : "Istoric apeluri", 30);
        TextView status = Ui.text(this, box, "", 17);
        ListView list = new ListView(this);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                new ArrayList<>());
        list.setAdapter(adapter);
        // Height 0 with weight 1 makes the list fill the space below the title and the status
        // line.
        box.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // The default Phone role grants this permission.
        if (checkSelfPermission(Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
            // Returns before the worker starts, so the list stays empty and only this hint shows.
            status.setText("Alege ALO ca aplicatie Telefon ca sa vezi istoricul apelurilor.");
            return;
        }
        status.setText("Caut...");
        worker.execute(() -> {
            List<String> labels = new ArrayList<>();
            String error = null;
            // A new DateFormat is made inside the task because DateFormat is not thread-safe.
            DateFormat time = DateFormat.getDateTimeInstance();
            // Without the missed filter, selection and arguments are null, so every row comes
            // back. Sorting on DATE DESC turns inserted dates 1000, 3000 and 2000 into 3000, 2000,
            // 1000.
            try (Cursor cursor = getContentResolver().query(CallLog.Calls.CONTENT_URI,
                    new String[] { CallLog.Calls.CACHED_NAME, CallLog.Calls.NUMBER,
                            CallLog.Calls.DATE, CallLog.Calls.TYPE },
                    missed ? CallLog.Calls.TYPE + " = ?" : null,
                    missed ? new String[] { String.valueOf(CallLog.Calls.MISSED_TYPE) } : null,
                    CallLog.Calls.DATE + " DESC")) {
                // A null cursor leaves the list empty, and the status then shows the empty
                // message.
                while (cursor != null && cursor.moveToNext()) {
                    String name = cursor.getString(0);
                    String number = cursor.getString(1);
                    // Column indexes follow the projection. A row with a null name, number
                    // 0721000002 and MISSED_TYPE becomes "Numar necunoscut\n0721000002\n<time> -
                    // pierdut".
                    labels.add((name == null || name.isBlank() ? "Numar necunoscut" : name) + "\n"
                            + (number == null || number.isBlank() ? "Numar ascuns" : number) + "\n"
                            + time.format(new Date(cursor.getLong(2)))
                            + (missed ? "" : kind(cursor.getInt(3))));
                }
            } catch (RuntimeException failed) {
                // Rows read before the failure are still shown, but the status line reports the
                // error in place of the count.
                error = "Istoricul apelurilor nu a putut fi citit.";
            }
            String problem = error;
            runOnUiThread(() -> {
                if (isDestroyed() || isFinishing()) return;
                adapter.addAll(labels);
                // An error comes first, then the empty message, then the count, for example "3
                // apeluri".
                status.setText(problem != null ? problem
                        : labels.isEmpty() ? (missed ? "Niciun apel pierdut." : "Niciun apel.")
                        : labels.size() + " apeluri");
            });
        });
    }

    /**
     * Only four types get a suffix; any other type adds nothing to the row.
     */
    private static String kind(int type) {
        switch (type) {
            case CallLog.Calls.INCOMING_TYPE: return " - primit";
            case CallLog.Calls.OUTGOING_TYPE: return " - efectuat";
            case CallLog.Calls.MISSED_TYPE: return " - pierdut";
            case CallLog.Calls.REJECTED_TYPE: return " - respins";
            default: return "";
        }
    }

    @Override
    protected void onDestroy() {
        // shutdownNow interrupts a query that is still running and drops tasks that have not
        // started.
        worker.shutdownNow();
        super.onDestroy();
    }
}
