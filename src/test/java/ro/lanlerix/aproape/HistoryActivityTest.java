/*
 * Robolectric tests of HistoryActivity opened from the home buttons, reading Host.PhoneData's
 * in-memory call log. They check newest-first order, the placeholders for a missing name or
 * number, the kind suffixes, the missed-only list without suffixes, the text shown without
 * READ_CALL_LOG, and the message for an empty missed list. The query runs on a worker thread, so
 * results are awaited by polling for the status text.
 */
package ro.lanlerix.aproape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.provider.CallLog;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Activity home;

    @Before
    public void phone() {
        // A fresh in-memory database for each test, so rows never carry over between tests.
        Host.PhoneData.install();
        home = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Opening through the home button means the "missed" extra is whatever MainActivity puts on
     * the intent.
     */
    private Activity open(String button) {
        Host.click(home, button);
        return Robolectric.buildActivity(HistoryActivity.class, shadowOf(home).getNextStartedActivity())
                .setup().get();
    }

    @Test
    public void historyListsEveryCallNewestFirstAndMissedCallsAlone() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG);
        // The dates are inserted out of order to show that the DATE DESC sort decides the order of
        // the rows.
        Host.PhoneData.call("Ana", "0721000001", 1_000, CallLog.Calls.INCOMING_TYPE);
        Host.PhoneData.call(null, "0721000002", 3_000, CallLog.Calls.MISSED_TYPE);
        Host.PhoneData.call("Ion", null, 2_000, CallLog.Calls.REJECTED_TYPE);

        Activity history = open("Istoric apeluri");
        // The count appears only after the worker finishes, so the test waits for "3 apeluri".
        Host.await(() -> Host.view(history, "3 apeluri") != null);
        ListView list = list(history);
        assertEquals(3, list.getCount());
        // The newest row, date 3000, has a null name and gets the unknown-number placeholder.
        assertTrue(entry(list, 0).startsWith("Numar necunoscut\n0721000002\n"));
        assertTrue(entry(list, 0).endsWith(" - pierdut"));
        // Ion's row has a null number and shows "Numar ascuns".
        assertTrue(entry(list, 1).startsWith("Ion\nNumar ascuns\n"));
        assertTrue(entry(list, 1).endsWith(" - respins"));
        assertTrue(entry(list, 2).endsWith(" - primit"));

        Activity missed = open("Apeluri pierdute");
        Host.await(() -> Host.view(missed, "1 apeluri") != null);
        assertEquals(1, list(missed).getCount());
        assertFalse(entry(list(missed), 0).contains(" - "));
    }

    @Test
    public void historySaysWhenItMayNotReadTheLogOrTheLogIsEmpty() {
        // Without the permission the hint is set at once, so no wait is needed.
        Activity refused = open("Istoric apeluri");
        assertEquals("Alege ALO ca aplicatie Telefon ca sa vezi istoricul apelurilor.",
                Host.textStarting(refused, "Alege ALO"));

        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG);
        // The permission is granted but the log is empty, so the missed screen shows its own empty
        // message.
        Activity empty = open("Apeluri pierdute");
        Host.await(() -> Host.view(empty, "Niciun apel pierdut.") != null);
    }

    /**
     * Relies on the layout order: the column is the content's first child, and the list is its
     * third child after the title and the status line.
     */
    private static ListView list(Activity history) {
        ViewGroup content = history.findViewById(android.R.id.content);
        return (ListView) ((ViewGroup) content.getChildAt(0)).getChildAt(2);
    }

    private static String entry(ListView list, int position) {
        return list.getItemAtPosition(position).toString();
    }
}
