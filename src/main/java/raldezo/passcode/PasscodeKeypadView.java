package raldezo.passcode;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import raldezo.passcode.PasscodeResources.Drawables;
import raldezo.passcode.PasscodeResources.Styleable;

/**
 * Draws a 3-column by 4-row keypad from one bitmap sheet and reports taps by key character. Bit 0
 * of extraKeys enables the bottom-left key and bit 1 the bottom-right one; the bottom-middle key
 * is always shown.
 */
public class PasscodeKeypadView extends View
{
	private Bitmap diagram;
	private float keySize, keyGap;
	private final int extraKeys;

	private Paint paint;
	private Rect srcRect;
	private RectF dstRect;

	private int pressedKey = -1;
	private OnKeyTapListener keyTapListener;

	public PasscodeKeypadView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		if (!isInEditMode())
		{
			// obtain custom attributes
			TypedArray styled = context.obtainStyledAttributes(attrs, Styleable.PasscodeKeypadView, 0, 0);

			keySize = styled.getDimension(Styleable.PasscodeKeypadView_keySize, 0);
			keyGap = styled.getDimension(Styleable.PasscodeKeypadView_keyGap, 0);
			// Flag bits from the extraKeys attribute, read once and fixed for the view's life.
			extraKeys = styled.getInteger(Styleable.PasscodeKeypadView_extraKeys, 0);

			styled.recycle();
		}
		else
		{
			keySize = (int) dpToPx(72);
			keyGap = (int) dpToPx(24);
			extraKeys = 1;
		}

		diagram = BitmapFactory.decodeResource(getResources(), Drawables.keypad);

		srcRect = new Rect();
		dstRect = new RectF();
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	}

	private float dpToPx(float dp)
	{
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		setMeasuredDimension((int) Math.ceil(getDrawWidth()), (int) Math.ceil(getDrawHeight()));
	}

	private float getDrawWidth()
	{
		return 3 * keySize + 2 * keyGap;
	}

	private float getDrawHeight()
	{
		return 4 * keySize + 3 * keyGap;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		int width = getWidth();
		int height = getHeight();
		if ((width <= 0) || (height <= 0)) return;

		// the keypad bitmap is a grid of square keys, 3 columns wide
		int cellSize = diagram.getWidth() / 3;

		float dx = (width - getDrawWidth()) * 0.5F;
		float dy = (height - getDrawHeight()) * 0.5F;
		float offset = keySize + keyGap;

		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 3; j++)
				drawKey(i, j, canvas, dx, dy, offset, cellSize);
		// Bottom row: the middle key is always drawn; the side keys only when their flag bit is
		// set.
		drawKey(3, 1, canvas, dx, dy, offset, cellSize);
		if (hasLeftKey()) drawKey(3, 0, canvas, dx, dy, offset, cellSize);
		if (hasRightKey()) drawKey(3, 2, canvas, dx, dy, offset, cellSize);
	}

	private void drawKey(int row, int column, Canvas canvas, float dx, float dy, float offset, int cellSize)
	{
		// The source cell uses the same row and column as the destination, so the sheet must be
		// laid out in the same 3x4 grid as the keypad.
		srcRect.set(column * cellSize, row * cellSize, (column + 1) * cellSize, (row + 1) * cellSize);
		dstRect.set(dx + column * offset, dy + row * offset,
					dx + column * offset + keySize, dy + row * offset + keySize);
		canvas.drawBitmap(diagram, srcRect, dstRect, paint);
	}

	private boolean hasLeftKey()
	{
		return (extraKeys & 0x01) != 0;
	}

	private boolean hasRightKey()
	{
		return (extraKeys & 0x02) != 0;
	}

	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouchEvent(MotionEvent event)
	{
		// Returning false lets a disabled keypad pass touches on to its parent.
		if (!isEnabled()) return false;

		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:

				pressedKey = keyAt(event);
				// Declining the down event outside any key makes the rest of that gesture go
				// elsewhere.
				if (pressedKey == -1) return false;

				break;

			case MotionEvent.ACTION_MOVE:

				// Dragging off the pressed key cancels it; dragging back does not re-arm it.
				if ((pressedKey >= 0) && (pressedKey != keyAt(event)))
				{
					pressedKey = -1;
				}

				break;

			case MotionEvent.ACTION_CANCEL:

				pressedKey = -1;

				break;

			case MotionEvent.ACTION_UP:

				// A tap counts only if the finger lifts on the same key it went down on.
				if ((pressedKey >= 0) && (pressedKey == keyAt(event)))
				{
					if (keyTapListener != null)
					{
						// key characters in grid order; 'l' and 'r' are the extra bottom keys
						keyTapListener.onKeyTap("123456789l0r".charAt(pressedKey));
					}
				}

				break;
		}

		// Consumes every event after an accepted down so that MOVE and UP reach this view.
		return true;
	}

	private int keyAt(MotionEvent event)
	{
		float dx = (getWidth() - getDrawWidth()) * 0.5F;
		float dy = (getHeight() - getDrawHeight()) * 0.5F;

		float ex = event.getX();
		float ey = event.getY();

		// Points outside the grid miss. Within a key pitch, only the leading keySize part is a hit
		// and the gap after it misses. Example: keySize 72, gap 24, relX 1.8 is 0.8 into the
		// pitch, past 0.75, so it misses.
		if (ex < dx) return -1;

		float relX = (ex - dx) / (keySize + keyGap);

		int i = (int) relX;
		if (i > 2 || relX - i > keySize / (keySize + keyGap)) return -1;

		if (ey < dy) return -1;

		float relY = (ey - dy) / (keySize + keyGap);

		int j = (int) relY;
		if (j > 3 || relY - j > keySize / (keySize + keyGap)) return -1;

		// Disabled bottom side keys are not hit-testable, which keeps the index away from 'l' or
		// 'r'.
		if ((j == 3) && (i == 0) && !hasLeftKey()) return -1;
		if ((j == 3) && (i == 2) && !hasRightKey()) return -1;

		// Row-major index 0 to 11 into "123456789l0r".
		return j * 3 + i;
	}

	public interface OnKeyTapListener
	{
		void onKeyTap(char key);
	}

	public void setOnKeyTapListener(OnKeyTapListener l)
	{
		this.keyTapListener = l;
	}
}
