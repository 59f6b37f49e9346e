/*
 * Shows, updates and cancels one ongoing progress notification under
 * Constants.APPLICATION_NOTIFICATION_ID, built from a custom RemoteViews layout with a title, a
 * percentage text and a 0–100 progress bar. showNotification must run first, since it creates the
 * manager and the notification that updateNotification edits in place and reposts; until then
 * updates are dropped.
 */
package com.oppo.wifidirect.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;
import android.widget.RemoteViews;

import com.oppo.wifidirect.Constants;
import com.oppo.wifidirect.R;

public class WifiP2pNotification {

	private Notification mNotification = null;
	private NotificationManager mNm = null;
	private Context mContext;
	private RemoteViews mRemoteViews = null;
	private String mPackageName;
	/**
	 * Last progress pushed to the bar; an equal value is ignored, so starting at 0 skips reposting
	 * the initial empty bar.
	 */
	private int historyProgress = 0;
	private int action;
	private final int SEND_ACTION = 0;
	private final int RECEIVE_ACTION = 1;
	private final String tag = "WifiP2pNotification";
	
	public WifiP2pNotification(Context context,String pkgName, int action){
		mContext = context;
		mPackageName = pkgName;
		this.action = action; 
	}

	private void showNotification(){
		if(mNm == null){
			mNm = (NotificationManager)mContext.getSystemService(
					Context.NOTIFICATION_SERVICE);
		}
		// A new RemoteViews on each call resets the bar to 0 and the text to the sign alone, with
		// no number.
		mRemoteViews = new RemoteViews(mPackageName, R.layout.notification_remote);
		mRemoteViews.setTextViewText(R.id.notification_title, 
				mContext.getResources().getString(R.string.notification_title));
		mRemoteViews.setTextViewText(R.id.notification_progress,
				mContext.getResources().getString(R.string.notification_progress_sign));
		mRemoteViews.setProgressBar(R.id.notification_pb, 100, 0, false);
		mRemoteViews.setImageViewResource(R.id.icon, R.drawable.big_upload);

		Notification.Builder builder = new Notification.Builder(mContext);
		//添加the RemoteViews
		builder.setContent(mRemoteViews);
		//设置小的图标
		builder.setSmallIcon(R.drawable.stat_sys_upload);
		//设置显示的时间
		builder.setWhen(System.currentTimeMillis());
		//设置ticker的流动文字
		builder.setTicker(
				mContext.getResources().getString(R.string.notification_title));

		mNotification = builder.getNotification();
		// Assigning the flag keeps the user from swiping it away; it stays until cancelled by id,
		// as removeNotification does.
		mNotification.flags = Notification.FLAG_ONGOING_EVENT;
		mNm.notify(Constants.APPLICATION_NOTIFICATION_ID, mNotification);
		Log.d(tag, "showNotification()");
	}

	private void removeNotification(){
		// Fetched lazily so cancelling works even if nothing was shown.
		if(mNm == null){
			mNm = (NotificationManager)mContext.getSystemService(
					Context.NOTIFICATION_SERVICE);
		}
		Log.d(tag, "will cancel notification");
		mNm.cancel(Constants.APPLICATION_NOTIFICATION_ID);	
	}

	private void updateNotification(int progress){

		// Skipped when the value is unchanged or before showNotification has built the
		// notification and manager.
		if(historyProgress == progress || mNotification == null
				|| mNm == null){
			return;
		}
		// For progress 42 the text becomes "42" followed by the sign string.
		mNotification.contentView.setTextViewText(R.id.notification_progress, 
				progress + mContext.getResources().getString(
						R.string.notification_progress_sign));
		mNotification.contentView.setProgressBar(R.id.notification_pb,
				100, progress, false);
		historyProgress = progress;
		// Reposting under the same id replaces the shown notification rather than adding another.
		mNm.notify(Constants.APPLICATION_NOTIFICATION_ID, mNotification);
	}
}
