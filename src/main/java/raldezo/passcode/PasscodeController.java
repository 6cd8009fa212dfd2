/*
 * Drives a passcode screen: keypad taps edit the active flow's buffer and the indicator's
 * progress, and a full buffer is either submitted or rejected by that flow. A SetFlow accepts any
 * entry, then hands over to a VerifyFlow that expects the same digits. A ChangePasscodeFlow checks
 * the current passcode first, then starts a SetFlow. All flows share the outer title and indicator
 * views, and the delayed runnables replace the flow field.
 */
package raldezo.passcode;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import raldezo.passcode.PasscodeResources.Id;

public final class PasscodeController implements PasscodeKeypadView.OnKeyTapListener
{
	TextView titleView;
	PasscodeIndicatorView indicatorView;
	public Flow flow;

	/**
	 * The view must contain the title, indicator and keypad children, and a start method must set
	 * flow before the first tap because onKeyTap reads it unchecked.
	 */
	public PasscodeController(View view)
	{
		titleView = (TextView) view.findViewById(Id.title);
		indicatorView = (PasscodeIndicatorView) view.findViewById(Id.indicator);

		PasscodeKeypadView keypadView = (PasscodeKeypadView) view.findViewById(Id.keypad);
		keypadView.setOnKeyTapListener(this);
	}

	@Override
	public final void onKeyTap(char key)
	{
		// A full buffer takes no keys, which also blocks input between submit and the runnable
		// that swaps in the next flow.
		if (flow.getBuffer().length() >= indicatorView.getPasscodeLength()) return;

		switch (key)
		{
			case 'l':
				// deliberately empty, not functional
				break;
			// For example, buffer "123" becomes "12" and the indicator shows 2.
			case 'r':
				if (flow.getBuffer().length() > 0)
				{
					flow.getBuffer().setLength(flow.getBuffer().length() - 1);
					indicatorView.setProgress(flow.getBuffer().length());
				}
				break;
			default:
				flow.getBuffer().append(key);
				indicatorView.setProgress(flow.getBuffer().length());
				break;
		}

		flow.callback.onKeyTapped();
		if (flow.getBuffer().length() == indicatorView.getPasscodeLength())
		{
			if (flow.isMatching())
			{
				flow.submit();
			}
			else
			{
				flow.reject();
			}
		}
	}

	/**
	 * Hints, if given, need at least three entries: title, re-enter title and wrong message.
	 */
	public final void startNewPasscode(int length, PasscodeCallback callback, String... hints)
	{
		this.flow = new SetFlow(length, callback, hints);
	}

	public final void startVerify(String passcode, PasscodeCallback callback, String... hints)
	{
		this.flow = new VerifyFlow(passcode, callback, hints);
	}

	public final class ChangePasscodeFlow extends VerifyFlow
	{
		int newLength;
		String newTitle, reenterTitle, newWrongMessage;

		/**
		 * The hints hold five entries: the title and wrong message for the check, then the new
		 * title, re-enter title and new wrong message.
		 */
		public ChangePasscodeFlow(String passcode, int length, PasscodeCallback callback, String... hints)
		{
			super(passcode, callback, hints);

			newTitle = hints[2];
			reenterTitle = hints[3];
			newWrongMessage = hints[4];

			this.newLength = length;
		}

		@Override
		public final void submit()
		{
			super.submit();
			// The no-argument Handler posts on the current thread's looper; after 400 ms the flow
			// becomes a SetFlow for newLength.
			new Handler().postDelayed(new ChangeFlowRunnable(this), 400L);
		}

		@Override
		public final void setPasscodeLength(int length)
		{
			// The length is only stored, so the indicator keeps the current passcode's length
			// until the SetFlow is built.
			newLength = length;
		}

		@Override
		final int getMode()
		{
			return Mode.MODE_CHANGE;
		}
	}

	class VerifyFlow extends Flow
	{
		protected final String passcode;
		final String title;
		private final String wrongMessage;
		final StringBuilder entered;

		public VerifyFlow(String passcode, PasscodeCallback callback, String... hints)
		{
			super(callback);

			entered = new StringBuilder();
			this.passcode = passcode;
			indicatorView.setPasscodeLength(passcode.length());
			indicatorView.setProgress(0);

			if (hints.length > 0)
			{
				title = hints[0];
				wrongMessage = hints[1];
			}
			else
			{
				title = "Enter your current passcode";
				wrongMessage = "Wrong passcode";
			}
			titleView.setText(title);
		}

		@Override
		final StringBuilder getBuffer()
		{
			return entered;
		}

		@Override
		public final boolean isMatching()
		{
			return entered.toString().equals(passcode);
		}

		@Override
		public final void reject()
		{
			super.reject();

			titleView.setText(wrongMessage);
			// Clearing the buffer at once lets new taps through, while the indicator stays full
			// and the wrong message shows until VerifyFailRunnable runs after 800 ms.
			entered.setLength(0);

			new Handler().postDelayed(new VerifyFailRunnable(this), 800L);
		}

		@Override
		int getMode()
		{
			return Mode.MODE_VERIFY;
		}
	}

	final class SetFlow extends Flow
	{
		private String title;
		String reenterTitle;
		String wrongMessage;
		StringBuilder buffer;

		public SetFlow(int length, PasscodeCallback callback, String... hints)
		{
			super(callback);

			buffer = new StringBuilder();
			indicatorView.setPasscodeLength(length);
			indicatorView.setProgress(0);

			if (hints.length > 0)
			{
				title = hints[0];
				reenterTitle = hints[1];
				wrongMessage = hints[2];
			}
			else
			{
				title = "Enter your new passcode";
				reenterTitle = "Re-enter your new passcode";
				wrongMessage = "Wrong passcode";
			}
			titleView.setText(title);
		}

		@Override
		final StringBuilder getBuffer()
		{
			return buffer;
		}

		@Override
		public final boolean isMatching()
		{
			// Any first entry is accepted, and the real check happens in the VerifyFlow that
			// follows.
			return true;
		}

		@Override
		public final void submit()
		{
			super.submit();
			new Handler().postDelayed(new SetToVerifyRunnable(this), 400L);
		}

		@Override
		final int getMode()
		{
			return Mode.MODE_SET;
		}

		@Override
		public final void setPasscodeLength(int length)
		{
			// The length can change only before the first digit, so a partly typed entry keeps its
			// length.
			if (indicatorView.getProgress() != 0) return;

			indicatorView.setPasscodeLength(length);
		}
	}

	public static void playKeySound(Context context)
	{
		AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// A volume of -1 plays the click at the default effect volume.
		manager.playSoundEffect(AudioManager.FX_KEY_CLICK, -1.0F);
	}

	public final static class Mode
	{
		protected Mode()
		{}

		public static final int MODE_SET = 1;
		public static final int MODE_CHANGE = 2;
		public static final int MODE_VERIFY = 3;
		private static final int[] MODES = { MODE_SET, MODE_CHANGE, MODE_VERIFY };
	}

	public abstract class Flow
	{
		PasscodeCallback callback;
		// outer controller, used by the delayed runnables
		final PasscodeController controller = PasscodeController.this;

		Flow(PasscodeCallback callback)
		{
			super();

			this.callback = callback;
		}

		abstract StringBuilder getBuffer();

		void submit()
		{
			// The mode comes from the concrete flow, so an accepted current passcode in a change
			// flow arrives as MODE_CHANGE.
			callback.onEntered(getBuffer().toString(), getMode());
		}

		void reject()
		{
			callback.onRejected(getMode());
		}

		abstract boolean isMatching();
		abstract int getMode();
		public void setPasscodeLength(int length) {}
	}

	public interface PasscodeCallback
	{
		/**
		 * Called when this passcode has been entered. Invoked during {@link PasscodeController.Flow#submit()}.
		 */
		void onEntered(String passcode, int mode);

		/**
		 * Called after each key tap.
		 */
		void onKeyTapped();

		/**
		 * Called when PIN does not match the expected one.
		 */
		void onRejected(int mode);
	}
}
