/*
 * Builds its whole view in code as one text view, black on white and centred, which
 * DortarixBrowserFragment.hideWaitingFragment removes.
 */
package in.dortarix.godel.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** A "please wait" screen that can stand over the payment browser. */
public class WaitingFragment extends GodelFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView text = new TextView(requireContext());
        text.setText("Please wait…");
        text.setGravity(Gravity.CENTER);
        text.setTextColor(Color.BLACK);
        text.setBackgroundColor(Color.WHITE);
        // Being clickable, it takes touches itself so they don't reach the browser under it.
        text.setClickable(true);
        return text;
    }
}
