/*
 * A Fragment superclass, which PaymentFragment extends, that adds no behaviour of its own.
 */
package app.feed;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment {
}
