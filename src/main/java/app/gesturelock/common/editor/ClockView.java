/*
 * Draws a time label and a date label, each optional, placed relative to each other and kept
 * current by Handler-driven tickers. initTime and initDate build a label's paint, bounds and
 * ticker from the stored editor settings, and a label counts as shown exactly while its ticker is
 * non-null. Each ticker's update recomputes its text, requests layout and redraw, then reposts
 * itself: the time at the next minute boundary, the date at the next local midnight. onMeasure
 * fills the bounds rectangles from the current text, and onDraw reuses those rectangles to place
 * the labels by timePosition and alignment.
 */
package app.gesturelock.common.editor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.View;
import com.utils.Units;
import com.utils.prefs.Prefs;
import raldezo.common.utils.DateLabels;

import java.util.Calendar;
import java.util.Locale;

/**
 * A view that draws the current time and date and keeps them up to date.
 */
@SuppressWarnings("ConstantConditions")
public final class ClockView extends View {
    /**
     * Gap in pixels between the two labels; it is added to the stacked height or side-by-side
     * width in onMeasure and to the second label's offset in onDraw.
     */
    private int spacing;
    /**
     * Where the time sits relative to the date, as read by onDraw: "u" above, "d" below, "l" left,
     * "r" right. onMeasure stacks the labels only for "u" and "d".
     */
    private String timePosition;
    /**
     * "c" centers the smaller label against the larger one and "e" pushes it to the far edge; any
     * other value leaves it at the start.
     */
    private String alignment;

    // clock
    private TimeTicker timeTicker;
    /**
     * Like timeTicker, a non-null value here is the only flag that the label is shown; the
     * matching paint and bounds are created and dropped together with it.
     */
    private DateTicker dateTicker;

    private Paint timePaint;
    /**
     * Filled by getTextBounds in onMeasure and read again in onDraw, so drawing relies on a prior
     * measure of the same text.
     */
    private Rect timeBounds;
    private Paint datePaint;
    private Rect dateBounds;

    /**
     * Position and alignment are read once here; no label is shown until initTime or initDate
     * runs.
     */
    public ClockView(Context context) {
        super(context);

        timePosition = EditorSettings.getTimePosition(context);
        alignment = EditorSettings.getAlignment(context);
        spacing = (int) Units.toPixels(8.0F, TypedValue.COMPLEX_UNIT_DIP, context);
    }

    /**
     * Does nothing if the time is already shown, so repeat calls keep the current paint and
     * ticker. The ticker's text stays null until startTimeTicker or startTickers calls update, and
     * onMeasure reads that text, so the ticker must be started before the next measure.
     */
    public void initTime() {
        if (!getShowTime()) {
            Context context = getContext();

            timePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            timePaint.setColor(Prefs.getInt(context, "ui", "time_color", Color.WHITE));
            timePaint.setTextSize(Units.toPixels(EditorSettings.getTimeSize(context),
                    TypedValue.COMPLEX_UNIT_SP, context));
            timePaint.setTypeface(FontPickerDialog.loadTypeface(EditorSettings.getTimeFont(context), "sans-serif-thin", context));
            timeTicker = new TimeTicker(EditorSettings.isTimeFormat24(context));
            timeBounds = new Rect();
        }
    }

    /**
     * Cancels the pending refresh before dropping the ticker so no later update fires, then
     * requests layout so the view shrinks to the remaining label.
     */
    public void releaseTime() {
        if (getShowTime()) {
            timePaint = null;
            timeBounds = null;
            timeTicker.cancel();
            timeTicker = null;
            requestLayout();
        }
    }

    public boolean getShowTime() {
        return timeTicker != null;
    }

    /**
     * Same pattern as initTime, passing the stored date format code to the ticker; this text is
     * also null until startDateTicker runs.
     */
    public void initDate() {
        if (!getShowDate()) {
            Context context = getContext();

            datePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            datePaint.setColor(Prefs.getInt(context, "ui", "date_color", Color.WHITE));
            datePaint.setTextSize(Units.toPixels(EditorSettings.getDateSize(context),
                    TypedValue.COMPLEX_UNIT_SP, context));
            datePaint.setTypeface(FontPickerDialog.loadTypeface(EditorSettings.getDateFont(context), "sans-serif", context));
            dateTicker = new DateTicker(EditorSettings.getDateFormat(context));
            dateBounds = new Rect();
        }
    }

    public void releaseDate() {
        if (getShowDate()) {
            datePaint = null;
            dateBounds = null;
            dateTicker.cancel();
            dateTicker = null;
            requestLayout();
        }
    }

    public boolean getShowDate() {
        return dateTicker != null;
    }

    /**
     * Returns the text from the ticker's last update; requires the time to be shown.
     */
    public String getTime() {
        return timeTicker.text;
    }

    /**
     * Changes only the paint and requests neither layout nor redraw, so the caller decides when
     * the new size takes effect.
     */
    public void setTimeSize(float textSize) {
        timePaint.setTextSize(textSize);
    }

    public void setTimeFont(Typeface typeface) {
        timePaint.setTypeface(typeface);
    }

    public void setTimeColor(int color) {
        timePaint.setColor(color);
    }

    public int getTimeColor() {
        return timePaint.getColor();
    }

    public String getDate() {
        return dateTicker.text;
    }

    public void setDateSize(float textSize) {
        datePaint.setTextSize(textSize);
    }

    public void setDateFont(Typeface typeface) {
        datePaint.setTypeface(typeface);
    }

    public void setDateColor(int color) {
        datePaint.setColor(color);
    }

    public int getDateColor() {
        return datePaint.getColor();
    }

    /**
     * Ignored while the time is hidden; otherwise the text is reformatted at once and the minute
     * schedule restarts from now.
     */
    public void setUse24Hour(boolean use24Hour) {
        if (null != timeTicker) {
            timeTicker.setUse24Hour(use24Hour);
        }
    }

    /**
     * Ignored while the date is hidden; DateTicker treats "1" and "2" specially and any other
     * value as its default format.
     */
    public void setDateFormatEntryValue(String entryValue) {
        if (null != dateTicker) {
            dateTicker.setFormat(entryValue);
        }
    }

    /**
     * Each update computes text immediately and schedules the next refresh; calling this again is
     * harmless because update first removes the refresh already pending.
     */
    public void startTickers() {
        startTimeTicker();
        startDateTicker();
    }

    public void startTimeTicker() {
        if (null != timeTicker) {
            timeTicker.update();
        }
    }

    public void startDateTicker() {
        if (null != dateTicker) {
            dateTicker.update();
        }
    }

    /**
     * Only removes pending refreshes; tickers and their text stay, so the labels remain shown and
     * startTickers can resume them.
     */
    public void stopTickers() {
        if (null != timeTicker) {
            timeTicker.cancel();
        }
        if (null != dateTicker) {
            dateTicker.cancel();
        }
    }

    /**
     * Takes effect on the next measure and draw; this setter requests neither.
     */
    public void setTimePosition(String position) {
        timePosition = position;
    }

    public void setAlignment(String alignment) {
        this.alignment = alignment;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example with time bounds 200 by 80, date bounds 150 by 30 and spacing 8: "u" or "d"
        // gives 200 by 118, while "l", "r" or any other position gives 358 by 80.
        int width, height;
        final boolean showTime = getShowTime();
        final boolean showDate = getShowDate();

        if (showTime && showDate) {
            timePaint.getTextBounds(timeTicker.text, 0, timeTicker.text.length(), timeBounds);
            datePaint.getTextBounds(dateTicker.text, 0, dateTicker.text.length(), dateBounds);
            if ("u".equals(timePosition) || "d".equals(timePosition)) {
                width = Math.max(timeBounds.width(), dateBounds.width());
                height = timeBounds.height() + dateBounds.height() + spacing;
            }
            else {
                width = timeBounds.width() + dateBounds.width() + spacing;
                height = Math.max(timeBounds.height(), dateBounds.height());
            }
        }
        else if (showTime) {
            timePaint.getTextBounds(timeTicker.text, 0, timeTicker.text.length(), timeBounds);
            width = timeBounds.width();
            height = timeBounds.height();
        }
        else if (showDate) {
            datePaint.getTextBounds(dateTicker.text, 0, dateTicker.text.length(), dateBounds);
            width = dateBounds.width();
            height = dateBounds.height();
        }
        else {
            width = 0;
            height = 0;
        }

        // Padding surrounds the content, and onDraw translates by the left and top padding to
        // match.
        setMeasuredDimension(width + getPaddingLeft() + getPaddingRight(),
                height + getPaddingTop() + getPaddingBottom());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.translate(getPaddingLeft(), getPaddingTop());

        boolean showTime = getShowTime();
        boolean showDate = getShowDate();

        if (showTime && showDate) {
            if ("u".equals(timePosition)) {
                // Only the narrower label is shifted horizontally. Example: time width 200 and
                // date width 150 with "c" leave the time at 0 and move the date right by 25; with
                // "e" the date moves by 50.
                boolean timeNarrower = timeBounds.width() < dateBounds.width();
                canvas.save(); // time
                if (timeNarrower) {
                    if ("c".equals(alignment)) {
                        canvas.translate((dateBounds.width() - timeBounds.width()) * 0.5f, 0);
                    } else if ("e".equals(alignment)) {
                        canvas.translate(dateBounds.width() - timeBounds.width(), 0);
                    }
                }
                drawLabel(canvas, timeTicker.text, timeBounds, timePaint);
                canvas.restore();

                canvas.save(); // date
                if (!timeNarrower) {
                    if ("c".equals(alignment)) {
                        canvas.translate((timeBounds.width() - dateBounds.width()) * 0.5f, 0);
                    } else if ("e".equals(alignment)) {
                        canvas.translate(timeBounds.width() - dateBounds.width(), 0);
                    }
                }
                // Moves the date below the time; this offset adds to any alignment shift because
                // both sit inside the same save and restore.
                canvas.translate(0, timeBounds.height() + spacing);
                drawLabel(canvas, dateTicker.text, dateBounds, datePaint);
                canvas.restore();
            }
            else if ("d".equals(timePosition)) {
                // Mirror of the "u" case, with the date drawn first and the time placed below it.
                boolean timeNarrower = timeBounds.width() < dateBounds.width();
                canvas.save(); // date
                if (!timeNarrower) {
                    if ("c".equals(alignment)) {
                        canvas.translate((timeBounds.width() - dateBounds.width()) * 0.5f, 0);
                    } else if ("e".equals(alignment)) {
                        canvas.translate(timeBounds.width() - dateBounds.width(), 0);
                    }
                }
                drawLabel(canvas, dateTicker.text, dateBounds, datePaint);
                canvas.restore();

                canvas.save(); // time
                if (timeNarrower) {
                    if ("c".equals(alignment)) {
                        canvas.translate((dateBounds.width() - timeBounds.width()) * 0.5f, 0);
                    } else if ("e".equals(alignment)) {
                        canvas.translate(dateBounds.width() - timeBounds.width(), 0);
                    }
                }
                canvas.translate(0, dateBounds.height() + spacing);
                drawLabel(canvas, timeTicker.text, timeBounds, timePaint);
                canvas.restore();
            }
            else if ("l".equals(timePosition)) {
                // Side-by-side layouts align on the vertical axis instead, shifting whichever
                // label is shorter by the height difference, halved for "c".
                boolean timeShorter = timeBounds.height() < dateBounds.height();
                canvas.save(); // time
                if (timeShorter) {
                    if ("c".equals(alignment)) {
                        canvas.translate(0, (dateBounds.height() - timeBounds.height()) * 0.5f);
                    } else if ("e".equals(alignment)) {
                        canvas.translate(0, dateBounds.height() - timeBounds.height());
                    }
                }
                drawLabel(canvas, timeTicker.text, timeBounds, timePaint);
                canvas.restore();

                canvas.save(); // date
                if (!timeShorter) {
                    if ("c".equals(alignment)) {
                        canvas.translate(0, (timeBounds.height() - dateBounds.height()) * 0.5f);
                    } else if ("e".equals(alignment)) {
                        canvas.translate(0, timeBounds.height() - dateBounds.height());
                    }
                }
                // The date starts after the time's width plus spacing.
                canvas.translate(timeBounds.width() + spacing, 0);
                drawLabel(canvas, dateTicker.text, dateBounds, datePaint);
                canvas.restore();
            }
            else if ("r".equals(timePosition)) {
                // Mirror of the "l" case, with the date on the left and the time after its width
                // plus spacing.
                boolean timeShorter = timeBounds.height() < dateBounds.height();
                canvas.save(); // date
                if (!timeShorter) {
                    if ("c".equals(alignment)) {
                        canvas.translate(0, (timeBounds.height() - dateBounds.height()) * 0.5f);
                    } else if ("e".equals(alignment)) {
                        canvas.translate(0, timeBounds.height() - dateBounds.height());
                    }
                }
                drawLabel(canvas, dateTicker.text, dateBounds, datePaint);
                canvas.restore();

                canvas.save(); // time
                if (timeShorter) {
                    if ("c".equals(alignment)) {
                        canvas.translate(0, (dateBounds.height() - timeBounds.height()) * 0.5f);
                    } else if ("e".equals(alignment)) {
                        canvas.translate(0, dateBounds.height() - timeBounds.height());
                    }
                }
                canvas.translate(dateBounds.width() + spacing, 0);
                drawLabel(canvas, timeTicker.text, timeBounds, timePaint);
                canvas.restore();
            }
        }
        else if (showTime) {
            // A single label is drawn at the padded origin with no alignment shift.
            drawLabel(canvas, timeTicker.text, timeBounds, timePaint);
        }
        else if (showDate) {
            drawLabel(canvas, dateTicker.text, dateBounds, datePaint);
        }
    }

    /**
     * getTextBounds reports a box relative to the baseline, with a top that is usually negative.
     * Example: top -60 and left 3 move the origin down 60 and left 3, so the glyph box starts at
     * the caller's position.
     */
    private static void drawLabel(Canvas canvas, String text, Rect bounds, Paint paint) {
        canvas.translate(-bounds.left, -bounds.top); // move the text's bounding box to the current origin
        canvas.drawText(text, 0, 0, paint);
    }

    /**
     * A Handler-based text ticker to animate a clock.
     */
    abstract class Ticker {
        /**
         * Built with the no-argument constructor, so refreshes run on the Looper of the thread
         * that created the ticker.
         */
        private Handler handler = new Handler();
        /**
         * One runnable per ticker, so removeCallbacks in cancel removes exactly what update
         * posted.
         */
        private Runnable refresher = new UpdateRunnable(this, ClockView.this);
        String text;

        /**
         * Cancelling first keeps at most one refresh pending even when update is called while one
         * is queued. Layout is requested as well as a redraw because new text can change the
         * measured size.
         */
        protected final void update() {
            cancel();
            text = computeText();
            requestLayout();
            invalidate();
            handler.postDelayed(refresher, computeDelay());
        }

        protected final void cancel() {
            handler.removeCallbacks(refresher);
        }

        protected abstract String computeText();

        protected abstract long computeDelay();
    }

    private final class TimeTicker extends Ticker {
        private boolean use24Hour;

        public TimeTicker(boolean use24Hour) {
            this.use24Hour = use24Hour;
        }

        @Override
        protected String computeText() {
            Calendar cal = Calendar.getInstance();
            // In 12-hour mode Calendar.HOUR is 0 at noon and midnight and is shown as 12: 00:05
            // gives "12:05" and 13:07 gives "1:07", while 24-hour mode gives "13:07". Hours are
            // not zero-padded, and Locale.US keeps the digits ASCII.
            return String.format(Locale.US, "%d:%02d",
                    use24Hour ? cal.get(Calendar.HOUR_OF_DAY) : cal.get(Calendar.HOUR) == 0 ? 12 : cal.get(Calendar.HOUR),
                    cal.get(Calendar.MINUTE));
        }

        /**
         * Time left in the current minute of epoch time, so the next update lands on the minute
         * boundary: 15,000 ms past a minute gives 45,000 ms, and exactly on a boundary gives a
         * full 60,000.
         */
        @Override
        protected long computeDelay() {
            long now = System.currentTimeMillis();
            return DateUtils.MINUTE_IN_MILLIS - now % DateUtils.MINUTE_IN_MILLIS;
        }

        /**
         * Reformats immediately and restarts the per-minute schedule from now.
         */
        public void setUse24Hour(boolean use24Hour) {
            cancel();
            this.use24Hour = use24Hour;
            update();
        }
    }

    private final class DateTicker extends Ticker {
        private String format;

        public DateTicker(String format) {
            this.format = format;
        }

        /**
         * Codes "1" and "2" select those entries of the shared flag table, while "0", null or
         * anything else uses entry 0. DateUtils formats through the view's context, so the text
         * follows the device locale.
         */
        @Override
        protected String computeText() {
            long now = System.currentTimeMillis();
            String output;
            if ("1".equals(format)) {
                output = DateUtils.formatDateTime(getContext(), now, DateLabels.DateLabelFormatter.dateFlags[1]);
            } else if ("2".equals(format)) {
                output = DateUtils.formatDateTime(getContext(), now, DateLabels.DateLabelFormatter.dateFlags[2]);
            } else {
                output = DateUtils.formatDateTime(getContext(), now, DateLabels.DateLabelFormatter.dateFlags[0]);
            }
            return output;
        }

        /**
         * Truncates now to today's local midnight, adds one day and returns the difference, so at
         * 22:30 the delay is 1.5 hours and the next update lands at the next local midnight.
         */
        @Override
        protected long computeDelay() {
            Calendar cal = Calendar.getInstance();
            long now = cal.getTimeInMillis();
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            cal.add(Calendar.DATE, 1);
            return cal.getTimeInMillis() - now;
        }

        public void setFormat(String format) {
            cancel();
            this.format = format;
            update();
        }
    }
}
