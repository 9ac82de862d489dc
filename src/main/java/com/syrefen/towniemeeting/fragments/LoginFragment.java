/*
 * Shows the sign-in dialog and saves the typed credentials and chosen site to the UserPreferences
 * shared preferences. It then posts them to the login endpoint and stores the returned token,
 * flags and member id both in those preferences and in the User singleton. The host activity must
 * implement LoginDialogListener; onAttach casts it, and the dialog reports cancel and success
 * through it. login reads its input only from preferences, so it can also run without a dialog,
 * passing its result to an AutoLoginCallback instead of to toasts and the error text. A static
 * shown flag, set on attach and by show and cleared on detach, stops a second copy from being
 * shown.
 */
package com.syrefen.towniemeeting.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.syrefen.towniemeeting.R;
import com.syrefen.towniemeeting.models.User;
import com.syrefen.towniemeeting.utils.AppProperties;
import com.syrefen.towniemeeting.utils.RestClient;
import com.syrefen.towniemeeting.utils.RestClientResponseHandler;
import com.google.gson.JsonObject;
import com.loopj.android.http.RequestParams;

import java.util.Date;
import java.util.Locale;

public class LoginFragment extends AppCompatDialogFragment {

    /**
     * Name of the preferences file holding the credentials, site, token and member id that every
     * method here reads or writes.
     */
    public static final String USER_PREFS = "UserPreferences";

    /**
     * Shared by all instances and guarded by the synchronized accessors; onAttach and show set it,
     * and onDetach clears it.
     */
    private static Boolean shown = false;
    public static synchronized Boolean isShown() {
        return shown;
    }
    public static synchronized void setShown(boolean _shown) {
        shown = _shown;
    }

    /**
     * Created only when login runs while the dialog is showing, and cleared by both response
     * handlers; in onFailure a non-null value marks a request that came from the dialog.
     */
    ProgressDialog statusDialog;

    /* The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks.
     * Each method passes the DialogFragment in case the host needs to query it. */
    public interface LoginDialogListener {
        public void onLoginSuccessful(AppCompatDialogFragment dialog);
        public void onLoginCanceled(AppCompatDialogFragment dialog);
    }

    /**
     * Receives the outcome of login when it runs without the dialog; the value is true only when
     * both status and member id come back positive.
     */
    public interface AutoLoginCallback {
        public void autoLoginCallback(Boolean success);
    }

    /* Use this instance of the interface to deliver action events */
    LoginDialogListener mListener;

    /**
     * Assigned in onStart; its change listener writes each new site choice to preferences.
     */
    private RadioGroup radioGroup;

    /**
     * Assigned in onStart and read by verifyFields, so verifyFields may only run after onStart.
     */
    private EditText passwordText;

    /* Override the Fragment.onAttach() method to instantiate the DialogListener */
    @Override
    public void onAttach(Activity activity) {
        // Set before super so the flag is true as soon as the fragment is attached, whether or not
        // it came through show.
        setShown(true);
        super.onAttach(activity);
        /* Verify that the host activity implements the callback interface */
        try {
            /* Instantiate the LoginDialogListener so we can send events to the host */
            mListener = (LoginDialogListener) activity;
        } catch (ClassCastException e) {
            /* The activity doesn't implement the interface, throw exception */
            throw new ClassCastException(activity.toString() + " must implement LoginDialogListener");
        }
    }

    @Override
    public void onDetach() {
        // Clearing the flag lets show open the dialog again later.
        setShown(false);
        super.onDetach();
    }

    @Override @SuppressWarnings("ConstantConditions")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.dialog_login, null);
        // The empty positive listener only makes the button exist; onStart gives it the real
        // handler, so a failed sign-in leaves the dialog open.
        builder.setView(v)
                .setPositiveButton(R.string.signin, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel closes the dialog and then tells the host, which onAttach has
                        // checked implements the listener.
                        LoginFragment.this.getDialog().cancel();
                        mListener.onLoginCanceled(LoginFragment.this);
                    }
                });
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();

        // super.onStart has already shown the dialog, so its buttons and views can be looked up
        // now.
        final AlertDialog d = (AlertDialog)getDialog();
        if(d != null) {
            Button positiveButton = d.getButton(DialogInterface.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    verifyFields(d);
                }
            });

            passwordText = (EditText) d.findViewById(R.id.password);
            passwordText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    // The editor reports IME_NULL for the Enter key; other actions return false so
                    // the default handling still applies.
                    if (actionId == EditorInfo.IME_NULL) {
                        verifyFields(d);
                        handled = true;
                    }
                    return handled;
                }
            });

            Button forgotPassword = (Button) d.findViewById(R.id.forgotPassword);
            forgotPassword.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ForgotPasswordFragment forgotPasswordFragment = new ForgotPasswordFragment();
                    // The platform fragment manager is used because ForgotPasswordFragment extends
                    // android.app.DialogFragment, whereas this fragment comes from the support
                    // library.
                    forgotPasswordFragment.show(getActivity().getFragmentManager(), "forgotpassword");
                }
            });

            Button signup = (Button) d.findViewById(R.id.signup);
            signup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Launch Sign Up Form
                    String surl = "https://www." + AppProperties.property(getActivity(), "AppName").toLowerCase() + ".com/Register";

                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(surl));
                    startActivity(i);

                }
            });

            // load the default site info value :
            SharedPreferences settings = getActivity().getSharedPreferences(USER_PREFS, Context.MODE_PRIVATE);
            int siteId = settings.getInt("site_id", 0);
            // Zero means no site has been saved yet; site 2 is then written at once, so that login
            // also finds a site name.
            if (siteId==0) {
                siteId = 2;
                setSiteInfo(siteId);
            }

            radioGroup = (RadioGroup)d.findViewById(R.id.radioSite);
            // The listener is registered before the check calls below, so selecting the saved site
            // in code also runs it and rewrites the same site.
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Maps each radio id to a site id; the switch below does the reverse, and both
                    // must stay in step with the ids that setSiteInfo knows.
                    switch (checkedId) {
                        case R.id.dentaltown:
                            setSiteInfo(2);
                            break;
                        case R.id.hygienetown:
                            setSiteInfo(3);
                            break;
                        case R.id.orthotown:
                            setSiteInfo(6);
                            break;
                    }
                }
            });

            // set the default site info value :
            switch(siteId) {
                case 2:
                    radioGroup.check(R.id.dentaltown);
                    break;
                case 3:
                    radioGroup.check(R.id.hygienetown);
                    break;
                case 6:
                    radioGroup.check(R.id.orthotown);
                    break;
            }
        }
    }

    /**
     * Saves both fields to preferences and then calls login, which reads them back from there;
     * empty values are saved too, and login then reports whichever one is missing.
     */
    private void verifyFields(final Dialog d) {

        EditText usernameText = (EditText)d.findViewById(R.id.username);
        TextView errorText	  = (TextView)d.findViewById(R.id.error);
        // Clears any message left from a previous attempt before the new one starts.
        errorText.setText( "" );

        String username = usernameText.getText().toString();
        String password = passwordText.getText().toString();

        // store the username and password in the shared preferences file :
        SharedPreferences settings = getActivity().getSharedPreferences(USER_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("username", username);
        editor.putString("password", password);
        // commit finishes before login reads the same keys a few lines later.
        editor.commit();

        // hide the keyboard if it's open :
        usernameText.clearFocus();
        passwordText.clearFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Each field's window token is used to ask the input method to close the soft keyboard.
        imm.hideSoftInputFromWindow(usernameText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(passwordText.getWindowToken(), 0);

        // A null callback selects the dialog path: toasts, the progress dialog, the error text and
        // the success listener.
        login(getActivity(), null);

    }

    /**
     * Stores the site id together with its display name; an id other than 2, 3 or 6 updates
     * site_id but leaves the old site_name.
     */
    private void setSiteInfo(int siteId) {

        SharedPreferences settings = getActivity().getSharedPreferences(USER_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putInt("site_id", siteId);

        switch(siteId) {
            case 2:
                editor.putString("site_name", getString(R.string.dentaltown));
                break;
            case 3:
                editor.putString("site_name", getString(R.string.hygienetown));
                break;
            case 6:
                editor.putString("site_name", getString(R.string.orthotown));
                break;
        }

        editor.commit();

    }

    /**
     * The activity is passed in rather than taken from the fragment, so this can run while the
     * fragment is not attached; with no dialog, d is null and all dialog output is skipped.
     */
    public void login(final Activity activity, final AutoLoginCallback callback) {

        final AlertDialog d = (AlertDialog)getDialog();

        // A null activity returns without calling the callback.
        if(activity == null) return;

        // get the name and password values from the shared preferences file :
        SharedPreferences settings = activity.getSharedPreferences(USER_PREFS, Context.MODE_PRIVATE);
        final String username = settings.getString("username", "");
        final String password = settings.getString("password", "");
        final int siteId = settings.getInt("site_id", 2);
        final String siteName = settings.getString("site_name", "");

        // Neither value may be empty. With a callback the result is false; with a dialog a toast
        // names the first missing value, so when both are empty the username message shows; with
        // neither, nothing is reported.
        if(username.length() == 0 || password.length() == 0) {

            Log.d("Townie", "Username or Password is length of 0");

            if (callback != null) {
                callback.autoLoginCallback( false );
            }
            else {
                if (d != null) {
                    Toast toast;
                    if (username.length() == 0) {
                        toast = Toast.makeText(activity, "Please enter your username...", Toast.LENGTH_SHORT);
                    } else {
                        toast = Toast.makeText(activity, "Please enter your password...", Toast.LENGTH_SHORT);
                    }
                    toast.show();
                }
            }

        } else {

            RequestParams params = new RequestParams();
            // Locale.US keeps the digits ASCII whatever the device locale is; for example, site 6
            // is sent as "6".
            params.put("siteid", String.format(Locale.US, "%d", siteId));
            params.put("pswd", password);
            params.put("login", username);

            // errorText is null when there is no dialog, so each later use is guarded by a check
            // on d or on statusDialog.
            final TextView errorText = (d == null) ? null : (TextView) d.findViewById(R.id.error);
            if (d != null) {
                // The progress dialog is indeterminate and cannot be cancelled, so it stays up
                // until a response handler dismisses it.
                statusDialog = ProgressDialog.show(activity, "Please wait...", "Logging In", true, false);
                errorText.setText("");
                errorText.setVisibility(View.GONE);
            }

            RestClient client = new RestClient(activity);
            client.post(true, "jLoginMember", params, new RestClientResponseHandler() {
                @Override
                public void onSuccess(JsonObject response) {

                    // A response with no login object goes to the generic error branch at the end.
                    JsonObject login = response.getAsJsonObject("login");

                    // The progress dialog is closed before any branch runs, so it never outlives
                    // the request.
                    if (statusDialog != null) {
                        statusDialog.dismiss();
                        statusDialog = null;
                    }

                    if (login != null) {
                        int status = login.getAsJsonPrimitive("status").getAsInt(); // 1 for successful login, -2 for ban, -1 for inactive, 0 for bad user name / password or error
                        int memberId = login.getAsJsonPrimitive("memberID").getAsInt();

                        SharedPreferences settings = activity.getSharedPreferences(USER_PREFS, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        Boolean loginSuccessful = false;

                        String authToken = "";
                        Boolean isAdmin = false;
                        Boolean isVerified = false;

                        // Success needs both a positive status and a positive member id; a
                        // positive status with no member id shows the server's own message
                        // instead.
                        if (status > 0) {
                            if (memberId > 0) {
                                authToken = login.getAsJsonPrimitive("token").getAsString();
                                isAdmin = login.getAsJsonPrimitive("isAdmin").getAsBoolean();
                                isVerified = login.getAsJsonPrimitive("isVerified").getAsBoolean();
                                loginSuccessful = true;
                            } else {
                                if (d != null) {
                                    errorText.setText(login.getAsJsonPrimitive("message").getAsString());
                                    errorText.setVisibility(View.VISIBLE);
                                }
                            }
                        } else {

                            if (d != null) {

                                String message;
                                // Each known negative status gets its own message, built with the
                                // AppName property; for example, -3 gives the waiting-for-approval
                                // text. Any other status, 0 included, falls to the invalid
                                // credentials message.
                                switch (status) {
                                    case -1:
                                        message = "Your account is not currently active on " + AppProperties.property(activity, "AppName") + ".";
                                        break;
                                    case -2:
                                        message = "Your account has been banned from " + AppProperties.property(activity, "AppName") + ".";
                                        break;
                                    case -3:
                                        message = "Your account is waiting for approval to access " + AppProperties.property(activity, "AppName") + ".";
                                        break;
                                    case -4:
                                        message = "Your account is not registered to access " + AppProperties.property(activity, "AppName") + ".";
                                        break;
                                    case 0:
                                    default:
                                        message = "Invalid Username or Password";
                                        break;
                                }

                                errorText.setText(message);
                                errorText.setVisibility(View.VISIBLE);

                            }
                        }

                        // These values are written for every response that has a login object,
                        // failures included; a failed login therefore stores an empty token, false
                        // flags and member id "0".
                        editor.putString("token", authToken);
                        editor.putBoolean("isAdmin", isAdmin);
                        editor.putBoolean("isVerified", isVerified);
                        editor.putString("username", username);
                        editor.putString("password", password);
                        editor.putString("memberId", (memberId > 0) ? Integer.toString(memberId) : "0");
                        editor.commit();

                        // The shared User singleton is updated the same way, with loginTime set to
                        // now even when the login failed.
                        User user = User.getInstance();
                        user.username = username;
                        user.token = authToken;
                        user.isAdmin = isAdmin;
                        user.isVerified = isVerified;
                        user.userId = (memberId > 0) ? Integer.toString(memberId) : "0";
                        user.loginTime = new Date();

                        // With a callback, only the callback learns the result; the host listener
                        // is not called and the dialog is not dismissed.
                        if (callback != null) {
                            callback.autoLoginCallback(loginSuccessful);
                        }
                        else {

                            // A fragment detached meanwhile (the screen turned) has no host or dialog left.
                            if (loginSuccessful && isAdded()) {
                                mListener.onLoginSuccessful(LoginFragment.this);
                                dismiss();
                            }
                        }

                    } else {
                        // A response with no login object reports false to the callback, or a
                        // generic message in the dialog.
                        if (callback != null)
                            callback.autoLoginCallback( false );
                        else if (d != null) {
                            errorText.setText("There was a problem logging in. Please try again later.");
                            errorText.setVisibility(View.VISIBLE);
                        }
                    }
                }

                @Override
                public void onFailure() {
                    // A non-null progress dialog means the request started from the dialog, so the
                    // failure is shown in the error text; otherwise only a callback, if one was
                    // given, is told.
                    if (statusDialog != null) {
                        statusDialog.dismiss();
                        statusDialog = null;
                        errorText.setText("There was a problem logging in. Please try again later.");
                        errorText.setVisibility(View.VISIBLE);
                    }
                    else {
                        if (callback != null)
                            callback.autoLoginCallback( false );
                    }
                }
            });

        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Only a call made while the flag is false goes ahead, and it sets the flag at once so
        // that an immediate second call returns without showing.
        if(!isShown()) {
            setShown( true );
            Fragment prev = manager.findFragmentByTag( tag );
            if ( prev == null ) {
                super.show( manager, tag );
            } else {
                // A same-tag fragment bound to an activity other than this fragment's still lets
                // this copy show; one bound to the same activity blocks it.
                if ( prev.getActivity() != getActivity() ) {
                    super.show( manager, tag );
                }
            }
        }
    }
}
