/*
 * Shows an alert dialog with a single text input, configured through a Builder whose values are
 * packed into the fragment arguments so they survive recreation. onCreateDialog reads those
 * arguments to fill in the title, subtitle, description, buttons and input type, and it restores
 * typed text and the chosen country from saved state when present. When the input layout shows a
 * country-code field, a tap opens a country picker that targets this fragment, and the picker's
 * result updates the prefix. Dialog button presses, the Done key and the overridden positive click
 * all end in deliverResult, which sends RESULT_TEXT through onResult.
 */
package io.moj.mobile.android.motion.ui.shared;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Screen;
import io.moj.mobile.android.motion.data.model.Country;
import io.moj.mobile.android.motion.ui.login.CountryCodeDialogFragment;
import io.moj.mobile.android.motion.ui.widget.StickyTextInputLayout;
import io.moj.mobile.android.motion.util.PhoneUtils;
import io.moj.mobile.android.motion.util.ViewUtils;

import java.util.Locale;

import org.parceler.Parcels;

public class EditTextDialogFragment extends ResultDialogFragment
		implements DialogInterface.OnClickListener, DialogInterface.OnShowListener, View.OnClickListener, EditText.OnEditorActionListener {
	public static final String TAG = EditTextDialogFragment.class.getSimpleName();

	private static final String ARG_TITLE = "ARG_TITLE";
	private static final String ARG_SUBTITLE_TEXT = "ARG_SUBTITLE_TEXT";
	/**
	 * Also the key for the typed text in saved instance state, where that text takes priority over
	 * the argument value.
	 */
	private static final String ARG_TEXT = "ARG_TEXT";
	private static final String ARG_DESCRIPTION_TEXT = "ARG_DESCRIPTION_TEXT";
	private static final String ARG_DESCRIPTION_ALIGNMENT = "ARG_DESCRIPTION_ALIGNMENT";
	private static final String ARG_POSITIVE_TEXT = "ARG_POSITIVE_TEXT";
	private static final String ARG_NEUTRAL_TEXT = "ARG_NEUTRAL_TEXT";
	private static final String ARG_NEGATIVE_TEXT = "ARG_NEGATIVE_TEXT";
	private static final String ARG_AUTO_DISMISS = "ARG_AUTO_DISMISS";
	private static final String ARG_INPUT_TYPE = "ARG_INPUT_TYPE";
	private static final String ARG_SCREEN = "ARG_SCREEN";
	/**
	 * Holds the selected Country, wrapped with Parcels, in saved instance state.
	 */
	private static final String STATE_COUNTRY = "STATE_COUNTRY";

	/**
	 * Marks results from the country picker in onActivityResult, and is reapplied to an existing
	 * picker in onResume.
	 */
	private static final int REQUEST_CODE_COUNTRY_CODE = 9998;

	/**
	 * Extra key in the result intent; its value is the input text, prefixed with the country code
	 * when the code field is visible.
	 */
	public static final String RESULT_TEXT = "RESULT_TEXT";

	private StickyTextInputLayout textInputLayout;
	private TextView textDescription;
	private TextView subtitle;

	private Screen screen;

	/**
	 * Defaults to the device locale's country, and is replaced by saved state or by a picker
	 * result.
	 */
	private Country country;

	/**
	 * Defaults are cancelable, auto-dismiss, plain text input and a centered description. Each int
	 * overload resolves its string resource at once with the builder's context, so only strings
	 * reach the arguments.
	 */
	public static class Builder {
		private int inputType;
		private Context context;
		private String title;
		private String subtitle;
		private String defaultText;
		private String descriptionText;
		private int descriptionAlignment;
		private String positiveButtonText;
		private String neutralButtonText;
		private String negativeButtonText;
		private Fragment targetFragment;
		/**
		 * Read in build only when a target was set, and target() always sets it together with the
		 * fragment.
		 */
		private Integer requestCode;
		private boolean autoDismiss;
		private boolean cancelable;
		private Screen screen;

		public Builder(Context context) {
			this.cancelable = true;
			this.autoDismiss = true;
			this.inputType = InputType.TYPE_CLASS_TEXT;
			this.descriptionAlignment = Gravity.CENTER;
			this.context = context;
		}

		public Builder title(String text) {
			this.title = text;
			return this;
		}

		public Builder title(int textResId) {
			return title(context.getString(textResId));
		}

		public Builder subtitle(String subtitle) {
			this.subtitle = subtitle;
			return this;
		}

		public Builder subtitle(int subtitleResId) {
			return subtitle(context.getString(subtitleResId));
		}

		public Builder text(String text) {
			this.defaultText = text;
			return this;
		}

		public Builder text(int textResId) {
			return text(context.getString(textResId));
		}

		public Builder description(String descriptionText) {
			this.descriptionText = descriptionText;
			return this;
		}

		public Builder descriptionAlignment(int alignment) {
			this.descriptionAlignment = alignment;
			return this;
		}

		public Builder description(int descResId) {
			return description(context.getString(descResId));
		}

		public Builder positiveButton(String text) {
			this.positiveButtonText = text;
			return this;
		}

		public Builder positiveButton(int textResId) {
			return positiveButton(context.getString(textResId));
		}

		public Builder negativeButton(String text) {
			this.negativeButtonText = text;
			return this;
		}

		public Builder negativeButton(int textResId) {
			return negativeButton(context.getString(textResId));
		}

		public Builder neutralButton(String text) {
			this.neutralButtonText = text;
			return this;
		}

		public Builder neutralButton(int textResId) {
			return neutralButton(context.getString(textResId));
		}

		public Builder target(Fragment target, int requestCode) {
			this.targetFragment = target;
			this.requestCode = requestCode;
			return this;
		}

		public Builder cancelable(boolean cancelable) {
			this.cancelable = cancelable;
			return this;
		}

		/**
		 * With false, onShow replaces the positive button's click listener, so a positive press
		 * delivers a result while the dialog stays open.
		 */
		public Builder autoDismiss(boolean autoDismiss) {
			this.autoDismiss = autoDismiss;
			return this;
		}

		/**
		 * @see InputType
		 *
		 * @param inputType Sets the input type for the dialog. Uses InputType flags to indicate keyboard types and the like. Defaults to {@link InputType#TYPE_CLASS_TEXT}
		 */
		public Builder inputType(int inputType) {
			this.inputType = inputType;
			return this;
		}

		public Builder screen(Screen screen) {
			this.screen = screen;
			return this;
		}



		/**
		 * The target fragment and request code are applied to the fragment itself rather than
		 * stored in the arguments.
		 */
		public EditTextDialogFragment build() {
			EditTextDialogFragment f = newInstance(title, defaultText, descriptionText, this.descriptionAlignment, subtitle, positiveButtonText, neutralButtonText, negativeButtonText, cancelable, autoDismiss, inputType, screen);
			if (targetFragment != null) {
				f.setTargetFragment(targetFragment, requestCode);
			}
			return f;
		}

		public void show(FragmentManager fragmentManager, String tag) {
			build().show(fragmentManager, tag);
		}

	}

	/**
	 * Screen is stored as a Serializable. Cancelable is applied through setCancelable instead of
	 * the arguments bundle.
	 */
	private static EditTextDialogFragment newInstance(String title, String defaultText, String message, int descriptionAlignment, String subtitle, String posButtonText, String neutralButtonText, String negButtonText, boolean cancelable, boolean autoDismiss, int inputType, Screen screen) {
		Bundle args = new Bundle();
		args.putString(ARG_TITLE, title);
		args.putString(ARG_TEXT, defaultText);
		args.putString(ARG_DESCRIPTION_TEXT, message);
		args.putString(ARG_SUBTITLE_TEXT, subtitle);
		args.putString(ARG_POSITIVE_TEXT, posButtonText);
		args.putString(ARG_NEUTRAL_TEXT, neutralButtonText);
		args.putString(ARG_NEGATIVE_TEXT, negButtonText);
		args.putBoolean(ARG_AUTO_DISMISS, autoDismiss);
		args.putInt(ARG_INPUT_TYPE, inputType);
		args.putInt(ARG_DESCRIPTION_ALIGNMENT, descriptionAlignment);
		args.putSerializable(ARG_SCREEN, screen);

		EditTextDialogFragment f = new EditTextDialogFragment();
		f.setArguments(args);
		f.setCancelable(cancelable);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read in onCreate so that getScreen has a value before the dialog is built.
		screen = (Screen) getArguments().getSerializable(ARG_SCREEN);
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Inflated with no parent because the AlertDialog supplies the container through setView.
		View contentView = LayoutInflater.from(getContext())
				.inflate(R.layout.fragment_dialog_edit, null, false);

		String text;
		// Saved text wins over the argument default, so input typed before recreation, such as a
		// rotation, is kept.
		if (savedInstanceState == null) {
			text = getArguments().getString(ARG_TEXT);
		} else {
			text = savedInstanceState.getString(ARG_TEXT);
		}
		textInputLayout = (StickyTextInputLayout) contentView.findViewById(R.id.edit);
		textInputLayout.setFocusable(true);
		textInputLayout.setText(text);
		textInputLayout.getEditText().setOnEditorActionListener(this);
		textInputLayout.addTextChangedListener(new ClearErrorTextWatcher(textInputLayout));

		textInputLayout.setInputType(getArguments().getInt(ARG_INPUT_TYPE));

		// A tap on the code field goes to onClick(View), which recognises it by
		// R.id.txt_country_code.
		if (textInputLayout.isCountryCodeContainerVisible()) {
			textInputLayout.setOnCountryCodeClickListener(this);
		}
		this.textDescription = (TextView) contentView.findViewById(R.id.txt_description);
		String description = getArguments().getString(ARG_DESCRIPTION_TEXT);
		// An empty or missing description hides the view; the alignment falls back to centered if
		// absent.
		if (!TextUtils.isEmpty(description)) {
			this.textDescription.setText(getArguments().getString(ARG_DESCRIPTION_TEXT));
			this.textDescription.setVisibility(View.VISIBLE);
			this.textDescription.setGravity(getArguments().getInt(ARG_DESCRIPTION_ALIGNMENT, Gravity.CENTER));
		} else {
			this.textDescription.setVisibility(View.GONE);
		}
		this.subtitle = (TextView) contentView.findViewById(R.id.txt_subtitle);
		String subtitleText = getArguments().getString(ARG_SUBTITLE_TEXT);
		if (!TextUtils.isEmpty(subtitleText)) {
			this.subtitle.setText(getArguments().getString(ARG_SUBTITLE_TEXT));
			this.subtitle.setVisibility(View.VISIBLE);
		} else {
			this.subtitle.setVisibility(View.GONE);
		}

		Locale userLocale = getResources().getConfiguration().locale;
		PhoneNumberUtil phoneNumberUtil = PhoneUtils.getInstance();
		// Restored from saved state when present. Otherwise it is built from the device locale:
		// display name, region code and dialing code from PhoneNumberUtil; a locale with region
		// "CA" gives dialing code 1.
		if (savedInstanceState != null && savedInstanceState.containsKey(STATE_COUNTRY)) {
			country = Parcels.unwrap(savedInstanceState.getParcelable(STATE_COUNTRY));
		} else {
			country = new Country(userLocale.getDisplayCountry(), userLocale.getCountry(), phoneNumberUtil.getCountryCodeForRegion(userLocale.getCountry()));
		}
		if (textInputLayout.isCountryCodeContainerVisible()) {
			textInputLayout.setCountryCode(PhoneUtils.formatCountryCode(country.getCode()));
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
				.setView(contentView);

		// Each button is added only when its text is non-empty, so an omitted text leaves no
		// button; all three buttons share this fragment as listener.
		String title = getArguments().getString(ARG_TITLE);
		if (!TextUtils.isEmpty(title)) {
			builder.setTitle(title);
		}
		String posText = getArguments().getString(ARG_POSITIVE_TEXT);
		if (!TextUtils.isEmpty(posText)) {
			builder.setPositiveButton(posText, this);
		}
		String neutralText = getArguments().getString(ARG_NEUTRAL_TEXT);
		if (!TextUtils.isEmpty(neutralText)) {
			builder.setNeutralButton(neutralText, this);
		}
		String negText = getArguments().getString(ARG_NEGATIVE_TEXT);
		if (!TextUtils.isEmpty(negText)) {
			builder.setNegativeButton(negText, this);
		}

		AlertDialog dialog = builder.create();
		// The positive button instance is only reachable once the dialog is shown, so its listener
		// override happens in onShow.
		dialog.setOnShowListener(this);

		return dialog;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The current text is saved under ARG_TEXT so onCreateDialog prefers it on recreation; the
		// country is saved only when it is set.
		outState.putString(ARG_TEXT, textInputLayout.getText().toString());
		if (country != null) {
			outState.putParcelable(STATE_COUNTRY, Parcels.wrap(country));
		}
	}


	@Override
	public void onShow(DialogInterface dialog) {
		EditText editText = textInputLayout.getEditText();
		// Places the cursor after any prefilled text.
		editText.setSelection(editText.getText().length());

		ViewUtils.showSoftKeyboard(editText);

		boolean autoDismiss = getArguments().getBoolean(ARG_AUTO_DISMISS);
		// Setting a View click listener on the button bypasses AlertDialog's own handler, which
		// would dismiss it. The result then arrives with RESULT_OK (-1), the same value as
		// BUTTON_POSITIVE, so receivers see one code either way. The caller must then dismiss the
		// dialog or call setError.
		if (!autoDismiss) {
			((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)
					.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		// The default branch is reached only by the positive button in non-auto-dismiss mode,
		// since that button and the country code field are the only views given this listener.
		switch (v.getId()) {
			case R.id.txt_country_code:
				// The keyboard is closed before the picker opens; onActivityResult shows it again.
				ViewUtils.closeSoftKeyboard(v);
				CountryCodeDialogFragment dialog = CountryCodeDialogFragment.newInstance(country);
				dialog.setTargetFragment(this, REQUEST_CODE_COUNTRY_CODE);
				dialog.show(getFragmentManager(), CountryCodeDialogFragment.TAG);
				break;
			default:
				deliverResult(Activity.RESULT_OK);
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// which is BUTTON_POSITIVE, BUTTON_NEUTRAL or BUTTON_NEGATIVE and is passed on as the
		// result code.
		deliverResult(which);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// On success the Parcels-wrapped country is read from "EXTRA_COUNTRY_CODE". On cancel the
		// country is unchanged, but the keyboard is still shown again below.
		if (requestCode == REQUEST_CODE_COUNTRY_CODE && resultCode == Activity.RESULT_OK) {
			country = Parcels.unwrap(data.getParcelableExtra("EXTRA_COUNTRY_CODE"));
			textInputLayout.setCountryCode(PhoneUtils.formatCountryCode(country.getCode()));
		}
		if (requestCode == REQUEST_CODE_COUNTRY_CODE) {
			ViewUtils.showSoftKeyboard(textInputLayout.getEditText());
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// After recreation the restored picker is pointed at this new instance, so its result
		// reaches onActivityResult here.
		Fragment countryPicker = getFragmentManager().findFragmentByTag(CountryCodeDialogFragment.TAG);
		if (countryPicker != null) {
			countryPicker.setTargetFragment(this, REQUEST_CODE_COUNTRY_CODE);
		}
	}

	@Override
	public Screen getScreen() {
		return screen;
	}

	/**
	 * Lets the receiver report a validation error while the dialog stays open, which is mainly
	 * useful with autoDismiss off; it needs onCreateDialog to have run first.
	 */
	public void setError(String error) {
		textInputLayout.setError(error);
	}

	private void deliverResult(int which) {
		Intent intent = new Intent();
		String text = textInputLayout.getText().toString();
		// The code is prepended with no separator; code 44 and text "7700" give "447700".
		if (textInputLayout.isCountryCodeContainerVisible()) {
			text = country.getCode() + text;
		}
		intent.putExtra(RESULT_TEXT, text);
		onResult(which, intent);
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Done acts as a press on the positive button, so it goes through whichever listener is
		// active on that button, auto-dismissing or not.
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			Button button = ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
			button.performClick();
			return true;
		}
		return false;
	}
}
