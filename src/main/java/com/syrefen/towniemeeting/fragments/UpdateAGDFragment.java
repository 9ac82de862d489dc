/*
 * Shows a dialog that asks for an AGD number and posts it to the server. On success it stores the
 * number in the User singleton, tells the listener and dismisses itself. The positive button and
 * the keyboard action both call updateAGD. A ProgressDialog covers the request: it closes one
 * second after success, or at once after failure so the user can try again.
 */
package com.syrefen.towniemeeting.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.syrefen.towniemeeting.R;
import com.syrefen.towniemeeting.models.User;
import com.syrefen.towniemeeting.utils.RestClient;
import com.syrefen.towniemeeting.utils.RestClientResponseHandler;
import com.google.gson.JsonObject;
import com.loopj.android.http.RequestParams;

public class UpdateAGDFragment extends DialogFragment {

    private EditText agdText;

    /**
     * Notified after a successful save, but only when set.
     */
    UpdateAGDDialogListener mListener;
    public interface UpdateAGDDialogListener {
        void onAGDUpdated();
    }




    /**
     * At most one progress dialog exists at a time. setStatusDialog reuses it and closeDialog
     * clears the field.
     */
    ProgressDialog statusDialog;

    public UpdateAGDFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View view = inflater.inflate(R.layout.dialog_update_agd, null);

        agdText = (EditText) view.findViewById(R.id.agdNumber);

        builder.setView(view)
                // Add action buttons
                .setPositiveButton("Update AGD", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Update the AGD number
                        updateAGD();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel the dialog
                        UpdateAGDFragment.this.getDialog().cancel();
                    }
                });

        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Buttons exist only once the dialog is shown, so the listener is replaced here rather
        // than in onCreateDialog. A plain View listener stops AlertDialog's automatic dismiss,
        // which keeps the dialog open when the number is blank or the save fails.
        AlertDialog d = (AlertDialog) getDialog();
        if (d != null) {

            Button positiveButton = d.getButton(Dialog.BUTTON_POSITIVE);

            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    updateAGD();
                }
            });

            // Handle keyboard "done" action
            agdText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    boolean handled = false;
                    // IME_NULL is the action id reported for the Enter key; other actions are
                    // returned unhandled.
                    if (actionId == EditorInfo.IME_NULL) {
                        updateAGD();
                        handled = true;
                    }
                    return handled;
                }
            });

        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Shows the dialog only if no fragment with this tag exists, or if that fragment belongs
        // to another activity. A second tap therefore does not stack a duplicate dialog.
        Fragment prev = manager.findFragmentByTag(tag);
        if (prev == null)
            super.show(manager, tag);
        else if (prev.getActivity() != getActivity())
            super.show(manager, tag);
    }


    public void updateAGD() {

        final String agdNumber = agdText.getText().toString();
        // Only an empty string is rejected; whitespace such as " " is sent as is.
        if (agdNumber.isEmpty()) {

            Toast.makeText(getActivity(),"The AGD Number can not be blank.", Toast.LENGTH_SHORT).show();
            return;

        }

        RequestParams params = new RequestParams();
        params.put("AGDNumber",agdNumber);

        RestClient client = new RestClient(getActivity());

        setStatusDialog(null, "Updating AGD Number");
        client.post("jCESaveAgdNumber",params, new RestClientResponseHandler() {
            @Override
            public void onSuccess(JsonObject response) {

                Log.d("Townie","AGD Updated");

                // The number is stored locally only after the server confirms the save.
                User.getInstance().agdNumber = agdNumber;

                dismissStatusDialog(true);

                Toast.makeText(getActivity(),"AGD Number Successfully Updated",Toast.LENGTH_LONG).show();

                if (mListener != null) {
                    mListener.onAGDUpdated();
                }

                UpdateAGDFragment.this.dismiss();


            }

            @Override
            public void onFailure() {

                Log.d("Townie","Update AGD Failed");

                // Closes the progress dialog at once and leaves the input dialog open for a retry.
                dismissStatusDialog(false);

                Toast.makeText(getActivity(),"There was a problem updating your AGD Number. Please try again later.",Toast.LENGTH_LONG).show();

            }

        });

    }




    public void dismissStatusDialog(boolean delay) {

        if (!delay) {
            closeDialog();
        } else {

            // The Handler is bound to the calling thread's Looper, and closeDialog runs on it
            // after 1000 ms.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run () {
                    closeDialog();
                }
            }, 1000);

        }
    }
    private void closeDialog() {
        // The null check lets closeDialog be called more than once without harm.
        if (statusDialog != null) {
            statusDialog.dismiss();
            statusDialog = null;
        }
    }
    public void setStatusDialog(String title, String text) {
        if (statusDialog != null) {

            statusDialog.setMessage(text);

        } else {

            // Indeterminate and not cancelable, so back cannot dismiss it while the request is
            // pending.
            statusDialog = ProgressDialog.show(getActivity(), title, text,true,false);

        }
    }
}
