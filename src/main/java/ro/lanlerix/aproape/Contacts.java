/*
 * Returns the first non-blank display name the phone lookup provider gives for a number; a missing
 * permission, no match, a blank name or a query failure all give the same unknown-number label.
 */
package ro.lanlerix.aproape;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

final class Contacts {
    static String caller(Context context, String number) {
        if (context.checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
            return "Numar necunoscut";
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number));
        // Only the first row is read, so when several contacts share a number, the provider's
        // first match is shown.
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String name = cursor.getString(0);
                if (name != null && !name.isBlank()) return name;
            }
        } catch (RuntimeException ignored) { }
        return "Numar necunoscut";
    }
}
