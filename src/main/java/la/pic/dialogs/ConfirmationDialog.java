/*
 * Shows a confirmation dialog with no title bar, OK and Cancel buttons, and calls a listener
 * supplied by the caller only when OK is pressed. Show builds the fragment through getInstance and
 * adds it to the given manager under TAG. onCreateView inflates the layout and routes both buttons
 * to onClick, which dismisses the dialog on either button before acting.
 */
package la.pic.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import la.pic.R;

public class ConfirmationDialog extends DialogFragment implements View.OnClickListener {
    public static final String TAG = ConfirmationDialog.class.getSimpleName();

    /**
     * Set in onCreateView; onClick compares the clicked view to these by identity to tell the two
     * buttons apart.
     */
    Button cancelButton, okButton;
    TextView confirmationText;
    /**
     * Only getInstance sets this, so it is null in a dialog the system recreates; onClick then
     * falls back to the target fragment.
     */
    View.OnClickListener _onAcceptClickListener;

    public static ConfirmationDialog getInstance(View.OnClickListener onAcceptClickListener) {
        ConfirmationDialog fragment = new ConfirmationDialog();
        // The accept listener is kept in a plain field, not in the fragment arguments. A fragment
        // listener is also the target, which the fragment manager restores with a recreated dialog.
        fragment._onAcceptClickListener = onAcceptClickListener;
        if (onAcceptClickListener instanceof Fragment)
            fragment.setTargetFragment((Fragment) onAcceptClickListener, 0);
        return fragment;
    }

    public static void Show(FragmentManager fm, View.OnClickListener onAcceptClickListener) {
        ConfirmationDialog dialog = getInstance(onAcceptClickListener);
        dialog.show(fm, TAG);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.dialog_confirmation, container, false);
        // Requested on the dialog before its content is shown, so no title bar appears above the
        // inflated layout.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        okButton = (Button) layout.findViewById(R.id.ok_button);
        cancelButton = (Button) layout.findViewById(R.id.cancel_button);
        confirmationText = (TextView) layout.findViewById(R.id.confirmation_text);

        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        return layout;
    }

    @Override
    public void onClick(View view) {
        if (view == cancelButton) {
            // Cancel only closes the dialog; the accept listener is not told.
            getDialog().dismiss();
        } else if (view == okButton) {
            getDialog().dismiss();
            // If neither the field nor a target fragment was set, the call below throws
            // NullPointerException.
            if (_onAcceptClickListener == null)
                _onAcceptClickListener = (View.OnClickListener) getTargetFragment();
            // The OK button itself is passed as the clicked view, so the listener receives the
            // dialog's button.
            _onAcceptClickListener.onClick(view);
        }
    }
}
