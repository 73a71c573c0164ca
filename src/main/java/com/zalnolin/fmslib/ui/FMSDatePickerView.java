/*
 * Text view that, when clicked, opens an alert with day, month and year wheels and writes the
 * chosen date back as formatted text. The OK action and setText(String) both update the selected
 * Date field, and minimumYear and maximumYear set the year wheel's range. After a pick, the right
 * compound drawable is saved and cleared, and setRightCompoundDrawablesVisible puts it back.
 */
package com.zalnolin.fmslib.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.zalnolin.fmslib.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class FMSDatePickerView extends AppCompatTextView
{
	/**
	 * Used both to display picked dates and to parse text given to setText, so replacing it
	 * changes which strings are read back as dates.
	 */
	private DateFormat formatter = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
	private Date date;
	private boolean adjustGravityOnDateSet = true;
	private int minimumYear = 1900;
	private int maximumYear = 2100;
	private Context context;
	private Drawable rightDrawable;

	public FMSDatePickerView(Context context)
	{
		this(context, null);
	}

	public FMSDatePickerView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public FMSDatePickerView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs);
		this.context = context;

		setOnClickListener(onClickListener);
	}

	public int getMinimumYear() {
		return minimumYear;
	}

	/**
	 * Raising the minimum above the maximum pulls the maximum up too: min 2200 with max 2100 sets
	 * both to 2200, and the recursion stops because 2200 < 2200 is false.
	 */
	public void setMinimumYear(int minimumYear) {
		this.minimumYear = minimumYear;
		if(minimumYear > maximumYear){
			setMaximumYear(minimumYear);
		}
	}

	public int getMaximumYear() {
		return maximumYear;
	}

	public void setMaximumYear(int maximumYear) {
		this.maximumYear = maximumYear;
		if(maximumYear < minimumYear){
			setMinimumYear(maximumYear);
		}
	}

	/**
	 *	Use getDate instead of date().
	 */
	@Deprecated
	public Date date()
	{
		return date;
	}

	public Date getDate()
	{
		return date;
	}

	public void dontAdjustGravityOnDateSet()
	{
		this.adjustGravityOnDateSet = false;
	}

	public DateFormat getFormatter()
	{
		return this.formatter;
	}

	public void setFormatter(DateFormat formatter)
	{
		this.formatter = formatter;
	}


	/**
	 * Builds a fresh dialog view on every click, so the year range and the current date are read
	 * at click time.
	 */
	View.OnClickListener onClickListener = (v) -> {
		LayoutInflater inflater = LayoutInflater.from(context);
		LinearLayout dateView = (LinearLayout) inflater.inflate(R.layout.fms_date_picker, null, false);

		WheelView dayWheel = (WheelView) dateView.findViewById(R.id.dayListView);
		NumericWheelAdapter dayAdapter = new NumericWheelAdapter(context, 1, 31);
		dayAdapter.setTextSize(18);
		dayWheel.setViewAdapter(dayAdapter);
		dayWheel.setWheelBackground(0);
		dayWheel.setWheelForeground(R.drawable.fms_wheel_val);
		dayWheel.setShadowColor(0, 0, 0);

		WheelView monthWheel = (WheelView) dateView.findViewById(R.id.monthListView);
		DateFormat df = new SimpleDateFormat("MMMM", Locale.US);
		String[] months = new String[12];
		// Month names come from formatting the first of each month in US English, so indices 0 to
		// 11 match Calendar.MONTH.
		for(int month = 0; month < 12; month++)
		{
			Calendar cal = Calendar.getInstance();
			cal.clear();
			cal.set(1900, month, 1);
			months[month] = df.format(cal.getTime());
		}
		ArrayWheelAdapter<String> monthAdapter = new ArrayWheelAdapter<>(context, months);
		monthAdapter.setTextSize(18);
		monthWheel.setViewAdapter(monthAdapter);
		monthWheel.setWheelBackground(0);
		monthWheel.setWheelForeground(R.drawable.fms_wheel_val);
		monthWheel.setShadowColor(0, 0, 0);

		WheelView yearWheel = (WheelView) dateView.findViewById(R.id.yearListView);
		NumericWheelAdapter yearAdapter = new NumericWheelAdapter(context, minimumYear, maximumYear);
		yearAdapter.setTextSize(18);
		yearWheel.setViewAdapter(yearAdapter);
		yearWheel.setWheelBackground(0);
		yearWheel.setWheelForeground(R.drawable.fms_wheel_val);
		yearWheel.setShadowColor(0, 0, 0);

		if (date != null) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			// Wheel indices are zero-based: the day index is the day minus 1, the month index is
			// Calendar's month, and the year index is the offset from minimumYear.
			dayWheel.setCurrentItem(cal.get(Calendar.DAY_OF_MONTH) - 1);
			monthWheel.setCurrentItem(cal.get(Calendar.MONTH));
			yearWheel.setCurrentItem(cal.get(Calendar.YEAR) - minimumYear);
		} else {
			// With no date, the wheels start at day 16, July and the middle year; for the default
			// 1900 to 2100 range that is index 100, which is 2000.
			dayWheel.setCurrentItem(15);
			monthWheel.setCurrentItem(6);
			yearWheel.setCurrentItem((maximumYear - minimumYear) / 2);
		}

		FMSAlertController alertController = new FMSAlertController(FMSActivity.foregroundActivity(), null, dateView, FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);

		FMSAlertAction OKAction = new FMSAlertAction(context.getString(R.string.fms_ok), FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault, (action) -> {
			// Reverses the index mapping: year index 100 with a minimum of 1900 gives 2000, and
			// day index 15 gives the 16th.
			int y = minimumYear + yearWheel.getCurrentItem();
			int month = monthWheel.getCurrentItem();
			int d = 1 + dayWheel.getCurrentItem();
			Calendar cal = Calendar.getInstance();
			// clear() drops the time of day, so the stored date is midnight of the chosen day.
			cal.clear();
			cal.set(y, month, d);
			date = cal.getTime();
			// The String argument selects the setText(String) overload below, so the date field is
			// parsed again from the formatted text.
			FMSDatePickerView.this.setText(formatter.format(date));
			if(adjustGravityOnDateSet) {
				setGravity(Gravity.CENTER);
			}
			setTag(cal);
			// The right drawable is kept in a field so setRightCompoundDrawablesVisible can restore it.
			if (getCompoundDrawables()[2] != null) {
				rightDrawable = getCompoundDrawables()[2];
			}
			setCompoundDrawables(null, null, null, null);
		});
		alertController.addAction(OKAction);

		FMSAlertAction cancelAction = new FMSAlertAction(R.string.fms_cancel, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel, null);
		alertController.addAction(cancelAction);

		alertController.show();
	};

	public void setText(String text)
	{
		try
		{
			// Any parse failure leaves date null, while the text is still shown.
			date = formatter.parse(text);
		}
		catch(Exception e)
		{
			date = null;
		}
		super.setText(text);
	}

	public void setRightCompoundDrawablesVisible() {
		if(rightDrawable != null) {
			setCompoundDrawables(null, null, rightDrawable, null);
		}
	}

}
