/*
 * Replaces the set flow with a VerifyFlow that expects the entered digits again, under the
 * re-enter title.
 */
package raldezo.passcode;

final class SetToVerifyRunnable implements Runnable
{
	final PasscodeController.SetFlow flow;

	SetToVerifyRunnable(PasscodeController.SetFlow flow)
	{
		super();
		this.flow = flow;
	}

	@Override
	public final void run()
	{
		flow.controller.flow = flow.controller.new VerifyFlow(flow.buffer.toString(), flow.callback, flow.reenterTitle, flow.wrongMessage);
	}
}
