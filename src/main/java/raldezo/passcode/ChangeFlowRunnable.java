/*
 * Swaps the controller to a SetFlow that uses the change flow's new length and texts, once the
 * current passcode has been accepted.
 */
package raldezo.passcode;

final class ChangeFlowRunnable implements Runnable
{
	final PasscodeController.ChangePasscodeFlow flow;

	ChangeFlowRunnable(PasscodeController.ChangePasscodeFlow flow)
	{
		super();
		this.flow = flow;
	}

	@Override
	public final void run()
	{
		flow.controller.flow = flow.controller.new SetFlow(flow.newLength, flow.callback, flow.newTitle, flow.reenterTitle, flow.newWrongMessage);
	}
}
