/*
 * Decides, on each lock-screen unlock or dismiss event, whether to load an interstitial ad, show
 * it, or just send the host activity to the background. The constructor reads ad settings from a
 * JSON asset and picks the starting strategy. It uses a CooldownStrategy that counts events, or a
 * WaitingStrategy while the ad-free end time stored as "afe" in the "misc" prefs is still in the
 * future. Strategies replace each other through the shared state field. AdEventListener forwards
 * the ad's leave and close events to whichever strategy is current. The shared interstitialShown
 * flag makes a loaded ad show once before later unlocks open AdActivity directly.
 */
package raldezo.common.free;

import android.app.Activity;
import android.content.Intent;

import com.toolkit.storage.IoUtils;
import com.utils.prefs.Prefs;
import com.google.android.gms.ads.AdActivity;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class AdUnlockController {
    HostActivity host;
    /**
     * Set after show() for the ad currently loaded, and set back to false each time a new load
     * starts.
     */
    boolean interstitialShown;

    InterstitialAd interstitial;
    /**
     * Current strategy: LockerActivity calls onUnlock or onDismiss on it, and strategies swap it
     * themselves.
     */
    UnlockStrategy state;

    public AdUnlockController(HostActivity host) {
        try {
            this.host = host;
            JSONObject config = new JSONObject(IoUtils.readString(host.getAssets().open("AdNfvrVK3KFMGTvkc0nF")));
            interstitial = new InterstitialAd(host);
            interstitial.setAdUnitId(config.getString("id"));
            interstitial.setAdListener(new AdEventListener());
            // End of the ad-free period in epoch milliseconds, written by onAdLeft; the default 0
            // means it has already passed.
            long afe = Prefs.getLong(host, "misc", "afe", 0);
            if (System.currentTimeMillis() > afe) {
                // Defaults are 4 events before the first ad, 8 events between ads, and a
                // 300-second cooldown after an ad closes.
                state = new CooldownStrategy(
                            config.optInt("d0", 4),
                            config.optInt("d", 8),
                            config.optInt("refresh", 5 * 60));
            } else {
                state = new WaitingStrategy(afe);
            }
        } catch (JSONException | IOException ignored) {
        }
    }

    public static abstract class HostActivity extends Activity {
        public abstract void sendToBackground();
    }

    interface UnlockStrategy {
        void onUnlock();
        void onDismiss();
        void onAdLeft();
        void onAdClosed();
    }

    /**
     * counter starts at -delay and rises once per unlock or dismiss, and ads are considered only
     * while it is above zero; with delay 4 the counter starts at -4 and the fifth event makes it
     * 1.
     */
    private class BaseStrategy implements UnlockStrategy {
        private final int interval;
        private int counter;

        BaseStrategy(int delay, int interval) {
            this.interval = interval;
            this.counter = -delay;
        }

        @Override
        public final void onUnlock() {
            // With a positive counter, an event that finds no ad loaded or loading only starts a
            // load and goes to the background; a later unlock shows the ad once it has loaded.
            counter++;
            if (counter > 0) {
                if (needsAdLoad()) {
                    loadInterstitial();
                } else if (interstitial.isLoaded()) {
                    if (!interstitialShown) {
                        interstitial.show();
                        interstitialShown = true;
                        return;
                    }
                    Intent intent = new Intent(host, AdActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    host.startActivity(intent);
                    return;
                }
            }
            // Reached while the counter is not positive, right after a load starts, or while an ad
            // is still loading.
            host.sendToBackground();
        }

        @Override
        public final void onDismiss() {
            counter++;
            // A dismiss may start a load but never shows an ad.
            if (counter > 0 && needsAdLoad()) {
                loadInterstitial();
            }
            host.sendToBackground();
        }

        protected boolean needsAdLoad() {
            return !interstitial.isLoaded() && !interstitial.isLoading();
        }

        private void loadInterstitial() {
            // A NoClassDefFoundError from the ads library is caught, so the unlock still ends in
            // sendToBackground.
            try {
                interstitialShown = false;
                interstitial.loadAd(new AdRequest.Builder().build());
            } catch (NoClassDefFoundError e) {
            }
        }

        // Leaving the app through an ad starts an ad-free period.
        @Override
        public final void onAdLeft() {
            try {
                JSONObject config = new JSONObject(IoUtils.readString(host.getAssets().open("AdNfvrVK3KFMGTvkc0nF")));
                // With hour 24 the end is now + 86,400,000 ms; it is persisted so that a newly
                // built controller starts in WaitingStrategy.
                long afeEnd = System.currentTimeMillis() + (config.optInt("hour", 24) * 60 * 60 * 1000);
                Prefs.putLong(host, "misc", "afe", afeEnd);
                state = new WaitingStrategy(afeEnd);
            } catch (JSONException | IOException ignored) {
            }
        }

        // Reset count after ad was shown
        @Override
        public void onAdClosed() {
            // After an ad, interval more events must pass: with interval 8 the counter becomes -8
            // and the ninth event brings it to 1.
            counter = -interval;
            host.sendToBackground();
        }
    }

    private final class WaitingStrategy implements UnlockStrategy {
        private final long unlockTime;

        WaitingStrategy(long unlockTime) {
            this.unlockTime = unlockTime;
        }

        @Override
        public final void onAdLeft() {
        }

        @Override
        public final void onAdClosed() {
        }

        @Override
        public final void onUnlock() {
            advance();
        }

        @Override
        public final void onDismiss() {
            advance();
        }

        /**
         * Once the ad-free end time has passed, switches to a cooldown strategy with zero delay,
         * so the next event after the switch already counts as positive; the host goes to the
         * background either way.
         */
        private void advance() {
            if (System.currentTimeMillis() >= unlockTime) {
                try {
                    JSONObject config = new JSONObject(IoUtils.readString(host.getAssets().open("AdNfvrVK3KFMGTvkc0nF")));
                    state = new CooldownStrategy(0, config.optInt("d", 8), config.optInt("refresh", 5 * 60));
                } catch (JSONException | IOException ignored) {
                }
            }
            host.sendToBackground();
        }
    }

    // Waits a minimum time after an ad was closed before loading another.
    private final class CooldownStrategy extends BaseStrategy {
        private long cooldownUntil;
        private final int refreshSeconds;

        CooldownStrategy(int delay, int interval, int refreshSeconds) {
            super(delay, interval);
            cooldownUntil = 0;
            this.refreshSeconds = refreshSeconds;
        }

        @Override
        protected final boolean needsAdLoad() {
            // New loads are held back until refreshSeconds after the last close; showing an ad
            // that is already loaded is not affected.
            return super.needsAdLoad() && (System.currentTimeMillis() >= cooldownUntil);
        }

        @Override
        public final void onAdClosed() {
            super.onAdClosed();
            // With refresh 300, loads are blocked for 300,000 ms after the close.
            cooldownUntil = System.currentTimeMillis() + refreshSeconds * 1000;
        }
    }

    /**
     * Only leave-application and close events change the strategy; a failed load is ignored, so
     * needsAdLoad starts another load on the next qualifying event.
     */
    private final class AdEventListener extends AdListener {

        @Override
        public final void onAdFailedToLoad(int errorCode) {
        }

        @Override
        public final void onAdLoaded() {}

        @Override
        public final void onAdOpened() {}

        @Override
        public final void onAdLeftApplication() {
            state.onAdLeft();
        }

        @Override
        public final void onAdClosed() {
            state.onAdClosed();
        }
    }
}
