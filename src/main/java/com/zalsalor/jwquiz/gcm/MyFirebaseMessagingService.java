/*
 * Receives push messages and token refreshes. A refreshed token is passed to AppServer. A data
 * payload is dispatched on its numeric flag. Game and chat pushes are routed by
 * APP.ACTIVE_ACTIVITY: when the matching screen is in front it is updated in place, otherwise the
 * launcher badge is raised and a system notification is posted. Chat pushes are unpacked from a
 * JSON string under the data key into a TableChatMessage owned by APP.PLAYER_ID.
 */
package com.zalsalor.jwquiz.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.zalsalor.jwquiz.ChatActivity;
import com.zalsalor.jwquiz.LoginActivity;
import com.zalsalor.jwquiz.MainActivity;
import com.zalsalor.jwquiz.MyApplication;
import com.zalsalor.jwquiz.R;
import com.zalsalor.jwquiz.WelcomeActivity;
import com.zalsalor.jwquiz.database.TableChatMessage;
import com.zalsalor.jwquiz.utilities.APP;
import com.zalsalor.jwquiz.utilities.CONST;
import com.zalsalor.jwquiz.utilities.FIELD;
import com.zalsalor.jwquiz.utilities.SessionManager;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

	private static final String TAG = "RegIntentService";
	private static final String[] TOPICS = {"global"};


	@Override
	public void onNewToken(String token) {
		Log.d(TAG, "Refreshed token: " + token);

		// Send the FCM registration token to the app server.
		sendRegistrationToServer(token);
	}

	/**
	 * Only messages with a non-empty data map are dispatched. A notification-only message is just
	 * logged.
	 */
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		Log.d(TAG, "From: " + remoteMessage.getFrom());
		// Check if message contains a data payload.
		if (remoteMessage.getData().size() > 0) {
			Log.d(TAG, "Message data payload: " + remoteMessage.getNotification());
			onMessageReceived(remoteMessage.getFrom(), remoteMessage.getData());
		}

		// Check if message contains a notification payload.
		if (remoteMessage.getNotification() != null) {
			Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
		}
	}

	public void sendRegistrationToServer(String token) {
		AppServer.updateGcmRegisterId(token);
	}

	/**
	 * The flag value must parse as an integer. A JSONException from the nested data stops the rest
	 * of the handling, so that push shows neither a badge nor a notification.
	 */
	public void onMessageReceived(String from, Map<String, String> data) {
		Integer flag = Integer.valueOf(data.get(FIELD.FLAG));
		try {
			switch (flag) {
				case CONST.PUSH_FLAG_GAME:
					// Class.equals matches the exact class only, so a subclass of MainActivity in
					// front would not take this path.
					Class activityClass = (APP.ACTIVE_ACTIVITY != null) ? APP.ACTIVE_ACTIVITY.getClass() : null;
					if (MainActivity.class.equals(activityClass)) {
						((MainActivity)APP.ACTIVE_ACTIVITY).gameListFragment.loadGames();
						// Returning here skips the badge and the notification when the main screen
						// is in front and its game list is reloaded.
						return;
					}

					JSONObject jsonObject = new JSONObject(data.get(FIELD.DATA));
					int status = jsonObject.getInt(FIELD.STATUS);
					int statusResId;
					// Picks the notification line from the game status: 0 gives the play string, 1
					// the your-turn string, 2 the completed string. Any other value, such as 3 or
					// 4, falls to the request-pending string.
					switch (status) {
						case CONST.GAME_REQUEST_PENDING:
							statusResId = R.string.play;
							break;
						case CONST.GAME_YOUR_TURN:
							statusResId = R.string.game_your_turn;
							break;
						case CONST.GAME_COMPLETED:
							statusResId = R.string.game_completed;
							break;
						default:
							statusResId = R.string.game_request_pending;
							break;
					}
					// Sets the launcher icon badge to the value returned after the stored badge
					// counter is incremented.
					ShortcutBadger.applyCount(MyApplication.getAppContext(), SessionManager.getInstance().incrementBadgeCounter());
					// The push title follows the play-with prefix in the notification heading.
					sendGameNotification(data.get(FIELD.TITLE), getString(statusResId));
					break;
				case CONST.PUSH_FLAG_NEWS:

					break;
				case CONST.PUSH_FLAG_MSG:
					activityClass = (APP.ACTIVE_ACTIVITY != null) ? APP.ACTIVE_ACTIVITY.getClass() : null;
					// With the chat screen in front, the message goes straight to it, with no
					// badge, unread count or notification.
					if (ChatActivity.class.equals(activityClass)) {
						String message = data.get(FIELD.MESSAGE);
						jsonObject = new JSONObject(data.get(FIELD.DATA));
						Long cm_id = jsonObject.getLong(FIELD.CM_ID);
						Long chat_id = jsonObject.getLong(FIELD.CHAT_ID);
						Long player_id = jsonObject.getLong(FIELD.PLAYER_ID);
						String reference_id = jsonObject.getString(FIELD.REFERENCE_ID);
						String date_added = jsonObject.getString(FIELD.DATE_CREATED);

						TableChatMessage chatMessage = new TableChatMessage(cm_id, player_id, message, date_added);
						chatMessage.setChatId(chat_id);
						chatMessage.setReferenceId(reference_id);
						chatMessage.setOwnerId(APP.PLAYER_ID);

						((ChatActivity)APP.ACTIVE_ACTIVITY).insertMessageFromGCM(chatMessage);
					} else {
						activityClass = (APP.ACTIVE_ACTIVITY != null) ? APP.ACTIVE_ACTIVITY.getClass() : null;
						if (MainActivity.class.equals(activityClass)) {
							// The count is raised before the main screen is asked to check unread
							// messages.
							APP.UNREAD_MESSAGES++;
							((MainActivity)APP.ACTIVE_ACTIVITY).checkUnreadMessages();
							jsonObject = new JSONObject(data.get(FIELD.DATA));
							Long chat_id = jsonObject.getLong(FIELD.CHAT_ID);
							// The message's creation date is passed on as the chat's new update
							// date.
							String date_updated = jsonObject.getString(FIELD.DATE_CREATED);
							((MainActivity)APP.ACTIVE_ACTIVITY).chatListFragment.updateNewChatFromGCM(chat_id, date_updated);
						} else {
							String message = data.get(FIELD.MESSAGE);
							jsonObject = new JSONObject(data.get(FIELD.DATA));
							Long cm_id = jsonObject.getLong(FIELD.CM_ID);
							Long chat_id = jsonObject.getLong(FIELD.CHAT_ID);
							Long player_id = jsonObject.getLong(FIELD.PLAYER_ID);
							String reference_id = jsonObject.getString(FIELD.REFERENCE_ID);
							String date_added = jsonObject.getString(FIELD.DATE_CREATED);

							TableChatMessage chatMessage = new TableChatMessage(cm_id, player_id, message, date_added);
							chatMessage.setChatId(chat_id);
							chatMessage.setReferenceId(reference_id);
							chatMessage.setOwnerId(APP.PLAYER_ID);

							// Background case: raise the badge and the unread count, then post a
							// chat notification whose heading is the push title.
							ShortcutBadger.applyCount(MyApplication.getAppContext(),
									SessionManager.getInstance().incrementBadgeCounter());
							APP.UNREAD_MESSAGES++;
							sendChatNotification(chatMessage, data.get(FIELD.TITLE));
						}
					}

					break;
				default:
					break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Generic notification that opens LoginActivity. It shares notification id 0 with game
	 * notifications, so each replaces the other.
	 */
	private void sendNotification(String message) {
		Intent intent = new Intent(this, LoginActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// FLAG_ONE_SHOT lets this pending intent be used only once.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
				PendingIntent.FLAG_ONE_SHOT);

		Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.mipmap.ic_launcher)
				.setContentTitle("GCM Message")
				.setContentText(message)
				.setAutoCancel(true)
				.setSound(defaultSoundUri)
				.setContentIntent(pendingIntent);

		NotificationManager notificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
	}

	private void sendGameNotification(String username, String message) {
		// Opens WelcomeActivity, clearing any activities above it if it is already in the task.
		Intent intent = new Intent(this, WelcomeActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
				PendingIntent.FLAG_ONE_SHOT);

		Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.mipmap.ic_launcher)
				.setContentTitle(getString(R.string.play_with) + " " + username)
				.setContentText(message)
				.setAutoCancel(true)
				.setSound(defaultSoundUri)
				.setContentIntent(pendingIntent);

		NotificationManager notificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// The fixed id 0 means each game notification replaces the previous one instead of
		// stacking.
		notificationManager.notify(0 /* Id of  notification */, notificationBuilder.build());
	}

	private void sendChatNotification(TableChatMessage m, String username) {
		Intent intent = new Intent(this, ChatActivity.class);
		// The extras reuse the FIELD key strings and carry the chat id, the sender's player id and
		// the push title.
		intent.putExtra(FIELD.CHAT_ID, m.getChatId());
		intent.putExtra(FIELD.PLAYER_ID, m.getPlayerId());
		intent.putExtra(FIELD.TITLE, username);

		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		// Adds the parent activities declared for ChatActivity, so back navigation from the
		// notification goes to them.
		stackBuilder.addParentStack(ChatActivity.class);
		stackBuilder.addNextIntent(intent);
		// the chat notification replaces the one before, so its intent takes this push's chat
		PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

		Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		// The chat notification uses id 1, separate from id 0, so a chat notification and a game
		// notification can be shown together.
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(MyApplication.getAppContext())
				.setSmallIcon(R.mipmap.ic_launcher)
				.setContentTitle(username)
				.setContentText(m.getMessage())
				.setAutoCancel(true)
				.setSound(defaultSoundUri)
				.setContentIntent(pendingIntent);

		NotificationManager notificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		notificationManager.notify(1 /* Id of  notification */, notificationBuilder.build());
	}

}
