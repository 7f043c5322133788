package com.synera.cards.client.view;

import androidx.fragment.app.DialogFragment;

/**
 * A dialog that asks the member to confirm; its buttons dismiss it.
 */
public class ConfirmDialogFragment extends DialogFragment {
}
