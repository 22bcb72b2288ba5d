package sdk.internal.core.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date helpers for the user's birthday: age in whole years and a "yyyy-MM-dd" text.
 */
public final class DateHelper {

    private DateHelper() {
    }

    /**
     * Age in whole years on today's date (the birthday itself counts as the next year). A birthday
     * in the future gives a negative number; null gives -1.
     */
    public static int getAge(Date birthday) {
        if (birthday == null) {
            return -1;
        }
        Calendar now = Calendar.getInstance();
        Calendar birth = Calendar.getInstance();
        birth.setTime(birthday);
        if (birth.after(now)) {
            int years = birth.get(Calendar.YEAR) - now.get(Calendar.YEAR);
            return years > 0 ? -years : -1;
        }
        int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        int nowMonth = now.get(Calendar.MONTH);
        int birthMonth = birth.get(Calendar.MONTH);
        if (nowMonth < birthMonth
                || (nowMonth == birthMonth && now.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH))) {
            age--;
        }
        return age;
    }

    /** "yyyy-MM-dd" in the default time zone; null gives "null". */
    public static String format(Date date) {
        if (date == null) {
            return "null";
        }
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
    }
}
