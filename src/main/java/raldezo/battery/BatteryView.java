package raldezo.battery;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;

import ana.gesturelock.common.Res;
import com.utils.Units;

/**
 * Shows the battery icon followed by the level in per cent, with a bolt over the icon while
 * charging. The icon is as tall as the text size, and nothing is shown until the first state
 * arrives from BatteryMonitor.
 */
public final class BatteryView extends View {
    private final Drawable battery;
    private final Drawable bolt;
    private final Paint textPaint;
    private String text = "";
    private boolean charging;

    @SuppressWarnings("deprecation")
    public BatteryView(Context context) {
        super(context);
        battery = context.getResources().getDrawable(Res.Drawables.battery);
        bolt = context.getResources().getDrawable(Res.Drawables.bolt);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
    }

    /**
     * Sets the text size, and with it the icon height, in sp.
     */
    public void setBatterySize(float size) {
        textPaint.setTextSize(Units.toPixels(size, TypedValue.COMPLEX_UNIT_SP, getContext()));
        requestLayout();
        invalidate();
    }

    public void setBatteryState(int percent, boolean charging) {
        this.text = percent + "%";
        this.charging = charging;
        requestLayout();
        invalidate();
    }

    private int getIconHeight() {
        return (int) textPaint.getTextSize();
    }

    private int getIconWidth() {
        return getIconHeight() * battery.getIntrinsicWidth() / battery.getIntrinsicHeight();
    }

    private int getTextHeight() {
        Paint.FontMetricsInt metrics = textPaint.getFontMetricsInt();
        return metrics.descent - metrics.ascent;
    }

    /**
     * Gap between the icon and the text: a quarter of the icon height.
     */
    private int getGap() {
        return getIconHeight() / 4;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getPaddingLeft() + getIconWidth() + getGap()
                + (int) Math.ceil(textPaint.measureText(text)) + getPaddingRight();
        int height = getPaddingTop() + Math.max(getIconHeight(), getTextHeight()) + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int iconWidth = getIconWidth();
        int iconHeight = getIconHeight();
        int textHeight = getTextHeight();
        int contentHeight = Math.max(iconHeight, textHeight);

        int left = getPaddingLeft();
        int top = getPaddingTop() + (contentHeight - iconHeight) / 2;
        battery.setBounds(left, top, left + iconWidth, top + iconHeight);
        battery.draw(canvas);
        if (charging) {
            // The bolt takes the middle half of the icon.
            bolt.setBounds(left + iconWidth / 4, top + iconHeight / 4,
                    left + iconWidth * 3 / 4, top + iconHeight * 3 / 4);
            bolt.draw(canvas);
        }

        float x = left + iconWidth + getGap();
        float baseline = getPaddingTop() + (contentHeight - textHeight) / 2 - textPaint.getFontMetricsInt().ascent;
        canvas.drawText(text, x, baseline, textPaint);
    }
}
