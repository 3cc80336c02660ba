/*
 * Small static helpers build the activity's views in code: a padded vertical column, a text line
 * and a colored button. Each view is added straight into the given LinearLayout and returned, so
 * callers can change it later. Sizes given in dp are converted to pixels with the screen density.
 */
package ro.lanlerix.aproape;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

final class Ui {
    static final int GREEN = Color.rgb(19, 118, 91);
    static final int RED = Color.rgb(178, 44, 48);
    static final int INK = Color.rgb(22, 39, 32);

    /**
     * Multiplies by the display density and rounds to the nearest pixel: at density 2.75, 56 dp
     * gives 154.
     */
    static int dp(Activity activity, int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    static LinearLayout column(Activity activity) {
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        int padding = dp(activity, 20);
        box.setPadding(padding, padding, padding, padding);
        return box;
    }

    static TextView text(Activity activity, LinearLayout box, String value, int size) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(INK);
        view.setPadding(0, dp(activity, 8), 0, dp(activity, 12));
        box.addView(view);
        return view;
    }

    /**
     * Buttons fill the parent's width, with a 64 dp minimum height and a 10 dp gap below. Callers
     * that want another layout, such as equal-width dial keys, replace the layout params
     * afterwards.
     */
    static Button button(Activity activity, LinearLayout box, String label, int color,
                         View.OnClickListener listener) {
        Button button = new Button(activity);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(21);
        button.setTextColor(Color.WHITE);
        button.setBackgroundTintList(ColorStateList.valueOf(color));
        button.setMinHeight(dp(activity, 64));
        LinearLayout.LayoutParams itemLayout = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        itemLayout.bottomMargin = dp(activity, 10);
        box.addView(button, itemLayout);
        button.setOnClickListener(listener);
        return button;
    }
}
