/*
 * Shows a platform date picker seeded with a given date, and reports the picked day back as a Date
 * through the onSelected callback.
 */
package valnovex.mynotes.others;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Date;

import valnovex.mynotes.utils.Utils;

/**
 * Gives change to select date
 */
public class DatePickerHelper {
    public interface onSelected{
        void onSelected(Date date);
    }

    /**
     * A null date returns at once, so no dialog appears and the callback never fires.
     * Calendar.MONTH and the dialog both use 0-based months, so the value passes straight through
     * in both directions.
     */
    public static void showDateDialog(final Date date, final Context context, final onSelected callback){
        if (Utils.isNull(date))
            return;

        Calendar plannedDateCal = Calendar.getInstance();
        plannedDateCal.setTime(date);

        DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // Starts from the current moment, so the returned Date keeps the present time of
                // day and only year, month and day come from the picker. A null callback drops the
                // result.
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.YEAR, year);
                cal.set(Calendar.MONTH, month);
                cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                if (!Utils.isNull(callback))
                    callback.onSelected(cal.getTime());
            }
        };

        new DatePickerDialog(context, dateListener,
                plannedDateCal.get(Calendar.YEAR),
                plannedDateCal.get(Calendar.MONTH),
                plannedDateCal.get(Calendar.DAY_OF_MONTH)
        ).show();
    }
}
