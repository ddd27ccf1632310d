/*
 * Drawing and touch handling share one grid of 40 dp rows: the title row, the weekday row, then
 * one week row or six month rows. Hit testing maps an ACTION_UP to column x divided by a seventh
 * of the width (capped at 6) and row y divided by the row height. Both paths start the grid on the
 * Monday given by firstDay, so they must stay in step. show reports onMonthChange with the 1st of
 * the month only when the month or year changes, while selectDate always calls onDateSelected.
 * toggle asks for a new layout because the measured height depends on the row count.
 */
package com.example.collapsiblecalendar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.example.collapsiblecalendar.data.Event;

import org.joda.time.DateTimeConstants;
import org.joda.time.LocalDate;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stands in for CollapsibleCalendarView of the collapsible calendar library (not served by any
 * registry). It draws a header ("<", month title, ">"), the weekday names and either the week of
 * the shown date (State.WEEK, the start state) or its whole month (State.MONTH). Tapping a day
 * selects it; "<" and ">" step one week or month; tapping the title calls onHeaderClick. The
 * selected day gets a circle in the selected-day colour, and days with events get a dot.
 */
public class CollapsibleCalendarView extends View {

    public enum State {MONTH, WEEK}

    public interface Listener {
        void onDateSelected(LocalDate selectedDate);

        void onMonthChange(LocalDate visibleMonth);

        void onHeaderClick();
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private final int textColor;
    private Listener listener;
    private State state = State.WEEK;
    private LocalDate selectedDate = LocalDate.now();
    private LocalDate shownDate = selectedDate;
    private int selectedDayBackgroundColor = Color.GRAY;
    private Set<LocalDate> eventDays = new HashSet<>();

    public CollapsibleCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        textColor = a.getColor(0, Color.BLACK);
        a.recycle();
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(14 * density);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public State getState() {
        return state;
    }

    public LocalDate getSelectedDate() {
        return selectedDate;
    }

    public void setSelectedDayBackgroundColor(int color) {
        selectedDayBackgroundColor = color;
        invalidate();
    }

    public void setEvents(List<? extends Event> events) {
        Set<LocalDate> days = new HashSet<>();
        for (Event event : events) {
            days.add(event.getDate());
        }
        eventDays = days;
        invalidate();
    }

    /**
     * Selects the day, shows it and tells the listener.
     */
    public void selectDate(LocalDate date) {
        selectedDate = date;
        show(date);
        if (listener != null) {
            listener.onDateSelected(date);
        }
    }

    /**
     * Switches between the week and the month of the selected day.
     */
    public void toggle() {
        state = state == State.WEEK ? State.MONTH : State.WEEK;
        show(selectedDate);
        requestLayout();
    }

    private void show(LocalDate date) {
        boolean monthChanged = date.getMonthOfYear() != shownDate.getMonthOfYear()
                || date.getYear() != shownDate.getYear();
        shownDate = date;
        invalidate();
        if (monthChanged && listener != null) {
            listener.onMonthChange(date.withDayOfMonth(1));
        }
    }

    private int rows() {
        return state == State.WEEK ? 1 : 6;
    }

    /**
     * The first day drawn: the Monday of the shown week, or of the week holding the 1st.
     */
    private LocalDate firstDay() {
        LocalDate start = state == State.WEEK ? shownDate : shownDate.withDayOfMonth(1);
        return start.withDayOfWeek(DateTimeConstants.MONDAY);
    }

    private float rowHeight() {
        return 40 * density;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = (int) (rowHeight() * (2 + rows()));
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cell = getWidth() / 7f;
        float row = rowHeight();
        float textOffset = paint.getTextSize() / 3;
        paint.setColor(textColor);
        paint.setFakeBoldText(true);
        canvas.drawText("<", cell / 2, row / 2 + textOffset, paint);
        canvas.drawText(shownDate.toString("MMMM yyyy"), getWidth() / 2f, row / 2 + textOffset, paint);
        canvas.drawText(">", getWidth() - cell / 2, row / 2 + textOffset, paint);
        paint.setFakeBoldText(false);
        LocalDate day = firstDay();
        for (int i = 0; i < 7; i++) {
            canvas.drawText(day.plusDays(i).dayOfWeek().getAsShortText(), cell * (i + 0.5f),
                    row * 1.5f + textOffset, paint);
        }
        for (int r = 0; r < rows(); r++) {
            for (int i = 0; i < 7; i++) {
                float cx = cell * (i + 0.5f);
                float cy = row * (2.5f + r);
                boolean selected = day.equals(selectedDate);
                if (selected) {
                    paint.setColor(selectedDayBackgroundColor);
                    canvas.drawCircle(cx, cy, Math.min(cell, row) * 0.45f, paint);
                }
                boolean otherMonth = state == State.MONTH
                        && day.getMonthOfYear() != shownDate.getMonthOfYear();
                paint.setColor(selected ? Color.WHITE : otherMonth ? Color.GRAY : textColor);
                paint.setFakeBoldText(day.equals(LocalDate.now()));
                canvas.drawText(String.valueOf(day.getDayOfMonth()), cx, cy + textOffset, paint);
                paint.setFakeBoldText(false);
                if (eventDays.contains(day)) {
                    canvas.drawCircle(cx, cy + row * 0.32f, 2.5f * density, paint);
                }
                day = day.plusDays(1);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            float cell = getWidth() / 7f;
            int column = Math.min(6, (int) (event.getX() / cell));
            int row = (int) (event.getY() / rowHeight());
            if (row == 0) {
                if (column == 0) {
                    show(state == State.WEEK ? shownDate.minusWeeks(1) : shownDate.minusMonths(1));
                } else if (column == 6) {
                    show(state == State.WEEK ? shownDate.plusWeeks(1) : shownDate.plusMonths(1));
                } else if (listener != null) {
                    listener.onHeaderClick();
                }
            } else if (row >= 2 && row < 2 + rows()) {
                selectDate(firstDay().plusDays((row - 2) * 7 + column));
            }
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
