package cz.branotec.rss.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cz.branotec.rss.R;

/**
 * <b>Manages settings dialog.</b>
 * <p>
 * See also {@link android.support.v4.app.DialogFragment}.
 *
 */
public class SettingsDialogFragment extends DialogFragment {
    /**
     * The returned {@literal dialog value} (user request id).
     * Always pass value as {@code int}.
     */
    public static final String ARG_REQUEST_ID = "requestId";

    /**
     * The {@link Settings#pullIntervalInSeconds} value.
     * Always pass value as {@code int}.
     */
    public static final String ARG_PULL_INTERVAL = "pullIntervalInSeconds";

    /**
     * <b>Sets the attached context as the DialogListener.</b>
     * <p>
     * See also {@link Context}, {@link android.support.v4.app.Fragment#onAttach(Context)}.
     *
     */
    @Override
    public void onAttach(Context context) {
        // Attaching fails with ClassCastException unless the host implements DialogListener, so
        // the confirm handler can use mListener without a null check.
        super.onAttach(context);
        // verify activity implements callback interface
        if (context instanceof DialogListener) {
            // set context as callback
            mListener = (DialogListener) context;
        } else {
            // otherwise throw exception
            throw new ClassCastException(context.toString() + " must implement " + DialogListener.class.getSimpleName());
        }
    }

    /**
     * The callback interface.
     * <p>
     * Instances are provided to their caller.
     *
     */
    public interface DialogListener {
        /**
         * Called when the entered settings are confirmed.
         *
         * @param requestId The request id.
         * @param settings The {@link Settings#pullIntervalInSeconds}.
         */
        void onSettingsDialog(int requestId, Settings settings);
    }

    /**
     * The callback reference.
     */
    private DialogListener mListener;

    /**
     * <b>Creates the alert dialog to present.</b>
     * <p>
     * See also {@link android.app.Dialog}, {@link android.app.AlertDialog}, {@link AlertDialog.Builder}.
     *
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // get custom layout
        final View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_dialog_settings, null);

        // get args bundle
        final Bundle args = getArguments();
        if (args == null) {
            throw new NullPointerException("args is null");
        }

        // get dialog values
        final int requestId = args.getInt(ARG_REQUEST_ID, 0);
        // The value is stored in seconds but edited in whole minutes, and integer division drops
        // the remainder: 90 seconds shows as 1. A missing argument reads as 0.
        int pullIntervalInSeconds = args.getInt(ARG_PULL_INTERVAL);

        // create editable form into alert dialog
        final EditText pullInterval = view.findViewById(R.id.pullInterval);
        // set to minutes
        pullInterval.setText(String.valueOf(pullIntervalInSeconds / 60));
        // directly set cursor at the end of inserted text
        pullInterval.setSelection(pullInterval.getText().length());

        // button for confirming inserted values
        final Button confirm = view.findViewById(R.id.butConfirm);
        // Confirm converts the minutes back to seconds. Only a value of at least one second
        // reaches the listener and closes the dialog.
        confirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Settings is an inner class, so it is created through this fragment instance.
                final Settings settings = new Settings();
                int minutes;
                try {
                    // Empty or non-numeric text throws here. Negative numbers parse and are
                    // rejected by the check below.
                    minutes = Integer.valueOf(pullInterval.getText().toString());
                } catch (NumberFormatException e) {
                    // not a number, rejected by the check below
                    minutes = 0;
                }
                // For example, 5 minutes gives 300 seconds, while 0 or negative minutes give a
                // value below 1.
                settings.pullIntervalInSeconds = minutes * 60;
                // check entered value
                if (settings.pullIntervalInSeconds < 1) {
                    // The dialog stays open so the user can correct the entry.
                    Toast.makeText(getContext(), R.string.settings_dialog_pull_interval_error, Toast.LENGTH_SHORT).show();

                } else {
                    // commit entered values
                    mListener.onSettingsDialog(requestId, settings);

                    // hide dialog if success confirmed
                    getDialog().dismiss();
                }
            }
        });

        // button for canceling process
        final Button cancel = view.findViewById(R.id.butCancel);
        // Cancel closes the dialog without calling the listener.
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // hide dialog
                getDialog().cancel();
            }
        });

        // apply custom view on dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.settings_dialog_title);
        builder.setView(view);
        return builder.create();
    }

    /**
     * <b>Configures showing keyboard when dialog is shown.</b>
     *
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // show keyboard
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * <b>The data container.</b>
     *
     */
    public class Settings {
        /** The pull interval in seconds. */
        public int pullIntervalInSeconds;

        @Override
        public String toString() {
            return Settings.class.getSimpleName() +
                    " [" +
                    "pullIntervalInSeconds = " + pullIntervalInSeconds +
                    "]";
        }
    }
}
