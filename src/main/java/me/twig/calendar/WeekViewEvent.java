/*
 * Holds one calendar event both as JSON-mapped fields (the Gson @SerializedName names) and as
 * Calendar start and end times used for display. The JSON strings such as startDateTime,
 * endDateTime and allDayStr are kept separately from mStartTime, mEndTime and mAllDay, and nothing
 * in this class converts between them. Identity is the event id alone: equals and hashCode read
 * only mId. splitWeekViewEvents turns an event that crosses midnight into one piece per calendar
 * day, all sharing that id.
 */
package me.twig.calendar;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class WeekViewEvent implements Serializable {

    public int getRemindBeforeTwo() {
        return remindBeforeTwo;
    }

    public void setRemindBeforeTwo(int remindBeforeTwo) {
        this.remindBeforeTwo = remindBeforeTwo;
    }

    public int getRemindBefore() {
        return remindBefore;
    }

    public void setRemindBefore(int remindBefore) {
        this.remindBefore = remindBefore;
    }

    public String getAllDayStr() {
        return allDayStr;
    }

    public void setAllDayStr(String allDayStr) {
        this.allDayStr = allDayStr;
    }

    public long getmId() {
        return mId;
    }

    public void setmId(long mId) {
        this.mId = mId;
    }

    public Calendar getmStartTime() {
        return mStartTime;
    }

    public void setmStartTime(Calendar mStartTime) {
        this.mStartTime = mStartTime;
    }

    public Calendar getmEndTime() {
        return mEndTime;
    }

    public void setmEndTime(Calendar mEndTime) {
        this.mEndTime = mEndTime;
    }

    /**
     * Same value as isAllDay; both accessor pairs read and write the one mAllDay field.
     */
    public boolean ismAllDay() {
        return mAllDay;
    }

    public void setmAllDay(boolean mAllDay) {
        this.mAllDay = mAllDay;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    private Calendar mStartTime;
    private Calendar mEndTime;
    /**
     * getName and setName read and write this same field.
     */
    @SerializedName("Title")
    private String title;//Name
    @SerializedName("Location")
    private String location;
    @SerializedName("Color")
    private String color;
    private boolean mAllDay;
    @SerializedName("StartDateTime")
    private String startDateTime;
    @SerializedName("EndDateTime")
    private String endDateTime;
    @SerializedName("Description")
    private String description;
    @SerializedName("RepeatEvent")
    private String repeat;
    /**
     * The all-day flag as it arrives in JSON; it is a String and is independent of the boolean
     * mAllDay.
     */
    @SerializedName("AllDay")
    private String allDayStr;
    @SerializedName("RemindBefore")
    private int remindBefore;
    @SerializedName("RemindBeforeTwo")
    private int remindBeforeTwo;
    /**
     * The only field compared by equals and hashCode, so two events with the same EventID count as
     * equal whatever their times.
     */
    @SerializedName("EventID")
    private long mId;

    public String getStartDateTime() {
        return startDateTime;
    }

    public void setStartDateTime(String startDateTime) {
        this.startDateTime = startDateTime;
    }

    public String getEndDateTime() {
        return endDateTime;
    }

    public void setEndDateTime(String endDateTime) {
        this.endDateTime = endDateTime;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getRepeat() {
        return repeat;
    }

    public void setRepeat(String repeat) {
        this.repeat = repeat;
    }

    @SerializedName("MaxAttendees")
    private int maxAttendees;
    @SerializedName("DisplayColor")
    private String displayColor;

    public int getMaxAttendees() {
        return maxAttendees;
    }

    public void setMaxAttendees(int maxAttendees) {
        this.maxAttendees = maxAttendees;
    }

    public String getDisplayColor() {
        return displayColor;
    }

    public void setDisplayColor(String displayColor) {
        this.displayColor = displayColor;
    }

    public WeekViewEvent() {
    }

    /**
     * Months are 1-based here and shifted to Calendar's 0-based MONTH, so startMonth 3 becomes
     * MONTH 2 (March). Seconds and milliseconds are not set and keep the values of the moment the
     * constructor runs.
     */
    public WeekViewEvent(long id, String title, int startYear, int startMonth, int startDay, int startHour, int startMinute, int endYear, int endMonth, int endDay, int endHour, int endMinute) {
        mId = id;
        mStartTime = Calendar.getInstance();
        mStartTime.set(Calendar.YEAR, startYear);
        mStartTime.set(Calendar.MONTH, startMonth - 1);
        mStartTime.set(Calendar.DAY_OF_MONTH, startDay);
        mStartTime.set(Calendar.HOUR_OF_DAY, startHour);
        mStartTime.set(Calendar.MINUTE, startMinute);
        mEndTime = Calendar.getInstance();
        mEndTime.set(Calendar.YEAR, endYear);
        mEndTime.set(Calendar.MONTH, endMonth - 1);
        mEndTime.set(Calendar.DAY_OF_MONTH, endDay);
        mEndTime.set(Calendar.HOUR_OF_DAY, endHour);
        mEndTime.set(Calendar.MINUTE, endMinute);
        this.title = title;
    }

    /**
     * Stores the given Calendar references directly, so later changes the caller makes to
     * startTime or endTime show up in this event.
     */
    public WeekViewEvent(long id, String title, String location, Calendar startTime, Calendar endTime, boolean allDay) {
        mId = id;
        this.title = title;
        this.location = location;
        mStartTime = startTime;
        mEndTime = endTime;
        mAllDay = allDay;
    }

    /**
     * Same as the full constructor with allDay set to false.
     */
    public WeekViewEvent(long id, String title, String location, Calendar startTime, Calendar endTime) {
        this(id, title, location, startTime, endTime, false);
    }

    public WeekViewEvent(long id, String title, Calendar startTime, Calendar endTime) {
        this(id, title, null, startTime, endTime);
    }

    public Calendar getStartTime() {
        return mStartTime;
    }

    public void setStartTime(Calendar startTime) {
        this.mStartTime = startTime;
    }

    public Calendar getEndTime() {
        return mEndTime;
    }

    public void setEndTime(Calendar endTime) {
        this.mEndTime = endTime;
    }

    public String getName() {
        return title;
    }

    public void setName(String title) {
        this.title = title;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public boolean isAllDay() {
        return mAllDay;
    }

    public void setAllDay(boolean allDay) {
        this.mAllDay = allDay;
    }

    public long getId() {
        return mId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        WeekViewEvent event = (WeekViewEvent) o;

        // The class is checked on the line above, so a subclass instance never equals a
        // WeekViewEvent with the same id.
        return mId == event.mId;

    }

    @Override
    public int hashCode() {
        // Folds the high 32 bits into the low 32 bits. For example, mId 0x100000005 gives
        // 0x100000004 after the xor, and the int cast keeps 4.
        return (int) (mId ^ (mId >>> 32));
    }

    public void setId(long id) {
        this.mId = id;
    }

    public List<WeekViewEvent> splitWeekViewEvents() {
        //This function splits the WeekViewEvent in WeekViewEvents by day
        List<WeekViewEvent> events = new ArrayList<>();

        //If the event is no longer than a day no need to split it
        Calendar endTime2 = (Calendar) getEndTime().clone();
        // Subtracting 1 ms means an event ending exactly at midnight belongs to the previous day.
        // For example, Mon 22:00 to Tue 00:00 gives Mon 23:59:59.999, so the event is not split.
        endTime2.add(Calendar.MILLISECOND, -1);
        if (!WeekViewUtil.isSameDay(getStartTime(), endTime2)) {
            //First Event
            Calendar endTime = (Calendar) getStartTime().clone();
            // The first piece ends at 23:59 on the start day; seconds and milliseconds stay as
            // they were in the start time.
            endTime.set(Calendar.HOUR_OF_DAY, 23);
            endTime.set(Calendar.MINUTE, 59);
            // Only color and displayColor are copied onto each piece; description, repeat and the
            // reminders are not.
            WeekViewEvent event = new WeekViewEvent(getId(), getName(), getLocation(), getStartTime(), endTime, isAllDay());
            event.setColor(getColor());
            event.setDisplayColor(getDisplayColor());
            events.add(event);
            //Days between first and last event
            Calendar otherDay = (Calendar) getStartTime().clone();
            otherDay.add(Calendar.DATE, 1);
            // The loop stops once otherDay reaches endTime2's day, so it expects the start to come
            // before the end. For example, Mon 22:00 to Wed 10:00 yields one middle piece, Tue
            // 00:00 to 23:59.
            while (!WeekViewUtil.isSameDay(otherDay, endTime2)) {
                Calendar overDay = (Calendar) otherDay.clone();
                overDay.set(Calendar.HOUR_OF_DAY, 0);
                overDay.set(Calendar.MINUTE, 0);
                Calendar endOfOverDay = (Calendar) overDay.clone();
                // getActualMaximum gives 23 for HOUR_OF_DAY and 59 for MINUTE, so each middle
                // piece spans 00:00 to 23:59.
                endOfOverDay.set(Calendar.HOUR_OF_DAY, overDay.getActualMaximum(Calendar.HOUR_OF_DAY));
                endOfOverDay.set(Calendar.MINUTE, overDay.getActualMaximum(Calendar.MINUTE));
                // Middle pieces are created with a null location, unlike the first and last
                // pieces.
                WeekViewEvent eventMore = new WeekViewEvent(getId(), getName(), null, overDay, endOfOverDay, isAllDay());
                eventMore.setColor(getColor());
                eventMore.setDisplayColor(getDisplayColor());
                events.add(eventMore);

                //Add next day
                otherDay.add(Calendar.DATE, 1);
            }
            //Last event
            Calendar startTime2 = (Calendar) endTime2.clone();
            // The last piece starts at 00:00 on the last day covered and shares the original end
            // Calendar object.
            startTime2.set(Calendar.HOUR_OF_DAY, 0);
            startTime2.set(Calendar.MINUTE, 0);
            // Every piece carries the same id, so the pieces compare equal to one another and to
            // the original event.
            WeekViewEvent event2 = new WeekViewEvent(getId(), getName(), getLocation(), startTime2, getEndTime(), isAllDay());
            event2.setColor(getColor());
            event2.setDisplayColor(getDisplayColor());
            events.add(event2);
        } else {
            // An event that falls within one day is returned as itself, not as a copy.
            events.add(this);
        }
        return events;
    }

}
