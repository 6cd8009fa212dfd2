/*
 * Full-size overlay placed just above a target view in a RelativeLayout, used to move and resize
 * it by touch. The constructor copies the target's bounds and turns its layout rules into plain
 * margins. It inserts itself and a notification view anchored to the target's bottom-right corner.
 * Touch down picks a drag mode, move updates the four bounds and copies them into the target's
 * margins and size, and up or cancel saves them through EditorSettings. A touch outside the frame
 * removes the overlay.
 */
package app.gesturelock.common.editor;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import ana.gesturelock.common.R;
import com.utils.Units;
import com.utils.ViewUtils;

public final class ResizeOverlayView
extends
View
implements
View.OnClickListener {

	@SuppressLint("NewApi")
	public ResizeOverlayView(View target, EditorActivity activity){
		super(target.getContext());
		this.target = target;
		// The overlay fills the same parent, so the target's parent-relative bounds also serve as
		// its drawing and touch coordinates.
		left = target.getLeft();
		right = target.getRight();
		top = target.getTop();
		bottom = target.getBottom();
		
		// Rules are cleared so only the margins set later by syncLayout place the target.
		ResizeOverlayView.resetLayoutRules(target);
		
		this.activity = activity;
		RelativeLayout parent = (RelativeLayout) target.getParent();
		// Overlay at offset+1 and notification at offset+2 stack directly above the target.
		int offset = parent.indexOfChild(target);
		parent.addView(this,
			offset + 1,
			new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT
			)
		);
		
		// Anchor rules need an id, so R.id.tmp is assigned when the target has none.
		if(target.getId() == View.NO_ID){
			target.setId(R.id.tmp);
		}
		
		notificationView = View.inflate(activity, R.layout.edit_notification, null);
		
		RelativeLayout.LayoutParams notificationParams = new RelativeLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.WRAP_CONTENT
		);
		notificationParams.addRule(RelativeLayout.ALIGN_RIGHT, target.getId());
		notificationParams.addRule(RelativeLayout.ALIGN_BOTTOM, target.getId());
		parent.addView(notificationView, offset + 2, notificationParams);
		notificationView.findViewById(R.id.center_h).setOnClickListener(this);
		
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
		paint.setStrokeWidth(Units.toPixels(2, TypedValue.COMPLEX_UNIT_DIP, getContext()));
		// A shadow layer on shapes needs software rendering under hardware acceleration.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			paint.setShadowLayer(6, 0, 0, 0x66_00_00_00);
			setLayerType(LAYER_TYPE_SOFTWARE, paint);
		}
		
		// handleRadius (12dp) is the touch tolerance around edges, handles are drawn at 9dp, and
		// no side may shrink below 112dp.
		handleRadius = Units.toPixels(12, TypedValue.COMPLEX_UNIT_DIP, getContext());
		handleSize = handleRadius * 0.75f;
		minSize = Units.toPixels(112, TypedValue.COMPLEX_UNIT_DIP, getContext());
	}
	
	private static void resetLayoutRules(View target){
		// Each non-zero entry in getRules() is a verb index, and addRule(verb, 0) clears it. The
		// current position is then kept as margins.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) target.getLayoutParams();
		int[] oldRules = params.getRules();
		for(int rule = 0; rule < oldRules.length; rule++){
			if(oldRules[rule] != 0){
				params.addRule(rule, 0);
			}
		}
		params.leftMargin = target.getLeft();
		params.topMargin = target.getTop();
		target.setLayoutParams(params);
	}
	
	private final View target;
	private final float minSize;
	private final float handleRadius;
	private final float handleSize;
	private Paint paint;
	private float left, top, right, bottom;
	
	private EditorActivity activity;
	private View notificationView;
	
	/**
	 * Draws the frame, then handles at the four edge midpoints and the four corners.
	 */
	@Override
	protected final void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawRect(left, top, right, bottom, paint);
		paint.setStyle(Paint.Style.FILL);
		
		drawHandle(canvas, (left + right) * 0.5f, top, handleSize);
		drawHandle(canvas, (left + right) * 0.5f, bottom, handleSize);
		drawHandle(canvas, left, (top + bottom) * 0.5f, handleSize);
		drawHandle(canvas, right, (top + bottom) * 0.5f, handleSize);
		
		drawHandle(canvas, left, top, handleSize);
		drawHandle(canvas, right, top, handleSize);
		drawHandle(canvas, left, bottom, handleSize);
		drawHandle(canvas, right, bottom, handleSize);
	}
	
	/**
	 * Draws a filled square of side size centered on (x1, y1).
	 */
	private void drawHandle(Canvas canvas, float x1, float y1, float size){
		canvas.drawRect(
			x1 - size * 0.5f,
			y1 - size * 0.5f,
			x1 + size * 0.5f,
			y1 + size * 0.5f,
			paint
		);
	}
	
	private int dragMode;
	/* 0 - left
	 * 1 - top
	 * 2 - right
	 * 3 - bottom
	 * 4 - top left
	 * 5 - top right
	 * 6 - bottom right
	 * 7 - bottom left
	 * -1 - drag
	 * -2 - outside
	 */
	
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public final boolean onTouchEvent(MotionEvent event){
		float x = event.getX();
		float y = event.getY();
		switch(event.getAction()){
		case MotionEvent.ACTION_DOWN:
			// Inside the frame shrunk by handleRadius means drag, and outside it grown by
			// handleRadius means outside. Otherwise the nearest edge wins, unless a second,
			// adjacent edge is also within handleRadius, which gives a corner. Example with
			// handleRadius 30 and the frame's top-left at (100, 100): a touch at (110, 95) gives
			// distLeft 10 and distTop 5. Mode 1 then pairs with 0, and 10 < 30 turns it into mode
			// 4.
			int mode;
			if(contains(x, y,
					left + handleRadius, 
					top + handleRadius, 
					right - handleRadius, 
					bottom - handleRadius)){
				mode = -1;
			} else if(!contains(x, y,
					left - handleRadius, 
					top - handleRadius, 
					right + handleRadius, 
					bottom + handleRadius)){
				mode = -2;
			} else {
				float distLeft = Math.abs(x - left);
				float distTop = Math.abs(y - top);
				float distRight = Math.abs(right - x);
				float distBottom = Math.abs(bottom - y);
				
				float[] dist = {
					distLeft, distTop, distRight, distBottom
				};
				mode = nearestIndex(dist, -1);
				int next = nearestIndex(dist, mode);
				// Opposite edges, such as 0 and 2, match no pair and stay a single-edge mode.
				if(dist[next] < handleRadius){
					if(isPair(mode, next, 0, 1)){
						mode = 4;
					} else if(isPair(mode, next, 1, 2)){
						mode = 5;
					} else if(isPair(mode, next, 2, 3)){
						mode = 6;
					} else if(isPair(mode, next, 3, 0)){
						mode = 7;
					}
				}
			}
			dragMode = mode;
			// A touch outside closes the overlay and its notification and clears the activity popup
			// reference; returning false lets the touch pass on.
			if(dragMode == -2){
				ViewUtils.removeFromParent(this);
				ViewUtils.removeFromParent(notificationView);
				activity.previewPopup = null;
				return false;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// lastX and lastY are also set on down, so the first move is measured from the
			// touch-down point.
			float dx = x - lastX;
			float dy = y - lastY;
			if(dragMode == 0){
				// Edges are clamped to keep minSize. Example: with right 400, minSize 336 and left
				// 50, a dx of 30 gives min(80, 64) = 64.
				left = Math.min(dx + left, right - minSize);
				
			} else if(dragMode == 1){
				top = Math.min(top + dy, bottom - minSize);
				
			} else if(dragMode == 2){
				right = Math.max(dx + right, left + minSize);
				
			} else if(dragMode == 3){
				bottom = Math.max(bottom + dy, top + minSize);
				
			} else if(dragMode == 4){
				left = Math.min(dx + left, right - minSize);
				top = Math.min(top + dy, bottom - minSize);
				
			} else if(dragMode == 5){
				top = Math.min(dy + top, bottom - minSize);
				right = Math.max(dx + right, left + minSize);
				
			} else if(dragMode == 6){
				right = Math.max(dx + right, left + minSize);
				bottom = Math.max(bottom + dy, top + minSize);
				
			} else if(dragMode == 7){
				bottom = Math.max(dy + bottom, top + minSize);
				left = Math.min(dx + left, right - minSize);
				
			} else { // drag
				// Moving the whole frame has no clamp to the parent's bounds.
				left += dx;
				right += dx;
				top += dy;
				bottom += dy;
			}
			syncLayout();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			commitBounds();
			break;
		}
		lastX = x;
		lastY = y;
		// Consuming the touch keeps move and up events coming to this view.
		return true;
	}
	
	private static boolean contains(float x, float y, float left, float top, float right, float bottom){
		// Strict comparisons put points exactly on a border outside.
		return left < x && x < right && top < y && y < bottom;
	}
	
	/**
	 * Returns the index of the smallest distance, skipping except. On a tie the lower index wins,
	 * and -1 skips nothing.
	 */
	private static int nearestIndex(float[] dist, int except){
		int minIndex = -1;
		float minDist = Float.MAX_VALUE;
		for(int i = 0; i < 4; i++){
			if(i != except && dist[i] < minDist){
				minDist = dist[i];
				minIndex = i;
			}
		}
		return minIndex;
	}
	
	private static boolean isPair(int a, int b, int p, int q){
		return (a == p && b == q) || (b == p && a == q);
	}
	
	private float lastX, lastY;
	
	private void syncLayout(){
		// Redraws the frame and writes the float bounds, truncated to int, into the target's
		// margins and size.
		invalidate();
		RelativeLayout.LayoutParams targetParams = (RelativeLayout.LayoutParams) target.getLayoutParams();
		targetParams.leftMargin = (int)left;
		targetParams.topMargin = (int)top;
		targetParams.width = (int)(right - left);
		targetParams.height = (int)(bottom - top);
		target.setLayoutParams(targetParams);
	}
	
	private void commitBounds(){
		RelativeLayout parent = (RelativeLayout) target.getParent();
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) target.getLayoutParams();
		int parentWidth = parent.getWidth();
		// Distance from the target's right edge to the parent's right edge. Example: parent 1080,
		// width 400 and left 100 give 580.
		int dragRight = parentWidth - params.width - params.leftMargin;
		EditorSettings.setArrangement(activity,
			params.leftMargin,
			params.topMargin,
			params.width,
			params.height,
			dragRight
		);
	}

	@Override
	public void onClick(View view) {
		if(view.getId() == R.id.center_h){
			float width = right - left;
			// Centers within the overlay's width, keeping the frame's width. Example: overlay 1080
			// with left 100 and right 500 gives left 340 and right 740.
			float targetLeft = (getWidth() - width) / 2f;
			float targetRight = right + targetLeft - left;
			left = targetLeft;
			right = targetRight;
			syncLayout();
			// Saved at once, because a click brings no up event that would trigger commitBounds.
			commitBounds();
		}
	}
}
