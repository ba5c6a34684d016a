package com.eldevex.core.util;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.Spanned;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.eldevex.common.sdk.org.metova.mobile.util.timer.Timers;
import com.eldevex.common.util.LogUtil;
import com.eldevex.core.EldeVexApplication;
import com.eldevex.core.R;
import com.eldevex.core.ui.EulaActivity;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static state shared per process: blocked call and text counts since the last clearCounts, cached
 * recolored icons, and extracted text colors.
 */
public class NotificationUtil {
	private static Integer notification_text_color = null;
	private static Integer notification_title_color = null;
	/**
	 * recurseGroup finds views by exact text, so these texts must not occur elsewhere in the
	 * platform layout.
	 */
	private static final String COLOR_SEARCH_RECURSE_TIP_A = "TITLE_TEXT_TEST"; // for use in seaching for TextView, should be totally unique-ish to short circuit
	private static final String COLOR_SEARCH_RECURSE_TIP_B = "BODY_TEXT_TEST"; // for use in seaching for TextView, should be totally unique-ish to short circuit

	private static int blockedCalls = 0;
	private static int blockedTexts = 0;

	private static BitmapDrawable recoloredIcon = null;
	private static BitmapDrawable recoloredIconAlternate = null;

	/**
	 * Every block notification reuses this id, so each one replaces the last while the counters
	 * keep adding up.
	 */
	public static int blockNotifId = 92003;

	/**
	 * This method is used to display messages to a user
	 * 
	 * @param title The title of the dialog (EX. upgrade error).
	 * @param msg The body of the dialog
	 * @param button_label The button text (EX. OK).
	 * @param btnListener The onClickListener of the button
	 * @param context The application context
	 * 
	 * @return An alert dialog ready to be shown to the user.
	 */
	public static AlertDialog showInfoDialog(String title, String msg, String button_label, DialogInterface.OnClickListener btnListener, Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(msg)
		.setIcon(android.R.drawable.ic_dialog_info)
		.setTitle(title)
		.setCancelable(false)
		.setPositiveButton(button_label, btnListener);
		return builder.create();
	}

	/**
	 * This method shows a push notification in the status bar and removes it
	 * again after the given delay.
	 * 
	 * @param ticker The ticker text
	 * @param title The title(header) which will be displayed in the status bar
	 * @param text The body to display in the status bar
	 * @param tranID The id of transaction that push notification is associated with
	 * @param dimissMS Milliseconds until the notification is removed
	 * @param context The application context
	 */
	@SuppressWarnings("deprecation")
	public static void showStatusBarNotification(String ticker, String title, String text, final String tranID, long dimissMS, final Context context) {
		Resources res = context.getResources();

		// SDK compatibility
		int build = Build.VERSION.SDK_INT;
		int smallIcon = (build < Build.VERSION_CODES.GINGERBREAD) ? R.drawable.status_bar_icon_color : R.drawable.status_bar_icon;
		
		NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

		// tranID must parse as an int, or NumberFormatException escapes before anything is shown.
		// The same int is the notification id that removeNotification cancels.
		final int tranIDAsInt = Integer.parseInt(tranID);
		
		// The PendingIntent to launch our activity if the user selects this notification
		Intent notificationIntent = new Intent(context, EulaActivity.class);
		notificationIntent.putExtra("notificationTranID", tranID);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// A distinct request code per tranID keeps another notification's PendingIntent, and its
		// extra, from being reused for this one.
		PendingIntent contentIntent = PendingIntent.getActivity(context, tranIDAsInt+7, notificationIntent, 0); //cheap way to make sure id is unique

		Notification notification = null;
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
			.setTicker(ticker)
			.setWhen(0)
			.setSmallIcon(smallIcon)
			.setContentTitle(title)
			.setContentText(text)
			.setContentIntent(contentIntent);

		// Recolor the notification icon so it matches the notification text
		if(build > Build.VERSION_CODES.FROYO && !res.getBoolean(R.bool.metro)) {
			BitmapDrawable coloredIcon = NotificationUtil.getColoredIcon(context, smallIcon, true);

			if(coloredIcon != null) {
				notification = builder.getNotification();

				// On API 9 and 10 the icon view is found through the platform's internal id by
				// reflection. Any failure keeps the stock icon.
				if(build < Build.VERSION_CODES.HONEYCOMB) {
					try {
						Class<?> internalId = Class.forName("com.android.internal.R$id");
						Field icon = internalId.getDeclaredField("icon");
						icon.setAccessible(true);
						// The field is static, so no instance is needed.
						int iconInt = icon.getInt(null); // because static
						notification.contentView.setImageViewBitmap(iconInt, coloredIcon.getBitmap());
					}
					catch(Exception e){
						LogUtil.e("NotificationUtil#showStatusBarNotification", "Error modifying notification icon. Defaulting.", context);
						e.printStackTrace();
					}
				}
			}
		}
		// Covers every path that skipped the recolored build.
		if(notification == null) {
			notification = builder.getNotification();
		}
		
		// This assignment replaces all flags set by the builder with auto-cancel alone.
		notification.flags = Notification.FLAG_AUTO_CANCEL;

		// Send the notification.
		// Assign a unique ID corresponding to our activity
		mNotificationManager.notify(tranIDAsInt, notification);

		//dismiss later, pass in how many ms that should be
		new Thread(new Runnable() {
			public void run() {
				// The shared timer removes the notification after dimissMS, even if the user
				// already dismissed it.
				Timers.schedule(new java.util.TimerTask() {
					@Override
					public void run() {
						NotificationUtil.removeNotification(tranID, context);
					}
				},
				dimissMS);
			}
		}).start();
	}
	
	public static int getTotalCount(Context context) {
		try {		
			String countQuery = "SELECT Count(1) AS total FROM blockingHistory;";
			JSONObject jsonObj = ((EldeVexApplication)context.getApplicationContext()).getDatabaseHelper().execSQLWithResult(countQuery, context);
			
			JSONArray results = jsonObj.getJSONArray("results");
			
			// Only read the count when the query returned at least one row.
			if((results != null) && (results.length() != 0)) {				
				// Adds one to the stored total. A row without "total" gives -2 + 1 = -1, the same
				// value as failure, which v9ContentView shows as blank.
				return results.getJSONObject(0).optInt("total",-2) + 1;
			}
		} catch (Exception e) {
			LogUtil.e("NotificationUtil#getTotalCount", "Exception getting block count from database: " + e.getMessage(), context);
		}
		
		return -1;
	}
	
	/**
	 * Return a copy of the notification icon with a color matching the default style for title or body text.
	 * @param context The application context
	 * @param smallIcon The icon resource to recolor
	 * @param title Whether to use the title text color rather than the body text color
	 * @return The recolored icon
	 */
	public static BitmapDrawable getColoredIcon(Context context, int smallIcon, boolean title) {
		// Each cache is filled once per process and is not keyed by smallIcon. Later calls get the
		// bitmap built from the first icon requested for that flag.
		if((title && recoloredIcon == null) || (!title && recoloredIconAlternate == null)) {
			// create a bitmap we can draw to from the default icon
			Resources res = context.getResources();
			Bitmap start = BitmapFactory.decodeResource(res, smallIcon);
			// Decoded resources can't be drawn on, so a mutable ARGB_8888 copy is made.
			Bitmap mutable = start.copy(Bitmap.Config.ARGB_8888, true);

			// retrieve the default color for notifications using the title or body text style
			int[] attrs = {android.R.attr.textColor};
			int style = title ? android.R.style.TextAppearance_StatusBar_EventContent_Title : android.R.style.TextAppearance_StatusBar_EventContent;

			TypedArray array = context.obtainStyledAttributes(style, attrs);
			// Falls back to opaque green when the style yields no color.
			int color = array.getColor(0, Color.GREEN); // in the event of error, return the most unflattering color possible
			array.recycle();

			// most devices render icons as mask of color, so this will tint ours the correct color
			// but we're fighting with stylesheet race conditions - cover multiple releases/manufacturers
			Canvas c = new Canvas(mutable);
			Paint p = new Paint();
			p.setColor(color);
			p.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
			// Drawing the bitmap over itself through a MULTIPLY filter tints each pixel by the
			// color.
			c.drawBitmap(mutable, 0, 0, p);

			BitmapDrawable b = new BitmapDrawable(res, mutable);
			if(title) {
				recoloredIcon = b;
			}
			else {
				recoloredIconAlternate = b;
			}
		}

		return title ? recoloredIcon : recoloredIconAlternate;
	}

	/**
	 * This method will remove push notification from the status bar. It will remove
	 * based on the tranID (transaction Id). It will remove from status bar immediately.
	 * 
	 * @param tranID The id of transaction that push notification is associated with
	 * @param context The context of the application
	 */
	public static void removeNotification(String tranID, Context context) {
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// Same parse rule as showStatusBarNotification. The id must match the one passed to
		// notify.
		int tranIDAsInt = Integer.parseInt(tranID);
		mNotificationManager.cancel(tranIDAsInt);
	}

	public static RemoteViews defaultContentView(final Context context, int smallIcon, Bitmap extraIcon, Spanned title, Spanned text) {
		RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification_layout);
		
		// A null extraIcon falls back to the resource icon.
		if(extraIcon == null) {
			contentView.setImageViewResource(R.id.notification_image, smallIcon);
		}
		else {
			contentView.setImageViewBitmap(R.id.notification_image, extraIcon);
		}

		contentView.setTextViewText(R.id.title, title);
		contentView.setTextViewText(R.id.message, text);
		
		return contentView;
	}

	public static RemoteViews v9ContentView(final Context context, int smallIcon, boolean recolorStatusBarIcon, Spanned callsLabel, Spanned messagesLabel) {
		RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.block_notification_layout);

		if(recolorStatusBarIcon) {
			// Uses the title-colored and body-colored caches from getColoredIcon, one for each
			// view.
			contentView.setImageViewBitmap(R.id.notification_icon_title, NotificationUtil.getColoredIcon(context, smallIcon, true).getBitmap()); 
			contentView.setImageViewBitmap(R.id.notification_icon_small, NotificationUtil.getColoredIcon(context, smallIcon, false).getBitmap());
		}
		else {
			contentView.setImageViewResource(R.id.notification_icon_title, smallIcon);
			contentView.setImageViewResource(R.id.notification_icon_small, smallIcon);
		}

		// The counts come from this process's memory. The total under R.id.info comes from the
		// database and is blank when getTotalCount returns -1.
		Spanned textCount = Html.fromHtml("<b>" + blockedTexts + "</b>");    	        
		Spanned callCount = Html.fromHtml("<b>" + blockedCalls + "</b>");

		contentView.setTextViewText(R.id.calls, callsLabel);
		contentView.setTextViewText(R.id.messages, messagesLabel);

		contentView.setTextViewText(R.id.calls_count, callCount);
		contentView.setTextViewText(R.id.messages_count, textCount);
		
		int total = getTotalCount(context);
		contentView.setTextViewText(R.id.info, total == -1 ? "" : String.valueOf(total));
		// Shows the time the view was built, refreshed on each rebuild.
		contentView.setLong(R.id.time, "setTime", System.currentTimeMillis());
		
		return contentView;
	}

	public static RemoteViews v8ContentView(final Context context, int smallIcon, Spanned callsLabel, Spanned messagesLabel) {
		// Must run first. setTextColor takes an int, so a null color field would fail on unboxing.
		extractColors(context);

		// Builds the v9 layout with stock icons, then recolors its text with the extracted colors.
		RemoteViews contentView = v9ContentView(context, smallIcon, false, callsLabel, messagesLabel);

		contentView.setTextColor(R.id.calls_count, notification_title_color); 
		contentView.setTextColor(R.id.messages_count, notification_title_color); 

		contentView.setTextColor(R.id.calls, notification_text_color);  
		contentView.setTextColor(R.id.messages, notification_text_color);  

		contentView.setTextColor(R.id.time, notification_text_color);  
		contentView.setTextColor(R.id.info, notification_text_color);  
		
		return contentView;
	}

	/**
	 * This method will display a notification in the status bar indicating
	 * that a call or message was blocked
	 * 
	 * @param context, the application context
	 * @param isCall, whether a call rather than a message was blocked
	 */
	@SuppressWarnings("deprecation")
	public static void showBlockNotification(final Context context, boolean isCall) {
		
		// Counted before the view is built, so the new block is included.
		if (isCall)
			blockedCalls++;
		else 
			blockedTexts++;
		
		// The PendingIntent to check the blocked history if the user selects this notification
		Intent notificationIntent = new Intent(context, EulaActivity.class);		
		notificationIntent.putExtra("notificationTranID", "route://#/BlockingHistory");
		notificationIntent.putExtra("notificationBlock", true);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Offsets 7 and 8 keep the content and delete PendingIntents apart.
		PendingIntent contentIntent = PendingIntent.getActivity(context, blockNotifId+7, notificationIntent, 0); // cheap way to make sure id is unique
		
		Intent notificationDelIntent = new Intent("com.eldevex.android.notificationDeletedIntent");
		notificationDelIntent.putExtra("notificationTranID", String.valueOf(blockNotifId));        
		PendingIntent deleteIntent = PendingIntent.getBroadcast(context, blockNotifId+8, notificationDelIntent, 0);

		// SDK compatibility
		int build = Build.VERSION.SDK_INT;
        int smallIcon = (build < Build.VERSION_CODES.GINGERBREAD) ? R.drawable.status_bar_icon_color : R.drawable.status_bar_icon;

		// Prep the ticker
		String tickerText = "";

		if(isCall){
			tickerText = context.getResources().getString(R.string.block_notification_call_ticker);			
		}        
		else{
			tickerText = context.getResources().getString(R.string.block_notification_sms_ticker);
		}

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
		.setAutoCancel(true)							
		.setTicker(tickerText)					
		.setSmallIcon(smallIcon)
		.setContentIntent(contentIntent)
		.setDeleteIntent(deleteIntent)
		.setWhen(0);
		
		Notification notification = builder.getNotification();
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

		// Prep the custom view
		Resources res = context.getResources();

		// The "<b>" tag in the string resources is applied through Html.fromHtml,
		// so the view defines no default string and the text is set here.
		Spanned callsLabel = Html.fromHtml(res.getString(R.string.block_notification_call_text));
		Spanned messagesLabel = Html.fromHtml(res.getString(R.string.block_notification_sms_text));

		// Build the view
		if(build < Build.VERSION_CODES.GINGERBREAD) {
			// Below API 9, text colors are read from the platform layout. API 9 and 10 get
			// recolored icons, and later versions use the stock icon.
			notification.contentView = v8ContentView(context, smallIcon, callsLabel, messagesLabel);
		}
		else {
			notification.contentView = v9ContentView(context, smallIcon, build <= Build.VERSION_CODES.GINGERBREAD_MR1, callsLabel, messagesLabel);			
		}

		// Set the info for the views that show in the notification panel.
		mNotificationManager.notify(blockNotifId, notification);
	}

	public static void clearCounts() {
		blockedCalls = 0;
		blockedTexts = 0;    	
	}

	public static void hideBlockNotification(Context context) {
		clearCounts();
		// Clears the counters, so the next block notification starts again at one.
		removeNotification(String.valueOf(blockNotifId), context);
	}

	/**
	 * Utility method to recursively find the text colors used by the Notification normal style.
	 * @param gp The view group to search
	 * @param context The application context
	 * @return True once both colors have been found
	 */
	private static boolean recurseGroup(ViewGroup gp, Context context) {
		// Every child is scanned, even after both colors are found. extractColors ignores the
		// return value.
		int count = gp.getChildCount();

		for(int i=0; i<count; i++) {
			if(gp.getChildAt(i) instanceof TextView) {            	
				TextView text = (TextView)gp.getChildAt(i);
				String szText = text.getText().toString();
				
				if(COLOR_SEARCH_RECURSE_TIP_A.equals(szText)) {
					notification_title_color = text.getTextColors().getDefaultColor();
				}

				if(COLOR_SEARCH_RECURSE_TIP_B.equals(szText)) {
					notification_text_color = text.getTextColors().getDefaultColor();       
				}
			}
			else if(gp.getChildAt(i) instanceof ViewGroup) {            	
				recurseGroup((ViewGroup)gp.getChildAt(i), context);        
			}
		}

		return (notification_text_color != null && notification_title_color != null);
	}
	
	/**
	 * Utility method to extract the default text colors in use by notifications
	 * on the device.
	 * @param context The application context
	 */
	private static void extractColors(Context context) {
		// Runs while the text color is unset. setLatestEventInfo builds the platform's default
		// view with the marker texts, and that view is inflated to read their colors. Any failure
		// sets both colors to black.
		if(notification_text_color == null) {
			try {
				Notification ntf = new Notification();
				ntf.setLatestEventInfo(context, COLOR_SEARCH_RECURSE_TIP_A, COLOR_SEARCH_RECURSE_TIP_B, null);
				
				// Retrieve a default view to search
				LinearLayout group = new LinearLayout(context);
				ViewGroup event = (ViewGroup)ntf.contentView.apply(context, group);
				
				recurseGroup(event, context);

				group.removeAllViews();
			}
			catch(Exception e) {
				notification_text_color = Color.BLACK;
				notification_title_color = Color.BLACK;
			}            
		}
	}
}
