/*
 * Draws one circle per passcode slot, opaque for the entered count and faint for the rest, centred
 * in the view. The controller sets the length and the progress. A length change requests a new
 * layout because the measured width depends on it, while a progress change only redraws.
 */
package raldezo.passcode;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import raldezo.passcode.PasscodeResources.Styleable;

/**
 * This view shows the count of entered digits of passcodes.
 */
public class PasscodeIndicatorView extends View
{
	private Paint paint;
	private int passcodeLength = 4;
	private int progress;

	private float itemSize, itemGap;

	public PasscodeIndicatorView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		if (!isInEditMode())
		{
			// obtain custom attributes
			TypedArray styled = context.obtainStyledAttributes(attrs, Styleable.PasscodeIndicatorView, 0, 0);

			// A missing attribute returns -1, which falls back to 12 dp truncated to whole pixels.
			itemSize = styled.getDimension(Styleable.PasscodeIndicatorView_itemSize, -1);
			if (itemSize < 0)
			{
				itemSize = (int) getDefaultDimension();
			}
			itemGap = styled.getDimension(Styleable.PasscodeIndicatorView_itemGap, -1);
			if (itemGap < 0)
			{
				itemGap = (int) getDefaultDimension();
			}

			styled.recycle();
		}
		else
		{
			itemSize = (int) getDefaultDimension();
			itemGap = (int) getDefaultDimension();
			// The layout editor preview shows two slots filled.
			progress = 2;
		}

		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
	}

	private float getDefaultDimension()
	{
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// The size depends only on the length, item size and gap, and the parent's measure specs
		// are ignored.
		setMeasuredDimension((int) Math.ceil(getDrawWidth()), (int) Math.ceil(getDrawHeight()));
	}

	private float getDrawWidth()
	{
		// For 4 items of size 12 with gap 12, the width is 48 + 36 = 84.
		return passcodeLength * itemSize + (passcodeLength - 1) * itemGap;
	}

	private float getDrawHeight()
	{
		return itemSize;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		int width = getWidth();
		int height = getHeight();
		if ((width <= 0) || (height <= 0)) return;

		float cy = height * 0.5F;
		// This centres the row: with a view width of 100 and a draw width of 84, the first centre
		// is 8 + 6 = 14, and each later one is item size plus gap further along.
		float cxFirst = (width - getDrawWidth()) * 0.5F + itemSize * 0.5F;
		float offset = itemSize + itemGap;
		float radius = itemSize * 0.5F;

		paint.setAlpha(255);
		for (int i = 0; i < progress; i++)
		{
			float dx = i * offset;
			canvas.drawCircle(cxFirst + dx, cy, radius, paint);
		}
		paint.setAlpha(64);
		for (int i = progress; i < passcodeLength; i++)
		{
			float dx = i * offset;
			canvas.drawCircle(cxFirst + dx, cy, radius, paint);
		}
	}

	public void setProgress(int progress)
	{
		if (this.progress != progress)
		{
			this.progress = progress;
			invalidate();
		}
	}

	public int getProgress()
	{
		return this.progress;
	}

	public void setPasscodeLength(int passcodeLength)
	{
		if (this.passcodeLength != passcodeLength)
		{
			this.passcodeLength = passcodeLength;
			requestLayout();
		}
	}

	public int getPasscodeLength()
	{
		return this.passcodeLength;
	}
}
