package ro.lanlerix.aproape;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telecom.InCallService;
import android.telecom.ParcelableCall;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.telecom.IInCallAdapter;
import com.android.internal.telecom.IInCallService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** What the phone owns in the tests: its data, its telephony system, and a person's taps. */
final class Host {
    private Host() {
    }

    /**
     * Needs an exact text match, so "3 apeluri" does not match "13 apeluri".
     */
    static View view(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text::equals);
    }

    /** The text of the first view whose text starts so, e.g. a status line. */
    static String textStarting(Activity activity, String start) {
        View view = find(activity.getWindow().getDecorView(), text -> text.startsWith(start));
        return view == null ? null : ((TextView) view).getText().toString();
    }

    /**
     * Searches parents before children and returns the first match; views with no text or
     * description are skipped.
     */
    private static View find(View view, Predicate<String> wanted) {
        // A button without text, such as the gear, is found by its description.
        CharSequence label = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
        if (label != null && wanted.test(label.toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), wanted);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Fails with the wanted text when the view is missing or does not handle the click, then idles
     * so that posted work runs.
     */
    static void click(Activity activity, String text) {
        View view = view(activity, text);
        assertNotNull(text, view);
        assertTrue(view.performClick());
        idle();
    }

    /**
     * Runs only tasks that are due now; delayed tasks need idleFor, as the tests use it.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the app's background work has shown its result. */
    static void await(BooleanSupplier done) {
        // Uses a real-time limit of 10 s. Each round idles the looper and sleeps 5 ms so the
        // worker thread can move on.
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            idle();
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    static String message() {
        return shadowOf(dialog()).getMessage().toString();
    }

    /** The phone's contacts and call log, registered under their authorities. */
    public static class PhoneData extends ContentProvider {
        static SQLiteDatabase data;

        static void install() {
            // A null path gives an in-memory database.
            data = SQLiteDatabase.create(null);
            // The column names match the projections the app asks for, so the app's query passes
            // straight through.
            data.execSQL("CREATE TABLE phones (display_name TEXT, data1 TEXT, sort_key TEXT)");
            data.execSQL("CREATE TABLE calls (name TEXT, number TEXT, date INTEGER, type INTEGER)");
            // One provider class answers both authorities, and query tells them apart by URI.
            Robolectric.setupContentProvider(PhoneData.class, ContactsContract.AUTHORITY);
            Robolectric.setupContentProvider(PhoneData.class, CallLog.AUTHORITY);
        }

        static void contact(String name, String number) {
            // The name doubles as the sort key.
            data.execSQL("INSERT INTO phones VALUES (?, ?, ?)", new Object[] { name, number, name });
        }

        static void call(String name, String number, long date, int type) {
            data.execSQL("INSERT INTO calls VALUES (?, ?, ?, ?)", new Object[] { name, number, date, type });
        }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String sort) {
            // Call-log queries pass the app's projection, selection and sort through unchanged.
            if (CallLog.AUTHORITY.equals(uri.getAuthority()))
                return data.query("calls", projection, selection, arguments, null, null, sort);
            String key = uri.getLastPathSegment();
            // A phone_lookup path finds the exact number given in its last segment.
            if (uri.getPathSegments().get(0).equals("phone_lookup"))
                return data.query("phones", projection, "data1 = ?", new String[] { key }, null, null, null);
            if (key.equals("phones")) return data.query("phones", projection, null, null, null, null, sort);
            // Any other last segment is treated as filter text, so ".../Ion" matches rows whose
            // name or number contains "Ion".
            return data.query("phones", projection, "display_name LIKE ? OR data1 LIKE ?",
                    new String[] { "%" + key + "%", "%" + key + "%" }, null, null, sort);
        }

        /**
         * The provider supports reads only: inserts return null and deletes and updates change
         * nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] arguments) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) { return 0; }
    }

    /** The telephony system: binds FamilyCallService as its InCallService and hands it calls. */
    static final class Telephony {
        /** What the app asked of the telephony system, e.g. "answerCall[1, 0]". */
        final List<String> requests = new ArrayList<>();
        final FamilyCallService service;
        private final IInCallService binder;

        Telephony() throws Exception {
            // CallStore's lists are static, so clearing them here keeps calls and observers from
            // leaking between tests.
            CallStore.calls.clear();
            CallStore.observers.clear();
            Intent bind = new Intent(InCallService.SERVICE_INTERFACE)
                    .setClass(RuntimeEnvironment.getApplication(), FamilyCallService.class);
            // create() runs onCreate, which sets the service's running instance and the
            // notification channel.
            service = Robolectric.buildService(FamilyCallService.class, bind).create().get();
            binder = IInCallService.Stub.asInterface(service.onBind(bind));
            binder.setInCallAdapter((IInCallAdapter) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] { IInCallAdapter.class }, (proxy, method, arguments) -> {
                        // Records the method name with its arguments: answerCall with "1" and 0
                        // becomes "answerCall[1, 0]", and a call with no arguments is recorded by
                        // name alone.
                        requests.add(method.getName() + (arguments == null ? "" : Arrays.asList(arguments)));
                        return null;
                    }));
            // Idling delivers the adapter setup, and later add and update calls idle the same way
            // so the service's callbacks have run before the test checks anything.
            idle();
        }

        void add(String id, int state) throws Exception {
            binder.addCall(call(id, state));
            idle();
        }

        void update(String id, int state) throws Exception {
            binder.updateCall(call(id, state));
            idle();
        }

        /**
         * The handle is "0721000" followed by the id, so "4" gives 07210004; the list fields are
         * set empty.
         */
        private static ParcelableCall call(String id, int state) {
            return new ParcelableCall.ParcelableCallBuilder().setId(id).setState(state)
                    .setHandle(Uri.fromParts("tel", "0721000" + id, null))
                    .setChildCallIds(List.of()).setConferenceableCallIds(List.of())
                    .setCannedSmsResponses(List.of()).createParcelableCall();
        }
    }
}
