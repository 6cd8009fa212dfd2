/*
 * Runs a ticker's update when its posted delay ends; update then reposts this same runnable, which
 * forms the refresh loop.
 */
package app.gesturelock.common.editor;

final class UpdateRunnable implements Runnable {
    final ClockView.Ticker ticker;
    final ClockView owner;

    UpdateRunnable(ClockView.Ticker ticker, ClockView owner) {
        this.ticker = ticker;
        this.owner = owner;
    }

    @Override
    public void run() {
        ticker.update();
    }
}
