/*
 * Settings entry that lets the user pick a daily time window with two pickers and saves it as one
 * "HH:MM-HH:MM" string. onSetInitialValue parses the saved or default string into four hour and
 * minute fields. onCreateDialogView builds the pickers, onBindDialogView loads them from the
 * fields, and onDialogClosed reads them back and saves the new range if the change listener
 * accepts it. getSummary formats the fields in the device's time format, so the entry shows the
 * window without opening the dialog. Until a value is loaded, the window runs from 00:00 to 23:59.
 */
package me.twig.twigme.helpers;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Build;
import android.preference.DialogPreference;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

import me.twig.twigme.R;

public class TimePreference extends DialogPreference {

    ScrollView scrollViewMain;
    LinearLayout linerLayout;

    /**
     * Hours use the 0 to 23 range the pickers report. These fields change only in
     * onSetInitialValue or after an accepted dialog result.
     */
    private int lastHour_from = 0;
    private int lastMinute_from = 0;
    private int lastHour_to = 23;
    private int lastMinute_to = 59;
    private TimePicker picker_from = null;
    private TimePicker picker_to = null;

    /**
     * Takes the text before the first colon as an int, so "7:05" gives 7; text there that is not a
     * number makes parseInt throw.
     */
    public static int getHour(String time) {
        String[] pieces=time.split(":");

        return (Integer.parseInt(pieces[0]));
    }

    /**
     * Takes the text after the first colon, so "07:05" gives 5. A string with no colon has no
     * second piece, and indexing it throws.
     */
    public static int getMinute(String time) {
        String[] pieces=time.split(":");

        return (Integer.parseInt(pieces[1]));
    }

    public TimePreference(Context ctxt, AttributeSet attrs) {
        super(ctxt, attrs);

        setPositiveButtonText(getContext().getResources().getString(R.string.set));
        setNegativeButtonText(getContext().getResources().getString(R.string.cancel));
    }

    @Override
    protected View onCreateDialogView() {
        scrollViewMain = new ScrollView(getContext());
        linerLayout = new LinearLayout(getContext());
        ViewGroup.MarginLayoutParams llParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        linerLayout.setLayoutParams(llParams);
        linerLayout.setOrientation(LinearLayout.VERTICAL);

        TextView text_1 = new TextView(getContext());
        text_1.setText(getContext().getResources().getString(R.string.showNotificationFromTime));
        text_1.setTextSize(15);
        // The padding is in raw pixels, and the text size is in sp because the one-argument
        // setTextSize uses sp.
        text_1.setPadding(20, 40, 0, 0);
        text_1.setTypeface(Typeface.DEFAULT_BOLD);
        linerLayout.addView(text_1);
        picker_from = new TimePicker(getContext());
        linerLayout.addView(picker_from);

        TextView text_2 = new TextView(getContext());
        text_2.setText(getContext().getResources().getString(R.string.showNotificationTillTime));
        text_2.setTextSize(15);
        text_2.setPadding(20, 20, 0, 0);
        text_2.setTypeface(Typeface.DEFAULT_BOLD);
        linerLayout.addView(text_2);

        picker_to = new TimePicker(getContext());
        linerLayout.addView(picker_to);

        scrollViewMain.addView(linerLayout);
        return scrollViewMain;
    }

    @Override
    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);
        // The framework calls this after onCreateDialogView, so both pickers exist here. setHour
        // and setMinute exist only from API 23; older systems use the setCurrent forms.
        if (Build.VERSION.SDK_INT >= 23) {
            picker_from.setHour(lastHour_from);
            picker_from.setMinute(lastMinute_from);
            picker_to.setHour(lastHour_to);
            picker_to.setMinute(lastMinute_to);
        }
        else {
            picker_from.setCurrentHour(lastHour_from);
            picker_from.setCurrentMinute(lastMinute_from);
            picker_to.setCurrentHour(lastHour_to);
            picker_to.setCurrentMinute(lastMinute_to);
        }
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            String time_from;
            String time_to;
            int hour_from, minute_from, hour_to, minute_to;
            if (Build.VERSION.SDK_INT >= 23 ) {
                hour_from = picker_from.getHour();
                minute_from = picker_from.getMinute();
                hour_to = picker_to.getHour();
                minute_to = picker_to.getMinute();
            }
            else {
                hour_from = picker_from.getCurrentHour();
                minute_from = picker_from.getCurrentMinute();
                hour_to = picker_to.getCurrentHour();
                minute_to = picker_to.getCurrentMinute();
            }

            // Both ends are zero-padded to two digits, so 9:05 to 17:30 is saved as "09:05-17:30",
            // the form onSetInitialValue splits on "-" and ":".
            time_from = convertToProperTime(hour_from) + ":" + convertToProperTime(minute_from);
            time_to = convertToProperTime(hour_to) + ":" + convertToProperTime(minute_to);
            String time_range = time_from.concat("-").concat(time_to);

            // The whole range goes through the listener; the fields are updated and the range is
            // saved only if it is accepted.
            if (callChangeListener(time_range)) {
                lastHour_from = hour_from;
                lastMinute_from = minute_from;
                lastHour_to = hour_to;
                lastMinute_to = minute_to;
                persistString(time_range);
            }
            // Runs whether or not the listener accepted, so after a rejected range the summary
            // still shows the last accepted window.
            setSummary(getSummary());
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The XML default is passed on as written, so it must be a single time or a range in the
        // form onSetInitialValue parses.
        return (a.getString(index));
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        String time;
        // With restore on, the saved string wins over the default. If there is also no default,
        // "00:00" is used; it is a single time, so start and end both become 00:00.
        if (restoreValue) {
            if (defaultValue==null) {
                time=getPersistedString("00:00");
            }
            else {
                time=getPersistedString(defaultValue.toString());
            }
        }
        else {

            time=defaultValue.toString();
        }
        String[] times=time.split("-");

        // A string without "-" is one time used for both ends. Otherwise only the first two pieces
        // are read, so "22:00-06:30" sets 22:00 as the start and 06:30 as the end.
        if (times.length==1) {
            lastHour_from = getHour(time);
            lastMinute_from = getMinute(time);
            lastHour_to = getHour(time);
            lastMinute_to = getMinute(time);
        }
        else {
            lastHour_from = getHour(times[0]);
            lastMinute_from = getMinute(times[0]);
            lastHour_to = getHour(times[1]);
            lastMinute_to = getMinute(times[1]);
        }
        setSummary(getSummary());
    }

    @Override
    public CharSequence getSummary() {
        // Only hour and minute come from the fields; year, month and date are fixed, so every call
        // formats the same day.
        Calendar c_from = Calendar.getInstance();
        c_from.set(Calendar.YEAR, 1);
        c_from.set(Calendar.MONTH, 2);
        c_from.set(Calendar.DATE, 5);
        c_from.set(Calendar.HOUR_OF_DAY, lastHour_from);
        c_from.set(Calendar.MINUTE, lastMinute_from);

        Calendar c_to = Calendar.getInstance();
        c_to.set(Calendar.YEAR, 1);
        c_to.set(Calendar.MONTH, 2);
        c_to.set(Calendar.DATE, 5);
        c_to.set(Calendar.HOUR_OF_DAY, lastHour_to);
        c_to.set(Calendar.MINUTE, lastMinute_to);

        // DateFormat.getTimeFormat follows the device's 12 or 24 hour setting, and the R.string.to
        // text joins the two times.
        return (DateFormat.getTimeFormat(getContext()).format(new Date(c_from.getTimeInMillis()))
                .concat(getContext().getResources().getString(R.string.to))
                .concat(DateFormat.getTimeFormat(getContext()).format(new Date(c_to.getTimeInMillis()))));
    }

    /**
     * Left-pads a single digit with a zero: 7 gives "07" and 12 stays "12".
     */
    private String convertToProperTime(int value) {
        String temp = String.valueOf(value);
        if (value < 10)
            temp = "0".concat(temp);
        return temp;
    }

}
