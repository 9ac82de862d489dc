package com.syrefen.towniemeeting.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.syrefen.towniemeeting.R;
import com.syrefen.towniemeeting.utils.AppProperties;
import com.syrefen.towniemeeting.utils.BuildProperties;
import com.syrefen.towniemeeting.utils.HtmlUtility;
import com.syrefen.towniemeeting.utils.RestClient;
import com.syrefen.towniemeeting.utils.RestClientResponseHandler;
import com.google.gson.JsonObject;
import com.loopj.android.http.RequestParams;

import java.util.Locale;

/**
 * A dialog that collects a name, email and message and sends them through the API as an HTML email
 * body.
 */
public class FeedbackFragment extends DialogFragment {

    public interface FeedbackDialogListener {
        public void onFeedbackSent();
    }

    // Use this instance of the interface to deliver action events
    public FeedbackDialogListener mListener;


    public FeedbackFragment(){
        //empty constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment restored with its activity (e.g. after the screen turns) has no listener set.
        if (mListener == null && getActivity() instanceof FeedbackDialogListener) {
            mListener = (FeedbackDialogListener) getActivity();
        }
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_feedback, null);

        //populate if data exists
        SharedPreferences settings = getActivity().getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
        // With no stored names this becomes a single space, which the required-field check in
        // sendFeedback trims and so counts as missing.
        String name = settings.getString("entryFirstName", "") + " "+ settings.getString("entryLastName", "");
        String email = settings.getString("entryEmail", "");

        EditText nameEditText = (EditText)view.findViewById(R.id.feedbackName);
        nameEditText.setText(name);

        EditText emailEditText = (EditText)view.findViewById(R.id.feedbackEmail);
        emailEditText.setText(email);

        TextView versionText = (TextView)view.findViewById(R.id.version);
        // The version "2.2" and the build code also appear in the device info built in
        // sendFeedback; the two must be kept in step.
        versionText.setText(String.format(getString(R.string.version), "2.2", BuildProperties.property(getActivity(), "BUILD_CODE")));

        builder.setView(view).setPositiveButton("Send Feedback", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        sendFeedback();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        FeedbackFragment.this.getDialog().cancel();
                    }
                });

        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Send closes the dialog only once the feedback is sent, so a missing field keeps what was typed.
        final AlertDialog d = (AlertDialog) getDialog();
        if (d != null) {
            d.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendFeedback();
                }
            });
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {

        // The dialog is shown only if no fragment with this tag exists, or if the existing one
        // is no longer attached to an activity. This stops duplicates from stacking.
        Fragment prev = manager.findFragmentByTag(tag);
        if (prev == null) {

            super.show(manager,tag);
        }
        else {
            // Handle dialog being currently on the stack or not.
            if(prev.getActivity() == null){
                //not attached to an activity, so it is not showing
                super.show(manager,tag);
            }
        }
    }

    public void sendFeedback() {
        // The fields are read from the live dialog, so this only works while the dialog is
        // showing.
        final AlertDialog dialog = (AlertDialog) getDialog();
        EditText nameEditText = (EditText) dialog.findViewById(R.id.feedbackName);
        EditText emailEditText = (EditText)dialog.findViewById(R.id.feedbackEmail);
        EditText feedbackEditText = (EditText)dialog.findViewById(R.id.feedbackText);

        String name = nameEditText.getText().toString();
        String email = emailEditText.getText().toString();
        String feedback = feedbackEditText.getText().toString();

        // All three fields are required. A name made only of spaces counts as missing.
        if(name.trim().isEmpty() || email.isEmpty() || feedback.isEmpty()){

            Toast toast=Toast.makeText(getActivity(), "All fields are required in order to ensure you receive proper help with your feedback.", Toast.LENGTH_LONG);
            toast.show();
        }
        else{
            String miscInfo = "Language: "+ Locale.getDefault().toString()+"<br/>Device: "+ Build.DEVICE +"<br/>Model: "+Build.MODEL +"<br/>Manufacturer: "+ Build.MANUFACTURER+"<br/> Product: "+Build.PRODUCT+"<br/>Android Version: "+Build.VERSION.SDK_INT+"<br/>App Version: (Android) 2.2 ("+BuildProperties.property(getActivity(), "BUILD_CODE")+") | "+AppProperties.property(getActivity(), "ApiVersion")+"<br/><hr/>";
            // User input is HTML-escaped before it goes into the markup, and the whole body then
            // goes through HtmlUtility.Encode once more.
            String feedbackHtml = "<p>Name: "+ TextUtils.htmlEncode(name) +"</p><hr/><p>Email: "+ TextUtils.htmlEncode(email) +"</p><hr/>"+TextUtils.htmlEncode(feedback);
            feedbackHtml += "<br/><hr/>"+ miscInfo;

            //send feedback email via api
            RequestParams params = new RequestParams();
            params.put("siteID", AppProperties.property(getActivity(), "SiteId"));
            params.put("subject", "Townie Meeting App Feedback");
            params.put("htmlBody", HtmlUtility.Encode(feedbackHtml));
            // The reply may come after the dialog is cancelled and the fragment detached.
            final Context context = getActivity();
            RestClient client = new RestClient(getActivity());
            client.get("jTownieMeetingFeedbackSendEmail", params, new RestClientResponseHandler() {
                @Override
                public void onSuccess(JsonObject response) {
                    // mListener is set by the host, or taken from the activity in onCreate when the
                    // fragment is restored.
                    Log.d("Townie", "Feedback Sent Successfully");
                    // Send the event to the host activity
                    mListener.onFeedbackSent();
                    dialog.dismiss();
                }

                @Override
                public void onFailure() {
                    Log.d("Townie", "Feedback Failed");
                    Toast.makeText(context, "There was a problem submitting your feedback. Please try again later.", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

}
