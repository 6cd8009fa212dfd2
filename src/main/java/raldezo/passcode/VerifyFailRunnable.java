/*
 * Runs after a wrong entry to restore the flow's title and sync the indicator with any digits
 * typed since.
 */
package raldezo.passcode;

final class VerifyFailRunnable implements Runnable
{
	final PasscodeController.VerifyFlow flow;

	VerifyFailRunnable(PasscodeController.VerifyFlow flow)
	{
		super();
		this.flow = flow;
	}

	@Override
	public final void run()
	{
		flow.controller.titleView.setText(flow.title);
		flow.controller.indicatorView.setProgress(flow.entered.length());
	}
}
