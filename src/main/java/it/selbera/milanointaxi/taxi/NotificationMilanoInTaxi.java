/*
 * Lazily created singleton that posts two notifications: an ongoing main one showing the driver's
 * state and pending message counts, and an auto-cancelling one for new rides. On Android O and
 * later, construction first registers a default-importance channel and a high-importance channel.
 * onChangeState and onChangeMessages update the cached fields under the instance lock, decide
 * whether to play a sound, and rebuild the main notification. Nothing is shown until onChangeState
 * has supplied a title. Each notification uses a fixed id, so every post replaces the previous
 * one.
 */
package it.selbera.milanointaxi.taxi;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public class NotificationMilanoInTaxi {

	// -------------------------------------------------------------------------
	public static final int NOTIFICATION_MAIN = 1;
	public static final int NOTIFICATION_RIDES = 2;

	/**
	 * The same ids are used both to create the channels and to build the notifications, so they
	 * must match.
	 */
	private static String MAIN_CHANNEL_ID = "MAIN";
	private static String RIDES_CHANNEL_ID = "RIDES";

	// -------------------------------------------------------------------------
	private static NotificationMilanoInTaxi instance;

	private final NotificationManager mManager;

	// -------------------------------------------------------------------------
	private String mTitle;
	private String mState;
	private boolean mVacant;
	private int mNewCDMIMessages;
	private int mNewDriverMessages;

	// -------------------------------------------------------------------------
	public static synchronized NotificationMilanoInTaxi getInstance() {

		// getInstance is synchronized, so only one instance is created, and it is built from the
		// application context.
		if (instance == null)
			instance = new NotificationMilanoInTaxi(ApplicationMilanoInTaxi.getContext());

		return instance;
	}

	// -------------------------------------------------------------------------
	private void createNotificationChannels(final Context context) {

		// Notification channels exist only from API 26. On older versions NotificationCompat
		// ignores the channel id.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

			NotificationChannel mainChannel = new NotificationChannel(
					MAIN_CHANNEL_ID, context.getString(R.string.notification_main_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
			mainChannel.setDescription(context.getString(R.string.notification_main_channel_description));
			mManager.createNotificationChannel(mainChannel);

			NotificationChannel ridesChannel = new NotificationChannel(
					RIDES_CHANNEL_ID, context.getString(R.string.notification_rides_channel_name), NotificationManager.IMPORTANCE_HIGH);
			ridesChannel.setDescription(context.getString(R.string.notification_rides_channel_description));
			mManager.createNotificationChannel(ridesChannel);

		}

	}

	// -------------------------------------------------------------------------
	private NotificationMilanoInTaxi(final Context context) {

		mManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		createNotificationChannels(context);

		mTitle = null;
		mState = null;
		mVacant = false;
		mNewCDMIMessages = 0;
		mNewDriverMessages = 0;
	}

	// -------------------------------------------------------------------------
	public synchronized void onChangeState(Intent intent, String title,
										   String state, boolean vacant) {

		// play a sound only when the vacant state changes
		final boolean sound = mVacant != vacant;

		// mVacant starts false, so the first call plays a sound only if it reports the taxi as
		// vacant.
		mTitle = title;
		mState = state;
		mVacant = vacant;

		MainNotify(intent, sound);
	}

	// -------------------------------------------------------------------------
	public synchronized void onChangeMessages(Intent intent,
			int newCDMIMessages, int newDriverMessages) {

		// play a sound only when new messages arrive after none were pending
		final boolean sound = mNewCDMIMessages == 0 && newCDMIMessages > 0 ||
				mNewDriverMessages == 0 && newDriverMessages > 0;

		// For example, counts going from (0,0) to (2,0) play a sound, (2,0) to (3,0) stay silent,
		// and (3,0) to (0,1) play a sound because the driver count rose from zero.
		mNewCDMIMessages = newCDMIMessages;
		mNewDriverMessages = newDriverMessages;

		MainNotify(intent, sound);

	}

	// -------------------------------------------------------------------------
	public synchronized void onNewRide(Intent intent, String text) {

		final Context context = ApplicationMilanoInTaxi.getContext();

		RidesNotify(intent, context.getString(R.string.notification_newride_title), text);

	}

	// -------------------------------------------------------------------------
	private void MainNotify(Intent intent, boolean sound) {

		final Context context = ApplicationMilanoInTaxi.getContext();

		// Until onChangeState sets a title, message counts are only stored, and they show up in
		// the next state notification.
		if (mTitle == null)
			return;

		String state = mState;

		// The two counts are added together. A total of exactly 1 appends the singular string with
		// no number, while 1 CDMI message plus 2 driver messages give 3, which is formatted into
		// the plural string.
		int newMessages = mNewCDMIMessages + mNewDriverMessages;

		if (newMessages == 1) {
			final String message = context
					.getString(R.string.activity_main_state_message);
			state += message;
		} else if (newMessages > 1) {
			final String message = context
					.getString(R.string.activity_main_state_messages);
			state += String.format(message, newMessages);
		}

		// The icon is chosen from two conditions: whether the taxi is vacant or busy, and whether
		// any message is pending.
		final int icon;
		if (newMessages == 0) {
			if (mVacant)
				icon = R.drawable.ic_local_taxi_white_24dp;
			else
				icon = R.drawable.ic_local_taxi_white_busy_24dp;
		} else {
			if (mVacant)
				icon = R.drawable.ic_local_taxi_white_messages_24dp;
			else
				icon = R.drawable.ic_local_taxi_white_busy_messages_24dp;
		}
		MainNotify(intent, mTitle, state, icon, sound);
	}

	// -------------------------------------------------------------------------
	private void MainNotify(Intent intent, String title, String state,
			int icon, boolean sound) {
		final Context context = ApplicationMilanoInTaxi.getContext();

		final NotificationCompat.Builder builder = new NotificationCompat.Builder(
				context, MAIN_CHANNEL_ID);
		builder.setSmallIcon(icon);
		builder.setContentTitle(title);
		builder.setContentText(state);
		builder.setOngoing(true);
		builder.setWhen(System.currentTimeMillis());

		// A sounding update uses the ringtone chosen in the app settings. Otherwise the
		// notification is marked silent.
		if (sound)
			builder.setSound(ApplicationMilanoInTaxi.getSettings().getNotification(),
					AudioManager.STREAM_NOTIFICATION);
		else
			builder.setSilent(true);

		// FLAG_IMMUTABLE sets the PendingIntent's mutability explicitly, which apps targeting
		// Android 12 and later must do.
		final PendingIntent pendingIntent = PendingIntent.getActivity(
				context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
		builder.setContentIntent(pendingIntent);
		mManager.notify(NOTIFICATION_MAIN, builder.build());
	}

	// -------------------------------------------------------------------------
	public void MainCancel() {
		mManager.cancel(NOTIFICATION_MAIN);
	}

	// -------------------------------------------------------------------------
	private void RidesNotify(Intent intent, String title, String state) {

		final Context context = ApplicationMilanoInTaxi.getContext();

		final NotificationCompat.Builder builder = new NotificationCompat.Builder(
				context, RIDES_CHANNEL_ID);
		builder.setSmallIcon(R.drawable.ic_hail_white_24dp);
		builder.setContentTitle(title);
		builder.setContentText(state);
		// Auto-cancel removes the notification when it is tapped. The ride notification always
		// uses the system default ringtone, not the one from the app settings.
		builder.setAutoCancel(true);
		builder.setWhen(System.currentTimeMillis());

		builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
				AudioManager.STREAM_NOTIFICATION);

		final PendingIntent pendingIntent = PendingIntent.getActivity(
				context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
		builder.setContentIntent(pendingIntent);
		mManager.notify(NOTIFICATION_RIDES, builder.build());

	}

	// -------------------------------------------------------------------------
	public void RidesCancel() {
		mManager.cancel(NOTIFICATION_RIDES);
	}
}
