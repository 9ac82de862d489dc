package com.syrefen.towniemeeting.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.syrefen.towniemeeting.R;

/**
 * Dialog that collects contact details for the scavenger hunt and keeps them in the
 * "UserPreferences" shared preferences, in private mode.
 */
public class EntryInfoFragment extends DialogFragment {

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
		View v = inflater.inflate(R.layout.dialog_entry_info, null);

		// Fetch shared preferences
		SharedPreferences settings = getActivity().getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
		// Missing keys default to "", so the fields are blank the first time.
		String firstName = settings.getString("entryFirstName", "");
		String lastName = settings.getString("entryLastName", "");
		String email = settings.getString("entryEmail", "");
		String phone = settings.getString("entryPhone", "");
		String address = settings.getString("entryAddress", "");

		// Populate fields if previously entered
		EditText firstNameEditText = (EditText) v.findViewById(R.id.entryFirstName);
		firstNameEditText.setText(firstName);
		EditText lastNameEditText = (EditText) v.findViewById(R.id.entryLastName);
		lastNameEditText.setText(lastName);
		EditText emailEditText = (EditText) v.findViewById(R.id.entryEmail);
		emailEditText.setText(email);
		EditText addressEditText = (EditText) v.findViewById(R.id.entryAddress);
		addressEditText.setText(address);
		EditText phoneEditText = (EditText) v.findViewById(R.id.entryPhone);
		phoneEditText.setText(phone);

		// Set dialog display attributes
		builder.setView(v)
				.setPositiveButton("Save Entry Info", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						saveEntryInfo();

					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						EntryInfoFragment.this.getDialog().cancel();
					}
				});

		// Create the AlertDialog object
		return builder.create();
	}

	/** The positive button closes the dialog only once the info is saved, so a missing field keeps what was typed. */
	@Override
	public void onStart() {
		super.onStart();

		AlertDialog d = (AlertDialog) getDialog();
		if (d != null) {
			d.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					saveEntryInfo();
				}
			});
		}
	}

	/**
	 * Skips showing when a fragment with this tag exists and is still attached to an activity.
	 */
	@Override
	public void show(FragmentManager manager, String tag){
		Fragment prev = manager.findFragmentByTag(tag);
		if(prev == null){
			super.show(manager, tag);
		}
		else{
			if(prev.getActivity() == null){
				super.show(manager, tag);
			}
		}
	}

	/**
	 * All five fields must be non-empty, otherwise nothing is saved. Text that is only whitespace
	 * counts as filled.
	 */
	public void saveEntryInfo() {
		// Fetch input fields
		AlertDialog dialog = (AlertDialog) getDialog();
		EditText firstNameEditText = (EditText) dialog.findViewById(R.id.entryFirstName);
		EditText lastNameEditText = (EditText) dialog.findViewById(R.id.entryLastName);
		EditText emailEditText = (EditText) dialog.findViewById(R.id.entryEmail);
		EditText addressEditText = (EditText) dialog.findViewById(R.id.entryAddress);
		EditText phoneEditText = (EditText) dialog.findViewById(R.id.entryPhone);

		String firstName = firstNameEditText.getText().toString();
		String lastName = lastNameEditText.getText().toString();
		String email = emailEditText.getText().toString();
		String address = addressEditText.getText().toString();
		String phone = phoneEditText.getText().toString();

		// Verify that fields are populated
		if (firstName.isEmpty() || lastName.isEmpty() || email.isEmpty() || phone.isEmpty()|| address.isEmpty()) {
			// Alert user to enter fields
			Toast toast = Toast.makeText(getActivity(), "All fields are required in order to ensure you receive your prize from the mobile scavenger hunt.", Toast.LENGTH_LONG);
			toast.show();
		} else {

			// Save to shared preferences
			SharedPreferences settings = getActivity().getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("entryFirstName", firstName);
			editor.putString("entryLastName", lastName);
			editor.putString("entryEmail", email);
			editor.putString("entryPhone", phone);
			editor.putString("entryAddress", address);
			// apply writes in the background. The next onCreateDialog reads these same keys back.
			editor.apply();

			// After a save, the name and email are attached to Crashlytics crash reports.
			Crashlytics.getInstance().core.setUserName(firstName + " " + lastName);
			Crashlytics.getInstance().core.setUserEmail(email);

			// Display a toast
			Toast toast = Toast.makeText(getActivity(), "Your information has been saved. Find and scan QR Codes to gain entries into the mobile scavenger hunt!", Toast.LENGTH_LONG);
			toast.show();

			dialog.dismiss();
		}
	}
}
