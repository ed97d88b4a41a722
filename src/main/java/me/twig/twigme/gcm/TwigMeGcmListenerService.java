/*
 * Receives Firebase Cloud Messaging data pushes for a logged-in user, stores them locally and
 * turns them into tray notifications or in-app broadcasts. onMessageReceived takes the JSON string
 * under the "message" key, and handleMessage routes it by its numeric id to the chat path or the
 * business-notification path. The chat path drops repeats and saves the message, then either
 * broadcasts it to the open chat screen or rebuilds one summary notification of all unread
 * messages. The business path filters by business, saves the notification and rebuilds one summary
 * of unread notifications. Both paths read chat-screen state from SharedPreferences and apply the
 * same mute, tone, vibration and time-window preferences.
 */
package me.twig.twigme.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.widget.RemoteViews;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import me.twig.twigme.R;
import me.twig.twigme.activities.ContactActivity;
import me.twig.twigme.activities.MainActivity;
import me.twig.twigme.activities.MessageActivity;
import me.twig.twigme.api.Constants;
import me.twig.twigme.helpers.MessageDatabaseHelper;
import me.twig.twigme.helpers.NotificationDatabaseHelper;
import me.twig.twigme.logger.Log;
import me.twig.twigme.models.MessageModel;
import me.twig.twigme.models.MyBusinessListModel;
import me.twig.twigme.models.NotificationModel;
import me.twig.twigme.models.UserModel;
import me.twig.twigme.util.StoredData;
import me.twig.twigme.util.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
* Main class for push notification
*/

public class TwigMeGcmListenerService extends FirebaseMessagingService {

	private static final String TAG = "TwigMe";
	public MessageActivity messageActivity;
	public static int numNotifications = 0;
	/**
	 * Both tray builders below put their notifications in this group, and each marks its
	 * notification as the group summary.
	 */
	static final String GROUP_KEY_NOTIFICATIONS = "group_key_notifications";
	static final String GROUP_KEY_MESSAGES = "group_key_messages";
	private NotificationUtils notificationUtils;

	@Override
	public void onNewToken(String token) {
		Log.e(TAG, "FCM TOKEN REFRESHED");

		// Hand the new token to the registration service
		Intent intent = new Intent(this, RegistrationIntentService.class);
		// The refreshed token is handed to RegistrationIntentService in the "token" extra; this
		// callback does nothing else with it.
		intent.putExtra("token", token);
		startService(intent);
	}

	/**
	 * Only data payloads are handled. The value under "message" must be a JSON string, and it is
	 * processed only while a "uname" is stored, so pushes that arrive after logout are logged and
	 * dropped.
	 */
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {

		Log.e(TAG, "Push Notification From: " + remoteMessage.getFrom());

		if (remoteMessage != null) {
			if (remoteMessage.getData() != null && remoteMessage.getData().size() > 0) {

				String message = "";
				if (remoteMessage.getData() != null) {
					message = remoteMessage.getData().get("message");
				}

				Log.e(TAG, "Message: " + message);

				// Only allow the notification to be handled if the user is logged in
				if (StoredData.get(getApplicationContext(), "uname") != null) {
					handleMessage(message);
				} else {
					Log.e(TAG, "Notification is discarded because user is logged out");
				}
			} else {
				Log.e(TAG, "Either remote message is null or data is null or length of data is zero ");
			}
		}
	}

	/**
	 * Handles incoming message packets to determine which specific notification type should be processed.
	 * 1 == Messaging based push notification for incoming chat message
	 * 2 == General push notification for specific tagged business
	 */
	public void handleMessage(String message) {
		// The envelope carries an integer id and a nested "msg" object, which is turned back into
		// a string and parsed again by the chosen handler. Unknown ids are ignored. A missing or
		// non-integer id, a missing msg, or malformed JSON ends here with a log line, so nothing
		// is stored or shown.
		try {
			JSONObject messageObj = new JSONObject(message);
			int id = messageObj.getInt("id");
			switch (id) {
				case 1:
					JSONObject jsonData = messageObj.getJSONObject("msg");
					sendMessageNotification(jsonData.toString());
					break;
				case 2:
					JSONObject jsonDataGeneral = messageObj.getJSONObject("msg");
					sendGeneralNotification(jsonDataGeneral.toString());
					break;
				default:
					break;
			}
		} catch (Exception e) {
			Log.e(TAG, "JSON exception" + e.getMessage());
		}
	}

	/**
	 * Handles incoming chat message notifications.
	 */
	private void sendMessageNotification(String message) {
		// These locals are declared outside the try because the dispatch after it reads them; if
		// parsing fails early, they keep these defaults.
		long contact_id = 0;
		String room_name = null;
		String message_body = null;
		String ppurl = null;
		String ts = null;
		String datetime = null;
		String email_from = null;
		String chatroomname = null;
		String messageId = null;
		String uname = null;
		// The helper is opened here and closed in the finally block, which also runs on the early
		// returns for repeated messages below.
		MessageDatabaseHelper msgHelper = new MessageDatabaseHelper(this);
		msgHelper.open();

		Date date_last_active, date_notification;
		date_last_active = new Date();
		date_notification = new Date();

		// Get chat status from shared preference, whether a chat screen is active or not
		SharedPreferences prefs1 = getSharedPreferences("CHATSTATE", Context.MODE_PRIVATE);
		// chat_state falls back to "nonactive" when it was never written. room_name and emailfrom
		// identify the chat that is open and are compared with the sender below.
		String chatstate = prefs1.getString("chat_state", "nonactive");
		String current_chatroom_name = prefs1.getString("room_name", null);
		String email_active = prefs1.getString("emailfrom", null);

		try {
			// Every field is read with getString, so any missing key throws, skips the rest of the
			// try and lands in the catch, which clears room_name. The method then still falls
			// through to the dispatch after the finally block.
			JSONObject job = new JSONObject(message);
			email_from = job.getString("emailfrom");
			ts = job.getString("ts");
			room_name = job.getString("name");
			ppurl = job.getString("ppurl");
			chatroomname = job.getString("chatroomname");
			messageId = job.getString("messageid");
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd hh:mm a", Locale.getDefault());
			// ts is expected as a UTC "yyyy-MM-dd HH:mm:ss" string. Parsing it first acts as a
			// format check: a malformed ts leaves datetime null, and the message is still stored
			// with the raw ts.
			SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try {
				Date parsedDate = sdf1.parse(ts);
				// Utils converts the UTC text to local time in the same pattern. datetime becomes
				// the creation time carried by the message models broadcast below.
				datetime = Utils.convertUTCTimeToLocalTime("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss", ts);
				date_notification = sdf1.parse(datetime);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			message_body = Utils.convertFromUTF8(job.getString("msg"));

			uname = StoredData.get(this, "uname");
			if (uname == null) {
				uname = null;
			}

			// get_contact_id returns -1 when this user has no contact for this sender; that value
			// picks the branch below.
			contact_id = msgHelper.get_contact_id(uname, email_from);

			String contact_name = msgHelper.get_contact_name(uname, email_from);

			if (contact_id == -1) {
				// First message from this contact: create the contact and its chat room
				msgHelper.createEntryContact(uname, room_name, ppurl, email_from, null);
				// The id is read back after the contact is inserted. room_name keeps the payload's
				// "name", which also names the new chat room.
				contact_id = msgHelper.get_contact_id(uname, email_from);
				long row_id = msgHelper.createChatroomEntry(room_name, ts);
				Log.d(TAG, "Creating chatroom entry -" + room_name + " and id is" + row_id);
				// A stored message with the same contact, message id, ts and body means this push
				// is a repeat. Returning here skips both the tray update and every broadcast.
				boolean messageFound = msgHelper.checkEntryMessageFound(contact_id, messageId, ts, message_body);
				if (!messageFound) {
					msgHelper.createEntryMessage(contact_id, message_body, ts, 1, 0, 0, 0, room_name, messageId);
				} else {
					return;
				}
			} else {
				// For a known contact only the picture URL is refreshed; the stored contact name
				// is kept and used as the room below.
				msgHelper.updateContactPPUrl(ppurl, contact_id);

				boolean messageFound2 = msgHelper.checkEntryMessageFound(contact_id, messageId, ts, message_body);
				if (!messageFound2) {
					// The open chat's room_name is used only when the app is in the foreground, a
					// chat is active and the sender matches its emailfrom, ignoring case. Every
					// other case files the message under the stored contact name. room_name is
					// updated to match, so the broadcasts later carry the same room.
					if (!NotificationUtils.isAppIsInBackground(getApplicationContext())) {
						if (chatstate.equals("active")) {
							if (email_from.equalsIgnoreCase(email_active)) {
								msgHelper.createEntryMessage(contact_id, message_body, ts, 1, 0, 0, 0, current_chatroom_name, messageId);
								room_name = current_chatroom_name;
							} else {
								msgHelper.createEntryMessage(contact_id, message_body, ts, 1, 0, 0, 0, contact_name, messageId);
								room_name = contact_name;
							}

						} else {
							msgHelper.createEntryMessage(contact_id, message_body, ts, 1, 0, 0, 0, contact_name, messageId);
							room_name = contact_name;
						}
					} else {
						msgHelper.createEntryMessage(contact_id, message_body, ts, 1, 0, 0, 0, contact_name, messageId);
						room_name = contact_name;
					}

				} else {
					return;
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
			// The dispatch below still runs after a failure, using whatever fields were parsed
			// before the exception.
			room_name = null;
		} finally {
			msgHelper.close();
		}
		// There are three outcomes. If the app is in the foreground with this sender's chat open,
		// only an in-app broadcast is sent and no tray entry appears. If the app is in the
		// background with any chat marked active, only the tray summary is updated. Every other
		// case gets the tray summary plus a broadcast carrying the latest unread message.
		if (!NotificationUtils.isAppIsInBackground(getApplicationContext())
				&& chatstate.equals("active") && email_from.equalsIgnoreCase(email_active)) {
			// The chat with this contact is open: hand the message to it
			UserModel _user_model = new UserModel();
			_user_model.setId(contact_id);
			_user_model.setName(room_name);
			_user_model.setEmail(email_from);
			_user_model.setMeemail(uname);
			_user_model.setUserImageUrl(ppurl);
			MessageModel _message_model = new MessageModel();
			// The message model's id is the contact id as text, not the server's message id.
			_message_model.setId(String.valueOf(contact_id));
			_message_model.setMessage(message_body);
			_message_model.setUser(_user_model);
			_message_model.setCreatedAt(datetime);
			_message_model.setSent_flag(1);
			_message_model.setMessage_sent_status(0);
			_message_model.setChat_roomname(room_name);
			// Receivers of "push_message_notification" tell this chat message apart by type 2 and
			// its message, user and chatroomname extras. The business path sends the same action
			// with only a business_id extra.
			Intent pushNotification = new Intent("push_message_notification");
			pushNotification.putExtra("type", 2);
			pushNotification.putExtra("message", _message_model);
			pushNotification.putExtra("user", _user_model);
			pushNotification.putExtra("chatroomname", room_name);
			// LocalBroadcastManager delivers in-process, so only receivers registered inside the
			// app see this.
			LocalBroadcastManager.getInstance(this).sendBroadcast(pushNotification);

		} else if (NotificationUtils.isAppIsInBackground(getApplicationContext()) && chatstate.equals("active")) {
			// A chat screen is active but the app is in the background: only update the tray
			UserModel _user_model = new UserModel();
			_user_model.setId(contact_id);
			_user_model.setName(room_name);
			_user_model.setEmail(email_from);
			_user_model.setMeemail(uname);
			_user_model.setUserImageUrl(ppurl);
			MessageModel _message_model = new MessageModel();
			_message_model.setId(String.valueOf(contact_id));
			_message_model.setMessage(message_body);
			_message_model.setUser(_user_model);
			_message_model.setCreatedAt(datetime);
			_message_model.setSent_flag(1);
			_message_model.setMessage_sent_status(0);
			_message_model.setChat_roomname(room_name);
			Intent intent = new Intent(getApplicationContext(), ContactActivity.class);
			// The tray entry is rebuilt from all of this user's unread messages, not just this
			// one.
			sendMessageNotificationList(uname);

		} else {
			// Update the tray and the last unread message shown in the app
			UserModel _user_model = new UserModel();
			_user_model.setId(contact_id);
			_user_model.setName(room_name);
			_user_model.setEmail(email_from);
			_user_model.setMeemail(uname);
			_user_model.setUserImageUrl(ppurl);
			MessageModel _message_model = new MessageModel();
			_message_model.setId(String.valueOf(contact_id));
			_message_model.setMessage(message_body);
			_message_model.setUser(_user_model);
			_message_model.setCreatedAt(datetime);
			_message_model.setSent_flag(1);
			_message_model.setMessage_sent_status(0);
			_message_model.setChat_roomname(room_name);
			Intent intent = new Intent(getApplicationContext(), ContactActivity.class);
			sendMessageNotificationList(uname);

			// It carries the same extras as the open-chat broadcast, under a separate action name.
			Intent pushNotifivationLatestUnreadMessageUpdate = new Intent("push_message_notification_last_message_unread_update");
			pushNotifivationLatestUnreadMessageUpdate.putExtra("type", 2);
			pushNotifivationLatestUnreadMessageUpdate.putExtra("message", _message_model);
			pushNotifivationLatestUnreadMessageUpdate.putExtra("user", _user_model);
			pushNotifivationLatestUnreadMessageUpdate.putExtra("chatroomname", room_name);
			LocalBroadcastManager.getInstance(this).sendBroadcast(pushNotifivationLatestUnreadMessageUpdate);
		}
	}

	/**
	 * Downloads push notification image before displaying it in
	 * the notification tray
	 */
	public Bitmap getBitmapFromURL(String strURL) {
		// Downloads and decodes on the calling thread and blocks until done. It returns null on
		// any IOException, including a malformed URL, and BitmapFactory also yields null when the
		// bytes are not an image. The stream and the connection are released in finally on every
		// path, including after the successful return.
		HttpURLConnection connection = null;
		InputStream input = null;
		try {
			URL url = new URL(strURL);
			connection = (HttpURLConnection) url
					.openConnection();
			connection.setDoInput(true);
			connection.connect();
			input = connection.getInputStream();
			return BitmapFactory.decodeStream(input);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Handles incoming push notifications for specific business tagged.
	 */
	private void sendGeneralNotification(String message) {
		// Defaults apply to keys the payload omits. Because the required keys are read first, a
		// missing one aborts parsing and leaves businessTagID at its initial value. That value
		// then fails the Constants.BUSINESS_ID check unless the two happen to match.
		String title = null;
		String msg = null;
		String img = null;
		String url = null;
		String method = null;
		String jsondata = null;
		// timestamp starts as the current time and is replaced by the payload's "timestamp" when
		// parsing gets that far.
		long timestamp = Calendar.getInstance().getTimeInMillis();
		String businessTagID = "9999999999";
		int comment_id = -1;
		String groupSuffix = "9999999999";
		String innerDescription = null, cardImageUrl = null;
		String businessLegacyTagID = null;
		String groupTitle = null;
		try {

			// Parse the business message from json object
			JSONObject data = new JSONObject(message);
			title = data.getString("title");
			msg = data.getString("msg");
			img = data.getString("img");
			url = data.getString("url");
			method = data.getString("method");
			jsondata = data.getString("jsondata");
			timestamp = data.getLong("timestamp");
			// Optional keys: inner_description and groupTitle fall back to empty strings,
			// orgZviceID and cardImageUrl stay null, groupSuffix keeps its initial value, and
			// commentID stays -1.
			if(data.has("businessDomain")) {
				businessTagID = data.getString("businessDomain");
			}
			if(data.has("orgZviceID")) {
				businessLegacyTagID = data.getString("orgZviceID");
			}
			if(data.has("groupSuffix")) {
				groupSuffix = data.getString("groupSuffix");
			}
			if(data.has("inner_description")) {
				innerDescription = data.getString("inner_description");
			} else {
				innerDescription = "";
			}
			if(data.has("cardImageUrl")) {
				cardImageUrl = data.getString("cardImageUrl");
			}
			if(data.has("groupTitle")) {
				groupTitle = data.getString("groupTitle");
			} else {
				groupTitle = "";
			}

			if(data.has("commentID")) {
				comment_id = data.getInt("commentID");
			}



		} catch (Exception e) {
			Log.e(TAG, "Exception" + e.getMessage());
		}

		/**
		 * Only allow notifications whose domain is Constants.BUSINESS_ID
		 */
		if(!Constants.BUSINESS_ID.equalsIgnoreCase(businessTagID)) {
			return;
		}

		/**
		 * Only show notifications if the business is one of user
		 * saved in his business list.
		 */
		if(!isNotificationFromMyBusinessListBusiness(businessTagID)) {
			return;
		}

		// Save to local database
		long rowId = -1;
		// rowId stays -1 if the insert throws, and that -1 is what inserted_row_id carries in the
		// intents below.
		try {
			NotificationDatabaseHelper databaseHelper = new NotificationDatabaseHelper(this);
			databaseHelper.open();
			rowId = databaseHelper.createEntryNotification(title, msg, img, url, method, jsondata, timestamp, 0, businessTagID, groupSuffix, innerDescription, cardImageUrl, groupTitle);
			databaseHelper.close();
		} catch (Exception e) {
			Log.e(TAG, "Notification store in database exception" + e.getMessage());
		}

		// Create the push notification
		try {
			NotificationDatabaseHelper databaseHelper = new NotificationDatabaseHelper(this);
			databaseHelper.open();
			// The unread list is read after the insert. Its size decides the layout, the count
			// text and the notifications_size extra.
			ArrayList<NotificationModel> notificationModelArrayList = databaseHelper.getUnreadNotificationList();
			databaseHelper.close();

			NotificationCompat.InboxStyle inboxStyle = null;

			// Create custom views if there is an image associated with the push notification
			RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.notification_remote_big_content_views);

			// The image layout is used only for exactly one unread notification with an image. For
			// example, one unread with img set gets an expanded view with title, message, app icon
			// and the downloaded picture. Three unread get an inbox listing three titles with the
			// summary "3 new notifications". A literal "null" string counts as no image.
			if(notificationModelArrayList.size() == 1 && (img != null && !img.equalsIgnoreCase("null"))) {
				// Newlines become <br/> before Html.fromHtml so the line breaks survive HTML
				// parsing; toString then drops any styling.
				remoteViews.setTextViewText(R.id.title, Html.fromHtml(title.replaceAll("(\r\n|\n)", "<br/>")).toString());
				remoteViews.setTextViewText(R.id.subTitle, Html.fromHtml(msg.replaceAll("(\r\n|\n)", "<br/>")).toString());
				final Bitmap bitmap = getBitmapFromURL(img);
				Bitmap bitmapIcon = BitmapFactory.decodeResource(getApplicationContext().getResources(),
						R.mipmap.ic_notification);
				remoteViews.setImageViewBitmap(R.id.big_icon, bitmapIcon);
				remoteViews.setImageViewBitmap(R.id.big_picture, bitmap);
			} else {
				// An empty unread list also takes this branch and yields an inbox with no lines.
				inboxStyle = new NotificationCompat.InboxStyle()
						.setBigContentTitle(getResources().getString(R.string.app_name))
						.setSummaryText(notificationModelArrayList.size() + " new notifications");
				for(int i = 0; i < notificationModelArrayList.size(); i++) {
					inboxStyle.addLine(Html.fromHtml(notificationModelArrayList.get(i).getTitle().replaceAll("(\r\n|\n)", "<br/>")));
				}
			}

			// These extras go to MainActivity when the tray entry is tapped; notifications_size
			// and inserted_row_id come from this run.
			Intent cartintent = new Intent(this, MainActivity.class);
			cartintent.putExtra("url", url);
			cartintent.putExtra("method", method);
			cartintent.putExtra("jsondata", jsondata);
			cartintent.putExtra("notifications_size", notificationModelArrayList.size());
			cartintent.putExtra("businessTagID", businessTagID);
			cartintent.putExtra("businessLegacyTagID", businessLegacyTagID);
			cartintent.putExtra("inserted_row_id", rowId);
			cartintent.setAction(Intent.ACTION_VIEW);
			// Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier matching PendingIntent,
			// so a tap delivers the newest notification's extras.
			PendingIntent cartpendingIntent = PendingIntent.getActivity(this, 0, cartintent,
					PendingIntent.FLAG_CANCEL_CURRENT);

			// Check for user preferences
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			// Returning here also skips the card-chat broadcast further down, so muting all
			// notifications stops that in-app update too.
			boolean muteNotificationAll = prefs.getBoolean("muteNotificationAll", false);
			if(muteNotificationAll) {
				return;
			}

			boolean muteNotificationTone = prefs.getBoolean("muteNotificationTone", false);
			// The vibration preference is a number stored as text. A non-numeric value makes
			// parseInt throw into the outer catch, and nothing after it is shown or broadcast.
			String vibrateNotification = prefs.getString("vibrateNotification", "500");
			boolean showNotificationInBetweenTimeOnly = prefs.getBoolean("showNotificationInBetweenTimeOnly", false);
			// The window preference is "HH:mm-HH:mm", and splitting on "-" gives start and end. A
			// value without a dash throws on the index, and the outer catch absorbs it.
			String startEndDate = prefs.getString("show_notification_in_between_time", "00:00-23:59");

			int pattern_vibrate = Integer.parseInt(vibrateNotification);

			boolean isTimeBetweenTheTime = false;
			if(showNotificationInBetweenTimeOnly) {
				String[] arrayForStartAndEndTime = startEndDate.split("-");
				String startTime = arrayForStartAndEndTime[0];
				String endTime = arrayForStartAndEndTime[1];

				SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
				Date date = new Date();
				String nowTime = formatter.format(date);

				// isTimeBetweenTwoTime throws for times that are not two-digit HH:mm, which also
				// ends in the outer catch.
				isTimeBetweenTheTime = isTimeBetweenTwoTime(startTime, endTime, nowTime);
			}

			// In effect, the entry is shown when the window is off, or when it is on and the
			// current time falls inside it.
			if(!showNotificationInBetweenTimeOnly || (showNotificationInBetweenTimeOnly && isTimeBetweenTheTime)) {
				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);

				mBuilder.setContentTitle(getResources().getString(R.string.app_name));
				mBuilder.setSmallIcon(R.mipmap.ic_notification);
				Bitmap bitmapIcon = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.mipmap.ic_notification);
				mBuilder.setLargeIcon(bitmapIcon);
				// The single-image case sets no style here; its expanded view is attached after
				// build instead.
				if(notificationModelArrayList.size() == 1 && (img != null && !img.equalsIgnoreCase("null"))) {

				} else {
					mBuilder.setStyle(inboxStyle);
				}
				mBuilder.setGroup(GROUP_KEY_NOTIFICATIONS);
				// Group summary needs to be set to true to display the number of grouped notifications.
				mBuilder.setGroupSummary(true);

				// "DEFAULT_SOUND" selects the system notification sound; any other stored value is
				// parsed as a ringtone URI string.
				if(!muteNotificationTone) {
					String ringtone = prefs.getString("notificationTone", "DEFAULT_SOUND");
					if (ringtone.equals("DEFAULT_SOUND")) {
						Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
						mBuilder.setSound(alarmSound);
					} else {
						mBuilder.setSound(Uri.parse(ringtone));
					}
				}

				// tone and vibrate
				if (pattern_vibrate != 0) {
					Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
					if (v.hasVibrator()) {
						// Android reads the pattern as alternating off and on durations, starting
						// with a delay. A preference of 500 therefore gives: wait 200 ms, vibrate
						// 500 ms, pause 200 ms, vibrate 500 ms. A value of 0 sets no pattern.
						long[] pattern = { 200, pattern_vibrate, 200, pattern_vibrate };
						mBuilder.setVibrate(pattern);
					}
				}

				mBuilder.setContentIntent(cartpendingIntent);
				mBuilder.setAutoCancel(true);
				String contentText = "";
				// The plural is used only above one, so zero or one unread reads "0 new
				// notification" or "1 new notification".
				if (notificationModelArrayList.size() > 1) {
					contentText = notificationModelArrayList.size() + " new notifications";
				} else {
					contentText = notificationModelArrayList.size() + " new notification";
				}
				mBuilder.setContentText(contentText);

				Notification notification = mBuilder.build();
				if(notificationModelArrayList.size() == 1 && (img != null && !img.equalsIgnoreCase("null"))) {
					// bigContentView is set on the built Notification and replaces its expanded
					// layout only in the single-image case.
					notification.bigContentView = remoteViews;
				}

				NotificationManager mNotificationManager = (NotificationManager)
						getSystemService(Context.NOTIFICATION_SERVICE);
				// The fixed id 2 makes each new business notification replace the previous tray
				// entry. The chat summary uses id 1, so the two entries coexist.
				mNotificationManager.notify(2, notification);

				// Send a local broadcast that a new notification arrived for this business
				Intent pushNotification = new Intent("push_message_notification");
				// This broadcast is sent only when the tray entry was built, so outside the time
				// window it is skipped as well.
				pushNotification.putExtra("business_id", businessTagID);
				LocalBroadcastManager.getInstance(this).sendBroadcast(pushNotification);
			}

			// Tell an active card chat for this business and card about the new comment
			SharedPreferences settings = getSharedPreferences("CARDSCHATSTATE", Context.MODE_PRIVATE);
			// CARDSCHATSTATE describes the card chat that is open. org_id and parent_card_id are
			// compared, ignoring case, with this push's business and groupSuffix.
			String chatstate = settings.getString("chat_state", "nonactive");
			String org_id_active = settings.getString("org_id", "");
			String parent_card_id_active = settings.getString("parent_card_id", "");
			// Both branches send the same broadcast under the same conditions, so foreground or
			// background does not change the result. This part runs even when the time window held
			// back the tray entry.
			if(!NotificationUtils.isAppIsInBackground(getApplicationContext())) {
				if(chatstate.equalsIgnoreCase("active")) {
					if(org_id_active.equalsIgnoreCase(businessTagID)) {
						if(parent_card_id_active.equalsIgnoreCase(groupSuffix)) {
							Intent pushNotification = new Intent("push_chat_card_notification");
							pushNotification.putExtra("business_id", businessTagID);
							pushNotification.putExtra("businessLegacyTagID", businessLegacyTagID);
							pushNotification.putExtra("card_id", groupSuffix);
							// comment_id is -1 when the payload had no commentID.
							pushNotification.putExtra("comment_id", comment_id);
							pushNotification.putExtra("inserted_row_id", rowId);
							LocalBroadcastManager.getInstance(this).sendBroadcast(pushNotification);
						}
					}
				}
			} else {
				if(chatstate.equalsIgnoreCase("active")) {
					if(org_id_active.equalsIgnoreCase(businessTagID)) {
						if(parent_card_id_active.equalsIgnoreCase(groupSuffix)) {
							Intent pushNotification = new Intent("push_chat_card_notification");
							pushNotification.putExtra("business_id", businessTagID);
							pushNotification.putExtra("businessLegacyTagID", businessLegacyTagID);
							pushNotification.putExtra("card_id", groupSuffix);
							pushNotification.putExtra("comment_id", comment_id);
							pushNotification.putExtra("inserted_row_id", rowId);
							LocalBroadcastManager.getInstance(this).sendBroadcast(pushNotification);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows a summary notification listing the user's unread chat messages.
	 */
	private void sendMessageNotificationList(String uname) {
		// Rebuilds the chat summary from the user's whole unread list on every call, rather than
		// from the message that triggered it. Tapping opens ContactActivity, and CLEAR_TOP with
		// SINGLE_TOP reuses an instance already on top instead of stacking another.
		try {
			Intent intent1;
			intent1 = new Intent(this, ContactActivity.class);
			intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
					Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent pendingIntent1 = PendingIntent.getActivity(this, 0, intent1,
					PendingIntent.FLAG_CANCEL_CURRENT);
			MessageDatabaseHelper msgHelper = new MessageDatabaseHelper(this);
			msgHelper.open();
			ArrayList<MessageModel> arrMessagelist = msgHelper.getUnreadMessageList(uname);
			msgHelper.close();
			String contextText = "";
			// The same plural rule applies: zero or one unread reads "new message".
			if (arrMessagelist.size() > 1) {
				contextText = arrMessagelist.size() + " new messages";
			} else {
				contextText = arrMessagelist.size() + " new message";
			}

			NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle()
					.setBigContentTitle(getResources().getString(R.string.app_name))
					.setSummaryText(contextText);
			for (int i = 0; i < arrMessagelist.size(); i++) {
				// Each line reads "room name: message text", in the order the helper returns the
				// list.
				inboxStyle.addLine(arrMessagelist.get(i).getChat_roomname() + ": " + arrMessagelist.get(i).getMessage());
			}

			// Check for user preferences
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			// These are the same preference gates as the business path. This return leaves only
			// this method, so a broadcast the caller sends afterwards still goes out.
			boolean muteNotificationAll = prefs.getBoolean("muteNotificationAll", false);
			if(muteNotificationAll) {
				return;
			}

			boolean muteNotificationTone = prefs.getBoolean("muteNotificationTone", false);
			String vibrateNotification = prefs.getString("vibrateNotification", "500");
			boolean showNotificationInBetweenTimeOnly = prefs.getBoolean("showNotificationInBetweenTimeOnly", false);
			String startEndDate = prefs.getString("show_notification_in_between_time", "00:00-23:59");

			int pattern_vibrate = Integer.parseInt(vibrateNotification);

			boolean isTimeBetweenTheTime = false;
			if(showNotificationInBetweenTimeOnly) {
				String[] arrayForStartAndEndTime = startEndDate.split("-");
				String startTime = arrayForStartAndEndTime[0];
				String endTime = arrayForStartAndEndTime[1];

				SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
				Date date = new Date();
				String nowTime = formatter.format(date);

				isTimeBetweenTheTime = isTimeBetweenTwoTime(startTime, endTime, nowTime);
			}

			if(!showNotificationInBetweenTimeOnly || (showNotificationInBetweenTimeOnly && isTimeBetweenTheTime)) {
				NotificationCompat.Builder mBuilder =
						new NotificationCompat.Builder(this);


				mBuilder.setContentTitle(getResources().getString(R.string.app_name));
				mBuilder.setSmallIcon(R.mipmap.ic_notification);
				Bitmap bitmapIcon = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.mipmap.ic_notification);
				mBuilder.setLargeIcon(bitmapIcon);
				mBuilder.setStyle(inboxStyle);
				mBuilder.setGroup(GROUP_KEY_NOTIFICATIONS);
				// Group summary needs to be set to true to display the number of grouped notifications.
				mBuilder.setGroupSummary(true);

				mBuilder.setContentIntent(pendingIntent1);
				mBuilder.setAutoCancel(true);
				mBuilder.setContentText(contextText);

				if(!muteNotificationTone) {
					String ringtone = prefs.getString("notificationTone", "DEFAULT_SOUND");
					if (ringtone.equals("DEFAULT_SOUND")) {
						Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
						mBuilder.setSound(alarmSound);
					} else {
						mBuilder.setSound(Uri.parse(ringtone));
					}
				}

				// tone and vibrate
				if (pattern_vibrate != 0) {
					Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
					if (v.hasVibrator()) {
						long[] pattern = { 200, pattern_vibrate, 200, pattern_vibrate };
						mBuilder.setVibrate(pattern);
					}
				}

				Notification notification = mBuilder.build();
				NotificationManager mNotifyMgr =
						(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				// The fixed id 1 means each update replaces the previous chat summary.
				mNotifyMgr.notify(1, notification);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Determines if the start/end date is between the specified range for allowing
	 * push notifications to be displayed to the tray.
	 */
	public boolean isTimeBetweenTwoTime(String argStartTime, String argEndTime,
										String argCurrentTime) throws ParseException {
		// Only two-digit times from 00:00 to 23:59 match; anything else, such as "9:00", throws
		// IllegalArgumentException.
		String reg = "^([0-1][0-9]|2[0-3]):([0-5][0-9])$";
		if (argStartTime.matches(reg) && argEndTime.matches(reg)
				&& argCurrentTime.matches(reg)) {
			boolean valid = false;
			SimpleDateFormat format = new SimpleDateFormat("HH:mm");
			// Each "HH:mm" value parses onto the same base day. The calendars then shift values by
			// whole days so that a window crossing midnight can be compared.
			Date startTime = format.parse(argStartTime);
			Calendar startCalendar = Calendar.getInstance();
			startCalendar.setTime(startTime);
			Date currentTime = format.parse(argCurrentTime);
			Calendar currentCalendar = Calendar.getInstance();
			currentCalendar.setTime(currentTime);
			Date endTime = format.parse(argEndTime);
			Calendar endCalendar = Calendar.getInstance();
			endCalendar.setTime(endTime);

			// Example: for window 09:00-17:00 at 12:00, now is before the end and moves to day
			// two, and start also moves. Now is not before start but is after the day-one end, so
			// the end moves too, and 12:00 before 17:00 gives true. At 18:00, now stays on day one
			// while start moves to day two, so the result is false. At exactly 17:00 the result is
			// also false.
			if (currentTime.compareTo(endTime) < 0) {
				currentCalendar.add(Calendar.DATE, 1);
				currentTime = currentCalendar.getTime();
			}
			if (startTime.compareTo(endTime) < 0) {
				startCalendar.add(Calendar.DATE, 1);
				startTime = startCalendar.getTime();
			}
			if (currentTime.before(startTime)) {
				valid = false;
			} else {
				// Example for an overnight window of 22:00-06:00 at 23:00: neither earlier shift
				// applies, and now is not before 22:00. It is after 06:00, so the end moves to the
				// next day, and 23:00 is before it, giving true.
				if (currentTime.after(endTime)) {
					endCalendar.add(Calendar.DATE, 1);
					endTime = endCalendar.getTime();
				}
				if (currentTime.before(endTime)) {
					valid = true;
				} else {
					valid = false;
				}
			}
			return valid;
		} else {
			throw new IllegalArgumentException("Not a valid time, expecting HH:MM:SS format");
		}
	}

	/**
	 * Determines if the business domain that is to receive this push notification is a business saved in the
	 * user's business list.
	 */
	private boolean isNotificationFromMyBusinessListBusiness(String businessDomain) {

		try {
			// The stored list is a JSON array string; wrapping it under "business_list" lets Gson
			// map it onto MyBusinessListModel. The domain match is exact and case-sensitive,
			// unlike the BUSINESS_ID check. No stored list, malformed JSON, or any exception while
			// reading returns false, so the notification is dropped.
			String businessList = StoredData.get(getApplicationContext(), "businessList");
			if(businessList != null) {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("business_list", new JSONArray(businessList));

				Gson gson = new Gson();
				MyBusinessListModel myBusinessListModel = gson.fromJson(jsonObject.toString(), MyBusinessListModel.class);

				if(myBusinessListModel != null && myBusinessListModel.getBusinessList() != null) {
					for(MyBusinessListModel.MyBusinessList myBusinessList : myBusinessListModel.getBusinessList()) {
						if(myBusinessList.getBusinessDomain().equals(businessDomain)) {
							return true;
						}
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}

		return false;
	}
}
