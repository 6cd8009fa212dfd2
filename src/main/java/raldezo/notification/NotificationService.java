/*
 * Runs as the notification listener and relays notification events to UI code in the same process.
 * Each event goes onto a static queue, and a broadcast wakes NotificationCallback.UpdateReceiver,
 * which drains the queue in order into onActiveLoaded, onPosted or onRemoved. Requests flow the
 * other way as local broadcasts built by buildRequest and handled by RequestReceiver: a full
 * snapshot, clearing all, or cancelling one notification. RequestReceiver is registered in
 * onCreate and unregistered in onDestroy.
 */
package raldezo.notification;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.v4.content.LocalBroadcastManager;

import java.util.concurrent.ConcurrentLinkedQueue;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class NotificationService extends NotificationListenerService {
	
	/**
	 * The queue is static so the service and the callbacks in the same process share it, since the
	 * update broadcasts carry no data. It is a concurrent queue because listener callbacks add to
	 * it while the receiver polls.
	 */
	private static ConcurrentLinkedQueue<QueuedEvent> eventQueue = new ConcurrentLinkedQueue<QueuedEvent>();
	
	private BroadcastReceiver requestReceiver;
	
	public static abstract class NotificationCallback {
		final class UpdateReceiver extends BroadcastReceiver {

			@Override
			public final void onReceive(Context context, Intent data) {
				// One pass drains every pending event, so later broadcasts may find the queue
				// already empty and return at once.
				if (eventQueue.isEmpty()) return;
				QueuedEvent event;
				while ((event = eventQueue.poll()) != null) {
					// Event kinds are 'a' for a snapshot array (which may be null), '+' for a
					// posted notification and '-' for a removed one.
					if (event.kind == 'a') {
						StatusBarNotification[] active = (StatusBarNotification[]) event.payload;
						NotificationCallback.this.onActiveLoaded(active);
					} else if (event.kind == '+') {
						NotificationCallback.this.onPosted((StatusBarNotification) event.payload);
					} else if (event.kind == '-') {
						NotificationCallback.this.onRemoved((StatusBarNotification) event.payload);
					}
				}
			}
			
		}
		
		public BroadcastReceiver receiver;

		protected abstract void onActiveLoaded(StatusBarNotification[] active);

		protected abstract void onPosted(StatusBarNotification notification);

		protected abstract void onRemoved(StatusBarNotification notification);
		
	}
	
	private static final class QueuedEvent {

		char kind;
		Object payload;

		QueuedEvent(char kind, Object payload) {
			this.kind = kind;
			this.payload = payload;
		}
		
	}
	
	private final class RequestReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive(Context context, Intent data) {
			String requestType = data.getStringExtra("request_type");
			if ("request_all".equals(requestType)) {
				// Pending events are dropped before the snapshot is read, because a snapshot taken
				// afterwards already reflects them.
				synchronized(eventQueue) {
					eventQueue.clear();
					QueuedEvent requestedContent = new QueuedEvent('a', fetchActiveNotifications());
					eventQueue.add(requestedContent);
				}
				sendBroadcast(new Intent(getUpdateAction(NotificationService.this)));
			} else if ("clear_all".equals(requestType)) {
				NotificationService.this.cancelAllNotifications();
			} else if ("cancel_one".equals(requestType)) {
				// Uses the key from Lollipop on, otherwise package, tag and id; these are the same
				// extras requestCancel puts in, and a missing id reads as 0.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					NotificationService.this.cancelNotification(data.getStringExtra("key"));
				} else {
					NotificationService.this.cancelNotification(
							data.getStringExtra("pkg"), 
							data.getStringExtra("tag"), 
							data.getIntExtra("id", 0));
				}
			}
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		requestReceiver = new RequestReceiver();
		LocalBroadcastManager.getInstance(this).registerReceiver(requestReceiver, new IntentFilter(getRequestAction(this)));
	}
	
	@Override
	public void onNotificationPosted(StatusBarNotification notification) {
		eventQueue.add(new QueuedEvent('+', notification));
		sendBroadcast(new Intent(getUpdateAction(this)));
	}
	
	@Override
	public void onNotificationRemoved(StatusBarNotification notification) {
		eventQueue.add(new QueuedEvent('-', notification));
		sendBroadcast(new Intent(getUpdateAction(this)));
	}
	
	/**
	 * Prefixing the action with the package name makes the request and update actions distinct for
	 * each app.
	 */
	private static String getRequestAction(Context context) {
		return context.getPackageName() + ".action.REQUEST_NOTIFICATIONS";
	}
	
	static String getUpdateAction(Context context) {
		return context.getPackageName() + ".action.UPDATE_NOTIFICATIONS";
	}
	
	/**
	 * Returns null if getActiveNotifications throws, and the callbacks then receive a null
	 * snapshot.
	 */
	private StatusBarNotification[] fetchActiveNotifications() {
		StatusBarNotification[] active = null;
		try {
			active = getActiveNotifications();
		} catch (Exception e) {}
		return active;
	}
	
	public static void requestAllNotifications(Context context) {
		LocalBroadcastManager.getInstance(context).sendBroadcast(buildRequest("request_all", context));
	}
	
	public static void clearAllNotifications(Context context) {
		LocalBroadcastManager.getInstance(context).sendBroadcast(buildRequest("clear_all", context));
	}
	
	@SuppressLint("NewApi")
	public static void requestCancel(Context context, StatusBarNotification notification) {
		Intent request = buildRequest("cancel_one", context);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			request.putExtra("key", notification.getKey());
		} else {
			request.putExtra("pkg", notification.getPackageName());
			request.putExtra("tag", notification.getTag());
			request.putExtra("id", notification.getId());
		}
		LocalBroadcastManager.getInstance(context).sendBroadcast(request);
	}
	
	private static Intent buildRequest(String what, Context context) {
		Intent request = new Intent(getRequestAction(context));
		request.putExtra("request_type", what);
		return request;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters the receiver added in onCreate, so no requests reach a destroyed service.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(requestReceiver);
	}
	
}
