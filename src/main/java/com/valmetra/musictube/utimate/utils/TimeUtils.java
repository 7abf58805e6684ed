package com.valmetra.musictube.utimate.utils;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.ocpsoft.pretty.time.PrettyTime;

public class TimeUtils {

	public static String formatMillis(int millis) {

		int hours = millis / (1000 * 60 * 60);
		int minutes = (millis % (1000 * 60 * 60)) / (1000 * 60);
		int seconds = ((millis % (1000 * 60 * 60)) % (1000 * 60) / 1000);

		String text = hours > 0 ? hours + ":" : "";

		text += minutes < 10 ? "0" + minutes : "" + minutes;
		text += ":";
		text += seconds < 10 ? "0" + seconds : "" + seconds;

		return text;
	}

	public static String formatSeconds(int seconds) {

		int hours = seconds / 3600;
		int minutes = (seconds % 3600) / 60;
		seconds = (seconds % 3600) % 60;

		String text = hours > 0 ? hours + ":" : "";

		text += minutes < 10 ? "0" + minutes : "" + minutes;
		text += ":";
		text += seconds < 10 ? "0" + seconds : "" + seconds;

		return text;
	}
	
	public static String formatCount(long count) {		
		
		DecimalFormat df = new DecimalFormat("#,###,##0");

		return df.format(count);
	}
	
	/**
	 * Takes a duration in human-readable format (hh:mm:ss) and converts it into
	 * a plain old Java integer.
	 * 
	 * @param dt
	 *            The duration as a String.
	 * 
	 * @return The duration in seconds.
	 */
	public static int parseDuration(String dt) {

		String[] pieces = dt.split(":");

		int hours = 0;
		int minutes = 0;
		int seconds = 0;

		// Either mm:ss or hh:mm:ss
		if (pieces.length < 3) {
			minutes = Integer.parseInt(pieces[0]);
			try {
				seconds = Integer.parseInt(pieces[1]);
			} catch (Exception ignored) {
				;
			}

		} else {
			hours = Integer.parseInt(pieces[0]);
			minutes = Integer.parseInt(pieces[1]);
			seconds = Integer.parseInt(pieces[2]);
		}

		return (hours * 3600) + (minutes * 60) + seconds;
	}

	/**
	 * Reformat a date from yyyy-mm-dd to mm-dd-yyyy.
	 * 
	 * @param dt
	 *            The date as a String.
	 * 
	 * @return The prettier date as a String.
	 */
	@SuppressLint("SimpleDateFormat")
	public final static String reformatDate(String dt) {
		String date = "";
		if (TextUtils.isEmpty(dt) || !(dt.length() > 4)) {
			date = "Unkown";
		} else {
			dt = dt.substring(0, 10);

			SimpleDateFormat oldFormat = new SimpleDateFormat("yyyy-mm-dd");
			SimpleDateFormat newFormat = new SimpleDateFormat("mm-dd-yyyy");

			// Parse old date string.
			try {
				date = newFormat.format(oldFormat.parse(dt));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return date;
	}

	/**
	 * Takes an ISO 8601 formatted date duration (e.g., PT3M26S) and converts it
	 * into a formatted duration in seconds.
	 * 
	 * @param duration
	 *            The ISO duration as a String.
	 * 
	 * @return The correctly formatted duration as an Integer representing the
	 *         total time in seconds.
	 */
	public static int parseIsoDuration(String duration) {

		boolean hasHours = duration.contains("H");
		boolean hasMinutes = duration.contains("M");
		boolean hasSeconds = duration.contains("S");

		String tempDuration = "";

		if (hasHours) {
			// Strip out hours and concat.
			String hours = duration.substring(duration.indexOf("T") + 1, duration.indexOf("H"));
			if (hours.length() == 1)
				hours = "0" + hours;
			tempDuration += hours + ":";
		}

		if (hasMinutes) {
			String minutes = "";
			if (hasHours) // Was there an 'hour' portion of this duration?
				minutes = duration.substring(duration.indexOf("H") + 1, duration.indexOf("M"));
			else
				minutes = duration.substring(duration.indexOf("T") + 1, duration.indexOf("M"));

			if (minutes.length() == 1)
				minutes = "0" + minutes;

			tempDuration += minutes + ":";
		} else {
			// There was no 'minute' portion of this duration.
			tempDuration += "00:";
		}

		if (hasSeconds) {
			String seconds = "";

			// Move substring bounds depending on whether or not we have 'hours'
			// and/or 'minutes' portions of this duration.
			if (hasHours) {
				if (hasMinutes)
					seconds = duration.substring(duration.indexOf("M") + 1, duration.indexOf("S"));
				else
					seconds = duration.substring(duration.indexOf("H") + 1, duration.indexOf("S"));
			} else {
				if (hasMinutes)
					seconds = duration.substring(duration.indexOf("M") + 1, duration.indexOf("S"));
				else
					seconds = duration.substring(duration.indexOf("T") + 1, duration.indexOf("S"));
			}

			if (seconds.length() == 1)
				seconds = "0" + seconds;

			tempDuration += seconds;
		} else {
			// There was no 'seconds' portion of this duration.
			tempDuration += "00";
		}

		// Clean up time values.
		return parseDuration(tempDuration);
	}

	/**
	 * Takes an ISO 8601 formatted date, converts it to a Pretty Time format,
	 * and then prints it in human readable format (e.g., "1 hour from now").
	 * 
	 * @param dateInput
	 *            The ISO 8601 String representing when this video was
	 *            published.
	 * 
	 * @return The pretty time as a String object (e.g., "1 hour from now").
	 */
	@SuppressLint("SimpleDateFormat")
	public static String timeAgo(String dateInput) {

		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));

		Date date = null;
		try {
			date = format.parse(dateInput);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		Date currentDate = new Date();
		String longTimeAgo = null;

		long diff = TimeUnit.MILLISECONDS.toSeconds(currentDate.getTime() - date.getTime());
		long minutesAgo = TimeUnit.MILLISECONDS.toMinutes(currentDate.getTime() - date.getTime());

		if (diff < 60)
			longTimeAgo = diff + " seconds ago";
		else if (minutesAgo < 10)
			longTimeAgo = minutesAgo + " minutes ago";
		else
			longTimeAgo = new PrettyTime().format(date);

		return longTimeAgo.replace("-", "");
	}
}
