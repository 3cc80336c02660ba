/*
 * At process start, installs a default uncaught-exception handler. The handler saves a short crash
 * summary to the "diagnostics" preferences and then hands the crash to the previous handler.
 * report later combines up to five recent process exit reasons from the system with the saved
 * crash and any stored "notification" entry into one readable text. reason turns exit codes into
 * labels.
 */
package ro.lanlerix.aproape;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.Context;

import java.text.DateFormat;
import java.util.Date;

/** Records the newest Java crash and reports recent process exit reasons. */
public class Diagnostics extends Application {
    @Override public void onCreate() {
        super.onCreate();
        // The previous handler is captured before replacing it so the platform's normal crash
        // handling still runs after recording.
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            try {
                StringBuilder report = new StringBuilder(error.getClass().getSimpleName());
                int count = 0;
                for (StackTraceElement element : error.getStackTrace()) {
                    // count is tested before incrementing, so frames 0 to 11 are appended and the
                    // loop stops at the thirteenth: at most 12 frames.
                    if (count++ == 12) break;
                    report.append('\n').append(element.getClassName()).append('.')
                            .append(element.getMethodName()).append(':')
                            .append(element.getLineNumber());
                }
                // commit writes synchronously, so the record is on disk before the process dies;
                // apply's background write could be lost.
                getSharedPreferences("diagnostics", MODE_PRIVATE).edit()
                        .putString("java", report.toString())
                        .putLong("time", System.currentTimeMillis()).commit();
            } catch (RuntimeException ignored) { }
            // With no earlier handler, the process kills itself and exits with status 10.
            if (original != null) original.uncaughtException(thread, error);
            else {
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(10);
            }
        });
    }

    static String report(Context context) {
        StringBuilder text = new StringBuilder("ALO - diagnostic local\n");
        try {
            ActivityManager activities = context.getSystemService(ActivityManager.class);
            // A pid of 0 asks for exits of every process in the package, newest first, limited to
            // 5.
            for (ApplicationExitInfo exit : activities.getHistoricalProcessExitReasons(
                    context.getPackageName(), 0, 5)) {
                text.append('\n').append(DateFormat.getDateTimeInstance()
                                .format(new Date(exit.getTimestamp()))).append('\n')
                        .append(reason(exit.getReason())).append("; cod ")
                        .append(exit.getStatus()).append('\n');
            }
        } catch (RuntimeException error) {
            // Any failure reading the history adds this line and still lets the saved entries be
            // appended.
            text.append("Istoricul sistemului nu este disponibil.\n");
        }
        String javaReport = context.getSharedPreferences("diagnostics", MODE_PRIVATE)
                .getString("java", "");
        if (!javaReport.isEmpty()) text.append("\nUltima eroare Java:\n").append(javaReport);
        String notification = context.getSharedPreferences("diagnostics", MODE_PRIVATE)
                .getString("notification", "");
        if (!notification.isEmpty()) text.append("\nUltima notificare refuzata:\n")
                .append(notification);
        return text.toString();
    }

    /**
     * Unlisted codes are shown as their raw number after a generic label.
     */
    private static String reason(int value) {
        switch (value) {
            case ApplicationExitInfo.REASON_CRASH: return "Eroare Java";
            case ApplicationExitInfo.REASON_CRASH_NATIVE: return "Eroare motor nativ";
            case ApplicationExitInfo.REASON_ANR: return "Aplicatia nu a raspuns";
            case ApplicationExitInfo.REASON_LOW_MEMORY: return "Memorie insuficienta";
            case ApplicationExitInfo.REASON_USER_REQUESTED: return "Oprita de utilizator sau sistem";
            default: return "Motiv sistem " + value;
        }
    }
}
