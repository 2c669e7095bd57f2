/*
 * Shows a non-cancelable single-choice dialog that lists every NotificationSound constant by its
 * name resource and preselects the sound passed to newInstance. Tapping a row stores its index and
 * reports the sound through onSoundChanged. OK reports the stored index through onSoundSet, and
 * Cancel has no click handler. A listener has to be set with setListener before the user taps,
 * because both callbacks read it without a check.
 */
package io.moj.mobile.android.motion.ui.settings.geofence;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.widget.ArrayAdapter;

import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Screen;
import io.moj.mobile.android.motion.ui.BaseDialogFragment;
import io.moj.mobile.android.motion.ui.shared.NotificationSound;

public class SettingsGeofenceSoundSwitchDialogFragment extends BaseDialogFragment implements DialogInterface.OnClickListener {
	public static final String TAG = SettingsGeofenceSoundSwitchDialogFragment.class.getSimpleName();
	
	private static final String ARG_GEOFENCE_ID = "ARG_GEOFENCE_ID";
	
	private OnSoundChangedListener listener;
	/**
	 * Index into NotificationSound.values() of the current choice. It is set in onCreateDialog and
	 * on every row tap, and read when OK is pressed.
	 */
	private int selectedIndex;
	
	public static SettingsGeofenceSoundSwitchDialogFragment newInstance(@Nullable NotificationSound geofenceSound) {
		SettingsGeofenceSoundSwitchDialogFragment f = new SettingsGeofenceSoundSwitchDialogFragment();
		
		f.setArguments(newArguments(geofenceSound));
		
		return f;
	}
	
	/**
	 * Stores the sound as a Serializable under ARG_GEOFENCE_ID. A null sound is stored as null, so
	 * no row matches it in onCreateDialog.
	 */
	public static Bundle newArguments(NotificationSound geofenceSound) {
		Bundle args = new Bundle();
		
		args.putSerializable(ARG_GEOFENCE_ID, geofenceSound);
		
		return args;
	}
	
	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		NotificationSound geofenceSound = (NotificationSound) getArguments().getSerializable(ARG_GEOFENCE_ID);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.settings_notifications_sound_header)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.ok, this)
				.setCancelable(false);
		
		// The highlighted index depends on the data being in the same order as the items in the enum
		ArrayAdapter<String> choiceAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.select_dialog_singlechoice);
		
		// Falls back to the first enum constant when the argument is null or matches nothing; for
		// example, a null sound gives index 0.
		selectedIndex = 0;
		
		for (int i = 0; i < NotificationSound.values().length; i++) {
			NotificationSound sound = NotificationSound.values()[i];
			
			choiceAdapter.add(getContext().getString(sound.getNameResId()));
			
			if (sound == geofenceSound) {
				selectedIndex = i;
			}
		}
		
		// Makes the fragment non-cancelable as well as the builder, so neither a back press nor an
		// outside tap dismisses the dialog.
		setCancelable(false);
		return builder.setSingleChoiceItems(choiceAdapter, selectedIndex, this).create();
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// BUTTON_POSITIVE is negative, so the sign of which separates the OK button from list
		// rows, which are numbered from 0. Cancel has a null listener and never reaches this
		// method.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			NotificationSound sound = NotificationSound.values()[selectedIndex];
			
			listener.onSoundSet(sound);
		} else if (which >= 0) {
			// Keeping the tapped row here lets OK report it later without reading the list's
			// checked state.
			selectedIndex = which;

			NotificationSound sound = NotificationSound.values()[selectedIndex];

			listener.onSoundChanged(sound);
		}
	}
	
	@Override
	public Screen getScreen() {
		return Screen.SETTINGS_GEOFENCE_SOUND_EDIT;
	}
	
	public void setListener(OnSoundChangedListener listener) {
		this.listener = listener;
	}
	
	interface OnSoundChangedListener {
		void onSoundChanged(NotificationSound sound);
		
		void onSoundSet(NotificationSound sound);
	}
}
