/*
 * A plain holder for a duration broken into units. Nothing here checks the ranges, so the code
 * that fills it must normalise them. For example, 90061 seconds splits into 1 day, 1 hour, 1
 * minute and 1 second.
 */
package com.belvebex.mapyou.lib.android.domain;

/**
 * A time span split into whole days, hours (0-23), minutes (0-59) and seconds (0-59).
 */
public class Time {

	int day;
	int hour;
	int minute;
	int second;

	public Time() {
	}

	public Time(int day, int hour, int minute, int second) {
		this.day = day;
		this.hour = hour;
		this.minute = minute;
		this.second = second;
	}

	public int getDay() {
		return day;
	}

	public void setDay(int day) {
		this.day = day;
	}

	public int getHour() {
		return hour;
	}

	public void setHour(int hour) {
		this.hour = hour;
	}

	public int getMinute() {
		return minute;
	}

	public void setMinute(int minute) {
		this.minute = minute;
	}

	public int getSecond() {
		return second;
	}

	public void setSecond(int second) {
		this.second = second;
	}
}
