/*
 * Draws a scrollable day grid on a single View. Each draw and each hit test first runs
 * computeEventRects. That method fetches events one month at a time through MonthLoader and caches
 * them in mLoadedPeriods until notifyDatasetChanged. It keeps the pieces that start on each
 * visible day, sizes the header for the all-day strip and lays timed pieces out in overlap
 * columns. onDraw then paints the grid and timed events clipped below the header, and paints the
 * header and all-day events over them. Touch goes through a GestureDetector: a vertical scroll
 * changes mScrollY, while a horizontal drag adds up mDragX until release, when onTouchEvent moves
 * mFirstVisibleDay by whole days.
 */
package me.twig.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Day, 3-day and week view: one column per visible day under a header of day names, hours down the
 * side, and the events of the MonthChangeListener drawn as rectangles at their times. Overlapping
 * events share their column; all-day events sit in a strip under the header. A vertical drag
 * scrolls the hours, a horizontal drag or fling moves the days.
 */
public class WeekView extends View {

    public interface EventClickListener {
        void onEventClick(WeekViewEvent event, RectF eventRect);
    }

    public interface EventLongPressListener {
        void onEventLongPress(WeekViewEvent event, RectF eventRect);
    }

    public interface EmptyViewLongPressListener {
        void onEmptyViewLongPress(Calendar time);
    }

    private static final int DEFAULT_EVENT_COLOR = Color.parseColor("#3F86D2");

    /**
     * One piece of an event on one visible day, with its rectangle in view coordinates.
     */
    private static class EventRect {
        /**
         * The listener's own event object. It supplies the colour and title and is passed to the
         * click callbacks.
         */
        final WeekViewEvent event;
        /**
         * A piece from splitWeekViewEvents. Its start and end give the times placed on this
         * rectangle's day.
         */
        final WeekViewEvent piece;
        final RectF rect = new RectF();
        /**
         * Taken from the whole event, so every piece of an all-day event goes to the all-day
         * strip.
         */
        final boolean allDay;

        EventRect(WeekViewEvent event, WeekViewEvent piece) {
            this.event = event;
            this.piece = piece;
            this.allDay = event.isAllDay();
        }
    }

    float mHourHeight;
    float mTimeColumnWidth;
    float mDateRowHeight;
    float mAllDayRowHeight;
    /**
     * Recomputed on each layout: the date row, plus the all-day row only when some visible day has
     * an all-day event.
     */
    float mHeaderHeight;
    private final float mPadding;

    private int mNumberOfVisibleDays = 3;
    /**
     * Always held at 00:00, because goToDate passes through startOfDay.
     */
    private Calendar mFirstVisibleDay = WeekViewUtil.startOfDay(Calendar.getInstance());
    /**
     * Pixels scrolled down from the 00:00 line. clampScroll keeps it between 0 and the point where
     * 24:00 meets the bottom.
     */
    private float mScrollY;
    /**
     * Horizontal drag since the gesture began, in pixels, positive to the right. It is applied
     * only on release.
     */
    private float mDragX;
    /**
     * Once a gesture turns horizontal it stays horizontal until release.
     */
    private boolean mHorizontalDrag;

    private MonthLoader mMonthLoader;
    private DateTimeInterpreter mDateTimeInterpreter;
    private EventClickListener mEventClickListener;
    private EventLongPressListener mEventLongPressListener;
    private EmptyViewLongPressListener mEmptyViewLongPressListener;

    /**
     * Events per loaded month (period index); cleared whenever the data or the range may change.
     */
    private final Map<Integer, List<? extends WeekViewEvent>> mLoadedPeriods = new HashMap<>();
    /**
     * The order of this list is the draw order. eventAt relies on that order.
     */
    private final List<EventRect> mEventRects = new ArrayList<>();

    private final Paint mLinePaint = new Paint();
    private final Paint mFillPaint = new Paint();
    private final TextPaint mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint mEventTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector mGestureDetector;

    public WeekView(Context context) {
        this(context, null);
    }

    public WeekView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WeekView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mHourHeight = dp(50);
        mTimeColumnWidth = dp(48);
        mDateRowHeight = dp(40);
        mAllDayRowHeight = dp(24);
        mPadding = dp(4);
        mLinePaint.setColor(Color.LTGRAY);
        mLinePaint.setStrokeWidth(1);
        mTextPaint.setColor(Color.DKGRAY);
        mTextPaint.setTextSize(sp(12));
        mEventTextPaint.setColor(Color.WHITE);
        mEventTextPaint.setTextSize(sp(12));
        mGestureDetector = new GestureDetector(context, new GestureListener());
        mGestureDetector.setIsLongpressEnabled(true);
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private float sp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, getResources().getDisplayMetrics());
    }

    public void setMonthChangeListener(MonthLoader.MonthChangeListener listener) {
        mMonthLoader = new MonthLoader(listener);
        // A new loader and an empty cache, so the new listener is asked for every visible month.
        notifyDatasetChanged();
    }

    public void setOnEventClickListener(EventClickListener listener) {
        mEventClickListener = listener;
    }

    public void setEventLongPressListener(EventLongPressListener listener) {
        mEventLongPressListener = listener;
    }

    public void setEmptyViewLongPressListener(EmptyViewLongPressListener listener) {
        mEmptyViewLongPressListener = listener;
    }

    public void setDateTimeInterpreter(DateTimeInterpreter interpreter) {
        mDateTimeInterpreter = interpreter;
        invalidate();
    }

    public void setNumberOfVisibleDays(int numberOfVisibleDays) {
        // Kept at least 1 so dayWidth never divides by zero.
        mNumberOfVisibleDays = Math.max(1, numberOfVisibleDays);
        notifyDatasetChanged();
    }

    /**
     * Shows the given day as the first column.
     */
    public void goToDate(Calendar date) {
        mFirstVisibleDay = WeekViewUtil.startOfDay(date);
        notifyDatasetChanged();
    }

    public void goToToday() {
        goToDate(Calendar.getInstance());
    }

    /**
     * Scrolls so that the given hour (0 to 24, fractions allowed) is at the top of the grid.
     */
    public void goToHour(double hour) {
        // For example, 8.5 with a 50-pixel hour gives 425. It is not clamped here;
        // computeEventRects clamps it once the view has a width and a loader.
        mScrollY = (float) (Math.max(0, Math.min(24, hour)) * mHourHeight);
        invalidate();
    }

    /**
     * Reloads the events from the MonthChangeListener on the next draw or touch.
     */
    public void notifyDatasetChanged() {
        // Without this clear, cached lists would be reused and the listener not asked again.
        mLoadedPeriods.clear();
        invalidate();
    }

    private DateTimeInterpreter interpreter() {
        // Created lazily and stored. After setDateTimeInterpreter(null), the default returns on
        // the next draw.
        if (mDateTimeInterpreter == null) {
            mDateTimeInterpreter = new DateTimeInterpreter() {
                @Override
                public String interpretDay(Calendar date) {
                    return new SimpleDateFormat("EEE", Locale.getDefault()).format(date.getTime()).toUpperCase();
                }

                @Override
                public String interpretDate(Calendar date) {
                    return new SimpleDateFormat("d/M", Locale.getDefault()).format(date.getTime());
                }

                @Override
                public String interpretTime(int hour) {
                    // For example, 9 gives "09:00".
                    return String.format(Locale.getDefault(), "%02d:00", hour);
                }
            };
        }
        return mDateTimeInterpreter;
    }

    private float dayWidth() {
        // For example, width 1080, a 144-pixel time column and 3 days give 312 pixels per day.
        return (getWidth() - mTimeColumnWidth) / mNumberOfVisibleDays;
    }

    private void clampScroll() {
        // The largest scroll puts the 24:00 line at the bottom edge. With 150-pixel hours, a
        // 2000-pixel view and a 120-pixel header, that is 3600 - 1880 = 1720. The limit is 0 when
        // the whole day fits.
        float max = Math.max(0, 24 * mHourHeight - (getHeight() - mHeaderHeight));
        mScrollY = Math.max(0, Math.min(mScrollY, max));
    }

    private List<? extends WeekViewEvent> eventsOfPeriod(int periodIndex) {
        // The listener is asked at most once per month until the cache is cleared. A null answer
        // is cached as an empty list, so that month is not asked again.
        List<? extends WeekViewEvent> events = mLoadedPeriods.get(periodIndex);
        if (events == null) {
            events = mMonthLoader.onLoad(periodIndex);
            if (events == null) {
                events = new ArrayList<WeekViewEvent>();
            }
            mLoadedPeriods.put(periodIndex, events);
        }
        return events;
    }

    /**
     * Lays out the events of the visible days from the current range, size and scroll, so hit
     * tests work whether or not a draw has happened.
     */
    private void computeEventRects() {
        mEventRects.clear();
        // Reset first so an early return leaves a header with no all-day row.
        mHeaderHeight = mDateRowHeight;
        // With no size yet or no loader there is nothing to place, and hit tests find nothing.
        if (getWidth() == 0 || mMonthLoader == null) {
            return;
        }
        List<List<EventRect>> timedPerDay = new ArrayList<>();
        List<List<EventRect>> allDayPerDay = new ArrayList<>();
        Calendar day = (Calendar) mFirstVisibleDay.clone();
        for (int i = 0; i < mNumberOfVisibleDays; i++) {
            List<EventRect> timed = new ArrayList<>();
            List<EventRect> allDay = new ArrayList<>();
            // Each day takes events from its own month's list. A multi-day event therefore shows
            // on a day only if the listener returns it for that day's month.
            for (WeekViewEvent event : eventsOfPeriod(MonthLoader.toPeriodIndex(day))) {
                // Skips events with no start or end, or whose end comes before their start.
                if (event.getStartTime() == null || event.getEndTime() == null || event.getEndTime().before(event.getStartTime())) {
                    continue;
                }
                for (WeekViewEvent piece : event.splitWeekViewEvents()) {
                    // Of the pieces returned, only the one starting on this day is kept. Other
                    // visible days pick up their own pieces.
                    if (WeekViewUtil.isSameDay(piece.getStartTime(), day)) {
                        EventRect eventRect = new EventRect(event, piece);
                        (eventRect.allDay ? allDay : timed).add(eventRect);
                    }
                }
            }
            timedPerDay.add(timed);
            allDayPerDay.add(allDay);
            day.add(Calendar.DATE, 1);
        }
        boolean hasAllDay = false;
        for (List<EventRect> allDay : allDayPerDay) {
            hasAllDay |= !allDay.isEmpty();
        }
        // One height covers every column, so the all-day strip lines up even on days that have no
        // all-day events.
        mHeaderHeight = mDateRowHeight + (hasAllDay ? mAllDayRowHeight : 0);
        // The scroll limit depends on the header height, so clamping waits until that height is
        // known.
        clampScroll();

        float dayWidth = dayWidth();
        for (int i = 0; i < mNumberOfVisibleDays; i++) {
            float dayLeft = mTimeColumnWidth + i * dayWidth;
            List<EventRect> allDay = allDayPerDay.get(i);
            for (int j = 0; j < allDay.size(); j++) {
                // All-day events split the day evenly in list order. Three of them on a 312-pixel
                // day get 104 pixels each.
                float width = dayWidth / allDay.size();
                allDay.get(j).rect.set(dayLeft + j * width, mDateRowHeight, dayLeft + (j + 1) * width, mDateRowHeight + mAllDayRowHeight);
                mEventRects.add(allDay.get(j));
            }
            layoutTimedEvents(timedPerDay.get(i), dayLeft, dayWidth);
        }
    }

    /**
     * Events that overlap form a group whose members share the day's width in columns.
     */
    private void layoutTimedEvents(List<EventRect> events, float dayLeft, float dayWidth) {
        // Sorting by start lets the overlap groups form in a single pass.
        Collections.sort(events, new Comparator<EventRect>() {
            @Override
            public int compare(EventRect a, EventRect b) {
                return a.piece.getStartTime().compareTo(b.piece.getStartTime());
            }
        });
        List<EventRect> group = new ArrayList<>();
        // Holds the latest end seen so far in the current group.
        long groupEnd = Long.MIN_VALUE;
        for (EventRect eventRect : events) {
            // A piece that starts at or after the group's latest end closes the group. Touching
            // times do not overlap, so 9–10 and 10–11 each get the full width.
            if (!group.isEmpty() && eventRect.piece.getStartTime().getTimeInMillis() >= groupEnd) {
                layoutGroup(group, dayLeft, dayWidth);
                group.clear();
            }
            group.add(eventRect);
            // Taking the max chains overlaps into one group. For 9–11, 10–12 and 11:30–13, all
            // three share one layout even though the first and third never overlap.
            groupEnd = Math.max(groupEnd, eventRect.piece.getEndTime().getTimeInMillis());
        }
        // Lays out the last group. An empty day passes an empty group, and its loops do nothing.
        layoutGroup(group, dayLeft, dayWidth);
    }

    private void layoutGroup(List<EventRect> group, float dayLeft, float dayWidth) {
        List<Long> columnEnds = new ArrayList<>();
        int[] columns = new int[group.size()];
        for (int i = 0; i < group.size(); i++) {
            long start = group.get(i).piece.getStartTime().getTimeInMillis();
            int column = 0;
            // Greedy: the piece takes the first column whose last piece has ended. In the example
            // above, 9–11 goes to column 0, 10–12 to column 1, and 11:30–13 reuses column 0.
            while (column < columnEnds.size() && columnEnds.get(column) > start) {
                column++;
            }
            long end = group.get(i).piece.getEndTime().getTimeInMillis();
            if (column == columnEnds.size()) {
                columnEnds.add(end);
            } else {
                columnEnds.set(column, end);
            }
            columns[i] = column;
        }
        for (int i = 0; i < group.size(); i++) {
            EventRect eventRect = group.get(i);
            // Every member gets the group's width divided by its column count. The three-event
            // example draws each at half the day.
            float width = dayWidth / columnEnds.size();
            // Minutes since midnight become pixels below the header, shifted up by the scroll.
            float top = mHeaderHeight + minutesOfDay(eventRect.piece.getStartTime()) / 60f * mHourHeight - mScrollY;
            // a piece ending at midnight ends on the next day: it runs to the bottom of this one
            int endMinutes = WeekViewUtil.isSameDay(eventRect.piece.getStartTime(), eventRect.piece.getEndTime())
                    ? minutesOfDay(eventRect.piece.getEndTime()) : 24 * 60;
            float bottom = mHeaderHeight + endMinutes / 60f * mHourHeight - mScrollY;
            // A piece is drawn at least a quarter hour tall, so a 10:00–10:05 event still has room
            // to be drawn and tapped.
            bottom = Math.max(bottom, top + mHourHeight / 4);
            eventRect.rect.set(dayLeft + columns[i] * width, top, dayLeft + (columns[i] + 1) * width, bottom);
            mEventRects.add(eventRect);
        }
    }

    private static int minutesOfDay(Calendar time) {
        int minutes = time.get(Calendar.HOUR_OF_DAY) * 60 + time.get(Calendar.MINUTE);
        // A piece cut at 23:59 runs to the end of the day.
        return minutes == 23 * 60 + 59 ? 24 * 60 : minutes;
    }

    /**
     * The event drawn at the point, the last drawn (topmost) first; null when there is none.
     */
    private EventRect eventAt(float x, float y) {
        // Recomputed so the hit test matches the current range and scroll even if no draw has
        // happened since they changed.
        computeEventRects();
        // Later entries are drawn later, on top, so searching backwards returns the one the user
        // sees.
        for (int i = mEventRects.size() - 1; i >= 0; i--) {
            EventRect eventRect = mEventRects.get(i);
            // Timed rectangles scrolled up behind the header are clipped out in onDraw. A touch in
            // the header must not hit them.
            boolean visible = eventRect.allDay || y >= mHeaderHeight;
            if (visible && eventRect.rect.contains(x, y)) {
                return eventRect;
            }
        }
        return null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Layout comes first because the clip and the hour lines need this draw's mHeaderHeight.
        computeEventRects();
        DateTimeInterpreter interpreter = interpreter();
        float dayWidth = dayWidth();
        Calendar today = Calendar.getInstance();

        // hour grid and time column
        canvas.save();
        // The clip keeps hour lines, labels and timed events that are scrolled up from painting
        // over the header.
        canvas.clipRect(0, mHeaderHeight, getWidth(), getHeight());
        Calendar day = (Calendar) mFirstVisibleDay.clone();
        for (int i = 0; i < mNumberOfVisibleDays; i++) {
            if (WeekViewUtil.isSameDay(day, today)) {
                mFillPaint.setColor(Color.parseColor("#FFF8E1"));
                canvas.drawRect(mTimeColumnWidth + i * dayWidth, mHeaderHeight, mTimeColumnWidth + (i + 1) * dayWidth, getHeight(), mFillPaint);
            }
            canvas.drawLine(mTimeColumnWidth + i * dayWidth, mHeaderHeight, mTimeColumnWidth + i * dayWidth, getHeight(), mLinePaint);
            day.add(Calendar.DATE, 1);
        }
        for (int hour = 0; hour <= 24; hour++) {
            // There are 25 lines, 00:00 through 24:00. The last line has no label.
            float y = mHeaderHeight + hour * mHourHeight - mScrollY;
            canvas.drawLine(mTimeColumnWidth, y, getWidth(), y, mLinePaint);
            if (hour < 24) {
                // The label sits just below its hour line.
                canvas.drawText(interpreter.interpretTime(hour), mPadding, y + mTextPaint.getTextSize() + mPadding, mTextPaint);
            }
        }
        for (EventRect eventRect : mEventRects) {
            if (!eventRect.allDay) {
                drawEvent(canvas, eventRect);
            }
        }
        // Restored before the header so the header is drawn without the clip.
        canvas.restore();

        // header: day names and dates, then the all-day strip
        mFillPaint.setColor(Color.parseColor("#F2F2F2"));
        // Painted after the grid, so the header band covers whatever lies beneath it.
        canvas.drawRect(0, 0, getWidth(), mHeaderHeight, mFillPaint);
        day = (Calendar) mFirstVisibleDay.clone();
        for (int i = 0; i < mNumberOfVisibleDays; i++) {
            String label = interpreter.interpretDay(day) + " " + interpreter.interpretDate(day);
            mTextPaint.setFakeBoldText(WeekViewUtil.isSameDay(day, today));
            // The label is cut to the column width minus padding on both sides.
            label = TextUtils.ellipsize(label, mTextPaint, dayWidth - 2 * mPadding, TextUtils.TruncateAt.END).toString();
            canvas.drawText(label, mTimeColumnWidth + i * dayWidth + mPadding, (mDateRowHeight + mTextPaint.getTextSize()) / 2, mTextPaint);
            day.add(Calendar.DATE, 1);
        }
        // Reset so the hour labels on the next draw are not bold.
        mTextPaint.setFakeBoldText(false);
        for (EventRect eventRect : mEventRects) {
            if (eventRect.allDay) {
                drawEvent(canvas, eventRect);
            }
        }
        canvas.drawLine(0, mHeaderHeight, getWidth(), mHeaderHeight, mLinePaint);
    }

    private void drawEvent(Canvas canvas, EventRect eventRect) {
        WeekViewEvent event = eventRect.event;
        // displayColor wins over color. A null or unreadable value falls back to
        // DEFAULT_EVENT_COLOR.
        String color = event.getDisplayColor() != null ? event.getDisplayColor() : event.getColor();
        mFillPaint.setColor(WeekViewUtil.parseColor(color, DEFAULT_EVENT_COLOR));
        RectF rect = eventRect.rect;
        // A 1-pixel inset leaves a gap between neighbouring rectangles.
        canvas.drawRect(rect.left + 1, rect.top + 1, rect.right - 1, rect.bottom - 1, mFillPaint);
        String text = event.getTitle() == null ? "" : event.getTitle();
        if (event.getLocation() != null) {
            text += " " + event.getLocation();
        }
        // Title and location are cut to fit one line inside the rectangle.
        CharSequence shown = TextUtils.ellipsize(text, mEventTextPaint, rect.width() - 2 * mPadding, TextUtils.TruncateAt.END);
        canvas.drawText(shown.toString(), rect.left + mPadding, rect.top + mPadding + mEventTextPaint.getTextSize(), mEventTextPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector runs first, so onScroll has updated mDragX before the release check below.
        boolean handled = mGestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && mHorizontalDrag) {
            // a drag of more than a quarter column moves by the nearest whole number of days
            float days = -mDragX / dayWidth();
            // With 300-pixel days, dragging 400 pixels left gives days = 1.33 and moves 1 day
            // forward. Dragging 100 left gives 0.33 and still moves 1. Dragging 50 gives 0.17 and
            // stays put.
            int move = Math.abs(days) < 0.25f ? 0 : (int) Math.signum(days) * Math.max(1, Math.round(Math.abs(days)));
            // Cleared before goToDate so the next gesture starts from zero.
            mHorizontalDrag = false;
            mDragX = 0;
            if (move != 0) {
                Calendar first = (Calendar) mFirstVisibleDay.clone();
                first.add(Calendar.DATE, move);
                goToDate(first);
            }
        }
        return handled || super.onTouchEvent(event);
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true on down lets the detector go on to report scrolls, taps and long
            // presses.
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // The first scroll step with more horizontal than vertical distance locks the gesture.
            // The columns do not follow the finger; only mDragX changes until release.
            if (mHorizontalDrag || Math.abs(distanceX) > Math.abs(distanceY)) {
                mHorizontalDrag = true;
                mDragX -= distanceX;
            } else {
                // distanceY is positive when the finger moves up, which scrolls toward later
                // hours.
                mScrollY += distanceY;
                clampScroll();
                invalidate();
            }
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            EventRect eventRect = eventAt(e.getX(), e.getY());
            if (eventRect != null && mEventClickListener != null) {
                // The listener gets a copy, so any change it makes does not reach the stored
                // rectangle.
                mEventClickListener.onEventClick(eventRect.event, new RectF(eventRect.rect));
                playSoundEffect(android.view.SoundEffectConstants.CLICK);
                return true;
            }
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            EventRect eventRect = eventAt(e.getX(), e.getY());
            if (eventRect != null) {
                if (mEventLongPressListener != null) {
                    mEventLongPressListener.onEventLongPress(eventRect.event, new RectF(eventRect.rect));
                    performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS);
                }
            } else if (mEmptyViewLongPressListener != null && e.getX() > mTimeColumnWidth && e.getY() > mHeaderHeight) {
                // The min keeps a press on the right edge from giving an index one past the last
                // day.
                int dayIndex = Math.min(mNumberOfVisibleDays - 1, (int) ((e.getX() - mTimeColumnWidth) / dayWidth()));
                // With a 100-pixel header, a 50-pixel hour, no scroll and y = 300, this gives 200
                // / 50 * 60 = 240 minutes, which is 04:00.
                int minutes = (int) ((e.getY() - mHeaderHeight + mScrollY) / mHourHeight * 60);
                Calendar time = (Calendar) mFirstVisibleDay.clone();
                time.add(Calendar.DATE, dayIndex);
                // The hour is capped at 23 for presses at or below the 24:00 line. Seconds stay 0
                // because mFirstVisibleDay is at 00:00.
                time.set(Calendar.HOUR_OF_DAY, Math.min(23, minutes / 60));
                time.set(Calendar.MINUTE, minutes % 60);
                mEmptyViewLongPressListener.onEmptyViewLongPress(time);
                performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS);
            }
        }
    }
}
