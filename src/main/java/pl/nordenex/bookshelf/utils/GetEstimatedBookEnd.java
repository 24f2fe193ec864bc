/*
 * Projects when a book will be finished from its reading start date, the pages read so far and the
 * total pages, either as a formatted date or as a relative phrase, and also gives an average of
 * pages per day. Each instance method parses the start string with Variables.TIME_FORMATT, works
 * out whole days elapsed up to now, and on a ParseException prints the trace and returns a fixed
 * error text. No state is shared between calls, since every method builds its own formatters.
 * getDate is a separate static helper that formats a timestamp counted in seconds.
 */
package pl.nordenex.bookshelf.utils;

import android.content.Context;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import pl.nordenex.bookshelf.R;

public class GetEstimatedBookEnd {

    public String GetEstimatedBookEndAsString(Context context, String readStart, int countReaded, int countAll, String formatDate) {
        //formatowanie na żądaną
        //pobranie daty
        DateFormat simpleDateFormatCalendar = new SimpleDateFormat(formatDate, Locale.getDefault());
        // The start date must match TIME_FORMATT ("yyyy-MM-dd"); formatDate only shapes the
        // returned text.
        DateFormat simpleDateFormat = new SimpleDateFormat(Variables.TIME_FORMATT, Locale.getDefault());
        Date date = Calendar.getInstance().getTime();

        try {
            Date dateStart = simpleDateFormat.parse(readStart);
            long difference = date.getTime() - dateStart.getTime();
            // Integer division keeps whole 24-hour spans only, so 36 hours gives 1 and a start
            // later than now gives a value of 0 or below.
            long days = difference / (24 * 60 * 60 * 1000);

            if (days > 0) {
                // The average is in whole pages, so 50 pages over 4 days gives 12, and 3 pages
                // over 5 days gives 0.
                long avgPage = countReaded / days;
                long pageLeft = countAll - countReaded;
                // An average of 0 is treated as one page per day, so the days left equal the pages
                // left. For example, 120 of 300 pages read over 4 days gives an average of 30 and
                // 180 pages left, which projects 6 days from now.
                if (avgPage > 0)
                    days = pageLeft / avgPage;
                else days = pageLeft;

                // The remaining days are added as fixed 24-hour spans onto the current moment, not
                // onto the start date.
                long milis = date.getTime() + days * (24 * 60 * 60 * 1000);
                Date dateEst = new Date(milis);


                return simpleDateFormatCalendar.format(dateEst);
            } else {
                // With less than one whole day elapsed (or a start in the future), the estimate is
                // simply tomorrow.
                long milis = date.getTime() + 24 * 60 * 60 * 1000;
                Date dateEst = new Date(milis);
                return simpleDateFormatCalendar.format(dateEst);
            }
        } catch (ParseException e) {
            e.printStackTrace();

        }
        // This is reached only when readStart cannot be parsed.
        return "no days - error";
    }

    public String GetEstimatedBookEndInDaysAsString(Context context, String readStart, int countReaded, int countAll, String formatDate) {
        //formatowanie na żądaną
        //pobranie daty
        DateFormat simpleDateFormatCalendar = new SimpleDateFormat(formatDate, Locale.getDefault());
        DateFormat simpleDateFormat = new SimpleDateFormat(Variables.TIME_FORMATT, Locale.getDefault());
        Date date = Calendar.getInstance().getTime();

        try {
            Date currentDate = Calendar.getInstance().getTime();
            long currentMillisec = currentDate.getTime();
            //Get msec from each, and subtract.
            Date dateStart = simpleDateFormat.parse(readStart);
            // The difference is taken between day numbers counted from the epoch, so it counts UTC
            // day boundaries crossed rather than full 24-hour spans as the method above does.
            long diff = TimeUnit.MILLISECONDS.toDays(currentMillisec) - TimeUnit.MILLISECONDS.toDays(dateStart.getTime());
            // A start on the same day number returns the "today" text before any page arithmetic,
            // which also avoids dividing by zero.
            if (diff == 0)
                return context.getString(R.string.days_today);
            if (diff > 0) {
                long avgPage = countReaded / diff;
                // fewer than one page a day on average: count one page per day
                long daysLefts = avgPage > 0 ? (countAll - countReaded) / avgPage : countAll - countReaded;
                System.out.println("Days to end = " + daysLefts);

                // The order of tests matters: 1 or less gives "tomorrow", 2–6 the formatted count,
                // exactly 7, 14 or 30 gives a fixed phrase, and anything else the count. For
                // example, 100 of 300 pages read over 5 days gives 20 per day and 200 pages left,
                // which yields "in 10 days" via days_in_d_days.
                if (daysLefts <= 1)
                    return context.getString(R.string.days_tomorrow);
                else if (daysLefts >= 2 && daysLefts <= 6)
                    return String.format(context.getString(R.string.days_in_d_days), daysLefts);
                else if (daysLefts == 7)
                    return context.getString(R.string.days_next_week);
                else if (daysLefts == 14)
                    return context.getString(R.string.days_next_two_week);
                else if (daysLefts == 30)
                    return context.getString(R.string.days_in_month);
                else if (daysLefts > 1) {
                    return String.format(context.getString(R.string.days_in_d_days), daysLefts);
                } else {
                    long milis = date.getTime() + 24 * 60 * 60 * 1000;
                    Date dateEst = new Date(milis);
                    return simpleDateFormatCalendar.format(dateEst);
                }
            } else {
                // A negative difference (a start date after today) falls back to tomorrow's date
                // formatted with formatDate.
                long milis = date.getTime() + 24 * 60 * 60 * 1000;
                Date dateEst = new Date(milis);
                return simpleDateFormatCalendar.format(dateEst);
            }
        } catch (ParseException e) {
            e.printStackTrace();

        }
        return "no days - error";
    }

    /**
     * Divides countAll by the whole days elapsed, truncating, so 90 pages over 4 days gives "22".
     * With less than one day elapsed it returns countAll itself.
     */
    public String GetPagesPerDay(String readStart, int countAll) {
        DateFormat simpleDateFormat = new SimpleDateFormat(Variables.TIME_FORMATT, Locale.getDefault());
        Date date = Calendar.getInstance().getTime();

        try {
            Date dateStart = simpleDateFormat.parse(readStart);
            long difference = date.getTime() - dateStart.getTime();
            long days = difference / (24 * 60 * 60 * 1000);

            if (days > 0) {
                long avgPage = countAll / days;
                return String.valueOf(avgPage);
            } else {
                return String.valueOf(countAll);
            }
        } catch (ParseException e) {
            e.printStackTrace();

        }
        return "pages per day - error";
    }

    /**
     * The argument is multiplied by 1000, so callers pass seconds since the epoch, as
     * Variables.getTimeStampString produces.
     */
    public static String getDate(long milliSeconds) {
        // Create a DateFormatter object for displaying date in specified format.
        Date date = new java.util.Date(milliSeconds * 1000L);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(Variables.TIME_FORMAT_DAY_TIME_MONTH_LONG, Locale.getDefault());
        simpleDateFormat.setTimeZone(TimeZone.getDefault());
        return simpleDateFormat.format(date);
    }
}
