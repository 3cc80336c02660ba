/*
 * Holds the process-wide call list and the listeners that CallStore.changed() runs one by one on
 * the calling thread. Its lookups choose which call the UI acts on: a ringing call first, then the
 * first active call, then the newest call that is not ending.
 */
package ro.lanlerix.aproape;

import android.telecom.Call;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

final class CallStore {
    static final List<Call> calls = new ArrayList<>();
    /**
     * Copy-on-write lets an observer add or remove itself while changed() is iterating, without a
     * ConcurrentModificationException.
     */
    static final CopyOnWriteArrayList<Runnable> observers = new CopyOnWriteArrayList<>();

    static void changed() {
        for (Runnable observer : observers) observer.run();
    }

    static Call ringing() {
        for (Call call : calls) if (call.getState() == Call.STATE_RINGING) return call;
        return null;
    }

    static Call selected() {
        Call call = ringing();
        if (call != null) return call;
        for (Call item : calls) if (item.getState() == Call.STATE_ACTIVE) return item;
        // Scanning from the end makes the most recently added call win. For example, with a
        // holding call at index 0 and a dialing call at index 1, the dialing call is chosen.
        for (int i = calls.size() - 1; i >= 0; i--) {
            Call item = calls.get(i);
            if (item.getState() != Call.STATE_DISCONNECTED
                    && item.getState() != Call.STATE_DISCONNECTING) return item;
        }
        return null;
    }

    /** True while a call is active or on hold. */
    static boolean hasConversation() {
        for (Call call : calls) {
            int state = call.getState();
            if (state == Call.STATE_ACTIVE || state == Call.STATE_HOLDING) return true;
        }
        return false;
    }

    /** The call's state as its screen and its notification show it. */
    static String state(Call call) {
        return call.getState() == Call.STATE_RINGING ? "Apel primit"
                : call.getState() == Call.STATE_ACTIVE ? "Apel in curs" : "Conectare apel";
    }

    /**
     * A null call, missing details or missing handle all give the hidden-number label.
     */
    static String number(Call call) {
        if (call == null || call.getDetails() == null || call.getDetails().getHandle() == null)
            return "Numar ascuns";
        return call.getDetails().getHandle().getSchemeSpecificPart();
    }
}
