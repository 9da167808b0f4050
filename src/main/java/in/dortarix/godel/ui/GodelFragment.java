package in.dortarix.godel.ui;

import androidx.fragment.app.Fragment;

/** Base of the payment browser's fragments. */
public class GodelFragment extends Fragment {
}
