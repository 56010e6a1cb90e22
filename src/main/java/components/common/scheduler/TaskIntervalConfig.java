package components.common.scheduler;

import components.common.objectchanges.ObjectPropertyChange;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;

/**
 * When a task runs. Minute: every interval minutes (counted from runMinute within the day) in the
 * selected hours and days. Hour: at runMinute of every interval-th selected hour. Day: once on every
 * interval-th selected day, at the first selected hour and runMinute. Month: on the first of every
 * interval-th month, at the first selected hour and runMinute. No hour (or day) selected means all.
 */
public class TaskIntervalConfig {
	@ObjectPropertyChange
	public int intervalUnit = IntervalUnitEnum.Day.getValue();
	@ObjectPropertyChange
	public int interval = 1;
	@ObjectPropertyChange
	public int runMinute = 0;
	// bit h = hour h (0-23)
	@ObjectPropertyChange
	public int hourFlags = 0;
	// bit 0 = Monday ... bit 6 = Sunday
	@ObjectPropertyChange
	public int dayFlags = 0;

	public TaskIntervalConfig() {
	}

	// allOn: all hours and days selected at the start
	public TaskIntervalConfig(IntervalUnitEnum unit, int interval, boolean allOn) {
		this.intervalUnit = unit.getValue();
		this.interval = interval;
		setHours(allOn);
		setDays(allOn);
	}

	public void setHours(boolean on) {
		hourFlags = on ? 0xFFFFFF : 0;
	}

	public void setDays(boolean on) {
		dayFlags = on ? 0x7F : 0;
	}

	public void setHour(int hour, boolean on) {
		hourFlags = on ? hourFlags | (1 << hour) : hourFlags & ~(1 << hour);
	}

	/**
	 * True if a run time lies after lastRun and not after now; a task never run (null) is due.
	 */
	public boolean isDue(Date lastRun, Date now) {
		int n = Math.max(1, interval);
		IntervalUnitEnum unit = IntervalUnitEnum.get(intervalUnit);
		LocalDateTime t = LocalDateTime.ofInstant(now.toInstant(), ZoneId.systemDefault()).truncatedTo(ChronoUnit.MINUTES);
		// every schedule repeats within this many days, so an older lastRun changes nothing
		LocalDateTime stop = t.minusDays(8 + n * (unit == IntervalUnitEnum.Month ? 31 : unit == IntervalUnitEnum.Day ? 7 : 1));
		if (lastRun != null) {
			LocalDateTime last = LocalDateTime.ofInstant(lastRun.toInstant(), ZoneId.systemDefault());
			if (last.isAfter(stop))
				stop = last;
		}
		for (; t.isAfter(stop); t = t.minusMinutes(1)) {
			if (isRunTime(unit, n, t))
				return true;
		}
		return false;
	}

	private boolean isRunTime(IntervalUnitEnum unit, int n, LocalDateTime t) {
		int h = t.getHour();
		int m = t.getMinute();
		int firstHour = hourFlags == 0 ? 0 : Integer.numberOfTrailingZeros(hourFlags);
		boolean hourOn = hourFlags == 0 || (hourFlags & (1 << h)) != 0;
		boolean dayOn = dayFlags == 0 || (dayFlags & (1 << (t.getDayOfWeek().getValue() - 1))) != 0;
		switch (unit) {
		case Minute:
			return hourOn && dayOn && Math.floorMod(h * 60 + m - runMinute, n) == 0;
		case Hour:
			return m == runMinute && hourOn && dayOn && h % n == 0;
		case Day:
			return m == runMinute && h == firstHour && dayOn && t.toLocalDate().toEpochDay() % n == 0;
		default:
			return m == runMinute && h == firstHour && t.getDayOfMonth() == 1 && (t.getYear() * 12 + t.getMonthValue() - 1) % n == 0;
		}
	}
}
