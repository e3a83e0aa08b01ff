/*
 * Renders one chat-list row for a text, media, sticker, location, deleted, presence or invite
 * message, and handles taps on it: playing voice clips, opening images and files, starting or
 * retrying uploads and downloads, and showing an options dialog. After inflation, onFinishInflate
 * builds a ViewHolder of the row's child views and stores it as the tag. Each bind method then
 * resets and refills those views every time the row is reused. Static state is shared by all rows:
 * the loaders, one voice player and the packet id it is playing, and a map from progress bars to
 * packet ids that a polling task reads to show upload and download progress.
 * startUpDownProgressThread must run before the first incoming or outgoing bind, because those
 * binds put entries into the map it creates.
 */
package com.norvaro.pica.views;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norvaro.pica.R;
import com.norvaro.pica.app.AndroidUtility;
import com.norvaro.pica.app.DatabaseUtils;
import com.norvaro.pica.app.DebugConfig;
import com.norvaro.pica.app.ImApp;
import com.norvaro.pica.app.im.provider.Imps;
import com.norvaro.pica.drawable.GifAnimationDrawable;
import com.norvaro.pica.global.GlobalConstrants;
import com.norvaro.pica.global.GlobalFunc;
import com.norvaro.pica.manager.ChatManager;
import com.norvaro.pica.ui.ChatRoomActivity;
import com.norvaro.pica.ui.MapActivity;
import com.norvaro.pica.ui.ShowImageActivity;
import com.norvaro.pica.ui.event.StudentEventGroupProfileActivity;
import com.norvaro.pica.util.BitmapUtil;
import com.norvaro.pica.util.PicaApiUtility;
import com.norvaro.pica.util.ProgressValue;
import com.norvaro.pica.util.SampleImageBackgroundLoader;
import com.norvaro.pica.util.StickerBitmapBackgroundLoader;
import com.norvaro.pica.util.StickerGifBackgroundLoader;
import com.norvaro.pica.util.sticker.SmileyParser;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The view for one message.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class MessageView extends LinearLayout
{
	static final int CONFIRM_DOWN_LOAD = 1;
	static final int CONFIRM_UP_LOAD = 0;

	/**
	 * Application singleton, fetched once in onFinishInflate and shared by all rows for theme
	 * colors, drawables and the upload and download registries.
	 */
	static ImApp mApp;
	static SmileyParser smileyParser;

	/**
	 * Created by the first constructor call and then shared by every row; showSticker uses it for
	 * still sticker bitmaps.
	 */
	public static StickerBitmapBackgroundLoader mStickerBitmapBackgroundLoader = null;
	/**
	 * Shared loader that fills image thumbnails from a local thumb path; created once by the first
	 * constructor call.
	 */
	public static SampleImageBackgroundLoader mSampleImageBackgroundLoader = null;

	private static final DateFormat MESSAGE_TIME_FORMAT =
	SimpleDateFormat.getTimeInstance(DateFormat.SHORT); //'This is for Message Time'
	private static final DateFormat MESSAGE_DATE_FORMAT =
	SimpleDateFormat.getDateInstance(DateFormat.LONG); //'This is for Message Date'

	/**
	 * Cache from a member address to its group nickname, shared by all rows and all chats and
	 * keyed only by address. getGroupMemberNickName fills it only when a nickname is found, so a
	 * miss is queried again every time.
	 */
	static HashMap<String, String> mGroupMemberNickNameList = null;

	DisplayImageOptions options;
	static Animation animationAppear = null;

	int sticker_height = 0;

	//'This is for playing voice chat'
	static int mVoiceProgress = 0;
	/**
	 * Packet id of the voice clip the shared player is playing, or null when none is playing; each
	 * row compares it with its own packet id to decide whether to show the stop icon and live
	 * progress.
	 */
	public static String mPlayingVoicePacketId = null;
	/**
	 * Duration in milliseconds of the clip in mVoicePlayer, read right after playback starts;
	 * ShowAudioProgress divides by it.
	 */
	static int mVoiceLength = 0;
	/**
	 * One player for all rows, so starting a clip on one row stops any other. The click handler in
	 * showAudio releases it and sets it to null before each new clip.
	 */
	public static MediaPlayer mVoicePlayer = null;
	/**
	 * The single live progress task for voice playback; when a new clip starts, the old task is
	 * cancelled and a new one replaces it.
	 */
	static MessageView.ShowAudioProgress mShowAudioProgress = null;
	/**
	 * Polling task for the upload and download bars; startUpDownProgressThread replaces it and
	 * stopUpDownProgressThread halts it.
	 */
	static MessageView.ShowUpDownProgress mShowUpDownProgress = null;
	/**
	 * Maps each row's upload/download bar to the packet id it shows. Because the bar is the key,
	 * binding a recycled row to a new message overwrites its old entry instead of adding one. It
	 * is a synchronized map because the polling task reads it off the UI thread.
	 */
	static Map<ProgressBar, String> mUpDownProgressViews = null;

	/**
	 * Pixel size of the longer side of an image thumbnail, and of both sides when the dimensions
	 * are unknown; read from resources once and shared.
	 */
	public static int image_height = 0;

	private Context mContext;
	/**
	 * Set only when the host is a chat room; downloads, playback, the options menu and the map
	 * view do nothing while it is null.
	 */
	private ChatRoomActivity mActivity;

	/**
	 * Set only when the host is a group profile; its chat id is used for nickname lookups.
	 */
	private StudentEventGroupProfileActivity mSgroupProfActivity;

	/**
	 * Text last put into the message bubble: the body for plain text, "location" for a location,
	 * and empty for media and stickers. bindIncomingMessage hides the bubble when it is empty.
	 */
	private CharSequence lastMessage = null;

	/**
	 * True once onFinishInflate finds a theme color for own messages; while it is false, most
	 * theme lookups are skipped and the default resources are used.
	 */
	private boolean isThemeApplied = false;

	/**
	 * Holder of this row's child views; every bind reloads it from the tag.
	 */
	private MessageView.ViewHolder mHolder = null;

	/**
	 * Per-row player that showThumbnail uses for audio; the previous player is released before a
	 * new one is made.
	 */
	private MediaPlayer mMediaPlayer = null;

	/**
	 * Outgoing status: DELIVERED shows the seen label, NEUTRAL shows the not-sent label, and
	 * UNDELIVERED hides the label.
	 */
	public enum DeliveryState
	{NEUTRAL, DELIVERED, UNDELIVERED}

	//'This one is a constructor'
	public MessageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// Initialised here, before any bind calls SmileyParser.getInstance() for text messages.
		SmileyParser.init(context);
		mContext = context;
		// A chat room or a group profile hosts it; any other host (the Pica star messages) has neither.
		if (context instanceof StudentEventGroupProfileActivity) {
			mActivity = null;
			mSgroupProfActivity = (StudentEventGroupProfileActivity) context;
		} else if (context instanceof ChatRoomActivity) {
			mActivity = (ChatRoomActivity)context;
			mSgroupProfActivity = null;
		}

		// The first row creates each static member below, and every later row reuses it.
		if (mGroupMemberNickNameList == null)
			mGroupMemberNickNameList = new HashMap<String, String>();

		if (mStickerBitmapBackgroundLoader == null)
			mStickerBitmapBackgroundLoader = new StickerBitmapBackgroundLoader(context);

		if (mSampleImageBackgroundLoader == null)
			mSampleImageBackgroundLoader = new SampleImageBackgroundLoader(context);

		if (image_height == 0)
			image_height = mContext.getResources().getDimensionPixelSize(R.dimen.chat_image_height);

		if (animationAppear == null)
			animationAppear = AnimationUtils.loadAnimation(mContext, R.anim.view_appear_alpha);

		if (mVoicePlayer == null)
			mVoicePlayer = new MediaPlayer();

		if (mShowUpDownProgress == null)
		{
			mShowUpDownProgress = new MessageView.ShowUpDownProgress();
		}
	}

	/**
	 * Replaces the polling task with a fresh one. The old task gets its stop flag unless it is
	 * both cancelled and already stopped, so the previous loop ends after its current pass. The
	 * map is created on first use and kept across restarts. Call this before binding upload or
	 * download rows, because the bind methods write into the map.
	 */
	public static void startUpDownProgressThread()
	{
		if (mShowUpDownProgress != null && !(mShowUpDownProgress.isCancelled()
		&& mShowUpDownProgress.isStopped()))
			mShowUpDownProgress.setStop(true);

		if (mUpDownProgressViews == null)
			mUpDownProgressViews = Collections.synchronizedMap(new HashMap<ProgressBar, String>());
		mShowUpDownProgress = new MessageView.ShowUpDownProgress();
		mShowUpDownProgress.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); // it loops while the room is open, so not on the serial executor the app's other tasks share
	}

	/**
	 * Only sets the stop flag; the loop sees it after its current 500 ms sleep.
	 */
	public static void stopUpDownProgressThread()
	{
		if (mShowUpDownProgress != null)
			mShowUpDownProgress.setStop(true);
	}

	@SuppressLint("NewApi") @Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();

		// A row that already has a holder keeps its views and theme unchanged; only a fresh
		// inflation builds the holder and applies the theme.
		mHolder = (MessageView.ViewHolder) getTag();
		if (mApp == null)
			mApp = ImApp.getInstance();

		if (mHolder == null)
		{
			// ViewHolder looks up its child views in its field initialisers, so it can only be
			// built after inflation, which is why it is built here and not in the constructor.
			mHolder = new MessageView.ViewHolder();

			// Stored as the tag so every bind method can fetch it with getTag().
			setTag(mHolder);

			// Text view of the date header, styled the same way as the per-message timestamp.
			TextView timeStamp = (TextView) mHolder.mDateLayout.findViewById(R.id.txtContent);

			ColorStateList cs;

			// An own-message font color is taken as the sign that a theme is active; the remaining
			// theme lookups run only when it is found.
			cs = mApp.getThemeColorStateList("thm_chatroom_my_message_font_color", true);
			if (cs != null)
				isThemeApplied = true;
			if (isThemeApplied)
			{
				cs = mApp.getThemeColorStateList("thm_chatroom_message_time_font_color", true);
				if (cs != null)
				{
					timeStamp.setTextColor(cs.getDefaultColor());
					mHolder.mTextViewForTimestamp.setTextColor(cs.getDefaultColor());
				}

				cs = mApp.getThemeColorStateList("thm_chatroom_profile_image_border_color", true);
				if (cs != null)
					mHolder.mProfileImg.setBorderColor(cs.getDefaultColor());

				Drawable drawable;
				drawable = mApp.getDrawable("thm_chatroom_timestamp_bg", false);
				if (drawable != null)
				{
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
						timeStamp.setBackground(drawable);
					else
						timeStamp.setBackgroundDrawable(drawable);
				}

				drawable = mApp.getDrawable("thm_chatroom_timestamp_bg", false);
				if (drawable != null)
				{
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
						mHolder.mTimeStampLayout.setBackground(drawable);
					else
						mHolder.mTimeStampLayout.setBackgroundDrawable(drawable);
				}

				drawable = mApp.getDrawable("thm_chatroom_clock_icon", true);
				if (drawable != null)
					mHolder.mImgClockForTimestamp.setImageDrawable(drawable);
			}
		}
	}

	/**
	 * Links in the message text: URLSpans added by Linkify, or taken from the HTML body, during
	 * the last bind.
	 */
	public URLSpan[] getMessageLinks()
	{
		return mHolder.mTextViewForMessages.getUrls();
	}

	/**
	 * Returns what the last bind put in the bubble; see lastMessage for the possible values.
	 */
	public String getLastMessage()
	{
		return lastMessage.toString();
	}

	/**
	 * Looks in the shared cache first. On a miss it queries the group-members provider under the
	 * current chat id for a row whose username equals the contact. It uses the chat room's chat id
	 * when the host is a chat room, otherwise the group profile's. A non-null nickname is cached.
	 * Returns null when there is no row or no nickname. The query runs on the calling thread,
	 * which is the UI thread when a bind calls it.
	 */
	public String getGroupMemberNickName(String contact)
	{
		String nickName = null;
		nickName = mGroupMemberNickNameList.get(contact);
		if (nickName != null)
			return nickName;

		Uri mUri;
		if (mActivity != null)
			mUri = ContentUris.withAppendedId(Imps.GroupMembers.CONTENT_URI, mActivity.getChatId());
		else
			mUri = ContentUris.withAppendedId(Imps.GroupMembers.CONTENT_URI, mSgroupProfActivity.getChatId());

		// Only the nickname column is read, and the first matching row wins.
		Cursor memberCursor = mContext.getContentResolver().query(mUri,
		new String[]{"nickname", "username", "type"}, "username=?",
		new String[]{contact}, null);

		if (memberCursor != null && memberCursor.moveToFirst())
		{
			nickName = memberCursor.getString(memberCursor
			.getColumnIndex("nickname"));

			if (!mGroupMemberNickNameList.containsKey(contact) && nickName != null)
				mGroupMemberNickNameList.put(contact, nickName);

			// The cursor is closed on both the found and the not-found path.
			memberCursor.close();
		}
		else if (memberCursor != null)
			memberCursor.close();

		return nickName;
	}

	/**
	 * Hands the download to the chat room; other hosts ignore it. From showFile the mimeType here
	 * is the one-character item type, not a full mime type.
	 */
	public void downloadFile(String mimeType, String body, String packetId, String to, String nickName, String thumbnailPath)
	{
		if (mActivity != null)
			mActivity.handleDownload(packetId, body, mimeType, to, nickName, thumbnailPath);
	}

	protected void onClickFile(String mimeType, String body, int id, String packetId)
	{
		if (mimeType.equals("0"))
		{

		}
		if (mimeType.equals("1"))
		{

		}
		if (mimeType.equals("2"))
		{

		}
		if (mimeType.equals("3"))
		{

		}
	}

	/**
	 * Opens a tapped media item only when its download has finished and the row is in a chat room.
	 * Images, and any body with a URI scheme, go straight to showThumbnail. A bare file path is
	 * first passed to the media scanner so the viewer receives a content Uri.
	 */
	protected void onClickMediaIcon(final String mimeType, final String body, boolean isDownloaded)
	{
		if (isDownloaded && mActivity != null)
		{
			if (mimeType.startsWith("image"))
				showThumbnail(mimeType, body);
			else
			{
				Uri mediaUri = Uri.parse(body);
				if (mediaUri.getScheme() != null)
				{
					showThumbnail(mimeType, body);
				}
				else
				{
					File mFile = new File(mediaUri.getPath());
					// Created on the calling UI thread. The scan callback arrives on another
					// thread and posts back through this handler, so showThumbnail touches views
					// on the UI thread.
					final Handler handler = new Handler();

					MediaScannerConnection.scanFile(getContext(),
					new String[]{mFile.toString()}, null,
					new MediaScannerConnection.OnScanCompletedListener()
					{
						@Override
						public void onScanCompleted(String path, final Uri uri)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									// A failed scan yields a null Uri, and then nothing is opened.
									if (uri != null)
										showThumbnail(mimeType, uri.toString());
								}
							});
						}
					});
				}
			}
		}
	}

	/**
	 * Audio (by mime type, or a file ending in amr) plays in the row's own player. Images open in
	 * ShowImageActivity with the path and the chat id. Anything else goes to a system ACTION_VIEW
	 * intent. If audio setup throws IOException, control falls through to the intent path, so
	 * another app may still be offered the file. Opening an image reads mActivity, so it needs a
	 * chat-room host.
	 */
	protected void showThumbnail(String mimeType, String body)
	{
		if (mimeType.startsWith("audio") || body.endsWith("amr"))
		{
			if (mMediaPlayer != null)
				mMediaPlayer.release();

			try
			{
				mMediaPlayer = new MediaPlayer();
				mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mMediaPlayer.setDataSource(body);
				mMediaPlayer.prepare();
				mMediaPlayer.start();
				// Returning here skips the viewer intent below once playback has started.
				return;
			}
			catch (IOException e)
			{
				DebugConfig.error("GB.ImApp", "error playing audio: " + body, e);
			}
		}
		if (mimeType.startsWith("image/"))
		{
			Intent intent = new Intent(mActivity, ShowImageActivity.class);
			intent.putExtra("filePath", body);
			intent.putExtra("chatId", mActivity.getChatId());
			mActivity.startActivity(intent);
		}
		else
		{
			try
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK);
				if (mimeType != null)
					intent.setDataAndType(Uri.parse(body), mimeType);
				// Checked first so that a missing handler shows a toast instead of throwing
				// ActivityNotFoundException.
				if (isIntentAvailable(mContext, intent))
					mContext.startActivity(intent);
				else
					GlobalFunc.showToast(getContext(),
					R.string.there_is_no_viewer_available_for_this_file_format, true);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				GlobalFunc.showToast(getContext(),
				R.string.there_is_no_viewer_available_for_this_file_format, true);
			}
		}
	}

	/**
	 * True when at least one activity matches the intent under MATCH_DEFAULT_ONLY, the filter that
	 * startActivity applies to implicit intents.
	 */
	public static boolean isIntentAvailable(Context context, Intent intent)
	{
		final PackageManager packageManager = context.getPackageManager();
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
		PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}

	/**
	 * Fills the row for a message from someone else. Any widget whose visibility or listeners a
	 * previous message may have changed is reset first, because the row is reused. A non-null
	 * mimeType means a file message and selects the image, video or audio layout. Otherwise the
	 * body is tried in order as a file link, a sticker, a location and finally plain text, and the
	 * first match wins. The timestamp comes last, followed by the date header when showDate is
	 * set.
	 */
	public void bindIncomingMessage(int id, String username, String nickname,
	String mimeType, String body, Date date, boolean isScrolling, boolean isGroupChat,
	String packetId, boolean showDate, DeliveryState deliveryState, String myAddress,
	int width, int height, String thumb_path, int error_status)
	{
		mHolder = (MessageView.ViewHolder) getTag();
		mHolder.mMessageLayout.setVisibility(VISIBLE);
		mHolder.mTxtDelivery.setVisibility(View.GONE);
		mHolder.mAudioClickingArea.setVisibility(View.GONE);
		mHolder.mMediaDownload.setVisibility(View.GONE);
		mHolder.mProgressUploadOrDownload.setVisibility(View.GONE);
		mHolder.mMaskView.setVisibility(View.GONE);
		mHolder.mMediaDownloadCancel.setVisibility(View.GONE);
		mHolder.mFromName.setVisibility(View.GONE);
		mHolder.resetOnClickListenerMediaThumbnail();
		// Ties this row's progress bar to the packet so the polling task updates it; a recycled
		// row replaces its previous packet id.
		mUpDownProgressViews.put(mHolder.mProgressUploadOrDownload, packetId);

		ColorStateList cs;
		if (isThemeApplied)
			cs = mApp.getThemeColorStateList("thm_chatroom_other_message_font_color", true);
		else
			cs = null;
		if (cs != null)
		{
			mHolder.mTextViewForMessages.setTextColor(cs);
			mHolder.mAudioTime.setTextColor(cs);
		}
		else
			mHolder.mTextViewForMessages.setTextColor(Color.BLACK);

		// true marks the message as incoming, so the sender's avatar is loaded rather than the
		// user's own photo.
		showAvatar(username, true);

		if (mimeType != null) // file message
		{
			lastMessage = "";
			mHolder.mMediaThumbnail.setVisibility(View.VISIBLE);

			if (mimeType.startsWith("image/"))
			{
				if (thumb_path == null)
				{
					// Unknown dimensions mean no thumbnail has been fetched yet. The registry
					// check ensures only one download is requested per packet.
					if (width == 0 || height == 0)
					{
						if (!ImApp.getInstance().containDownloadThumbnail(packetId))
							ImApp.getInstance().downloadThumbnail(packetId, body, myAddress);
					}

					if (width > 0 && height > 0)
					{
						FrameLayout.LayoutParams ll = (FrameLayout.LayoutParams) mHolder.mMediaThumbnail.getLayoutParams();

						// Scales the longer side to image_height and keeps the aspect ratio. With
						// image_height 300, an 800x600 image gives 300x225 and a 600x800 image
						// gives 225x300. Integer division truncates.
						if (width > height)
						{
							ll.width = image_height;
							ll.height = ll.width * height / width;
						}
						else
						{
							ll.height = image_height;
							ll.width = ll.height * width / height;
						}

						mHolder.mMediaThumbnail.setLayoutParams(ll);
					}
					else if (width == -1)
					{
						FrameLayout.LayoutParams ll = (FrameLayout.LayoutParams) mHolder.mMediaThumbnail.getLayoutParams();
						ll.width = image_height;
						ll.height = image_height;
						mHolder.mMediaThumbnail.setLayoutParams(ll);
						mHolder.mMediaThumbnail.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					}
					else if (width == 0 || height == 0)
					{
						FrameLayout.LayoutParams ll = (FrameLayout.LayoutParams) mHolder.mMediaThumbnail.getLayoutParams();
						ll.width = image_height;
						ll.height = image_height;
						mHolder.mMediaThumbnail.setLayoutParams(ll);
					}

					Drawable drawable = mApp.getThemeDrawable("thm_chatroom_image_bubble_other_bg", true);
					if (drawable != null)
					{
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
							mHolder.mMediaThumbnail.setBackground(drawable);
						else
							mHolder.mMediaThumbnail.setBackgroundDrawable(drawable);
					}
					else
						mHolder.mMediaThumbnail.setBackgroundResource(R.drawable.chat_from_img_bg);

					// Cleared so a recycled row does not show the previous message's image.
					mHolder.mMediaThumbnail.setImageDrawable(null);
				}
				else
				{
					FrameLayout.LayoutParams ll = (FrameLayout.LayoutParams) mHolder.mMediaThumbnail.getLayoutParams();
					// With a local thumbnail, the stored width and height are used as pixel sizes
					// without any scaling.
					ll.width = width;
					ll.height = height;
					mHolder.mMediaThumbnail.setLayoutParams(ll);

					Drawable drawable = mApp.getThemeDrawable("thm_chatroom_image_bubble_other_bg", true);
					if (drawable != null)
					{
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
							mHolder.mMediaThumbnail.setBackground(drawable);
						else
							mHolder.mMediaThumbnail.setBackgroundDrawable(drawable);
					}
					else
						mHolder.mMediaThumbnail.setBackgroundResource(R.drawable.chat_from_img_bg);

					mHolder.mMediaThumbnail.setImageDrawable(null);
					// Loads the thumbnail from thumb_path into the view off the UI thread.
					mSampleImageBackgroundLoader.loadBitmap(thumb_path, mHolder.mMediaThumbnail, null, true);
				}
			}
			else if (mimeType.startsWith("video/"))
			{
				FrameLayout.LayoutParams ll = (FrameLayout.LayoutParams) mHolder.mMediaThumbnail.getLayoutParams();
				// Videos get a fixed 70x60 dp box showing the video icon.
				ll.width = AndroidUtility.dp(70);
				ll.height = AndroidUtility.dp(60);
				mHolder.mMediaThumbnail.setLayoutParams(ll);

				mHolder.mMediaThumbnail.setImageResource(R.drawable.chat_video_icon);

				Drawable drawable = mApp.getDrawable("thm_chatroom_message_bubble_other_bg", false);
				if (drawable != null)
				{
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
						mHolder.mMediaThumbnail.setBackground(drawable);
					else
						mHolder.mMediaThumbnail.setBackgroundDrawable(drawable);
				}
				else
				{
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
						mHolder.mMediaThumbnail.setBackground(mContext.
						getResources().getDrawable(R.drawable.chat_from_item_bg));
					else
						mHolder.mMediaThumbnail.setBackgroundDrawable(mContext.
						getResources().getDrawable(R.drawable.chat_from_item_bg));
				}
			}
			else if (mimeType.startsWith("audio"))
			{
				// Audio uses the clicking area instead of the thumbnail, so the thumbnail click
				// listener further down is not set.
				mHolder.mMediaThumbnail.setVisibility(View.GONE);
				mHolder.mAudioClickingArea.setVisibility(View.VISIBLE);
				mHolder.mAudioClickingArea.setOnLongClickListener(
				new View.OnLongClickListener()
				{
					@Override
					public boolean onLongClick(View v)
					{
						showMessageOptionMenu(mimeType, id, packetId, body, thumb_path, true);
						return true;
					}
				});

				// For audio messages the width argument carries the clip length in seconds; see
				// showAudio.
				showAudio(mHolder, packetId, body, width, true);
			}

			if (mHolder.mMediaThumbnail.getVisibility() == View.VISIBLE)
			{
				Boolean downloaded;

				// A running download means the file is not on the device yet, so a tap opens it
				// only when no download thread remains for the packet.
				if (mApp.containDownloadThread(packetId))
					downloaded = false;
				else
					downloaded = true;
				mHolder.setOnClickListenerMediaThumbnail(mimeType, body, downloaded);
			}

			// Clears the sticker tag so that a sticker bound to this row later is loaded again.
			mHolder.mMediaThumbnail.setTag(null);
		}
		else // text message
		{
			mHolder.mTxtDelivery.setVisibility(View.GONE);
			mHolder.mMediaThumbnail.setVisibility(View.GONE);

			Drawable drawable = mApp.getDrawable("thm_chatroom_message_bubble_other_bg", false);
			if (drawable != null)
			{
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
					mHolder.mLayoutForMessages.setBackground(drawable);
				else
					mHolder.mLayoutForMessages.setBackgroundDrawable(drawable);
			}
			else
			{
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
					mHolder.mLayoutForMessages.setBackground(mContext.
					getResources().getDrawable(R.drawable.chat_from_item_bg));
				else
					mHolder.mLayoutForMessages.setBackgroundDrawable(mContext.
					getResources().getDrawable(R.drawable.chat_from_item_bg));
			}

			// Order matters: a file link is tested before sticker and location parsing, and plain
			// text is the fallback.
			if (showFile(username, body, true, id, packetId, myAddress, nickname ,thumb_path, width, height))
			{
				mHolder.mLayoutForMessages.setVisibility(View.GONE);
				lastMessage = "";
				mHolder.mMediaThumbnail.setTag(null);
			}
			else if (showSticker(mHolder, body, true, packetId, width, height, isScrolling))
			{
				lastMessage = "";
				mHolder.mLayoutForMessages.setVisibility(View.GONE);
				mHolder.mMediaThumbnail.setTag(null);
			}
			else if (showLocation(body, nickname, username))
			{
				lastMessage = "location";

				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
					mHolder.mLayoutForMessages.setBackground(mContext.
					getResources().getDrawable(R.drawable.chat_room_msg_location_receive_bg));
				else
					mHolder.mLayoutForMessages.setBackgroundDrawable(mContext.
					getResources().getDrawable(R.drawable.chat_room_msg_location_receive_bg));

				mHolder.mMediaThumbnail.setTag(null);
			}
			else
			{
				lastMessage = body;

				// Bodies from usernames starting with "pls" are rendered as HTML; their anchors
				// are made clickable after this branch.
				if (username.startsWith("pls")) //Pica star message
				{
					mHolder.mTextViewForMessages.setText(Html.fromHtml(body));
				}
				else // Pica user message
				{
					SpannableString spannablecontent;
					// error_status 1 adds a pen icon at the end: three placeholder characters are
					// appended after a space and then replaced by an ImageSpan. For body "hi" the
					// string is "hi abc" (length 6), and the span covers indexes 3 to 6, the
					// "abc".
					if (error_status == 1)
					{
						spannablecontent = new SpannableString(
						SmileyParser.getInstance().addSmileySpans(lastMessage + " abc"));

						Drawable d = getResources().getDrawable(R.drawable.ic_pen_left);
						d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
						ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);
						spannablecontent.setSpan(span, spannablecontent.length() - 3,
						spannablecontent.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					else
						spannablecontent = new SpannableString(
						SmileyParser.getInstance().addSmileySpans(lastMessage));

					mHolder.mLayoutForMessages.setVisibility(View.VISIBLE);
					mHolder.mTextViewForMessages.setText(spannablecontent);
				}

				mHolder.mMediaThumbnail.setTag(null);
				mHolder.mLayoutForMessages.setOnLongClickListener(
				new View.OnLongClickListener()
				{
					@Override
					public boolean onLongClick(View v)
					{
						showMessageOptionMenu(mimeType, id, packetId, body, thumb_path, true);
						return false;
					}
				});

				if (isGroupChat)
				{
					if (nickname != null)
					{
						String[] temp;
						// The sender is the last '/' segment of the nickname; "room@host/alice"
						// gives "alice". Its group nickname is then looked up as alice@ plus the
						// server domain, and the raw segment is shown if none is found.
						temp = nickname.split("/");
						String mNickName = temp[temp.length - 1];

						mHolder.mFromName.setVisibility(View.VISIBLE);

						String tmp = null;
						tmp = getGroupMemberNickName(mNickName + "@" + GlobalConstrants.server_domain);
						if (tmp != null)
							mNickName = tmp;
						mHolder.mFromName.setText(mNickName);

						if (isThemeApplied)
						{
							ColorStateList cs1 = mApp.getThemeColorStateList("thm_chatroom_other_nickname_font_color", true);
							if (cs1 != null)
								mHolder.mFromName.setTextColor(cs1);
						}
					}
					else
						mHolder.mFromName.setText("");
				}
			}
		}

		// Media, stickers and file links leave lastMessage empty and so hide the bubble; location
		// and text keep it visible.
		if (lastMessage == null || lastMessage.length() == 0)
			mHolder.mLayoutForMessages.setVisibility(View.GONE);
		else
		{
			mHolder.mLayoutForMessages.setVisibility(View.VISIBLE);
			// HTML anchors need LinkMovementMethod to respond to taps. Other text has its web
			// addresses, e-mail addresses, phone numbers and map addresses turned into links by
			// Linkify.ALL.
			if (username != null && username.startsWith("pls"))
				mHolder.mTextViewForMessages.setMovementMethod(LinkMovementMethod.getInstance());
			else
				Linkify.addLinks(mHolder.mTextViewForMessages, Linkify.ALL);
		}

		if (date != null)
			mHolder.mTextViewForTimestamp.setText(MESSAGE_TIME_FORMAT.format(date));
		else
			mHolder.mTextViewForTimestamp.setText("");

		// The date header uses the long date format and expects date to be set whenever showDate
		// is true.
		if (showDate)
		{
			mHolder.mDateLayout.setVisibility(VISIBLE);
			TextView timeStamp = (TextView) mHolder.mDateLayout.findViewById(R.id.txtContent);
			timeStamp.setText(MESSAGE_DATE_FORMAT.format(date));
		}
		else
		{
			mHolder.mDateLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Fills the row for a message the user sent. For media, the body stores its upload state as a
	 * prefix before the local path. "will_upload_" (12 characters) starts an upload, "uploading_"
	 * (10) shows progress and a cancel button, "upload_failed_" (14) offers a retry, and a body
	 * with no prefix counts as sent. The thumbnail click opens the path after the prefix. Text
	 * bodies are tried as a sticker, then a location, then plain text; file links are not parsed
	 * for outgoing text.
	 */
	public void bindOutgoingMessage(final int id, String address, String mimeType, final String body,
	Date date, boolean isScrolling, DeliveryState delivery, final String packetId,
	boolean showDate, String myAddress, boolean isGroupChat, int width, int height,
	String thumb_path, int error_status)
	{
		mHolder = (MessageView.ViewHolder) getTag();

		mHolder.mMessageLayout.setVisibility(VISIBLE);
		mHolder.mProgressUploadOrDownload.setVisibility(View.GONE);
		mHolder.mMediaDownload.setVisibility(View.GONE);
		mHolder.mMediaDownloadCancel.setVisibility(View.GONE);
		mHolder.mLayoutForMessages.setVisibility(View.VISIBLE);
		mHolder.mAudioClickingArea.setVisibility(View.GONE);
		mHolder.mMaskView.setVisibility(View.GONE);

		// Same progress-bar registration as for incoming rows.
		mUpDownProgressViews.put(mHolder.mProgressUploadOrDownload, packetId);

		mHolder.resetOnClickListenerMediaThumbnail();

		ColorStateList cs;
		if (isThemeApplied)
			cs = ImApp.getInstance().getThemeColorStateList("thm_chatroom_my_message_font_color", true);
		else
			cs = null;
		if (cs != null)
		{
			mHolder.mTextViewForMessages.setTextColor(cs);
			mHolder.mAudioTime.setTextColor(cs);
		}
		else
			mHolder.mTextViewForMessages.setTextColor(Color.BLACK);

		showAvatar(address, false);

		if (delivery == DeliveryState.DELIVERED)
		{
			mHolder.mTxtDelivery.setVisibility(View.VISIBLE);
			mHolder.mTxtDelivery.setText(mContext.getString(R.string.seen));
		}
		else if (delivery == DeliveryState.NEUTRAL)
		{
			mHolder.mTxtDelivery.setVisibility(View.VISIBLE);
			mHolder.mTxtDelivery.setText(mContext.getString(R.string.not_sent));
		}
		else
			mHolder.mTxtDelivery.setVisibility(View.GONE);

		if (mimeType != null) // file message
		{
			lastMessage = "";

			Uri mediaUri;

			// "will_upload_/sdcard/a.jpg" yields the path "/sdcard/a.jpg".
			if (body.startsWith("will_upload_"))
			{
				mediaUri = Uri.parse(body.substring(12));
				// Starts only when no upload thread exists for this packet, so rebinding the row
				// while scrolling does not send the file twice. doUpload rewrites the stored body
				// to the uploading or failed prefix.
				if (!ImApp.getInstance().containUploadThread(packetId))
				{
					try
					{
						doUpload(body.substring(12), thumb_path, packetId, mimeType);
						mHolder.mProgressUploadOrDownload.setProgress(0);
					}
					catch (Exception e)
					{
						e.printStackTrace();
						// An exception while starting marks the message as failed, so the next
						// bind shows the retry button.
						Imps.updateMessageBody(mContext.getContentResolver(), packetId, "upload_failed_" + body.substring(12));
					}
				}

				// Audio shows no progress widgets, only the not-sent label, while the upload is
				// pending.
				if (mimeType.startsWith("audio"))
				{
					mHolder.mTxtDelivery.setVisibility(View.VISIBLE);
					mHolder.mTxtDelivery.setText(mContext.getString(R.string.not_sent));
				}
				else
					mHolder.mTxtDelivery.setVisibility(View.GONE);
			}
			else if (body.startsWith("uploading_"))
			{
				// Progress is known only while the upload registry holds this packet; without it
				// the row shows just the media.
				ProgressValue pv = ImApp.getInstance().getUploadProgress(packetId);
				if (pv != null)
				{
					if (!mimeType.startsWith("audio"))
					{
						mHolder.mProgressUploadOrDownload.setVisibility(View.VISIBLE);
						mHolder.mMaskView.setVisibility(View.VISIBLE);
						mHolder.mTxtDelivery.setVisibility(View.GONE);
						mHolder.mMediaDownloadCancel.setVisibility(View.VISIBLE);
						mHolder.mMediaDownloadCancel.setOnClickListener(
						new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								if (mActivity != null)
								{
									// Cancel acts only while the upload is still running; it then
									// hides the bar and shows the download button.
									if (ImApp.getInstance().containUploadThread(packetId))
									{
										ImApp.getInstance().deleteUploadHandler(packetId);
										mHolder.mMediaDownloadCancel.setVisibility(View.GONE);
										mHolder.mMediaDownload.setVisibility(View.VISIBLE);
										mHolder.mProgressUploadOrDownload.setVisibility(View.GONE);
									}
								}
							}
						});
					}
					else
					{
						mHolder.mTxtDelivery.setVisibility(View.VISIBLE);
						mHolder.mTxtDelivery.setText(mContext.getString(R.string.not_sent));
					}

					// The mask covers exactly the thumbnail: the stored size for images, the fixed
					// 70x60 dp box for videos.
					FrameLayout.LayoutParams ll = (FrameLayout.LayoutParams) mHolder.mMaskView.getLayoutParams();
					if (mimeType.startsWith("image"))
					{
						ll.width = width;
						ll.height = height;
						mHolder.mMaskView.setLayoutParams(ll);
					}
					else if (mimeType.startsWith("video"))
					{
						ll.width = AndroidUtility.dp(70);
						ll.height = AndroidUtility.dp(60);
						mHolder.mMaskView.setLayoutParams(ll);
					}
				}
				// "uploading_" is 10 characters, so the path starts at index 10.
				mediaUri = Uri.parse(body.substring(10));
			}
			else if (body.startsWith("upload_failed_"))
			{
				// "upload_failed_" is 14 characters, so the path starts at index 14.
				mediaUri = Uri.parse(body.substring(14));
				
				if (!mimeType.startsWith("audio"))
				{
					mHolder.mTxtDelivery.setVisibility(View.VISIBLE);
					mHolder.mTxtDelivery.setText(mContext.getString(R.string.not_sent));
					mHolder.mMediaDownload.setVisibility(View.VISIBLE);
					// Retry restarts the upload from the stored path and switches to the cancel
					// button with an empty bar.
					mHolder.mMediaDownload.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View arg0)
						{
							if (mActivity != null)
							{
								try
								{
									doUpload(body.substring(14), thumb_path, packetId, mimeType);

									mHolder.mMediaDownload.setVisibility(View.GONE);
									mHolder.mMediaDownloadCancel.setVisibility(View.VISIBLE);
									mHolder.mProgressUploadOrDownload.setProgress(0);
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
							}
						}
					});
					mHolder.mMaskView.setVisibility(View.VISIBLE);
					FrameLayout.LayoutParams ll = (FrameLayout.LayoutParams) mHolder.mMaskView.getLayoutParams();
					if (mimeType.startsWith("image"))
					{
						ll.width = width;
						ll.height = height;
						mHolder.mMaskView.setLayoutParams(ll);
					}
					else if (mimeType.startsWith("video"))
					{
						ll.width = AndroidUtility.dp(70);
						ll.height = AndroidUtility.dp(60);
						mHolder.mMaskView.setLayoutParams(ll);
					}
				}
				else
				{
					mHolder.mTxtDelivery.setVisibility(View.VISIBLE);
					mHolder.mTxtDelivery.setText(mContext.getString(R.string.not_sent));
				}
			}
			else
				mediaUri = Uri.parse(body);

			// When a theme is active but has no mask drawable, the mask is hidden instead of
			// keeping the layout's default look.
			if (isThemeApplied && mHolder.mMaskView.getVisibility() == View.VISIBLE)
			{
				Drawable drawable;
				drawable = ImApp.getInstance().getThemeDrawable("thm_chatroom_my_message_bubble_mask_bg", false);
				if (drawable != null)
				{
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
						mHolder.mMaskView.setBackground(drawable);
					else
						mHolder.mMaskView.setBackgroundDrawable(drawable);
				}
				else
					mHolder.mMaskView.setVisibility(View.GONE);
			}

			// The listener receives the path without its state prefix and always treats the file
			// as present, since outgoing media is local.
			mHolder.setOnClickListenerMediaThumbnail(mimeType, mediaUri.toString(), true);
			mHolder.mLayoutForMessages.setVisibility(View.GONE);
			mHolder.mMediaThumbnail.setVisibility(View.VISIBLE);

			if (mimeType.startsWith("image/"))
			{
				if (thumb_path == null)
				{
					if (width > 0 && height > 0)
					{
						FrameLayout.LayoutParams ll = (FrameLayout.LayoutParams) mHolder.mMediaThumbnail.getLayoutParams();

						// Same aspect-preserving scale as for incoming images: the longer side
						// becomes image_height.
						if (width > height)
						{
							ll.width = image_height;
							ll.height = ll.width * height / width;
						}
						else
						{
							ll.height = image_height;
							ll.width = ll.height * width / height;
						}

						mHolder.mMediaThumbnail.setLayoutParams(ll);
					}
					else if (width == -1)
					{
						// In the -1 case the delivery label is hidden as well.
						mHolder.mTxtDelivery.setVisibility(View.GONE);
						FrameLayout.LayoutParams ll = 
						(FrameLayout.LayoutParams) mHolder.mMediaThumbnail.getLayoutParams();
						ll.width = image_height;
						ll.height = image_height;
						mHolder.mMediaThumbnail.setLayoutParams(ll);
						mHolder.mMediaThumbnail.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					}
					else
					{
						FrameLayout.LayoutParams ll = 
						(FrameLayout.LayoutParams) mHolder.mMediaThumbnail.getLayoutParams();
						ll.width = image_height;
						ll.height = image_height;
						mHolder.mMediaThumbnail.setLayoutParams(ll);
						mHolder.mMediaThumbnail.setImageDrawable(null);
					}

					Drawable drawable = null;
					if (isThemeApplied)
						drawable = mApp.getThemeDrawable("thm_chatroom_image_bubble_me_bg", true);
					if (drawable != null)
					{
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
							mHolder.mMediaThumbnail.setBackground(drawable);
						else
							mHolder.mMediaThumbnail.setBackgroundDrawable(drawable);
					}
					else
						mHolder.mMediaThumbnail.setBackgroundResource(R.drawable.chat_to_img_bg);

					mHolder.mMediaThumbnail.setImageDrawable(null);
				}
				else
				{
					FrameLayout.LayoutParams ll = (FrameLayout.LayoutParams) mHolder.mMediaThumbnail.getLayoutParams();
					ll.width = width;
					ll.height = height;
					mHolder.mMediaThumbnail.setLayoutParams(ll);

					Drawable drawable = null;
					if (isThemeApplied)
						drawable = 
						mApp.getThemeDrawable("thm_chatroom_image_bubble_me_bg", true);
					if (drawable != null)
					{
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
							mHolder.mMediaThumbnail.setBackground(drawable);
						else
							mHolder.mMediaThumbnail.setBackgroundDrawable(drawable);
					}
					else
						mHolder.mMediaThumbnail.setBackgroundResource(R.drawable.chat_to_img_bg);

					mHolder.mMediaThumbnail.setImageDrawable(null);
					mHolder.mMediaThumbnail.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					mSampleImageBackgroundLoader.loadBitmap(thumb_path, mHolder.mMediaThumbnail, null, false);
				}
			}
			else if (mimeType.startsWith("video/"))
			{
				FrameLayout.LayoutParams ll = (FrameLayout.LayoutParams) mHolder.mMediaThumbnail.getLayoutParams();
				ll.width = AndroidUtility.dp(70);
				ll.height = AndroidUtility.dp(60);
				mHolder.mMediaThumbnail.setLayoutParams(ll);

				mHolder.mMediaThumbnail.setImageResource(R.drawable.chat_video_icon);

				Drawable drawable = mApp.getDrawable("thm_chatroom_message_bubble_me_bg", false);
				if (drawable != null)
				{
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
						mHolder.mMediaThumbnail.setBackground(drawable);
					else
						mHolder.mMediaThumbnail.setBackgroundDrawable(drawable);
				}
				else
				{
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
						mHolder.mMediaThumbnail.setBackground(
						mContext.getResources().getDrawable(R.drawable.chat_to_item_bg));
					else
						mHolder.mMediaThumbnail.setBackgroundDrawable(
						mContext.getResources().getDrawable(R.drawable.chat_to_item_bg));
				}
			}
			else if (mimeType.startsWith("audio"))
			{
				mHolder.mMediaThumbnail.setVisibility(View.GONE);
				mHolder.mAudioClickingArea.setVisibility(View.VISIBLE);
				mHolder.mAudioClickingArea.setOnLongClickListener(
				new View.OnLongClickListener()
				{
					@Override
					public boolean onLongClick(View v)
					{
						showMessageOptionMenu(mimeType, id, packetId, body, thumb_path, false);
						return false;
					}
				});

				// Audio plays from the path with its state prefix removed.
				showAudio(mHolder, packetId, mediaUri.toString(), width, false);
			}

			if (mHolder.mMediaThumbnail.getVisibility() == View.VISIBLE)
			{
				mHolder.mMediaThumbnail.setOnLongClickListener(
				new View.OnLongClickListener()
				{
					@Override
					public boolean onLongClick(View v)
					{
						showMessageOptionMenu(mimeType, id, packetId, body, thumb_path, false);
						return false;
					}
				});
			}

			mHolder.mMediaThumbnail.setTag(null);
		}
		else // text message
		{
			Drawable drawable = mApp.getDrawable("thm_chatroom_message_bubble_me_bg", false);
			if (drawable != null)
			{
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
					mHolder.mLayoutForMessages.setBackground(drawable);
				else
					mHolder.mLayoutForMessages.setBackgroundDrawable(drawable);
			}
			else
			{
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
					mHolder.mLayoutForMessages.setBackground(mContext.
					getResources().getDrawable(R.drawable.chat_to_item_bg));
				else
					mHolder.mLayoutForMessages.setBackgroundDrawable(mContext.
					getResources().getDrawable(R.drawable.chat_to_item_bg));
			}

			mHolder.mMediaThumbnail.setVisibility(View.GONE);

			// Outgoing text skips showFile, so a file link the user typed stays plain text.
			if (showSticker(mHolder, body, false, packetId, width, height, isScrolling))
			{
				mHolder.mLayoutForMessages.setVisibility(View.GONE);
				mHolder.mMediaThumbnail.setOnLongClickListener(new View.OnLongClickListener()
				{
					@Override
					public boolean onLongClick(View v)
					{
						// The "sticker/" mime type makes the options menu offer only delete.
						showMessageOptionMenu("sticker/", id, packetId, body, thumb_path, false);
						return false;
					}
				});
			}
			else if (showLocation(body, "me", null))
			{
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
					mHolder.mLayoutForMessages.setBackground(mContext.
					getResources().getDrawable(R.drawable.chat_room_msg_location_send_bg));
				else
					mHolder.mLayoutForMessages.setBackgroundDrawable(mContext.
					getResources().getDrawable(R.drawable.chat_room_msg_location_send_bg));

				mHolder.mMediaThumbnail.setTag(null);
				mHolder.mLayoutForMessages.setOnLongClickListener(
				new View.OnLongClickListener()
				{
					@Override
					public boolean onLongClick(View v)
					{
						showMessageOptionMenu("location", id, packetId, body, thumb_path, false);
						return false;
					}
				});
			}
			else
			{
				lastMessage = body;
				SpannableString spannablecontent;
				// Same pen icon as for incoming errors, using the right-hand drawable for the
				// user's own bubble.
				if (error_status == 1)
				{
					spannablecontent = new SpannableString(
					SmileyParser.getInstance().addSmileySpans(lastMessage + " abc"));

					Drawable d = getResources().getDrawable(R.drawable.ic_pen_right);
					d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
					ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);

					spannablecontent.setSpan(span, spannablecontent.length() - 3,
					spannablecontent.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				else
					spannablecontent = new SpannableString(
					SmileyParser.getInstance().addSmileySpans(lastMessage));

				mHolder.mTextViewForMessages.setText(spannablecontent);
				Linkify.addLinks(mHolder.mTextViewForMessages, Linkify.ALL);
				mHolder.mMediaThumbnail.setTag(null);
				mHolder.mLayoutForMessages.setOnLongClickListener(
				new View.OnLongClickListener()
				{
					@Override
					public boolean onLongClick(View v)
					{
						showMessageOptionMenu(null, id, packetId, body, thumb_path, false);
						return false;
					}
				});
			}
		}

		if (date != null)
			mHolder.mTextViewForTimestamp.setText(MESSAGE_TIME_FORMAT.format(date));
		else
			mHolder.mTextViewForTimestamp.setText("");

		if (showDate)
		{
			mHolder.mDateLayout.setVisibility(VISIBLE);
			TextView timeStamp = (TextView) mHolder.mDateLayout.findViewById(R.id.txtContent);
			timeStamp.setText(MESSAGE_DATE_FORMAT.format(date));
		}
		else
		{
			mHolder.mDateLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Uses only the date strip: it shows the time, two spaces and the presence text, and hides the
	 * message bubble. date must not be null here.
	 */
	public void bindPresenceMessage(String nickname, int presenceStatus, boolean isGroupChat, boolean isDisDate, Date date)
	{
		mHolder = (MessageView.ViewHolder) getTag();
		mHolder.mDateLayout.setVisibility(VISIBLE);

		CharSequence mStatusText = formatPresenceUpdates(nickname, presenceStatus,
		isGroupChat, isDisDate);

		TextView timestamp = (TextView) mHolder.mDateLayout.findViewById(R.id.txtContent);
		timestamp.setText(MESSAGE_TIME_FORMAT.format(date) + "  " + mStatusText);

		mHolder.mMessageLayout.setVisibility(View.GONE);
	}

	/**
	 * Shows the given text in the date strip and hides the bubble.
	 */
	public void bindInviteMessage(String statustext)
	{
		mHolder = (MessageView.ViewHolder) getTag();
		mHolder.mDateLayout.setVisibility(VISIBLE);

		TextView timestamp = (TextView) mHolder.mDateLayout.findViewById(R.id.txtContent);
		timestamp.setText(statustext);

		mHolder.mMessageLayout.setVisibility(View.GONE);
	}

	/**
	 * Shows a placeholder for a removed message. isLeft means the message came from someone else:
	 * it selects the incoming bubble, the deleted-text color and, with showContact, the sender's
	 * nickname. Otherwise it uses the own bubble and the delivery label. The text is the
	 * removed-message string with its last three characters replaced by an icon.
	 */
	public void bindDeletedMessage(Date date, String username, boolean isLeft, boolean isGroupChat,
	boolean disDate, DeliveryState delivery, boolean showContact, String nickName)
	{
		mHolder = (MessageView.ViewHolder) getTag();

		mHolder.mMessageLayout.setVisibility(VISIBLE);
		mHolder.mProgressUploadOrDownload.setVisibility(View.GONE);
		mHolder.mMediaDownload.setVisibility(View.GONE);
		mHolder.mMediaDownloadCancel.setVisibility(View.GONE);
		mHolder.mLayoutForMessages.setVisibility(View.VISIBLE);
		mHolder.mAudioClickingArea.setVisibility(View.GONE);
		mHolder.mMaskView.setVisibility(View.GONE);
		mHolder.mMediaThumbnail.setVisibility(View.GONE);

		mHolder.resetOnClickListenerMediaThumbnail();

		// "abc" is appended directly, with no space, and is the part the icon replaces; for a
		// total length n the span covers n-3 to n.
		SpannableString spannablecontent = new SpannableString(
		mContext.getString(R.string.message_removed) + "abc");

		Drawable d = getResources().getDrawable(isLeft ?
		R.drawable.ic_msg_deleted_left : R.drawable.ic_msg_deleted_right);
		d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()); // sets the bounds of your drawable in the position you need
		ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BASELINE); // instantiate image span
		spannablecontent.setSpan(span, spannablecontent.length()-3, spannablecontent.length(),
		Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		mHolder.mTextViewForMessages.setText(spannablecontent);

		if (isLeft)
		{
			mHolder.mFromName.setVisibility(View.GONE);
			mHolder.mTxtDelivery.setVisibility(View.GONE);
		}
		else if (delivery == DeliveryState.DELIVERED)
		{
			mHolder.mTxtDelivery.setVisibility(View.VISIBLE);
			mHolder.mTxtDelivery.setText(mContext.getString(R.string.seen));
		}
		else if (delivery == DeliveryState.NEUTRAL)
		{
			mHolder.mTxtDelivery.setVisibility(View.VISIBLE);
			mHolder.mTxtDelivery.setText(mContext.getString(R.string.not_sent));
		}
		else
			mHolder.mTxtDelivery.setVisibility(View.GONE);

		ColorStateList cs;

		if (!isLeft)
		{
			if (isThemeApplied)
				cs = mApp.getThemeColorStateList("thm_chatroom_my_message_font_color", true);
			else
				cs = null;
			if (cs != null)
				mHolder.mTextViewForMessages.setTextColor(cs);
			else
				mHolder.mTextViewForMessages.setTextColor(0x50000000);

			Drawable drawable = mApp.getDrawable("thm_chatroom_message_bubble_me_bg", false);
			if (drawable != null)
			{
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
					mHolder.mLayoutForMessages.setBackground(drawable);
				else
					mHolder.mLayoutForMessages.setBackgroundDrawable(drawable);
			}
			else
			{
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
					mHolder.mLayoutForMessages.setBackground(mContext.
					getResources().getDrawable(R.drawable.chat_to_item_bg));
				else
					mHolder.mLayoutForMessages.setBackgroundDrawable(mContext.
					getResources().getDrawable(R.drawable.chat_to_item_bg));
			}
		}
		else
		{
			if (isThemeApplied)
				cs = mApp.getThemeColorStateList("thm_chatroom_other_message_deleted_font_color", true);
			else
				cs = null;
			if (cs != null)
				mHolder.mTextViewForMessages.setTextColor(cs);
			else
				mHolder.mTextViewForMessages.setTextColor(0xffb7babb);

			Drawable drawable = mApp.getDrawable("thm_chatroom_message_bubble_other_bg", false);
			if (drawable != null)
			{
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
					mHolder.mLayoutForMessages.setBackground(drawable);
				else
					mHolder.mLayoutForMessages.setBackgroundDrawable(drawable);
			}
			else
			{
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
					mHolder.mLayoutForMessages.setBackground(mContext.
					getResources().getDrawable(R.drawable.chat_from_item_bg));
				else
					mHolder.mLayoutForMessages.setBackgroundDrawable(mContext.
					getResources().getDrawable(R.drawable.chat_from_item_bg));
			}

			if (showContact)
			{
				if (nickName != null)
				{
					String[] temp;
					temp = nickName.split("/");
					String mnickName = temp[temp.length-1];

					mHolder.mFromName.setVisibility(View.VISIBLE);

					String tmp = null;
					tmp = getGroupMemberNickName(mnickName + "@" + GlobalConstrants.server_domain);
					if (tmp != null)
						mnickName = tmp;
					mHolder.mFromName.setText(mnickName);

					if (isThemeApplied)
					{
						cs = mApp.getThemeColorStateList("thm_chatroom_other_nickname_font_color", true);
						if (cs != null)
							mHolder.mFromName.setTextColor(cs);
					}
				}
				else
					mHolder.mFromName.setText("");
			}
		}

		// isLeft is passed straight through, so an incoming deletion shows the sender's avatar and
		// an own deletion shows the user's photo.
		showAvatar(username, isLeft);

		if (date != null)
			mHolder.mTextViewForTimestamp.setText(MESSAGE_TIME_FORMAT.format(date));
		else
			mHolder.mTextViewForTimestamp.setText("");

		if (disDate)
		{
			mHolder.mDateLayout.setVisibility(VISIBLE);
			TextView timeStamp = (TextView) mHolder.mDateLayout.findViewById(R.id.txtContent);
			timeStamp.setText(MESSAGE_DATE_FORMAT.format(date));
		}
		else
		{
			mHolder.mDateLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Hides both the date strip and the bubble, leaving an empty row.
	 */
	public void bindOperMessage()
	{
		mHolder = (ViewHolder) getTag();

		mHolder.mMessageLayout.setVisibility(View.GONE);
		mHolder.mDateLayout.setVisibility(View.GONE);
	}

	/**
	 * Sets up an audio row: play icon, empty bar, duration label and tap handler. voice_length is
	 * the length in seconds; 0 means not yet measured and -1 means it could not be measured. The
	 * bar is tagged with the packet id so asynchronous callbacks can tell whether a recycled row
	 * still shows the same clip. If this packet is the one playing, the stop icon and current
	 * progress are restored and the running progress task is pointed at this row.
	 */
	private void showAudio(final MessageView.ViewHolder aHolder,
	final String packetId, final String body, final int voice_length, boolean isLeft)
	{
		aHolder.mAudioProgressBar.setTag(packetId);

		Drawable drawable = mApp.getDrawable("thm_chatroom_audio_play_icon", true);
		if (drawable != null)
			aHolder.mAudioPlay.setImageDrawable(drawable);
		else
			aHolder.mAudioPlay.
			setImageDrawable(mContext.getResources().getDrawable(R.drawable.audio_play));

		aHolder.mAudioProgressBar.setProgress(0);

		if (isLeft)
			drawable = mApp.getThemeDrawable("thm_chatroom_audio_bubble_other_bg", false);
		else
			drawable = mApp.getThemeDrawable("thm_chatroom_audio_bubble_me_bg", false);
		if (drawable != null)
			aHolder.mAudioProgressBar.setProgressDrawable(drawable);

		// Without a packet id the row gets no duration and no tap handler.
		if (packetId == null)
			return;

		if (voice_length == -1)
		{
			aHolder.mAudioTime.setText("0s");
			aHolder.mAudioProgressBar.setProgress(0);
		}
		else
		{
			// 0 starts a background measurement that writes the length back to the database; "0s"
			// is shown until then.
			if (voice_length == 0)
			{
				aHolder.mAudioTime.setText("0s");
				GetAudioLengthTask mTask = new GetAudioLengthTask();
				mTask.setPacketId(packetId);
				mTask.setTextView(mHolder.mAudioTime);

				// Up to API 10, execute() already runs tasks in parallel; later versions need the
				// thread pool executor to keep this task off the serial queue.
				if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.GINGERBREAD_MR1)
    				mTask.execute(body);
                else
                	mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, body);
			}
			else
				aHolder.mAudioTime.setText(String.valueOf(voice_length) + "s");

			//'That's for playing audio bar(Stop icon)'
			if (mPlayingVoicePacketId != null && mPlayingVoicePacketId.equals(packetId))
			{
				aHolder.mAudioProgressBar.setProgress(mVoiceProgress);

				drawable = mApp.getDrawable("thm_chatroom_audio_stop_icon", true);
				if (drawable != null)
					aHolder.mAudioPlay.setImageDrawable(drawable);
				else
					aHolder.mAudioPlay.
					setImageDrawable(mContext.getResources().getDrawable(R.drawable.audio_pause));


				// Points the running progress task at this row's views, so progress keeps showing
				// after the row is recycled and rebound.
				if (mShowAudioProgress != null)
					mShowAudioProgress.setViews(aHolder.mAudioTime, aHolder.mAudioProgressBar, aHolder.mAudioPlay);
			}
			else
				aHolder.mAudioProgressBar.setProgress(0);

			aHolder.mAudioClickingArea.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (mActivity != null)
					{
						// Any clip currently playing is stopped first; the shared static player is
						// then released and dropped.
						if (mVoicePlayer != null)
						{
							if (mVoicePlayer.isPlaying())
								mVoicePlayer.stop();
							mVoicePlayer.release();
							mVoicePlayer = null;
						}

						// Tapping the clip that is playing acts as stop. The player was already
						// released above, so only the row and the shared state are reset.
						if (mPlayingVoicePacketId != null && packetId.equals(mPlayingVoicePacketId))
						{
							aHolder.mAudioProgressBar.setProgress(0);

							Drawable drawable = mApp.getDrawable("thm_chatroom_audio_play_icon", true);
							if (drawable != null)
								aHolder.mAudioPlay.setImageDrawable(drawable);
							else
								aHolder.mAudioPlay.
								setImageDrawable(mContext.getResources().getDrawable(R.drawable.audio_play));

							mPlayingVoicePacketId = null;
							mVoiceProgress = 0;
						}
						else
						{
							// Any other tap starts this clip. The shared id is cleared first, so a
							// failure below leaves no clip marked as playing.
							mPlayingVoicePacketId = null;
							mVoiceProgress = 0;
							try
							{
								mVoicePlayer = new MediaPlayer();
								mVoicePlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
								mVoicePlayer.setDataSource(body);
								mVoicePlayer.prepare();
								mVoicePlayer.start();

								mVoicePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
								{
									@Override
									public void onCompletion(MediaPlayer mp)
									{
										// The bar's tag names the packet this row shows now, which
										// may differ if the row was recycled during playback.
										String tag = (String) aHolder.mAudioProgressBar.getTag();

										if (tag != null && mPlayingVoicePacketId != null && tag.equals(mPlayingVoicePacketId))
										{
											aHolder.mAudioProgressBar.setProgress(100);
											Drawable drawable = mApp.getDrawable("thm_chatroom_audio_stop_icon", true);
											if (drawable != null)
												aHolder.mAudioPlay.setImageDrawable(drawable);
											else
												aHolder.mAudioPlay.
												setImageDrawable(mContext.getResources().getDrawable(R.drawable.audio_pause));
										}
										else
										{
											aHolder.mAudioProgressBar.setProgress(0);

											Drawable drawable = mApp.getDrawable("thm_chatroom_audio_play_icon", true);
											if (drawable != null)
												aHolder.mAudioPlay.setImageDrawable(drawable);
											else
												aHolder.mAudioPlay.
												setImageDrawable(mContext.getResources().getDrawable(R.drawable.audio_play));
										}

										mPlayingVoicePacketId = null;
										mVoiceProgress = 0;

										if (mVoicePlayer != null)
										{
											try
											{
												mVoicePlayer.release();
												mVoicePlayer = null;
											}
											catch (Exception e)
											{
												e.printStackTrace();
											}
										}
									}
								});

								// Set only after playback has started and the completion listener
								// is attached.
								mPlayingVoicePacketId = packetId;
								if (mShowAudioProgress != null)
									mShowAudioProgress.cancel(true);
								// Read before the new task starts, because the task divides by it.
								mVoiceLength = mVoicePlayer.getDuration();

								mShowAudioProgress = new MessageView.ShowAudioProgress();
								mShowAudioProgress.setViews(aHolder.mAudioTime, aHolder.mAudioProgressBar, aHolder.mAudioPlay);

								if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.GINGERBREAD_MR1)
									mShowAudioProgress.execute(packetId);
	                            else
	                            	mShowAudioProgress.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, packetId);
							}
							catch (Exception e)
							{
								e.printStackTrace();
								GlobalFunc.showToast(getContext(), R.string.sorry_we_cannot_play_this_audio_file, false);

								Drawable drawable = mApp.getDrawable("thm_chatroom_audio_play_icon", true);
								if (drawable != null)
									mHolder.mAudioPlay.setImageDrawable(drawable);
								else
									mHolder.mAudioPlay.
									setImageDrawable(mContext.getResources().getDrawable(R.drawable.audio_play));
								mPlayingVoicePacketId = null;
								mVoiceProgress = 0;
							}

							// The chat list is refreshed after every start attempt, whether it
							// succeeded or not.
							mActivity.refreshChatList();
						}
					}
				}
			});
		}
	}

	/**
	 * Parses a body of the form location(lat,lng:country_locality^feature). On success it shows
	 * the place names in the bubble and, in a chat room, opens MapActivity on tap. Each field is
	 * cut at the first occurrence of its delimiters; "location(1.5,2.5:A_B^C)" gives latitude 1.5,
	 * longitude 2.5, country A, locality B and feature C. A missing delimiter makes substring
	 * throw, and that or a non-numeric coordinate returns false, so the body is treated as plain
	 * text.
	 */
	private boolean showLocation(String body, final String nickName, final String username)
	{
		if (!(body.startsWith("location(") && body.endsWith(")")))
			return false;

		final String str_latitude, str_longtidue, country, locality, feature;
		final double latitude, longitude;
		try
		{
			// "location(" is 9 characters, so the latitude starts at index 9.
			str_latitude = body.substring(9, body.indexOf(","));
			str_longtidue = body.substring(body.indexOf(",") + 1, body.indexOf(":"));
			country = body.substring(body.indexOf(":") + 1, body.indexOf("_"));
			locality = body.substring(body.indexOf("_") + 1, body.indexOf("^"));
			feature = body.substring(body.indexOf("^") + 1, body.indexOf(")"));

			if (str_latitude == null || str_longtidue == null)
				return false;

			// Double.valueOf throws NumberFormatException on a non-numeric coordinate; a body that
			// does not parse is not shown as a location.
			latitude = Double.valueOf(str_latitude).doubleValue();
			longitude = Double.valueOf(str_longtidue).doubleValue();
		}
		catch (RuntimeException e)
		{
			return false;
		}

		mHolder.mTextViewForMessages.setVisibility(View.VISIBLE);
		mHolder.mTextViewForMessages.setTextColor(Color.WHITE);

		// Empty country or locality lines are left out, but the feature is shown in every case;
		// with both empty, only C is shown.
		if (country != null && country.length() > 0)
		{
			if (locality != null && locality.length() > 0)
				mHolder.mTextViewForMessages.setText(country + "\n" + locality + "\n" + feature);
			else
				mHolder.mTextViewForMessages.setText(country + "\n" + feature);
		}
		else
		{
			if (locality != null && locality.length() > 0)
				mHolder.mTextViewForMessages.setText(locality + "\n" + feature);
			else
				mHolder.mTextViewForMessages.setText(feature);
		}

		mHolder.mLayoutForMessages.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (mActivity != null)
				{
					Intent intent = new Intent(mContext, MapActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("isDisp", true);
					intent.putExtra("latitude", latitude);
					intent.putExtra("longitude", longitude);
					intent.putExtra("country", country);
					intent.putExtra("locality", locality);
					intent.putExtra("feature", feature);
					intent.putExtra("nickname", nickName);
					intent.putExtra("username", username);

					mContext.startActivity(intent);
				}
			}
		});

		return true;
	}

	/**
	 * Shows the body as a sticker when GlobalFunc.isMessageSticker yields a category and a name
	 * and the resulting file lies inside the sticker directory. Otherwise it returns false and
	 * leaves the thumbnail untouched. Categories starting with "gif-" map to a .gif file, others
	 * to a .png file. The thumbnail's tag holds category+name of the image already loaded, so
	 * rebinding the same sticker skips the reload. While the list scrolls, only a still bitmap is
	 * loaded; the GIF animation starts on a bind made while not scrolling.
	 */
	private boolean showSticker(MessageView.ViewHolder aHolder, final String body,
	final boolean isLeft, final String packetId, final int width,
	final int height, final boolean isScrolling)
	{
		boolean isSticker;
		String[] temp = null;

		try
		{
			temp = GlobalFunc.isMessageSticker(body);
			if (temp == null)
				return false;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}

		String sti_category = null, sti_name = null;
		try
		{
			sti_category = temp[0];
			sti_name = temp[1];
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		if (sti_category == null || sti_name == null)
			return false;
		else
			isSticker = true;

		File mFile = null;
		if (sti_category.startsWith("gif-"))
			mFile = new File(GlobalConstrants.STICKER_DIR_PATH + sti_category + "/" + sti_name + ".gif");
		else
			mFile = new File(GlobalConstrants.STICKER_DIR_PATH + sti_category + "/" + sti_name + ".png");

		// Rejects names that resolve outside the sticker directory, such as a name containing
		// "../".
		if (!isInsideStickerDir(mFile))
			return false;

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
			aHolder.mMediaThumbnail.setBackground(null);
		else
			aHolder.mMediaThumbnail.setBackgroundDrawable(null);
		aHolder.mMediaThumbnail.setVisibility(View.VISIBLE);

		aHolder.mMediaThumbnail.setPadding(0, 0, 0, 0);

		// Stored sizes are used when both are positive; otherwise the view wraps the image.
		if (width > 0 && height > 0)
		{
			FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) aHolder.mMediaThumbnail.getLayoutParams();
			param.width = width;
			param.height = height;

			aHolder.mMediaThumbnail.setLayoutParams(param);
		}
		else
		{
			FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) aHolder.mMediaThumbnail.getLayoutParams();
			param.width = LayoutParams.WRAP_CONTENT;
			param.height = LayoutParams.WRAP_CONTENT;
			aHolder.mMediaThumbnail.setLayoutParams(param);
		}

		// A missing sticker file leaves the view blank and requests the sticker from the chat room
		// when the network is up. Other hosts only leave the view blank.
		if (mFile == null || !mFile.exists())
		{
			aHolder.mMediaThumbnail.setImageDrawable(null);

			if (mActivity != null && mApp.isNetworkAvailableAndConnected())
				mActivity.handleStickerDownload(sti_category, sti_name);
		}
		else
		{
			String tag = (String)aHolder.mMediaThumbnail.getTag();
			if (isScrolling)
			{
				if (tag == null || !tag.equals(sti_category+sti_name))
				{
					if (sti_category.startsWith("gif-"))
					{
						mStickerBitmapBackgroundLoader.loadBitmap(GlobalConstrants.STICKER_DIR_PATH +
						sti_category + "/" + sti_name + ".gif", aHolder.mMediaThumbnail, 
						packetId, sti_category, sti_name, 10, 10);
					}
					else
					{
						mStickerBitmapBackgroundLoader.loadBitmap(GlobalConstrants.STICKER_DIR_PATH +
						sti_category + "/" + sti_name + ".png", aHolder.mMediaThumbnail, 
						packetId, sti_category, sti_name, width, height);
					}
				}
			}
			else
			{
				if (sti_category.startsWith("gif-"))
				{
					// The same sticker is already showing, so the GIF loader starts only if the
					// view does not yet hold an animated drawable.
					if (tag != null && tag.equals(sti_category+sti_name))
					{
						Drawable drawable = aHolder.mMediaThumbnail.getDrawable();
						if (drawable == null || !(drawable instanceof GifAnimationDrawable))
						{
							StickerGifBackgroundLoader.getInstance().loadGif(aHolder.mMediaThumbnail,
							packetId, sti_category, sti_name, width, height, null);
						}
					}
					else
					{
						// A new GIF sticker first gets its still frame, then the animation loader.
						mStickerBitmapBackgroundLoader.loadBitmap(GlobalConstrants.STICKER_DIR_PATH +
						sti_category + "/" + sti_name + ".gif", aHolder.mMediaThumbnail, 
						packetId, sti_category, sti_name, 10, 10);

						StickerGifBackgroundLoader.getInstance().loadGif(aHolder.mMediaThumbnail,
						packetId, sti_category, sti_name, width, height, null);
					}
				}
				else
				{
					if (tag == null || !tag.equals(sti_category+sti_name))
					{
						mStickerBitmapBackgroundLoader.loadBitmap(GlobalConstrants.STICKER_DIR_PATH +
						sti_category + "/" + sti_name + ".png", aHolder.mMediaThumbnail, 
						packetId, sti_category, sti_name, width, height);
					}
				}
			}
		}

		// Records which sticker this view now shows.
		aHolder.mMediaThumbnail.setTag(sti_category+sti_name);

		return isSticker;
	}

	/**
	 * Compares canonical paths, which resolve ".." and symbolic links. The base gets a trailing
	 * separator so that a sibling directory whose name only begins with the sticker directory's
	 * name does not count as inside. An IOException during canonicalisation gives false.
	 */
	private static boolean isInsideStickerDir(File file)
	{
		try
		{
			String base = new File(GlobalConstrants.STICKER_DIR_PATH).getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	private boolean showFile(String username, final String body, final boolean isLeft,
	final int id, final String packetId, final String myAddress, final String nickName,
	final String thumb_path, final int width, final int height)
	{
		if (body.length() < 7)
			return false;

		if (!(body.startsWith("http://") || body.startsWith("file://")))
			return false;

		if (!body.contains("type("))
			return false;

		int pos = body.indexOf("type(");
		if (body.length() < pos + 7)
			return false;
		String key = body.substring(pos, pos + 5);
		String value = body.substring(pos + 6, pos + 7);
		final String itemType = body.substring(pos + 5, pos + 6);

		if (!(key.equals("type(") && value.equals(")")))
			return false;

		// Outgoing file links need no layout here; the caller hides the bubble.
		if (!isLeft)
			return true;
		else
		{
			if (itemType.equals("1"))
			{
				FrameLayout.LayoutParams ll = (FrameLayout.LayoutParams) mHolder.mMediaThumbnail.getLayoutParams();

				if (thumb_path != null)
				{
					FrameLayout.LayoutParams ll1 = (FrameLayout.LayoutParams) mHolder.mMediaThumbnail.getLayoutParams();

					ll1.width = width;
					ll1.height = height;
					mHolder.mMediaThumbnail.setLayoutParams(ll1);

					Drawable drawable = null;
					if (isThemeApplied)
						drawable = mApp.getThemeDrawable("thm_chatroom_image_bubble_other_bg", true);
					if (drawable != null)
					{
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
							mHolder.mMediaThumbnail.setBackground(drawable);
						else
							mHolder.mMediaThumbnail.setBackgroundDrawable(drawable);
					}
					else
						mHolder.mMediaThumbnail.setBackgroundResource(R.drawable.chat_from_img_bg);

					mHolder.mMediaThumbnail.setImageDrawable(null);
					mSampleImageBackgroundLoader.loadBitmap(thumb_path, mHolder.mMediaThumbnail, null, true);
				}
				else
				{
					ll.width = image_height;
					ll.height = image_height;
					mHolder.mMediaThumbnail.setLayoutParams(ll);

					Drawable drawable = null;
					if (isThemeApplied)
						drawable = mApp.getThemeDrawable("thm_chatroom_image_bubble_other_bg", true);
					if (drawable != null)
					{
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
							mHolder.mMediaThumbnail.setBackground(drawable);
						else
							mHolder.mMediaThumbnail.setBackgroundDrawable(drawable);
					}
					else
						mHolder.mMediaThumbnail.setBackgroundResource(R.drawable.chat_from_img_bg);

					mHolder.mMediaThumbnail.setImageDrawable(null);
				}

				mHolder.mMediaThumbnail.setVisibility(View.VISIBLE);
			}
			else if (itemType.equals("2")) // voice
			{
				mHolder.mAudioClickingArea.setVisibility(View.VISIBLE);
				mHolder.mAudioTime.setText("0s");

				Drawable drawable = mApp.getDrawable("thm_chatroom_audio_play_icon", true);
				if (drawable != null)
					mHolder.mAudioPlay.setImageDrawable(drawable);
				else
					mHolder.mAudioPlay.
					setImageDrawable(mContext.getResources().getDrawable(R.drawable.audio_play));

				mHolder.mAudioProgressBar.setProgress(0);

				drawable = mApp.getDrawable("thm_chatroom_audio_bubble_other_bg", false);
				if (drawable != null)
					mHolder.mAudioProgressBar.setProgressDrawable(drawable);
			}
			else if (itemType.equals("3"))
			{
				FrameLayout.LayoutParams ll = (FrameLayout.LayoutParams) mHolder.mMediaThumbnail.getLayoutParams();
				ll.width = AndroidUtility.dp(70);
				ll.height = AndroidUtility.dp(60);
				mHolder.mMediaThumbnail.setLayoutParams(ll);

				mHolder.mMediaThumbnail.setImageResource(R.drawable.chat_video_icon);
				mHolder.mMediaThumbnail.setVisibility(View.VISIBLE);

				Drawable drawable = null;
				if (isThemeApplied)
					drawable = mApp.getDrawable("thm_chatroom_message_bubble_other_bg", false);
				if (drawable != null)
				{
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
						mHolder.mMediaThumbnail.setBackground(drawable);
					else
						mHolder.mMediaThumbnail.setBackgroundDrawable(drawable);
				}
				else
				{
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
						mHolder.mMediaThumbnail.setBackground(
						mContext.getResources().getDrawable(R.drawable.chat_from_item_bg));
					else
						mHolder.mMediaThumbnail.setBackgroundDrawable(
						mContext.getResources().getDrawable(R.drawable.chat_from_item_bg));
				}
			}

			if (!itemType.equals("2"))
			{
				ProgressValue pv = ImApp.getInstance().getDownloadProgress(packetId);
				// A running download shows the bar and a cancel button; cancel removes the
				// download handler and brings the download button back.
				if (pv != null)
				{
					mHolder.mProgressUploadOrDownload.setVisibility(View.VISIBLE);
					mHolder.mMediaDownloadCancel.setVisibility(View.VISIBLE);
					mHolder.mMediaDownloadCancel.setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							if (ImApp.getInstance().containDownloadThread(packetId))
							{
								ImApp.getInstance().deleteDownloadHandler(packetId);
								mHolder.mMediaDownload.setVisibility(View.VISIBLE);
								mHolder.mMediaDownloadCancel.setVisibility(View.GONE);
								mHolder.mProgressUploadOrDownload.setVisibility(View.GONE);
							}
						}
					});
				}
				else
				{
					mHolder.mMediaDownload.setVisibility(View.VISIBLE);
					mHolder.mMediaDownload.setOnClickListener(new OnClickListener()
					{
						public void onClick(View v)
						{
							if (mActivity != null)
							{
								boolean isDownloading = ImApp.getInstance().
								containDownloadThread(packetId);
								// Taps are ignored while a download for this packet is running or
								// while the user is not logged in to the server.
								if (isDownloading || !ImApp.getInstance().isServerLogined())
									return;

								mHolder.mMediaDownload.setVisibility(View.GONE);
								mHolder.mMediaDownloadCancel.setVisibility(View.VISIBLE);
								mHolder.mProgressUploadOrDownload.setProgress(0);

								downloadFile(itemType, body, packetId, myAddress, nickName, thumb_path);
							}
						}
					});

					// An image without a local thumbnail also requests one immediately.
					if (itemType.equals("1") && thumb_path == null)
						ImApp.getInstance().downloadThumbnail(packetId, body, myAddress);
				}

				mHolder.mMaskView.setVisibility(View.VISIBLE);

				FrameLayout.LayoutParams ll = 
				(FrameLayout.LayoutParams) mHolder.mMaskView.getLayoutParams();
				if (itemType.equals("1"))
				{
					ll.width = width;
					ll.height = height;
					mHolder.mMaskView.setLayoutParams(ll);
				}
				else if (itemType.equals("3"))
				{
					ll.width = AndroidUtility.dp(70);
					ll.height = AndroidUtility.dp(60);
					mHolder.mMaskView.setLayoutParams(ll);
				}

				Drawable drawable = null;
				if (isThemeApplied)
					drawable = ImApp.getInstance().
					getThemeDrawable("thm_chatroom_other_message_bubble_mask_bg", false);
				if (drawable != null)
				{
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
						mHolder.mMaskView.setBackground(drawable);
					else
						mHolder.mMaskView.setBackgroundDrawable(drawable);
				}
				else
				{
					// The mask is hidden only for a themed row that has no themed mask drawable;
					// without a theme the layout's default mask stays.
					if (isThemeApplied)
						mHolder.mMaskView.setVisibility(View.GONE);
				}
			}
			else if (ImApp.getInstance().isServerLogined() && !ImApp.getInstance().
			containDownloadThread(packetId)) // audio download
			{
				downloadFile(itemType, body, packetId, myAddress, nickName, thumb_path);
			}
		}

		return true;
	}

	/**
	 * Loads the avatar into the round profile image with ImageLoader. isLeft false shows the
	 * user's own photo from its local path. If that fails with a FileNotFound cause and a photo
	 * hash is stored, a background thread downloads the medium profile picture, writes it to that
	 * path and redisplays it. Usernames starting with "pls" use a local avatar file named after
	 * the part before "@" when it exists, otherwise that part as the image id with dedicated
	 * options. Other users load by username. A null username leaves the image unchanged.
	 */
	private void showAvatar(final String username, boolean isLeft)
	{
		if (username != null)
		{
			if (!isLeft)
			{
				ImageLoader.getInstance().displayImage(GlobalConstrants.USER_PHOTO_PATH_IL,
				mHolder.mProfileImg, ImApp.getInstance().user_photo_options,
				new ImageLoadingListener()
				{
					@Override
					public void onLoadingStarted(String arg0, View arg1) {}
					
					@Override
					public void onLoadingFailed(String arg0, View arg1, FailReason failReason)
					{
						try
						{
							if (failReason != null
							&& (failReason.getCause().toString()).contains("FileNotFound")) // if user photo is not exists
							{
								new Thread(new Runnable()
								{
									@Override
									public void run()
									{
										String tp = DatabaseUtils.getUserPhotoHash(mContext.getContentResolver());
										if (tp != null)
										{
											Bitmap bm = PicaApiUtility.getPicaProfilePicture(mContext,
											DatabaseUtils.getUserPhone(mContext.getContentResolver()), "medium", false);
											if (bm != null)
											{
												// The redisplay is posted to the view so ImageLoader
												// runs on the UI thread, and only when the file was
												// written.
												if (BitmapUtil.writeBmpToFile(bm, GlobalConstrants.USER_PHOTO_PATH)) // my user photo
													MessageView.this.post(new Runnable()
													{
														@Override
														public void run()
														{
															ImageLoader.getInstance().displayImage(GlobalConstrants.USER_PHOTO_PATH_IL,
															mHolder.mProfileImg, ImApp.getInstance().user_photo_options);
														}
													});

												// The bitmap is recycled after writing; the
												// redisplay reads the file, not this bitmap.
												if (!bm.isRecycled())
													bm.recycle();
											}
										}
									}
								}).start();
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}

					@Override
					public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {}

					@Override
					public void onLoadingCancelled(String arg0, View arg1) {}
				});

				return;
			}

			try
			{
				if (username.startsWith("pls"))
				{
					File file = new File(GlobalConstrants.AVATAR_DIR_PATH +
					username.split("@")[0]); // if avatar exists in internal

					if (file.exists())
					{
						ImageLoader.getInstance().displayImage(GlobalConstrants.IMAGE_LOADER_DIR_PATH
						+ "Avatars/" + username.split("@")[0], mHolder.mProfileImg);
					}
					else
					{
						ImageLoader.getInstance().displayImage(username.split("@")[0],
						mHolder.mProfileImg, ImApp.getInstance().pica_star_avatar_options);
					}
				}
				else
				{
					ImageLoader.getInstance().displayImage(username,
					mHolder.mProfileImg, mApp.avatar_imageloader_options);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Maps a presence code to text with the contact name: 2 gives joined (group chat) or online, 3
	 * away, 4 busy, and 5 left (group chat) or offline. Any other code returns null.
	 */
	private CharSequence formatPresenceUpdates(String aContact, int aType,
	boolean isGroupChat, boolean aIsDisDate)
	{
		String result = null;
		Resources r = mContext.getResources();
		switch (aType)
		{
			case 2:
				result = r.getString(isGroupChat ? R.string.contact_joined : R.string.contact_online, aContact);
				break;

			case 3:
				result = r.getString(R.string.contact_away, aContact);
				break;

			case 4:
				result = r.getString(R.string.contact_busy, aContact);
				break;

			case 5:
				result = r.getString(isGroupChat ? R.string.contact_left : R.string.contact_offline, aContact);
				break;
		}

		return result;
	}

	/**
	 * Starts sending a local media file for this packet. The first argument is the media path
	 * taken from the body after its prefix; the second is the thumbnail path. Without a network
	 * the body becomes "upload_failed_" plus the path, a toast is shown and the list is requeried.
	 * Otherwise the body becomes "uploading_" plus the path before ChatManager.sendFile is called,
	 * so a rebind during the upload shows progress instead of starting again. It reads mActivity,
	 * so it needs a chat-room host.
	 */
	private void doUpload(String thumbPath, String thumbnailImagePath, String packetId, String mimeType) throws Exception
	{
		if (!ImApp.getInstance().isNetworkAvailableAndConnected())
		{
			Imps.updateMessageBody(mContext.getContentResolver(), packetId, "upload_failed_" + thumbPath);
			GlobalFunc.showToast(mContext, R.string.network_error, false);
			mActivity.requeryCursor(0);

			return;
		}

		Imps.updateMessageBody(mContext.getContentResolver(), packetId, "uploading_" + thumbPath);

		// File type codes: image 1, audio 2, video 3, anything else 4; the first three match the
		// item types that showFile parses.
		int nFileType;
		if (mimeType.startsWith("image/"))
			nFileType = 1;
		else if (mimeType.startsWith("video/"))
			nFileType = 3;
		else if (mimeType.startsWith("audio"))
			nFileType = 2;
		else
			nFileType = 4;

		ChatManager.sendFile(
		mActivity.mChatView.getProviderId(),
		mActivity.mChatView.getAccountId(),
		mActivity.contactName,
		thumbPath, thumbnailImagePath, nFileType, packetId);
	}

	/**
	 * Shows a four-row dialog: copy, quote, edit, delete. Incoming messages lose edit and delete,
	 * and any non-null mimeType (media, "sticker/", "location") loses copy, quote and edit. Own
	 * text therefore shows all four rows, own media, stickers and locations only delete, and
	 * incoming text copy and quote. The dialog appears only in a chat-room host.
	 */
	private void showMessageOptionMenu(String mimeType, final int id, final String packetId,
	final String body, final String thumb_path, boolean isLeft)
	{
		if (mActivity != null)
		{
			final Dialog dlg = new Dialog(mContext);
			dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dlg.setContentView(R.layout.message_edit_option_menu_dialog);
			dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

			final View layout0 = dlg.findViewById(R.id.layout_header);
			final View layout1 = dlg.findViewById(R.id.layout1);
			final View layout2 = dlg.findViewById(R.id.layout2);
			final View layout3 = dlg.findViewById(R.id.layout3);
			final View layout4 = dlg.findViewById(R.id.layout4);
			layout0.setVisibility(View.GONE);

			if (isLeft)
			{
				layout3.setVisibility(View.GONE);
				layout4.setVisibility(View.GONE);
			}

			if (mimeType != null)
			{
				layout1.setVisibility(View.GONE);
				layout2.setVisibility(View.GONE);
				layout3.setVisibility(View.GONE);
			}
			else
			{
				TextView t = (TextView)dlg.findViewById(R.id.text1);
				t.setText(getResources().getString(R.string.chat_menu_copy_msg));
				layout1.setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						try
						{
							// Dismiss is wrapped in a try so the chosen action still runs if
							// dismissing throws.
							dlg.dismiss();
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}

						mActivity.copyMessage(body);
					}
				});

				t = (TextView) dlg.findViewById(R.id.text2);
				t.setText(getResources().getString(R.string.chat_menu_quote_msg));
				layout2.setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						try
						{
							dlg.dismiss();
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}

						mActivity.quoteMessage(body);
					}
				});

				t = (TextView) dlg.findViewById(R.id.text3);
				t.setText(getResources().getString(R.string.chat_menu_edit_msg));
				layout3.setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						try
						{
							dlg.dismiss();
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}

						mActivity.editMessage(packetId, body);
					}
				});
			}

			TextView t = (TextView) dlg.findViewById(R.id.text4);
			t.setText(getResources().getString(R.string.chat_menu_delete_msg));
			layout4.setOnClickListener(
			new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					try
					{
						dlg.dismiss();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

					mActivity.deleteMessage(packetId);
				}
			});

			dlg.show();
		}
	}

	//This is for Audio length
	private class GetAudioLengthTask extends AsyncTask<String, Void, String>
	{
		/**
		 * Label to update and packet to store the length for; set both before execute.
		 */
		TextView mTxtTime;
		String packetId;

		public void setPacketId(String aPacketId)
		{
			packetId = aPacketId;
		}

		public void setTextView(TextView aTxtTime)
		{
			mTxtTime = aTxtTime;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}

		/**
		 * Prepares a throwaway player on the path in aParams[0] only to read its duration in
		 * milliseconds. Returns it as text, or null when preparing fails or the duration is not
		 * positive. The player is released in every case.
		 */
		@Override
		protected String doInBackground(String... aParams)
		{
			MediaPlayer player = null;
			String res = null;
			try
			{
				player = new MediaPlayer();
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
				player.setDataSource(aParams[0]);
				player.prepare();

				int len = player.getDuration();
				if (len > 0)
					res = String.valueOf(len);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				if (player != null)
					player.release();
				player = null;
			}

			return res;
		}

		/**
		 * Converts milliseconds to seconds: 2500 ms becomes 2 (integer division), and 101 to 999
		 * ms becomes 1. A non-zero result is written for the packet and the list is requeried, so
		 * later binds pass it in as the length. Zero is stored as -1, which showAudio shows as
		 * "0s" without measuring again.
		 */
		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);

			if (result != null)
			{
				int time = 0;
				try
				{
					time = Integer.valueOf(result).intValue();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				if (time >= 1000)
					time = time / 1000;
				else if (time > 100)
					time = 1;

				mTxtTime.setText(String.valueOf(time) + "s");
				if (time != 0)
				{
					Imps.updateMessageInDb(mContext.getContentResolver(), packetId, null, time, 0);
					if (mActivity != null)
						mActivity.requeryCursor(0);
				}
				else
					Imps.updateMessageInDb(mContext.getContentResolver(), packetId, null, -1, 0);
			}
		}
	}

	//This is for Audio progress
	private class ShowAudioProgress extends AsyncTask<String, Void, Void>
	{
		/**
		 * Views the progress is drawn on; setViews can retarget them during playback.
		 */
		ProgressBar mProgressBar;
		ImageView mPlayBtn;

		public void setViews(TextView txtTime, ProgressBar aProgressBar, ImageView playBtn)
		{
			mProgressBar = aProgressBar;
			mPlayBtn = playBtn;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}

		/**
		 * Polls the shared player about every 10 ms while it plays and computes progress as
		 * position*100/length; 1300 ms of 2000 gives 65. Near the end it snaps to 100: above 90
		 * for clips under 2600 ms, above 95 otherwise. The loop ends when the player is null or
		 * not playing. It returns early if the length is 0 to avoid dividing by zero.
		 */
		@Override
		protected Void doInBackground(String... paramsParams)
		{
			int position = 0, length;

			try
			{
				while (mVoicePlayer != null && mVoicePlayer.isPlaying())
				{
					try
					{
						position = mVoicePlayer.getCurrentPosition();
						length = mVoiceLength;
						if (length == 0)
							return null;

						mVoiceProgress = position * 100 / length;
						if (length < 2600)
						{
							if (mVoiceProgress > 90)
								mVoiceProgress = 100;
						}
						else
						{
							if (mVoiceProgress > 95)
								mVoiceProgress = 100;
						}
						publishProgress();

						Thread.currentThread().sleep(10);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			return null;
		}

		/**
		 * Runs on the UI thread. The bar keeps the live value only while its tag still names the
		 * playing packet; a row recycled to another message is reset to 0 with the play icon.
		 */
		@Override
		protected void onProgressUpdate(Void... values)
		{
			super.onProgressUpdate(values);

			mProgressBar.setProgress(mVoiceProgress);
			mProgressBar.invalidate();

			String tag = (String)mProgressBar.getTag();

			if (tag != null && mPlayingVoicePacketId != null && tag.equals(mPlayingVoicePacketId))
			{
				mProgressBar.setProgress(mVoiceProgress);

				Drawable drawable = mApp.getDrawable("thm_chatroom_audio_stop_icon", true);
				if (drawable != null)
					mPlayBtn.setImageDrawable(drawable);
				else
					mPlayBtn.setImageDrawable(mContext.getResources().getDrawable(R.drawable.audio_pause));
			}
			else
			{
				mProgressBar.setProgress(0);
				Drawable drawable = mApp.getDrawable("thm_chatroom_audio_play_icon", true);
				if (drawable != null)
					mPlayBtn.setImageDrawable(drawable);
				else
					mPlayBtn.setImageDrawable(mContext.getResources().getDrawable(R.drawable.audio_play));
			}
		}

		/**
		 * Empties the bar and restores the play icon once the loop ends. A cancelled task does not
		 * reach this method, because AsyncTask calls onCancelled instead.
		 */
		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			mProgressBar.setProgress(0);

			Drawable drawable = mApp.getDrawable("thm_chatroom_audio_play_icon", true);
			if (drawable != null)
				mPlayBtn.setImageDrawable(drawable);
			else
				mPlayBtn.setImageResource(R.drawable.audio_play);
		}
	}

	//This is for up & down loading progress
	public static class ShowUpDownProgress extends AsyncTask<String, Void, Void>
	{
		/**
		 * Loop flag: cleared when the task starts, and set by setStop or when the task finishes.
		 */
		private boolean isStopped = false;

		public void setStop(boolean stop)
		{
			isStopped = stop;
		}

		public boolean isStopped()
		{
			return isStopped;
		}

		@Override
		protected void onPreExecute()
		{
			isStopped = false;
			super.onPreExecute();
		}

		/**
		 * Every 500 ms, walks all registered bars and sets each from the download progress of its
		 * packet, or from the upload progress if no download is known; a bar with neither keeps
		 * its value. Iterating a synchronized map requires holding its lock, hence the
		 * synchronized block. Runs until setStop(true).
		 */
		@Override
		protected Void doInBackground(String... paramsParams)
		{
			while (!isStopped)
			{
				try
				{
					synchronized (mUpDownProgressViews)
					{
						for (Map.Entry<ProgressBar, String> entry : mUpDownProgressViews.entrySet())
						{
							String packetId = entry.getValue();
							ProgressValue pv = ImApp.getInstance().getDownloadProgress(packetId);
							if (pv != null)
							{
								entry.getKey().setProgress(pv.progressValue);
								continue;
							}
							pv = ImApp.getInstance().getUploadProgress(packetId);
							if (pv != null)
								entry.getKey().setProgress(pv.progressValue);
						}
					}

					Thread.currentThread().sleep(500);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values)
		{
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			isStopped = true;
		}
	}

	//This is for the view holder
	//============================================================== ViewHolder begin
	class ViewHolder
	{
		/**
		 * The fields are looked up with findViewById when the holder is constructed, so it must be
		 * created after the row's layout is inflated; onFinishInflate does this once per row.
		 */
		View mDateLayout = MessageView.this.findViewById(R.id.layout_chat_date),
		mMessageLayout = MessageView.this.findViewById(R.id.layout_chat_message),
		mLayoutForMessages = MessageView.this.findViewById(R.id.text_layout),
		mLayoutBody = MessageView.this.findViewById(R.id.messageBody);

		TextView mTextViewForMessages = (TextView) MessageView.this.findViewById(R.id.message_text);
		ImageView mMediaThumbnail = (ImageView) MessageView.this.findViewById(R.id.media_thumbnail);

		CircularImageView mProfileImg = 
		(CircularImageView) MessageView.this.findViewById(R.id.imgProfile);
		TextView mTxtDelivery = (TextView) MessageView.this.findViewById(R.id.txtDelivery);

		View mTimeStampLayout = MessageView.this.findViewById(R.id.timeStampLayout);
		TextView mTextViewForTimestamp = (TextView) MessageView.this.findViewById(R.id.messagets);
		ImageView mImgClockForTimestamp = (ImageView) MessageView.this.findViewById(R.id.imgClock);
		TextView mFromName = (TextView) MessageView.this.findViewById(R.id.fromName);

		ImageView mAudioPlay = (ImageView) MessageView.this.findViewById(R.id.btnPlay);
		ProgressBar mAudioProgressBar = (ProgressBar) MessageView.this.findViewById(R.id.audioProgressBar);
		TextView mAudioTime = (TextView) MessageView.this.findViewById(R.id.audioTime);

		ProgressBar mProgressUploadOrDownload = (ProgressBar) MessageView.this.findViewById(R.id.progressUploadOrDownload);

		View mRootView = MessageView.this.findViewById(R.id.rootView);
		View mAudioClickingArea = MessageView.this.findViewById(R.id.audioClickingArea);
		View mMediaDownload = MessageView.this.findViewById(R.id.btnMediaDownload);
		View mMediaDownloadCancel = MessageView.this.findViewById(R.id.btnMediaDownloadCancel);
		View mMaskView = MessageView.this.findViewById(R.id.maskView);

		Uri mMediaUri = null;

		/**
		 * The thumbnail click opens the media through onClickMediaIcon with the values captured at
		 * bind time.
		 */
		public void setOnClickListenerMediaThumbnail(final String mimeType, final String body, final Boolean isDownloaded)
		{
			mMediaThumbnail.setOnClickListener(
			new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onClickMediaIcon(mimeType, body, isDownloaded);
				}
			});
		}

		/**
		 * Clears the six click and long-click listeners the bind methods set, so a recycled row
		 * does not act on the previous message.
		 */
		public void resetOnClickListenerMediaThumbnail()
		{
			mMediaThumbnail.setOnLongClickListener(null);
			mAudioClickingArea.setOnLongClickListener(null);
			mLayoutForMessages.setOnLongClickListener(null);
			mLayoutForMessages.setOnClickListener(null);
			mMediaThumbnail.setOnClickListener(null);
			mAudioClickingArea.setOnClickListener(null);
		}
	}
	//============================================================== ViewHolder end
}
