/*
 * Base for prescription forms built from row objects, each wrapping a layout view and showing a
 * full or empty indicator for whether its value is usable. String, date and phone rows keep their
 * value in step with their input view through text watchers. The switch row reads its switch, and
 * the pharmacy row opens the store locator. Whenever any row's validity flips, the updateValidity
 * hook runs so a subclass can recheck the form. The class also requests camera permission, shows
 * an exit message if it is refused, and defines the request codes its screens pass to
 * startActivityForResult.
 */
package com.zalnolin.pharmkit.ui.activities.newActivities;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertController;
import com.zalnolin.fmslib.ui.FMSDatePickerView;
import com.zalnolin.pharmkit.R;
import com.zalnolin.pharmkit.bll.DialogHelper;
import com.zalnolin.pharmkit.model.PHKMyPharmacy;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

public abstract class PHKPrescriptionActivity extends BaseActivity {
	
	/**
	 * Each request code is distinct, so onActivityResult can tell which launched screen returned.
	 */
	public static final int PHK_PRESCRIPTION_ACTIVITY_RESULT_IMAGE_CAPTURE_PRESCRIPTION = 1;
	public static final int PHK_PRESCRIPTION_ACTIVITY_RESULT_SCAN_BARCODE = 2;
	public static final int PHK_PRESCRIPTION_ACTIVITY_RESULT_IMAGE_CAPTURE_PHARMACY_CAMERA_ROLL = 3;
	public static final int PHK_PRESCRIPTION_ACTIVITY_RESULT_SELECT_PROFILE = 4;
	public static final int PHK_PRESCRIPTION_ACTIVITY_RESULT_SELECT_PHARMACY = 5;
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	//------------------------------------------
	// Marshmallow (6.0/API23) permissions
	
	public static final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 100;
	
	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		switch (requestCode) {
			case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS:
				// An interrupted request comes back with empty results and leaves the screen as it is.
				if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
					// grantResults[0] is the camera, the only permission checkMultiplePermissions
					// asks for; a refusal shows the camera access message through
					// DialogHelper.ShowMessageWindowAndExit.
					DialogHelper.ShowMessageWindowAndExit(this,
									getString(R.string.phk_need_camera_access_title),
											getString(R.string.phk_need_camera_access_message)
					);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	
	@TargetApi(Build.VERSION_CODES.M)
	void checkMultiplePermissions(int permissionCode, Activity theActivity) {
		String[] PERMISSIONS = {Manifest.permission.CAMERA};
		
		if (!hasPermissions(theActivity, PERMISSIONS))
			ActivityCompat.requestPermissions(theActivity, PERMISSIONS, permissionCode);
	}
	
	/**
	 * Before API 23 permissions are granted at install, so this returns true. It also returns true
	 * for a null context or permission list, and false as soon as one permission is not granted.
	 */
	private boolean hasPermissions(Context context, String... permissions) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			if (context != null && permissions != null)
				for (String permission : permissions)
					if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
						return false;
		
		return true;
	}
	
	//------------------------------------------
	// Valid row indicating
	
	void updateValidity() {}  // hook for subclasses, called when a row's validity changes
	
	/**
	 * Base row holding a view, its optional indicator image and a validity flag that starts false.
	 */
	public class PHKPrescriptionRow {
		View view;
		boolean valid;
		ImageView indicatorView;
		Activity activity;
		
		public PHKPrescriptionRow(Activity activity, View view) {
			this.view = view;
			this.activity = activity;
			
			indicatorView = (ImageView) this.view.findViewById(R.id.indicator);
		}
		
		public void setValid(boolean valid) {
			if (indicatorView!= null) {
				if (valid)
					indicatorView.setImageResource(R.drawable.form_indicator_full);
				else
					indicatorView.setImageResource(R.drawable.form_indicator_empty);
			}
			// The indicator is redrawn on every call, but updateValidity fires only on a real
			// change, so the setValid(false) each constructor makes on a fresh row triggers no
			// hook.
			boolean changed = valid != this.valid;
			this.valid = valid;
			if (changed)
				updateValidity();
		}
	}
	
	//------------------------------------------
	// Generic rows
	
	public class PHKPrescriptionStringRow extends PHKPrescriptionRow {
		
		final EditText editText;
		private String value;
		
		public String value() { return value; }
		
		public void setValue(String value) {
			setValue(value, true);
		}
		/**
		 * Public callers pass force true to write into the EditText; the watcher passes false
		 * because the text came from the field, and rewriting it would fire the watcher again. The
		 * value must be non-null since its length decides validity.
		 */
		private void setValue(String value, boolean force) {
			this.value = value;
			setValid(this.value.length() != 0);
			if (force)
				editText.setText(value);
		}
		
		public PHKPrescriptionStringRow(Activity activity, View view) {
			super(activity, view);
			
			editText = (EditText) this.view.findViewById(R.id.editText);
			if (editText != null) {
				editText.addTextChangedListener(new TextWatcher() {
					@Override
					public void afterTextChanged(Editable s) {
						setValue(editText.getText().toString(), false);
					}
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {}
				});
			}
			
			setValid(false);
		}
	}
	
	//------------------------------------------
	
	public class PHKPrescriptionDateRow extends PHKPrescriptionRow {
		
		final FMSDatePickerView datePickerView;
		private String value;
		
		public String value() { return value; }
		
		public void setValue(String value) {
			setValue(value, true);
		}
		private void setValue(String value, boolean force) {
			this.value = value;
			setValid(this.value.length() != 0);
			if (force)
				datePickerView.setText(value);
		}
		
		
		public PHKPrescriptionDateRow(Activity activity, View view) {
			super(activity, view);
			
			datePickerView = (FMSDatePickerView) this.view.findViewById(R.id.datePicker);
			
			datePickerView.setFormatter(SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM));
			
			datePickerView.dontAdjustGravityOnDateSet();  // keep view left justified
			
			// Years are limited to 1900 through the current year, read once when the row is built.
			datePickerView.setMinimumYear(1900);
			Calendar calendar = Calendar.getInstance();
			final int currentYear = calendar.get(Calendar.YEAR);
			datePickerView.setMaximumYear(currentYear);
			
			if (datePickerView != null) {
				datePickerView.addTextChangedListener(new TextWatcher() {
					@Override
					public void afterTextChanged(Editable s) {
						// A date later than now brings up an alert whose OK clears the field
						// through setValue(""), marking the row invalid. Any other text, including
						// text with no date, becomes the value without rewriting the picker.
						Date date = datePickerView.getDate();
						 if (date != null && date.after(new Date()))  {//do not allow dates in future
							 FMSAlertController controller = new FMSAlertController(activity, R.string.phk_invalid_dob_title, R.string.phk_invalid_dob_message, FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
							 controller.addAction(new FMSAlertAction(R.string.fms_ok, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault, new FMSAlertAction.FMSAlertActionHandler() {
								@Override
								public void handler(@NotNull FMSAlertAction action) {
									setValue("");
								}

						    }));
							 controller.show();
						 } else {
									setValue(datePickerView.getText().toString(), false);
						 }
					}
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {}
				});
			}
			
			setValid(false);
		}
	}
	
	//------------------------------------------
	
	public class PHKPrescriptionSwitchRow extends PHKPrescriptionRow {
		final Switch theSwitch;
		
		public PHKPrescriptionSwitchRow(Activity activity, View view) {
			super(activity, view);
			
			theSwitch = (Switch) this.view.findViewById(R.id.theSwitch);
		}
		
		/**
		 * Reads the switch live rather than storing a value, and reports false when the layout has
		 * no switch.
		 */
		public boolean value() { return theSwitch != null ? theSwitch.isChecked() : false; }
	}
	
	//------------------------------------------
	
	public class PHKPrescriptionPharmacyRow extends PHKPrescriptionRow {
		String locationsMode = "fill";
		TextView storeTextView;
		TextView addressTextView;
		ImageView imageView;
		String storeId;
		
		/**
		 * Starts invalid. If PHKMyPharmacy.myPharmacy returns a store id, it shows that store's
		 * name and address and becomes valid. A tap runs onClickCallback first and then opens
		 * PHKInitialStoreLocatorActivity, whose result returns to the hosting activity under
		 * PHK_PRESCRIPTION_ACTIVITY_RESULT_SELECT_PHARMACY.
		 */
		public PHKPrescriptionPharmacyRow(Activity activity, View view, final Runnable onClickCallback) {
			super(activity, view);
			
			storeTextView = (TextView) this.view.findViewById(R.id.storeTextView);
			addressTextView = (TextView) this.view.findViewById(R.id.addressTextView);
			imageView = (ImageView) this.view.findViewById(R.id.imageView);
			
			setValid(false);
			
			// prefill with the saved pharmacy, if any
			storeId = PHKMyPharmacy.myPharmacy();
			if (storeId != null) {
				storeTextView.setText(PHKMyPharmacy.storeName());
				addressTextView.setText(PHKMyPharmacy.storeAddress());
				setValid(true);
			}
			
			this.view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onClickCallback.run();
					Intent intent = new Intent(PHKPrescriptionPharmacyRow.this.activity, PHKInitialStoreLocatorActivity.class);
					intent.putExtra("locationsMode", locationsMode);
					PHKPrescriptionPharmacyRow.this.activity.startActivityForResult(intent, PHK_PRESCRIPTION_ACTIVITY_RESULT_SELECT_PHARMACY);
				}
			});
		}
	}
	
	//------------------------------------------
	
	public class PHKPrescriptionPhoneNumberRow extends PHKPrescriptionRow {
		
		final EditText editText;
		private String value;
		
		public String value() { return value; }
		
		public void setValue(String value) {
			setValue(value, true);
		}
		private void setValue(String value, boolean force) {
			this.value = value;
			// A complete ten-digit number such as (555) 123-4567 is exactly 14 characters; an
			// eleven-digit number starting with 1 formats to 16.
			setValid(this.value.length() >= 14);  // minimum of "(xxx) xxx-xxxx"
			if (force)
				editText.setText(value);
		}
		
		/**
		 * midUpdate is set while afterTextChanged rewrites the field, so the watcher ignores the
		 * changes its own setText causes. currentCursor is the caret position that format adjusts
		 * and afterTextChanged restores.
		 */
		boolean midUpdate = false;
		Integer currentCursor;
		
		public PHKPrescriptionPhoneNumberRow(Activity activity, View view) {
			super(activity, view);
			
			editText = (EditText) this.view.findViewById(R.id.editText);
			if (editText != null) {
				editText.addTextChangedListener(new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						
						// The cursor goes after inserted text when characters are added and to
						// start when they are removed. For example, typing one digit at position 5
						// gives start 5, count 1, before 0, so the cursor becomes 6.
						if (!midUpdate) {
							int newCursor = start;
							if (count>before)  // when adding characters
								newCursor += count - before;  // move the cursor past the added characters
							
							// safety check
							if (newCursor < 0)
								newCursor = 0;
							
							currentCursor = newCursor;
						}
					}
					@Override
					public void afterTextChanged(Editable editable) {
						if (!midUpdate) {
							midUpdate = true;
							
							// update the text
							String rawText = editText.getText().toString();
							// format also moves currentCursor to match the reformatted text, so it
							// must run before setSelection.
							String formattedText = format(rawText);
							boolean needUpdate = !formattedText.equals(rawText);
							// The field is rewritten only when formatting changed something, but
							// the value and validity are updated either way.
							setValue(formattedText, needUpdate);
							editText.setSelection(currentCursor);
							
							midUpdate = false;
						}
					}
				});
			}
			
			setValid(false);
		}
		
		class InsertCharacters {
			public Integer position;
			public String character;
			InsertCharacters(int position, String character) {
				this.position = position;
				this.character = character;
			}
		}
		
		/**
		 * Rebuilds the text from its digits alone, then adds separators, keeping currentCursor in
		 * step. Each non-digit before the cursor moves it back one. For example, "(555) 1" with
		 * the cursor at 7 gives digits 5551 and cursor 4, which then formats to 555-1 with the
		 * cursor at 5.
		 */
		String format(String in) {
			
			// get just the digits
			ArrayList<String> digits = new ArrayList<String>();
			int cursorOffset=0;
			for (int i=0; i<in.length(); ++i) {
				String s = in.substring(i, i+1);
				// Single-character strings compare lexicographically, so this range check accepts
				// exactly the ASCII digits 0 through 9.
				if (s.compareTo("0") >= 0  &&  s.compareTo("9") <= 0)
					digits.add(s);
				else if (currentCursor>i)
					++cursorOffset;
			}
			currentCursor -= cursorOffset;
			
			// keep at most 10 or 11 digits (for when user pastes a long string of digits)
			int maxDigits = 10;
			// A leading 1 allows eleven digits; extra digits are removed from the end, so twelve
			// pasted digits starting with 5 keep the first ten.
			if (digits.size()!=0 && digits.get(0).equals("1"))
				maxDigits = 11;
			while (digits.size() > maxDigits)
				digits.remove(maxDigits);
			
			// Separators are listed from the highest position down, so each insertion leaves lower
			// positions pointing at the same digits. The two entries at 4 and the two at 1 end up
			// in reverse order, giving 1 (555) 123-4567.
			ArrayList<InsertCharacters> insert = new ArrayList<PHKPrescriptionPhoneNumberRow.InsertCharacters>();
			if (maxDigits == 11) {
				insert.add(new InsertCharacters(7, "-"));
				insert.add(new InsertCharacters(4, " "));
				insert.add(new InsertCharacters(4, ")"));
				insert.add(new InsertCharacters(1, "("));
				insert.add(new InsertCharacters(1, " "));
			}
			else {  // 10-digit numbers
				// Up to seven digits use the form 555-1234; more switch to (555) 123-4567. With
				// ten digits and the cursor at 10, each of the four insertions lands before the
				// cursor, ending it at 14.
				if (digits.size() > 7) {
					insert.add(new InsertCharacters(6, "-"));
					insert.add(new InsertCharacters(3, " "));
					insert.add(new InsertCharacters(3, ")"));
					insert.add(new InsertCharacters(0, "("));
				}
				else {
					insert.add(new InsertCharacters(7, "-"));
					insert.add(new InsertCharacters(3, "-"));
				}
				
			}
			
			for (InsertCharacters iter: insert) {
				// A separator is added only when a digit already follows its position, so partial
				// numbers get no trailing separator: 555 stays 555.
				if (iter.position < digits.size()) {
					digits.add(iter.position, iter.character);
					if (currentCursor > iter.position)
						++currentCursor;
				}
			}
			
			String out = "";
			for (String s: digits)
				out += s;

			// fixup the cursor in case it is now beyond the end
			if (currentCursor > out.length()) 
				currentCursor = out.length();
			
			return out;
		}
	}
}
