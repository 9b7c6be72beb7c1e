/*
 * Turns a publication timestamp in the English "EEE, dd MMM yyyy HH:mm:ss Z" form into
 * year/month/day text, and returns an empty string when parsing fails.
 */
package jp.valvatro;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AnalysisDate {
    private static final DateFormat inputPubDate 
        = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
    private static final DateFormat output = new SimpleDateFormat("yyyy/MM/dd");

    public static String analysisPubDate(String s) {
        // SimpleDateFormat is not thread-safe, so both shared formats are used only inside this
        // one lock.
        synchronized (inputPubDate) {
            try {
                Date date = inputPubDate.parse(s);
                // No zone is set on the output format, so the day follows the device's default
                // zone rather than the input's offset.
                return output.format(date);
            } catch (ParseException e) {
                e.printStackTrace();
                return "";
            }
        }
    }

}
