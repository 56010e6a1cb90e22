/*
 * Checks when TaskIntervalConfig.isDue reports a task due, given the last run and the current
 * time. It covers a daily task at a fixed hour and minute, a day-of-week filter, a minute interval
 * from a start minute and a monthly task.
 */
package components.common.scheduler;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import org.junit.jupiter.api.Test;

public class TaskIntervalConfigTest {

	private static Date at(String time) {
		// Times are built in the system zone, as the schedule is given in local hours and minutes.
		return Date.from(LocalDateTime.parse(time).atZone(ZoneId.systemDefault()).toInstant());
	}

	@Test
	public void dailyTaskIsDueOnceAtItsHour() {
		TaskIntervalConfig daily = new TaskIntervalConfig(IntervalUnitEnum.Day, 1, true);
		daily.setHours(false);
		// Limits the daily run to hour 9, and runMinute then fixes it at 9:30.
		daily.setHour(9, true);
		daily.runMinute = 30;
		Date lastRun = at("2024-03-04T09:30:20");
		assertFalse(daily.isDue(lastRun, at("2024-03-04T17:00:00")));
		assertFalse(daily.isDue(lastRun, at("2024-03-05T09:29:59")));
		// Last run at 9:30 on the 4th: later that day and 9:29 on the 5th are not due, and 9:30 on
		// the 5th is.
		assertTrue(daily.isDue(lastRun, at("2024-03-05T09:30:05")));
		// missed while the agent was down: due at the next check
		assertTrue(daily.isDue(lastRun, at("2024-03-07T12:00:00")));
		// A task that never ran is due at once, even before its hour.
		assertTrue(daily.isDue(null, at("2024-03-05T08:00:00")));

		// only on Mondays (2024-03-04 is a Monday)
		daily.setDays(false);
		daily.dayFlags = 1;
		// The 10th is a Sunday, so it is not due; the next Monday at 9:30 is.
		assertFalse(daily.isDue(lastRun, at("2024-03-10T23:59:00")));
		assertTrue(daily.isDue(lastRun, at("2024-03-11T09:30:00")));
	}

	@Test
	public void minuteTaskRunsEveryIntervalFromItsMinute() {
		// the re-tracking default: every 30 minutes at minute 15
		TaskIntervalConfig reTrack = new TaskIntervalConfig(IntervalUnitEnum.Minute, 30, false);
		reTrack.runMinute = 15;
		reTrack.setHours(true);
		Date lastRun = at("2024-03-04T10:15:02");
		assertFalse(reTrack.isDue(lastRun, at("2024-03-04T10:44:59")));
		// Thirty minutes from the 10:15 run makes 10:45 the first due time.
		assertTrue(reTrack.isDue(lastRun, at("2024-03-04T10:45:00")));

		TaskIntervalConfig monthly = new TaskIntervalConfig(IntervalUnitEnum.Month, 1, true);
		assertFalse(monthly.isDue(at("2024-03-01T00:00:10"), at("2024-03-31T23:59:00")));
		// A monthly task that ran on March 1 is not due on March 31, but is due at the start of
		// April.
		assertTrue(monthly.isDue(at("2024-03-01T00:00:10"), at("2024-04-01T00:00:00")));
	}
}
