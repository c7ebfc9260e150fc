/*
 * Builds one month as a flat list of labels for a seven-column grid: seven weekday headers, then
 * days of the previous month that pad the first week back to Monday, then the month's own days,
 * then days of the next month that fill the last week. getDateAt maps a grid position back to day,
 * month and year using the counts buildCalendar leaves in leadingBlanks, totalCells and nextDay.
 * getView uses that date to blank cells of neighbouring months, dim future dates and mark today in
 * red, then hands each cell to the subclass through styleCell. nextMonth and previousMonth shift
 * month and year, then rebuild every list and count.
 */
package com.tormetia.solitaire;

import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public abstract class CalendarAdapter extends BaseAdapter {
	public int headerCellHeight;
	public int cellHeight;
	private int availableHeight;
	public int rowCount;
	/**
	 * After buildCalendar this is one more than the last next-month day added, so totalCells -
	 * nextDay is the index of the last cell of the current month.
	 */
	private int nextDay;
	private GregorianCalendar calendar;
	private Calendar today;
	private List<String> labels;
	private int totalCells;
	/**
	 * Count of previous-month cells, which occupy positions 7 to 6 + leadingBlanks.
	 */
	private int leadingBlanks;
	private DisplayMetrics metrics;
	private final String[] weekdayNames = { "Mon",
			"Tue", "Wed", "Thu", "Fri", "Sat", "Sun" };
	/**
	 * Shared by every build; buildCalendar rewrites the February entry for the year being shown.
	 */
	private final int[] daysInMonth = { 31, 28, 31, 30, 31, 30, 31, 31,
			30, 31, 30, 31 };
	public int startMonth;
	public int startYear;
	public int month;
	public int year;
	/**
	 * Set by getView when it renders today's cell.
	 */
	public int selectedPosition = 0;
	private GameActivity activity;

	public CalendarAdapter(GameActivity activity, int month, int year, DisplayMetrics metrics, int availableHeight) {
		this.activity = activity;
		this.startMonth = month;
		this.startYear = year;
		this.month = month;
		this.year = year;
		today = Calendar.getInstance();
		this.metrics = metrics;
		this.availableHeight = availableHeight;
		buildCalendar();
	}

	private boolean isToday(int day, int month, int year) {
		return today.get(Calendar.MONTH) == month
				&& today.get(Calendar.YEAR) == year
				&& today.get(Calendar.DAY_OF_MONTH) == day;
	}

	private int getMonthLength(int month) {
		// February is already adjusted for leap years in buildCalendar()
		return daysInMonth[month];
	}

	/** Converts day of week to a 0 to 6 order starting with Monday */
	private int toWeekdayOffset(int dayOfWeek) {
		int result = 0;

		switch (dayOfWeek) {
		case Calendar.SUNDAY:
			result = 6;
			break;
		case Calendar.TUESDAY:
			result = 1;
			break;
		case Calendar.WEDNESDAY:
			result = 2;
			break;
		case Calendar.THURSDAY:
			result = 3;
			break;
		case Calendar.FRIDAY:
			result = 4;
			break;
		case Calendar.SATURDAY:
			result = 5;
			break;
		// Monday falls through to here and gets offset 0.
		default:
			break;
		}

		return result;
	}

	private void buildCalendar() {
		// Compensate for leap year in Feb
		if (year % 4 == 0) {
			if (year % 400 == 0) {
				daysInMonth[1] = 29;
			} else if (year % 100 == 0) {
				daysInMonth[1] = 28;
			} else {
				daysInMonth[1] = 29;
			}
		} else {
			daysInMonth[1] = 28;
		}

		calendar = new GregorianCalendar(year, month, 1);
		labels = new ArrayList<String>();
		totalCells = 0;
		leadingBlanks = 0;

		// Add labels for the days of week
		for (String weekdayName : weekdayNames) {
			labels.add(weekdayName);
			totalCells++;
		}

		// Figure out how many days are in the current month
		int blanks = toWeekdayOffset(calendar.get(Calendar.DAY_OF_WEEK));
		int days = getMonthLength(month);
		int prevDay;
		if (month == 0) {
			prevDay = getMonthLength(11) - blanks + 1;
		} else {
			prevDay = getMonthLength(month - 1) - blanks + 1;
		}

		// Padding from previous month
		for (int day = 0; day < blanks; day++) {
			labels.add(String.valueOf(prevDay + day));
			leadingBlanks++;
			totalCells++;
		}

		for (int day = 1; day <= days; day++) {
			labels.add(String.valueOf(day));
			totalCells++;
		}

		nextDay = 1;
		// Pads to whole weeks: 7 headers + 2 blanks + 30 days = 39 cells, so 3 next-month cells
		// are added, totalCells becomes 42 and nextDay ends at 4.
		while (totalCells % 7 != 0) {
			labels.add(String.valueOf(nextDay));
			totalCells++;
			nextDay++;
		}

		// Header cells get four fifths of the day-cell height; rowCount counts the header row too.
		headerCellHeight = (availableHeight * 4) / 5;
		rowCount = totalCells / 7;
		cellHeight = availableHeight;
	}

	public int getDaysInMonth() {
		return daysInMonth[month];
	}

	public int[] getDateAt(int position) {
		int result[] = new int[3];

		// Positions 0 to 6 are the weekday headers and have no date.
		if (position <= 6) {
			result = null;

		} else {
			if (position <= leadingBlanks + 6) {
				result[0] = Integer.parseInt(labels.get(position));
				if (month == 0) {
					result[1] = 11;
					result[2] = year - 1;
				} else {
					result[1] = month - 1;
					result[2] = year;
				}
			} else {
				// Anything after this bound is one of the next-month cells added at the end.
				if (position <= totalCells - nextDay) {
					// Current-month days follow the padding directly; with leadingBlanks 2,
					// position 9 is day 1.
					result[0] = position - (leadingBlanks + 6);
					result[1] = month;
					result[2] = year;
				} else {
					result[0] = Integer.parseInt(labels.get(position));
					if (month == 11) {
						result[1] = 0;
						result[2] = year + 1;
					} else {
						result[1] = month + 1;
						result[2] = year;
					}
				}
			}
		}

		return result;
	}

	public boolean isFuturePosition(int position) {
		int[] date = getDateAt(position);
		Calendar cal = Calendar.getInstance();
		cal.set(date[2], date[1], date[0]);
		// cal keeps the current time of day from getInstance, so a date equal to today would count
		// as after today; the isToday check excludes it.
		return (!isToday(date[0], date[1], date[2]) && today.before(cal));

	}

	public boolean isFutureDate(int day, int month, int year) {
		Calendar cal = Calendar.getInstance();
		cal.set(year, month, day);
		return (!isToday(day, month, year) && today.before(cal));

	}

	/**
	 * Only moves forward while month or year differs from startMonth and startYear, so paging
	 * never goes past the starting month.
	 */
	public void nextMonth() {
		if (month != startMonth || year != startYear) {
			month++;

			if (month == 12) {
				month = 0;
				year++;
			}

			buildCalendar();
		}
	}

	@Override
	public int getCount() {
		return labels.size();
	}

	@Override
	public Object getItem(int position) {
		return labels.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Unlike nextMonth, this has no bound and keeps going back.
	 */
	public void previousMonth() {
			month--;

			if (month == -1) {
				month = 11;
				year--;
			}

			buildCalendar();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CounterView dayView = new CounterView(activity);
		dayView.setGravity(Gravity.CENTER_HORIZONTAL
				| Gravity.CENTER_VERTICAL);
		dayView.setText(labels.get(position));
		dayView.setTextColor(activity.cardRenderer.accentColor);
		dayView.setTypeface(CardRenderer.defaultTypeface);

		int[] date = getDateAt(position);
		if (date != null) {
			if (this.isFutureDate(date[0], date[1], date[2])) {
				// Future dates keep the accent colour at alpha 160 of 255.
				dayView.setTextColor(Color.argb(160, Color.red(activity.cardRenderer.accentColor),
						Color.green(activity.cardRenderer.accentColor),
						Color.blue(activity.cardRenderer.accentColor)));
			}
			dayView.setHeight(cellHeight);
		} else {
			dayView.setHeight(headerCellHeight);
		}

		// Blank out the days that belong to the neighbouring months
		if (date != null) {
			// Only the month is compared, which is enough because a neighbouring cell always
			// belongs to the month before or after.
			if (date[1] != month) {
				dayView.setText("");
				dayView.setBackgroundColor(Color.TRANSPARENT);
			} else {
				// Highlight the cell for the current day
				dayView.setBackgroundColor(Color.TRANSPARENT);
				if (isToday(date[0], date[1], date[2])) {
					selectedPosition = position;
					dayView.setTextColor(Color.RED);
				}
			}
		}

		// For header positions, date is null here.
		styleCell(date, position, dayView);
		return dayView;
	}

	protected abstract void styleCell(int[] date,
			int position, View dayView);
}
