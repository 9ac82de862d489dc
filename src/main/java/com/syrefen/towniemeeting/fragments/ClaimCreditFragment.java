/*
 * Shows a dialog where the user enters a lecture code to claim credit for the course open in the
 * host CourseActivity, and shows the member number held by the User singleton. The Confirm button
 * and the keyboard's Enter action both run confirmLectureCode. That method posts the code and the
 * course id through RestClient, keeps a progress dialog in statusDialog while the request runs,
 * and reports the outcome to the host through ClaimCreditDialogListener. A button in the layout
 * opens UpdateAGDFragment with this fragment as its listener, so onAGDUpdated can refresh the
 * shown number.
 */
package com.syrefen.towniemeeting.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.TextView;
import android.widget.Toast;

import com.syrefen.towniemeeting.CourseActivity;
import com.syrefen.towniemeeting.R;
import com.syrefen.towniemeeting.models.User;
import com.syrefen.towniemeeting.utils.RestClient;
import com.syrefen.towniemeeting.utils.RestClientResponseHandler;
import com.google.gson.JsonObject;
import com.loopj.android.http.RequestParams;

public class ClaimCreditFragment extends AppCompatDialogFragment implements UpdateAGDFragment.UpdateAGDDialogListener {

	/**
	 * Set by the cast in onAttach, which throws if the host does not implement the interface. A
	 * non-null listener is therefore a precondition for both request callbacks.
	 */
	private ClaimCreditDialogListener mListener;
	private EditText lectureCodeText;
	private TextView agdNumberText;
	/**
	 * Progress dialog for the pending request. It is null whenever none is showing, and
	 * setStatusDialog and closeDialog both depend on that.
	 */
	ProgressDialog statusDialog;

	// Declare Listener class - this interface will be implemented by the host activity
	public interface ClaimCreditDialogListener {
		void onConfirmLectureCodeSuccess(AppCompatDialogFragment dialog);
		void onConfirmLectureCodeFailed(AppCompatDialogFragment dialog);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Verify that the host activity implements the callback interface
		try {
			// Instantiate the ClaimCreditDialogListener so we can send events to the host
			mListener = (ClaimCreditDialogListener) activity;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString()
					+ " must implement ClaimCreditDialogListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View v = inflater.inflate(R.layout.dialog_claim_credit, null);

		// Check for membership number
		User user = User.getInstance();
		String agdNumber = user.agdNumber;
		agdNumberText = (TextView) v.findViewById(R.id.agdNumber);
		// A null or empty number leaves the TextView as it was inflated.
		if (agdNumber != null && !agdNumber.isEmpty()) {
			agdNumberText.setText(agdNumber);
		}

		lectureCodeText = (EditText) v.findViewById(R.id.lectureCode);

		// Set dialog display attributes
		builder.setView(v)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					// Left empty because onStart replaces this button's click handling. After
					// that, a click no longer dismisses the dialog, and confirmLectureCode decides
					// what happens.
					public void onClick(DialogInterface dialog, int id) {
						// Don't close dialog - wait for success or failure in validation
					}

				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						ClaimCreditFragment.this.getDialog().cancel();
					}
				});

		// Create the AlertDialog object
		return builder.create();
	}

	@Override
	public void onStart() {
		super.onStart();

		// Override the positive button onclick so it doesn't automatically dismiss
		AlertDialog d = (AlertDialog) getDialog();
		if(d != null) {
			Button positiveButton = d.getButton(Dialog.BUTTON_POSITIVE);
			positiveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					confirmLectureCode();
				}
			});

			lectureCodeText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					boolean handled = false;
					// Only IME_NULL, the action reported for the Enter key, triggers confirmation.
					// Returning false for any other action leaves it to the default handling.
					if (actionId == EditorInfo.IME_NULL) {
						confirmLectureCode();
						handled = true;
					}
					return handled;
				}
			});

			Button updateAGD = (Button)d.findViewById(R.id.updateAGD);
			updateAGD.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showUpdateAGDDialog();
				}
			});
		}
	}

	@Override
	public void show(FragmentManager manager, String tag){
		// Shows the dialog when no fragment has this tag, or when the tagged fragment's activity
		// is a different object from this instance's activity. In every other case nothing is
		// shown.
		Fragment prev = manager.findFragmentByTag(tag);
		if(prev == null){
			super.show(manager, tag);
		}
		else{
			if(prev.getActivity() != this.getActivity()){
				super.show(manager, tag);
			}
		}
	}

	/**
	 * An empty code shows a toast and sends nothing. Otherwise the keyboard is hidden and the code
	 * is posted with the course id; the host must be a CourseActivity for the cast below to
	 * succeed.
	 */
	public void confirmLectureCode() {
		final String lectureCode = lectureCodeText.getText().toString();

		// Verify that fields are populated
		if (lectureCode.isEmpty()) {
			// Alert user to enter fields
			Toast toast = Toast.makeText(getActivity(), "All fields are required in order to claim your credit for this course.", Toast.LENGTH_LONG);
			toast.show();
		} else {
			// Clear focus and hide keyboard
			lectureCodeText.clearFocus();
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(lectureCodeText.getWindowToken(), 0);

			// Build params for lecture code validation
			CourseActivity activity = (CourseActivity) getActivity();
			RequestParams params = new RequestParams();

			params.put("lectureCode", lectureCode);
			params.put("courseID", activity.course.courseId);

			// Send request to fetch data
			RestClient client = new RestClient(getActivity());
			final Context context = getActivity();

			// Called before the post so the progress dialog is up while the request runs. If a
			// dialog is already open, only its message changes.
			setStatusDialog("Please wait...", "Requesting credit for course...");
			client.post("jTownieMeetingInsertEventCourse", params, new RestClientResponseHandler() {
				@Override
				public void onSuccess(JsonObject response) {
					Log.d("Dentaltown", response.toString());
					// The response must carry a "result" primitive. Its text serves as the success
					// marker and, in any other case, as the message shown to the user.
					String result = response.getAsJsonPrimitive("result").getAsString();

					// On a response the progress dialog closes after one second; on a failure it
					// closes at once.
					dismissStatusDialog(true);

					// Check result from request to validate lecture code
					if (result.equalsIgnoreCase("Success")) {
						// Lecture code validated successfully so notify the host
						mListener.onConfirmLectureCodeSuccess(ClaimCreditFragment.this);

					} else {
						// Lecture code validation failed so alert user
						Toast toast = Toast.makeText(context, result, Toast.LENGTH_LONG);
						toast.show();
					}
				}

				@Override
				public void onFailure() {
					Log.d("Dentaltown", "Get Member Demographics Info Failed");
					dismissStatusDialog(false);

					// Request failed so notify the host
					mListener.onConfirmLectureCodeFailed(ClaimCreditFragment.this);

				}
			});
		}
	}

	/**
	 * Passing true defers closing by 1000 ms through a new Handler, which binds to the calling
	 * thread's looper. Passing false closes at once.
	 */
	public void dismissStatusDialog(boolean delayed){
		if(!delayed){
			closeDialog();
		}
		else{
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					closeDialog();
				}
			}, 1000);
		}
	}

	private void closeDialog(){
		if(statusDialog != null){
			statusDialog.dismiss();
			// Cleared so the next setStatusDialog opens a fresh dialog instead of updating a
			// dismissed one.
			statusDialog = null;
		}
	}

	public void setStatusDialog(String title, String text){
		if(statusDialog != null){
			statusDialog.setMessage(text);
		}
		else {
			// Indeterminate and not cancelable, so only closeDialog removes it. The title is used
			// only here, when a new dialog is created.
			statusDialog = ProgressDialog.show(getActivity(), title, text, true, false);
		}
	}

	private void showUpdateAGDDialog(){
		// UpdateAGDFragment is shown through the framework FragmentManager, not the support one
		// this dialog uses.
		android.app.FragmentManager fm = getActivity().getFragmentManager();
		UpdateAGDFragment dialog = new UpdateAGDFragment();
		// Assigned directly so the child dialog calls onAGDUpdated on this instance.
		dialog.mListener = this;
		dialog.show(fm, "updateagd");
	}

	@Override
	public void onAGDUpdated() {
		// Re-reads the User singleton. A null or empty number leaves the previous text in place.
		User user = User.getInstance();
		String agdNumber = user.agdNumber;
		if (agdNumber != null && !agdNumber.isEmpty()) {
			agdNumberText.setText(agdNumber);
		}
	}
}
