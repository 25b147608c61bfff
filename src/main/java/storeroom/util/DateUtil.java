package storeroom.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {
    public static final SimpleDateFormat sf2 = new SimpleDateFormat("yyyyMMdd_HHmmss");

    // the date that lies the given seconds after start; none without a start
    public static Date nextDate(Date start, int seconds) {
        return start == null ? null : new Date(start.getTime() + seconds * 1000L);
    }

    public static Date StrToDate(String str) throws ParseException {
        return new SimpleDateFormat("yyyyMMddHHmmss").parse(str);
    }
}
