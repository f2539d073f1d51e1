/*
 * Adds, finds and deletes system calendar events by title. Each add first resolves a calendar: the
 * first row of the calendar list, whatever account owns it, or a new local calendar created
 * through the sync-adapter URI when none exists. getEventTime and deleteEvent match on the exact
 * title, so every event that shares a title is affected.
 */
package common;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import java.util.TimeZone;

/** Reminders in the system calendar, found again by their title. */
public class CalendarHelper {
    private static final String ACCOUNT = "app_calendar";

    /**
     * Returns -1 when creating the calendar yields no row, and addEvent then gives up.
     */
    private static long calendarId(Context context) {
        ContentResolver cr = context.getContentResolver();
        try (Cursor c = cr.query(CalendarContract.Calendars.CONTENT_URI, new String[]{CalendarContract.Calendars._ID}, null, null, null)) {
            // Takes whichever calendar comes first, which need not be the one this class creates.
            if (c != null && c.moveToFirst()) return c.getLong(0);
        }
        ContentValues v = new ContentValues();
        v.put(CalendarContract.Calendars.NAME, ACCOUNT);
        v.put(CalendarContract.Calendars.ACCOUNT_NAME, ACCOUNT);
        v.put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
        v.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, ACCOUNT);
        v.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        v.put(CalendarContract.Calendars.OWNER_ACCOUNT, ACCOUNT);
        v.put(CalendarContract.Calendars.VISIBLE, 1);
        v.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
        v.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, TimeZone.getDefault().getID());
        // The provider accepts calendar inserts only from a sync adapter, so the URI carries the
        // caller flag and the account name and type.
        Uri uri = CalendarContract.Calendars.CONTENT_URI.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, ACCOUNT)
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL).build();
        Uri created = cr.insert(uri, v);
        // The new row id is the last path segment of the returned URI.
        return created == null ? -1 : Long.parseLong(created.getLastPathSegment());
    }

    /**
     * Adds an event from begin to end (ms) with an alert minutesBefore minutes ahead; a repeating
     * one recurs daily for 14 days.
     */
    public static void addEvent(Context context, String title, String description, long begin, long end, int minutesBefore, int isRepeat) {
        long calId = calendarId(context);
        if (calId < 0) return;
        ContentValues v = new ContentValues();
        v.put(CalendarContract.Events.CALENDAR_ID, calId);
        v.put(CalendarContract.Events.TITLE, title);
        v.put(CalendarContract.Events.DESCRIPTION, description);
        v.put(CalendarContract.Events.DTSTART, begin);
        v.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        if (isRepeat == 1) {
            // The provider wants DURATION instead of DTEND for recurring events; e.g. begin 0 and
            // end 1800000 give P1800S, and an end before begin clamps to P0S.
            v.put(CalendarContract.Events.DURATION, "P" + Math.max(0, (end - begin) / 1000) + "S");
            // Fourteen daily occurrences, starting at begin.
            v.put(CalendarContract.Events.RRULE, "FREQ=DAILY;COUNT=14");
        } else {
            v.put(CalendarContract.Events.DTEND, end);
        }
        v.put(CalendarContract.Events.HAS_ALARM, 1);
        Uri event = context.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, v);
        // When the event insert fails, no reminder is added.
        if (event == null) return;
        ContentValues r = new ContentValues();
        r.put(CalendarContract.Reminders.EVENT_ID, Long.parseLong(event.getLastPathSegment()));
        r.put(CalendarContract.Reminders.MINUTES, minutesBefore);
        r.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
        // A single alert reminder at minutesBefore, tied to the new event's id.
        context.getContentResolver().insert(CalendarContract.Reminders.CONTENT_URI, r);
    }

    /** The latest start time (ms) of the events with this title, 0 when there is none. */
    public static long getEventTime(Context context, String title) {
        try (Cursor c = context.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                new String[]{CalendarContract.Events.DTSTART}, CalendarContract.Events.TITLE + "=?", new String[]{title},
                CalendarContract.Events.DTSTART + " DESC")) {
            // Sorted by DTSTART descending, so the first row is the latest; a null cursor or no
            // match gives 0.
            return c != null && c.moveToFirst() ? c.getLong(0) : 0;
        }
    }

    public static void deleteEvent(Context context, String title) {
        // Removes every event with exactly this title, which includes all occurrences of a
        // repeating one.
        context.getContentResolver().delete(CalendarContract.Events.CONTENT_URI, CalendarContract.Events.TITLE + "=?", new String[]{title});
    }
}
