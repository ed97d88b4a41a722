/*
 * Builds a month grid out of plain views and rebuilds all of it on each refreshCalendar call. The
 * rebuild writes the header title, seven weekday labels rotated to start at mFirstDayOfWeek, and
 * six rows of seven day cells. The rows start on the first-day-of-week at or before the 1st. Event
 * marks live in mEvents under "yyyyMMdd" keys and survive rebuilds, while mDayCells maps the same
 * keys to the cells now on screen, so setEvent can redraw a single cell. cellText is the one place
 * that turns marks into cell text, and both dayCell and setEvent use it. The constructor calls
 * refreshCalendar, so mCurrentCalendar is set before any button or setter reads it.
 */
package me.twig.calendar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Month grid: a title with previous/next month buttons, a row of weekday names and six weeks of
 * day cells. Each cell shows its day number and the titles set with setEvent, in their colours.
 * A tap on a day reports onDateSelected, a long tap onDateLongClicked, and the buttons report
 * onMonthChanged with the first day of the new month.
 */
public class CustomCalendarView extends LinearLayout {

    /**
     * Six rows fit any month. A 31-day month whose 1st falls in the last column needs 6 + 31 = 37
     * cells, and ceil(37 / 7) = 6.
     */
    private static final int WEEKS = 6;
    /**
     * Cells show only this many titles. Any further marks collapse into a grey "+n" line.
     */
    private static final int MAX_TITLES_PER_DAY = 3;
    private static final int DEFAULT_EVENT_COLOR = Color.parseColor("#3F86D2");

    /**
     * refreshCalendar keeps this as its own copy, set to day 1 at 00:00. The header buttons step
     * months from it.
     */
    private Calendar mCurrentCalendar;
    private int mFirstDayOfWeek = Calendar.SUNDAY;
    private boolean mShowOverflowDate = true;
    private CalendarListener mCalendarListener;

    /**
     * Event marks per day key ("yyyyMMdd"), each {title, colour}.
     */
    private final Map<String, List<String[]>> mEvents = new HashMap<>();
    /**
     * This map is cleared on each rebuild. Cells hidden because mShowOverflowDate is false are
     * never added, so setEvent skips them.
     */
    private final Map<String, TextView> mDayCells = new HashMap<>();

    private final TextView mTitleView;
    private final LinearLayout mWeekDayRow;
    private final LinearLayout mGrid;

    public CustomCalendarView(Context context) {
        this(context, null);
    }

    public CustomCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView previous = headerButton("\u2039", -1);
        mTitleView = new TextView(context);
        mTitleView.setGravity(Gravity.CENTER);
        mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        mTitleView.setTypeface(Typeface.DEFAULT_BOLD);
        TextView next = headerButton("\u203A", 1);
        header.addView(previous);
        header.addView(mTitleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        header.addView(next);
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mWeekDayRow = new LinearLayout(context);
        addView(mWeekDayRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mGrid = new LinearLayout(context);
        mGrid.setOrientation(VERTICAL);
        addView(mGrid, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // Shows the current month at first.
        refreshCalendar(Calendar.getInstance(Locale.getDefault()));
    }

    private TextView headerButton(String text, final int monthStep) {
        TextView button = new TextView(getContext());
        button.setText(text);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        int padding = dp(12);
        button.setPadding(padding, padding / 2, padding, padding / 2);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The clone sits on day 1, so adding a month never clamps the day. From the 31st,
                // one month forward could land on the 30th or earlier.
                Calendar month = (Calendar) mCurrentCalendar.clone();
                month.add(Calendar.MONTH, monthStep);
                refreshCalendar(month);
                if (mCalendarListener != null) {
                    // Reported after the rebuild, so the date is the new month's 1st at 00:00.
                    mCalendarListener.onMonthChanged(mCurrentCalendar.getTime());
                }
            }
        });
        return button;
    }

    private int dp(int value) {
        // The cast truncates the pixel value toward zero.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    public CalendarListener getCalendarListener() {
        return mCalendarListener;
    }

    public void setCalendarListener(CalendarListener calendarListener) {
        mCalendarListener = calendarListener;
    }

    /**
     * One of Calendar.SUNDAY .. Calendar.SATURDAY.
     */
    public void setFirstDayOfWeek(int firstDayOfWeek) {
        // Rebuilds the current month so the labels and the cell start column follow the new value.
        mFirstDayOfWeek = firstDayOfWeek;
        refreshCalendar(mCurrentCalendar);
    }

    /**
     * Whether the days of the previous and next month that fill the first and last week are shown.
     */
    public void setShowOverflowDate(boolean showOverflowDate) {
        mShowOverflowDate = showOverflowDate;
        refreshCalendar(mCurrentCalendar);
    }

    /**
     * Marks a day with an event title in the given colour ("#RRGGBB"). A mark already on that day
     * with the same title and colour is not added twice.
     */
    public void setEvent(Date date, String title, String color) {
        // The key uses the date's day in the default time zone, the same way dayKey is computed
        // for the cells.
        String key = dayKey(date);
        List<String[]> marks = mEvents.get(key);
        if (marks == null) {
            marks = new ArrayList<>();
            mEvents.put(key, marks);
        }
        // A null title is stored as "". This lets the duplicate check call equals on mark[0]
        // without a null test.
        String shownTitle = title == null ? "" : title;
        for (String[] mark : marks) {
            // Two marks are duplicates only when the title and the colour both match. A null
            // colour equals only another null colour.
            if (mark[0].equals(shownTitle) && (color == null ? mark[1] == null : color.equals(mark[1]))) {
                return;
            }
        }
        marks.add(new String[]{shownTitle, color});
        // Only a day on screen has a cell here. For any other day the mark appears through
        // cellText at the next rebuild.
        TextView cell = mDayCells.get(key);
        if (cell != null) {
            // The tag is the cell's Date, set in dayCell.
            cell.setText(cellText((Date) cell.getTag()));
        }
    }

    /**
     * Shows the month of the given calendar.
     */
    public void refreshCalendar(Calendar calendar) {
        mCurrentCalendar = (Calendar) calendar.clone();
        // Moving to day 1 and clearing the time makes every refresh of the same month produce the
        // same calendar.
        mCurrentCalendar.set(Calendar.DAY_OF_MONTH, 1);
        mCurrentCalendar.set(Calendar.HOUR_OF_DAY, 0);
        mCurrentCalendar.set(Calendar.MINUTE, 0);
        mCurrentCalendar.set(Calendar.SECOND, 0);
        mCurrentCalendar.set(Calendar.MILLISECOND, 0);
        mTitleView.setText(new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(mCurrentCalendar.getTime()));

        mWeekDayRow.removeAllViews();
        String[] weekdays = new DateFormatSymbols(Locale.getDefault()).getShortWeekdays();
        for (int i = 0; i < 7; i++) {
            TextView name = new TextView(getContext());
            name.setGravity(Gravity.CENTER);
            // getShortWeekdays is 1-based with an unused slot 0. The modulo wraps around the week:
            // with first = MONDAY (2) and i = 6, (1 + 6) % 7 + 1 = 1, which is SUNDAY.
            name.setText(weekdays[(mFirstDayOfWeek - 1 + i) % 7 + 1].toUpperCase());
            mWeekDayRow.addView(name, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }

        mGrid.removeAllViews();
        mDayCells.clear();
        Calendar day = (Calendar) mCurrentCalendar.clone();
        // Steps back to the start of the column. If the 1st is a WEDNESDAY (4) and the week starts
        // on MONDAY (2), (4 - 2 + 7) % 7 = 2 days back. If the 1st is a SUNDAY (1) with a Monday
        // start, it goes 6 days back.
        day.add(Calendar.DATE, -((day.get(Calendar.DAY_OF_WEEK) - mFirstDayOfWeek + 7) % 7));
        int month = mCurrentCalendar.get(Calendar.MONTH);
        Calendar today = Calendar.getInstance();
        for (int week = 0; week < WEEKS; week++) {
            LinearLayout row = new LinearLayout(getContext());
            for (int i = 0; i < 7; i++) {
                // Comparing only MONTH is enough because the 42 days never reach a month with the
                // same index.
                row.addView(dayCell(day, day.get(Calendar.MONTH) == month, WeekViewUtil.isSameDay(day, today)),
                        new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
                // One calendar walks through all 42 cells, crossing from row to row.
                day.add(Calendar.DATE, 1);
            }
            mGrid.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    private TextView dayCell(Calendar day, boolean inMonth, boolean isToday) {
        TextView cell = new TextView(getContext());
        cell.setMinHeight(dp(56));
        cell.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        cell.setPadding(2, dp(4), 2, dp(4));
        // The hidden cell still takes its slot, which keeps the columns aligned. It gets no tag,
        // text, listener or map entry.
        if (!inMonth && !mShowOverflowDate) {
            cell.setVisibility(INVISIBLE);
            return cell;
        }
        // The listeners capture this final Date. Later changes to the walking calendar do not
        // reach them.
        final Date date = day.getTime();
        cell.setTag(date);
        cell.setText(cellText(date));
        cell.setTextColor(inMonth ? Color.BLACK : Color.GRAY);
        if (isToday) {
            cell.setBackgroundColor(Color.parseColor("#FFF8E1"));
            cell.setTypeface(Typeface.DEFAULT_BOLD);
        }
        cell.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCalendarListener != null) {
                    mCalendarListener.onDateSelected(date);
                }
            }
        });
        cell.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mCalendarListener != null) {
                    mCalendarListener.onDateLongClicked(date);
                }
                // Returning true consumes the long tap, so no click follows it.
                return true;
            }
        });
        mDayCells.put(dayKey(date), cell);
        return cell;
    }

    private CharSequence cellText(Date date) {
        // A fresh default-zone Calendar reads the day number that the user sees.
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        SpannableStringBuilder text = new SpannableStringBuilder(String.valueOf(day.get(Calendar.DAY_OF_MONTH)));
        List<String[]> marks = mEvents.get(dayKey(date));
        if (marks != null) {
            // Shows the first marks in the order they were added.
            for (int i = 0; i < marks.size() && i < MAX_TITLES_PER_DAY; i++) {
                // A null or unreadable colour falls back to DEFAULT_EVENT_COLOR.
                appendSmall(text, marks.get(i)[0], WeekViewUtil.parseColor(marks.get(i)[1], DEFAULT_EVENT_COLOR));
            }
            if (marks.size() > MAX_TITLES_PER_DAY) {
                // For example, 5 marks show 3 titles and then "+2".
                appendSmall(text, "+" + (marks.size() - MAX_TITLES_PER_DAY), Color.GRAY);
            }
        }
        return text;
    }

    private static void appendSmall(SpannableStringBuilder text, String line, int color) {
        // Each title goes on its own line under the day number.
        text.append('\n');
        int start = text.length();
        text.append(line);
        // The spans start after the newline, so they cover only this line and leave the day number
        // unstyled.
        text.setSpan(new ForegroundColorSpan(color), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new RelativeSizeSpan(0.7f), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private static String dayKey(Date date) {
        // Locale.US keeps the digits ASCII, so the keys from setEvent and from the cells match
        // under any default locale.
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(date);
    }
}
