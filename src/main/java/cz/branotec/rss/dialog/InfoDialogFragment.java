/*
 * Shows the times of the last failed and last successful feed sync in an alert dialog with an OK
 * button. The caller passes both times as long millisecond values in the fragment arguments under
 * the two public keys. A negative value, such as the -1 that MyPreferences returns when no time
 * was stored, is shown as the never string. Any other value is formatted with the shared pattern
 * as day.month.year and a 24-hour time.
 */
package cz.branotec.rss.dialog;

import android.app.Dialog;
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
import android.widget.TextView;

import cz.branotec.rss.R;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * <b>Manages info dialog.</b>
 * <p>
 * See also {@link android.support.v4.app.DialogFragment}.
 *
 */
public class InfoDialogFragment extends DialogFragment {
    /**
     * Provides format of displayed date.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.US);

    /**
     * The last failed sync time in millis.
     * Always pass value as {@code long}.
     */
    public static final String ARG_LAST_FAIL_SYNC_TIMESTAMP = "lastFailSyncTimestamp";
    /**
     * The last success sync time in millis.
     * Always pass value as {@code long}.
     */
    public static final String ARG_LAST_SUCCESS_SYNC_TIMESTAMP = "lastSuccessSyncTimestamp";

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The root is null because the AlertDialog, not a parent view, hosts this layout.
        final View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_dialog_info, null);

        final Bundle args = getArguments();
        if (args == null) {
            // Both timestamps come only from the arguments, so the dialog cannot be built without
            // them.
            throw new NullPointerException("args is null");
        }

        final TextView lastFailSyncTimestamp = view.findViewById(R.id.last_fail_sync_timestamp);
        final long lastFailSyncTimestampValue = args.getLong(ARG_LAST_FAIL_SYNC_TIMESTAMP);
        // A negative value marks a sync that has not happened.
        if (lastFailSyncTimestampValue < 0) {
            lastFailSyncTimestamp.setText(R.string.never);
        } else {
            // The long is passed as a Number to DateFormat.format(Object), which treats it as
            // epoch milliseconds.
            lastFailSyncTimestamp.setText(sdf.format(lastFailSyncTimestampValue));
        }

        final TextView lastSuccessSyncTimestamp = view.findViewById(R.id.last_success_sync_timestamp);
        final long lastSuccessSyncTimestampValue = args.getLong(ARG_LAST_SUCCESS_SYNC_TIMESTAMP);
        if (lastSuccessSyncTimestampValue < 0) {
            lastSuccessSyncTimestamp.setText(R.string.never);
        } else {
            lastSuccessSyncTimestamp.setText(sdf.format(lastSuccessSyncTimestampValue));
        }

        final Button ok = view.findViewById(R.id.butOk);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes the dialog through its owning fragment.
                getDialog().dismiss();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.info_dialog_title);
        builder.setView(view);
        return builder.create();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // show keyboard
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
