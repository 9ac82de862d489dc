/*
 * Shows a dialog that asks a Parse Cloud function for a random scavenger hunt entry and displays
 * its name, email and phone. A button inside the dialog layout calls selectWinner, which clears
 * the three fields, calls the function in the background, and either fills them from the reply or
 * shows a toast. show is overridden so that repeated requests do not stack dialogs.
 */
package com.syrefen.towniemeeting.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.syrefen.towniemeeting.R;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.util.HashMap;
import java.util.Map;

public class SelectRandomWinnerFragment extends DialogFragment {

    public SelectRandomWinnerFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_select_random_winner, null);
        // The button lives in the custom layout, not among the dialog's own buttons, so tapping it
        // does not close the dialog and several draws can be made in a row.
        final Button selectWinnerButton = (Button) view.findViewById(R.id.entrySelectWinner);

        selectWinnerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectWinner();
            }
        });

        builder.setView(view)
                .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The close button cancels the dialog created in onCreateDialog.
                        getDialog().cancel();
                    }
                });

        return builder.create();
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Shows the dialog only when no fragment with this tag exists, or the existing one is no
        // longer attached to an activity. This keeps repeated taps from stacking copies.
        Fragment prev = manager.findFragmentByTag(tag);
        if (prev == null) {
            super.show(manager, tag);
        }
        else if (prev.getActivity() == null) {
            super.show(manager, tag);
        }
    }

    public void selectWinner() {
        // The inflated view is not stored in a field, so the text fields are looked up through the
        // dialog that holds it.
        AlertDialog dialog = (AlertDialog) getDialog();

        final TextView name = (TextView) dialog.findViewById(R.id.entryName);
        final TextView email = (TextView) dialog.findViewById(R.id.entryEmail);
        final TextView phone = (TextView) dialog.findViewById(R.id.entryPhone);

        // Clears the previous winner so stale details are not shown while the new request is
        // pending.
        name.setText("");
        email.setText("");
        phone.setText("");

        // The answer may come after the dialog is closed and the fragment detached.
        final Activity activity = getActivity();
        // The cloud function is called with no parameters.
        HashMap<String, Object> params = new HashMap<>();
        ParseCloud.callFunctionInBackground("selectScavengerHuntWinner", params, new FunctionCallback<Map<String, Object>>() {
            public void done(Map<String, Object> mapObject, ParseException e) {
                if (e == null) {
                    // The reply map is expected to hold integer count and rand values, used here
                    // only for logging, plus the winning entry.
                    int count = (Integer) mapObject.get("count");
                    int rand = (Integer) mapObject.get("rand");
                    ParseObject entry = (ParseObject) mapObject.get("winner");
                    // A reply without a winner is reported with a toast and leaves the fields
                    // empty.
                    if (entry != null) {
                        Log.d("TownieMeeting", "Count: "+count+" Rand: "+rand);
                        name.setText(entry.getString("Name"));
                        email.setText(entry.getString("Email"));
                        phone.setText(entry.getString("Phone"));
                    }
                    else {
                        // Uses the activity captured before the call, since getActivity may return
                        // null by the time the reply arrives.
                        Toast toast = Toast.makeText(activity, "Error retrieving random winner.", Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
                else {
                    // On a cloud error, the message is both logged and shown to the user.
                    Log.d("TownieMeeting", "Error: "+e.getMessage());
                    Toast toast = Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        });
    }
}
