package components.base.utils;

import java.util.Date;

public class DateUtils {

	// Whole hours from since to now.
	public static long getHoursDifference(Date since) {
		// Integer division truncates: 119 minutes give 1, and a since in the future gives 0 or
		// less.
		return (System.currentTimeMillis() - since.getTime()) / 3600000L;
	}
}
