package by.selvono.mayachok.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import by.selvono.mayachok.R;

/**
 * The user agreement. It cannot be cancelled: the answer is one of its two buttons.
 */
public class Agreement extends DialogFragment {
    private static final String TAG = Agreement.class.getName();

    private Listener listener;

    public interface Listener {
        void agreement(boolean agreed);
    }

    /**
     * A dialog already on screen, such as one restored after recreation, is given the listener
     * instead of a second one being shown.
     */
    public static void show(FragmentManager manager, Listener listener) {
        Agreement agreement = (Agreement) manager.findFragmentByTag(TAG);
        if (agreement != null) {
            agreement.listener = listener;
            return;
        }
        agreement = new Agreement();
        agreement.listener = listener;
        agreement.setCancelable(false);
        agreement.show(manager, TAG);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.agreement_title)
                .setMessage(R.string.agreement_text)
                .setPositiveButton(R.string.agree, (dialog, which) -> listener.agreement(true))
                .setNegativeButton(R.string.decline, (dialog, which) -> listener.agreement(false))
                .create();
    }
}
