/*
 * Builds the notification panel view. It inflates the layout, wires a vertical RecyclerView to an
 * adapter chosen by Android version with a footer decoration and swipe handling, then subscribes
 * to the service's update broadcasts and asks for a full snapshot. As a NotificationCallback, it
 * receives snapshot, posted and removed events drained from the service's queue and passes each
 * one straight to the adapter.
 */
package raldezo.notification;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.Set;

import raldezo.notification.utils.FooterItemDecoration;
import raldezo.notification.utils.SwipeCallback;

public final class NotificationPanel extends NotificationService.NotificationCallback {
	
	/**
	 * Holds the card frame as container, which onBindViewHolder empties and refills for each
	 * position.
	 */
	static final class PanelViewHolder extends RecyclerView.ViewHolder {
		
		ViewGroup container;
		
		public PanelViewHolder(ViewGroup item) {
			super(item);
			container = item;
		}
		
	}
	
	public RelativeLayout panel;

	public NotificationAdapter adapter;
	
	public NotificationPanel(Context context, NotificationAdapter.Expandable callback) {
		panel = (RelativeLayout) View.inflate(context, AppResources.LayoutIds.notifications, null);
		RecyclerView recycler = (RecyclerView) panel.findViewById(AppResources.ViewIds.recycler);
		recycler.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
		// LegacyNotificationAdapter is used before Lollipop and NotificationCollector from
		// Lollipop on.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			adapter = new LegacyNotificationAdapter(context, callback);
		} else {
			adapter = new NotificationCollector(context, callback);
		}
		recycler.setAdapter(adapter);
		// The footer decoration and the swipe callback share the list's adapter, so they act on
		// the same items.
		recycler.addItemDecoration(new FooterItemDecoration(panel, adapter));
		new ItemTouchHelper(new SwipeCallback(adapter)).attachToRecyclerView(recycler);
	
		// The inherited receiver is registered through the Context rather than
		// LocalBroadcastManager, to match the service's sendBroadcast of update intents. It is
		// registered before the snapshot request so that the reply's broadcast is caught.
		receiver = new UpdateReceiver();
		context.registerReceiver(receiver, new IntentFilter(NotificationService.getUpdateAction(context)));
		
		NotificationService.requestAllNotifications(context);
	}
	
	/**
	 * Returns true only on Jelly Bean MR2 or later, and only when this app's package is among the
	 * enabled notification listener packages.
	 */
	public static boolean isListenerEnabled(Context context) {
		boolean listenerEnabled = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			Set<String> enabledNotifListeners = NotificationManagerCompat.getEnabledListenerPackages(context);
			if (enabledNotifListeners != null && enabledNotifListeners.contains(context.getPackageName()))
				listenerEnabled = true;
		}
		return listenerEnabled;
	}
	
	/**
	 * Each callback forwards unchanged to the adapter, which updates its list and view.
	 */
	@Override
	protected final void onActiveLoaded(StatusBarNotification[] active) {
		adapter.onActiveLoaded(active);
	}

	@Override
	protected final void onPosted(StatusBarNotification notification) {
		adapter.onPosted(notification);
	}

	@Override
	protected final void onRemoved(StatusBarNotification notification) {
		adapter.onRemoved(notification);
	}
}
