/*
 * Shows a dialog that asks for an e-mail address and posts a password-reminder request for it to
 * the server. onCreateDialog builds an AlertDialog from a layout with Send Reminder and Cancel
 * buttons. onStart then replaces the positive button's view click handler, so a tap runs
 * sendPasswordReminder without the dialog closing itself. The dialog is dismissed only after the
 * server reports success, and show skips adding a second copy while one with the same tag is still
 * attached to an activity.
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
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.syrefen.towniemeeting.R;
import com.syrefen.towniemeeting.utils.AppProperties;
import com.syrefen.towniemeeting.utils.RestClient;
import com.syrefen.towniemeeting.utils.RestClientResponseHandler;
import com.google.gson.JsonObject;
import com.loopj.android.http.RequestParams;

public class ForgotPasswordFragment extends DialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.dialog_forgot_password, null);

        builder.setView(v)
                .setPositiveButton("Send Reminder", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        sendPasswordReminder();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ForgotPasswordFragment.this.getDialog().cancel();
                    }
                });
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();

        // super.onStart has already shown the dialog, so getButton returns a real button here; the
        // null check covers a fragment created without a dialog.
        final AlertDialog d = (AlertDialog)getDialog();
        if(d != null) {
            Button positiveButton = d.getButton(DialogInterface.BUTTON_POSITIVE);
            // Setting the view listener directly bypasses the dialog's own dismiss-on-click, so an
            // empty field or a failed request leaves the dialog open.
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendPasswordReminder();
                }
            });
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // A same-tag fragment whose getActivity is null is detached, so a new copy is shown; one
        // still attached blocks this call, so quick repeated taps open only one dialog.
        Fragment prev = manager.findFragmentByTag(tag);
        if (prev == null) {
            super.show(manager, tag);
        } else {
            if (prev.getActivity() == null) {
                super.show(manager, tag);
            }
        }
    }

    public void sendPasswordReminder() {
        // Reads the address from the dialog's own view, so this must run only while the dialog
        // exists.
        AlertDialog d = (AlertDialog)getDialog();
        EditText emailText = (EditText)d.findViewById(R.id.email);
        String email       = emailText.getText().toString();

        // Only an empty field is rejected here; the dialog stays open so the user can type an
        // address.
        if(email.isEmpty()) {
            Toast reminder = Toast.makeText(getActivity(), "The EMAIL field must not be empty.", Toast.LENGTH_SHORT);
            reminder.show();
            return;
        }

        RequestParams params = new RequestParams();
        // The site id comes from the app properties, not from the site choice that the login
        // dialog saves in shared preferences.
        params.put("siteID", AppProperties.property(getActivity(), "SiteId"));
        params.put("sendReminder", "true");
        params.put("sendActivation", "false");
        params.put("email", email);

        // The reply may come after the dialog is cancelled and the fragment detached.
        final Activity activity = getActivity();
        RestClient client = new RestClient(getActivity());
        client.post("jSendPswdReminderOrActivationEmail", params, new RestClientResponseHandler() {
            @Override
            public void onSuccess(JsonObject response) {

                Log.d("Townie", "Password Reminder Sent Successfully");
                Toast toast;

                // A result of 1 means the reminder was sent; any other integer shows the error
                // toast and leaves the dialog open for a corrected address.
                int successful = response.getAsJsonPrimitive("result").getAsInt();
                if (successful == 1) {

                    toast = Toast.makeText(activity, "Password Reminder Sent", Toast.LENGTH_LONG);
                    toast.show();

                    // A fragment detached meanwhile (the screen turned) has no dialog left to close.
                    if (isAdded()) {
                        ForgotPasswordFragment.this.dismiss();
                    }

                } else{

                    toast = Toast.makeText(activity, "Error, check the e-mail entered and try again.", Toast.LENGTH_LONG);
                    toast.show();

                }

                Log.d("Townie", response.toString());
            }

            @Override
            public void onFailure() {
                Log.d("Townie", "Feedback Failed");
                // A failed request only shows a toast; the dialog stays open, so the user can
                // retry.
                Toast toast = Toast.makeText(activity, "There was a problem requesting your password reminder. Please try again later.", Toast.LENGTH_LONG);
                toast.show();
            }
        });
    }
}
