/*
 * Settings row with rate, share and feedback buttons. The constructor sets a custom layout and
 * makes the row unselectable. onBindView sets this preference as click and long-click listener on
 * all three views, and both handlers branch on the view id. Clicks open the app page, a share
 * chooser, or a mailto chooser with device details. Long clicks show a toast naming the action.
 */
package raldezo.common.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.preference.Preference;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import java.util.Locale;

import com.shared.AppUtils;
import raldezo.common.ResourceIds;
import raldezo.common.ResourceIds.StringIds;
import raldezo.common.ResourceIds.ViewIds;

public class ConnectPreference extends Preference implements View.OnClickListener, View.OnLongClickListener {

    public ConnectPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(ResourceIds.LayoutIds.connect);
        // The row itself cannot be selected; only the three buttons inside it respond to taps.
        setSelectable(false);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // The connect layout must contain all three ids, since attachListeners calls methods on
        // the found view directly.
        attachListeners(view.findViewById(ViewIds.rate));
        attachListeners(view.findViewById(ViewIds.share));
        attachListeners(view.findViewById(ViewIds.feedback));
    }

    private void attachListeners(View view) {
        view.setOnClickListener(this);
        view.setOnLongClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Context context = getContext();
        int id = v.getId();
        if (id == ViewIds.rate) {
            AppUtils.openAppPage(context.getPackageName(), context);
        } else if (id == ViewIds.share) {
            String message = context.getString(StringIds.share_message);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, message);
            context.startActivity(Intent.createChooser(intent,
                    String.format("Share %s", context.getString(StringIds.app_name))));
        } else if (id == ViewIds.feedback) {
            try {
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                StringBuilder builder = new StringBuilder();
                // The mailto URI is assembled by hand: the subject is built from the app name and
                // version, for example "?subject=<app name> <version> feedback", and the body
                // follows as a single encoded block.
                builder.append("mailto:" + context.getString(StringIds.feedback_email));
                builder.append(String.format("?subject=%s %s feedback",
                        context.getString(StringIds.app_name), AppUtils.getAppVersion(context)));

                builder.append("&body=");
                StringBuilder details = new StringBuilder();
                details.append("\n\n------------------------------\n");
                details.append("Please keep the details below to help us know your feedback better:\n");

                // Android
                details.append("Android: " + Build.VERSION.RELEASE + "\n");

                // Device
                details.append("Device: " + Build.MANUFACTURER + " " + Build.MODEL + "\n");

                // Country
                String simCountryIso = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso();
                // An empty SIM country gives no Country line; a non-empty ISO code is turned into
                // an English country name.
                String country = TextUtils.isEmpty(simCountryIso) ? null : new Locale("", simCountryIso).getDisplayCountry(Locale.ENGLISH);
                if (TextUtils.isEmpty(country)) {
                    country = null;
                }
                if (country != null) {
                    details.append("Country: " + country + "\n");
                }

                // Language
                String language = Locale.getDefault().getDisplayLanguage(Locale.ENGLISH);
                if (TextUtils.isEmpty(language)) {
                    language = null;
                }
                if (language != null) {
                    details.append("Language: " + language + "\n");
                }
                details.append("------------------------------\n\n");
                // Uri.encode escapes the spaces and newlines in the details, so the whole block
                // stays a single body parameter.
                builder.append(Uri.encode(details.toString()));

                intent.setData(Uri.parse(builder.toString()));
                // If no app can handle the intent, the ActivityNotFoundException handler shows a
                // toast instead.
                context.startActivity(Intent.createChooser(intent, "Send feedback"));
            } catch (ActivityNotFoundException ignored) {
                AppUtils.showToast("Email client is not available.", context);
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        Context context = getContext();
        int id = v.getId();
        if (id == ViewIds.rate) {
            AppUtils.showToast("rate the app", context);
        } else if (id == ViewIds.share) {
            AppUtils.showToast("share the app", context);
        } else if (id == ViewIds.feedback) {
            AppUtils.showToast("send feedback", context);
        }
        // Returns true for every view, so each long click is consumed.
        return true;
    }
}
