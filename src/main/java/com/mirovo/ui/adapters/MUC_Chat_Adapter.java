/*
 * Binds a group chat's message cursor to per-type bubble layouts and runs the media transfers
 * those bubbles offer. getItemViewType picks one of fourteen layouts from the direction flag in
 * column 2 and the message type in column 10. newView inflates that layout, and bindView fills it
 * with a notice, text, image, video, audio, location, contact card or file, choosing buttons and
 * progress views from the stored message record. Nested AsyncTask classes either post local media
 * to the upload web service and then send a groupchat stanza carrying the returned URL, or fetch
 * remote media by URL, save it under the media folders and record its file name. The tasks and
 * bindView share the database fields status, needs_push, origin, media URL and media name, and a
 * position-keyed selection set colors selected rows.
 */
package com.mirovo.ui.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.widget.CursorAdapter;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mirovo.application.NiftyApplication;
import com.mirovo.database.DatabaseHelper;
import com.mirovo.getset.MessageGetSet;
import com.mirovo.getset.contactsGetSet;
import com.mirovo.listeners.MUC_MessageListeners;
import com.mirovo.service.NiftyService;
import com.mirovo.ui.R;
import com.mirovo.ui.contact_view;
import com.mirovo.util.AlertManager;
import com.mirovo.util.AvatarManager;
import com.mirovo.util.Constants;
import com.mirovo.util.Log;
import com.mirovo.util.ScalingUtilities;
import com.mirovo.util.SendWeb_Group;
import com.mirovo.util.TimeUtils;
import com.mirovo.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.Header;
import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.stringencoder.Base64;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.jivesoftware.smackx.xevent.MessageEventManager;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends the support-library CursorAdapter, so newView runs only when no recycled view of the
 * same item type is available, while bindView runs every time a row is shown. Anything that
 * depends on the row must therefore be set in bindView, including visibility that an earlier row
 * of the same type may have changed.
 */
public class MUC_Chat_Adapter extends CursorAdapter {

    /**
     * Built once from the constructor's context; newView inflates every layout through it.
     */
    private LayoutInflater inflater;
    private Context context;
    private DatabaseHelper dbAdapter;
    /**
     * Raw preference value. Only 14 and 18 change the three sizes below; any other number, the
     * default 16 included, keeps 12, 12 and 16 sp.
     */
    private int font_size = 0;
    /**
     * Room used to send stanzas. It is assigned in the constructor and replaced by every upload
     * task with the room the service's manager returns for jid, so all tasks share whichever was
     * fetched last.
     */
    private MultiUserChat muc;
    /**
     * Compared with column 1 of each row in bindView; only rows whose column 1 equals it get their
     * bubble content filled.
     */
    private String partner_uid;
    /**
     * The four auto-download flags are read once in the constructor, so a preference change takes
     * effect only for a new adapter. Each flag lets bindView start a received download of its type
     * without a tap.
     */
    private boolean is_auto_dowload_image = false;
	private boolean is_auto_dowload_video = false;
	private boolean is_auto_dowload_audio = false;
	private boolean is_auto_dowload_files = false;
	/**
	 * Built in the constructor from two string resources; every upload task posts its file to this
	 * address.
	 */
	private String MEDIA_UPLOAD_URL = "";
	/**
	 * Created with the looper of the thread that builds the adapter; the seek bar updaters post to
	 * it every 100 ms.
	 */
	Handler seekHandler = new Handler();
	/**
	 * Added to the room after each upload task's join, so incoming room messages reach it.
	 */
	private MUC_MessageListeners message_listener;
	/**
	 * Room address passed to getMultiUserChat and used as the recipient of every groupchat stanza
	 * the tasks build.
	 */
	private String jid;
	private String TAG = MUC_Chat_Adapter.class.getSimpleName();
	private Runnable run;
	/**
	 * Maps cursor positions to true for selected rows. Keys are positions, not message keys, so a
	 * selection stays at its position when the cursor content changes.
	 */
	private SparseBooleanArray mSelectedItemsIds;
	// Audio transfers under way, by the message key their row's buttons carry, so that cancel
	// reaches the running task.
	private HashMap<String, AsyncTask<String, String, String>> audio_tasks = new HashMap<String, AsyncTask<String, String, String>>();
	
	/**
	 * Defaults that match the 16 sp setting; the constructor lowers or raises all three together
	 * for 14 and 18.
	 */
	private int notificatiob_font_size = 12;
	private int status_font_siz = 12;
	private int msg_font_size = 16;

	/**
	 * Reads the display and auto-download preferences once, keeps the room, listener and room
	 * address for the upload tasks, and creates the four media folders. The cursor c must not be
	 * null, because its count is logged first. The context must be an Activity, since bindView
	 * casts it to read the window size for media bubbles.
	 */
	public MUC_Chat_Adapter(Context context, Cursor c, boolean autoRequery, String partner_uid, HashMap<String, Integer> em, AbstractXMPPConnection conn, MultiUserChat ch, MUC_MessageListeners msg_li, String id) {

		super(context, c, autoRequery);
		Log.d("ChatAdapter", "ChatAdapter Initialized...." + c.getCount());
		this.context = context;
		this.partner_uid = partner_uid;
		
		this.inflater = LayoutInflater.from(context);

		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Integer.parseInt throws NumberFormatException if the stored string is not a number; a
		// missing key gives "16". Example: "14" gives 10 sp notice and status text and 14 sp
		// message text.
		font_size = Integer.parseInt(sharedPrefs.getString("pref_font_size", "16"));
		if (font_size == 14) {
			notificatiob_font_size = 10;
			status_font_siz = 10;
			msg_font_size = 14;
		} else if (font_size == 18) {
			notificatiob_font_size = 14;
			status_font_siz = 14;
			msg_font_size = 18;
		}

		// The application-wide database helper. The transfer tasks below read and write the same
		// message rows through it.
		this.dbAdapter = NiftyApplication.getDatabaseAdapter();

		is_auto_dowload_image = sharedPrefs.getBoolean("media_auto_download_images", false);
		is_auto_dowload_video = sharedPrefs.getBoolean("media_auto_download_videos", false);
		is_auto_dowload_audio = sharedPrefs.getBoolean("media_auto_download_audio", false);
		is_auto_dowload_files = sharedPrefs.getBoolean("media_auto_download_files", false);
		muc = ch;
		
		message_listener = msg_li;
		jid = id;
		// mkdirs returns false when a folder already exists, and that result is ignored here. The
		// download tasks call mkdirs again before each write.
		new File(Constants.local_image_dir).mkdirs();
		new File(Constants.local_video_dir).mkdirs();
		new File(Constants.local_audio_dir).mkdirs();
		new File(Constants.local_files_dir).mkdirs();
		
		mSelectedItemsIds = new SparseBooleanArray();
		
		// Plain concatenation with no separator added, so the two resources must join into a full
		// URL.
		MEDIA_UPLOAD_URL=context.getString(R.string.webservice_host)+context.getString(R.string.media_upload_webservice);
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		super.registerDataSetObserver(observer);
	}

	/**
	 * Fills one row from the cursor at its current position. A column 10 value above 6 renders a
	 * notice and hides the bubble. Otherwise column 2 picks incoming (1) or own, and the type
	 * picks text, image, video, audio, location, contact or file handling. Several media branches
	 * read the database record and may start a transfer task during the bind. The method ends by
	 * deciding whether this row opens a new date.
	 */
	@Override
	public void bindView(View convertView, Context ctx, final Cursor c) {
		// The background is set on every bind because recycled views keep the color of the row
		// they showed before.
		convertView.setBackgroundColor(mSelectedItemsIds.get(c.getPosition()) ? context.getResources().getColor(R.color.chat_list_selector) : Color.TRANSPARENT);

		// Column 1 is compared with partner_uid, and it is passed to the tasks as the conversation
		// their chat broadcast names.
		final String fromuser = c.getString(1);
		Boolean is_you = false;

		TextView txt_notice = (TextView) convertView.findViewById(R.id.txt_notice);
		TextView txt_date = (TextView) convertView.findViewById(R.id.txt_date);
		TextView txt_time = (TextView) convertView.findViewById(R.id.txt_time);

		ImageView img_avtar = (ImageView) convertView.findViewById(R.id.img_avatar);
		ImageView img_status = (ImageView) convertView.findViewById(R.id.img_status);

		LinearLayout ll_main = (LinearLayout) convertView.findViewById(R.id.ll_main);
		txt_notice.setTextSize(TypedValue.COMPLEX_UNIT_SP, notificatiob_font_size);
		txt_date.setTextSize(TypedValue.COMPLEX_UNIT_SP, notificatiob_font_size);
		txt_time.setTextSize(TypedValue.COMPLEX_UNIT_SP, notificatiob_font_size);

		// Column 17 names who performed a notice's action. It counts as the local user only if it
		// equals getUserID() and getHost() joined with nothing between them. Only the notice
		// branches read is_you.
		if (c.getString(17).equals(NiftyApplication.getUserID()+NiftyApplication.getHost())) {
			is_you = true;
		}
		// Types 7 to 11 are group events. In them column 17 is the actor and column 6 the member
		// or text acted on, as the format arguments below use them.
		if(c.getInt(10)>6)
		{
			
			txt_date.setVisibility(View.GONE);
			txt_notice.setVisibility(View.VISIBLE);
			// Display name of the actor, falling back to the part of column 17 before the first
			// '@' when the contact table has none; "m1@room" gives "m1". Only the creation notice
			// uses this name.
			String name = dbAdapter.getDisplay_name(c.getString(17));
			if (name == null){
				name  = c.getString(17).split("@")[0];
			}
			
			/*Chat type 7: participant added*/
			if(c.getInt(10)==7)
			{
				// Participant added. The wording depends on whether the local user did the adding,
				// was the one added, or neither, checked in that order.
				if(is_you){
					txt_notice.setText(String.format(context.getResources().getString(R.string.you_added),Utils.getDisplayName(dbAdapter, c.getString(6))));
				}
				else if(c.getString(6).equals(NiftyApplication.getjid()))
				{
					txt_notice.setText(String.format(context.getResources().getString(R.string.added_you), Utils.getDisplayName(dbAdapter, c.getString(17))));
				}
				else{
					txt_notice.setText(String.format(context.getResources().getString(R.string.added),Utils.getDisplayName(dbAdapter, c.getString(17)),Utils.getDisplayName(dbAdapter, c.getString(6))));
				}
			}
			else if(c.getInt(10)==8)
			{
				// Leave or removal, checked from most to least specific: the local user acting on
				// themselves reads as leaving, then an actor equal to the target reads as that
				// member leaving, then the local user removing someone, someone removing the local
				// user, and finally two other members. The actor is matched against user ID plus
				// host, while the target is matched against getjid().
				if(is_you&& c.getString(6).equals(NiftyApplication.getjid())){
					txt_notice.setText(context.getResources().getString(R.string.you_left));
				}
				else if(c.getString(6).equals(c.getString(17)))
				{
					txt_notice.setText(String.format(context.getResources().getString(R.string.abc_left), Utils.getDisplayName(dbAdapter, c.getString(17))));
				} else if(is_you){
					txt_notice.setText(String.format(context.getResources().getString(R.string.you_removed),Utils.getDisplayName(dbAdapter, c.getString(6))));
				}
				else if(c.getString(6).equals(NiftyApplication.getjid()))
				{
					txt_notice.setText(String.format(context.getResources().getString(R.string.removed_you), Utils.getDisplayName(dbAdapter, c.getString(17))));
				}
				else{
					txt_notice.setText(String.format(context.getResources().getString(R.string.removed),Utils.getDisplayName(dbAdapter, c.getString(17)),Utils.getDisplayName(dbAdapter, c.getString(6))));
				}
			}
			else if(c.getInt(10)==10)
			{
				// Subject changed. Column 6 is passed through Utils.getDisplayName, with the
				// actor's name in front when the actor is someone else.
				if(is_you){
					txt_notice.setText(String.format(context.getString(R.string.you_changed_grop_subject_to),Utils.getDisplayName(dbAdapter, c.getString(6))));
				}
				else{
					txt_notice.setText(String.format(context.getString(R.string.changed_grop_subject), Utils.getDisplayName(dbAdapter, c.getString(17)),Utils.getDisplayName(dbAdapter, c.getString(6))));
				}
			}
			else if(c.getInt(10)==11)
			{
				// Icon changed. Only the actor is named; column 6 is not read.
				if(is_you){
					txt_notice.setText(context.getString(R.string.you_changed_grop_icon));
				}
				else{
					txt_notice.setText(String.format(context.getString(R.string.changed_grop_icon), Utils.getDisplayName(dbAdapter, c.getString(17))));
				}
			}
			else if(c.getInt(10)==9)
			{
				// Group created. Column 6 goes into the text as it is, and the actor's name comes
				// from the lookup above rather than from getDisplayName.
				if(is_you){
					txt_notice.setText(String.format(context.getResources().getString(R.string.you_created_grou), c.getString(6)));
				}
				else{
					txt_notice.setText(String.format(context.getResources().getString(R.string.created_group), name, c.getString(6)));
				}
			}
			
			// Hiding ll_main leaves only the notice text in the row.
			ll_main.setVisibility(View.GONE);

		}
		else
		{
			// Notice rows and message rows share view types 0 and 1, so a recycled view may arrive
			// with the bubble hidden and the notice shown; all three are reset here.
			ll_main.setVisibility(View.VISIBLE);
			txt_date.setVisibility(View.VISIBLE);
			txt_notice.setVisibility(View.GONE);
		// Rows whose column 1 differs from partner_uid skip everything below and get only the date
		// header.
		if (fromuser.equals(partner_uid)) {

			img_status.setVisibility(View.GONE);

			// Column 2 equal to 1 marks a received message; every other value is treated as one of
			// the local user's own.
			if (c.getInt(2) == 1) {

				// The sender name is shown on received messages only.
				TextView usertext = (TextView) convertView.findViewById(R.id.username);
				usertext.setVisibility(View.VISIBLE);
				usertext.setTextSize(TypedValue.COMPLEX_UNIT_SP, msg_font_size);
				
				// **** Set sender name and avatar image ****
				contactsGetSet contact = new contactsGetSet();

				try {

					// The sender in the room comes from column 17. With no stored contact, the
					// part before '@' is shown. Exceptions are dropped, which leaves contact as
					// the empty object created above.
					contact = dbAdapter.getContact(c.getString(17));
					if (contact == null){
						usertext.setText(c.getString(17).split("@")[0]);
					}else{
					usertext.setText(contact.getDisplay_name());
					}
				} catch (Exception e) {
				}

				try {
					
					// When no contact was found, contact is null here and the first call throws,
					// so the whole avatar step is skipped.
					Log.d(TAG, "JID : " + contact.getJid() + " UName" + contact.getDisplay_name());
					// Stored photo bytes; null selects the launcher icon instead of a rounded
					// avatar.
					byte[] img_byte = contact.getPhoto_ts();

					if (img_byte != null) {
						Bitmap bmp = BitmapFactory.decodeByteArray(img_byte, 0, img_byte.length);
						img_avtar.setImageBitmap(new AvatarManager().roundCornerImage(bmp, 180f));

					} else {
						img_avtar.setImageResource(R.drawable.ic_launcher);
					}
				} catch (Exception e) {
				}

				// Type 0 is plain text taken from column 6.
				if (c.getInt(10) == 0) {

					TextView txt_msg = (TextView) convertView.findViewById(R.id.txt_msg);
					txt_msg.setText(c.getString(6));
					txt_msg.setTextSize(TypedValue.COMPLEX_UNIT_SP, msg_font_size);

				} else if (c.getInt(10) == 1) {
					
					final ImageView image = (ImageView) convertView.findViewById(R.id.image);
					
					final ImageButton btn_image_download = (ImageButton) convertView.findViewById(R.id.btn_download_image);
					final ProgressBar progress_download_image = (ProgressBar) convertView.findViewById(R.id.progress_download_image);

					
					// Media bubbles are sized to 75% of the window's shorter side. Example: a 1080
					// × 1920 decor view gives min_side 1080 and size 810 px. Before the first
					// layout the decor view measures 0, which gives a size of 0. The cast requires
					// the adapter's context to be an Activity.
					final View decor_view = ((Activity) context).getWindow().getDecorView();
					int min_side = Math.min(decor_view.getWidth(), decor_view.getHeight());
					int size = (min_side * 75) / 100;
					image.getLayoutParams().width = size;
					image.getLayoutParams().height = size;
					image.setMaxHeight(size);

					btn_image_download.setVisibility(View.VISIBLE);

					// The tag carries the message key (column 3), the download URL (column 8) and
					// the sender, joined by commas. The click handler splits on commas, so none of
					// the three values may contain one.
					btn_image_download.setTag(c.getString(3) + "," + c.getString(8) + "," + fromuser);
					
					// A null media name means the image has not been downloaded yet. Only the
					// thumbnail from column 22 is shown, and with auto-download on the fetch
					// starts during bind, once: needs_push 2, written before the task runs, marks
					// a received row whose download has begun.
					if (c.getString(12) == null) {
						byte[] img_byte = c.getBlob(22);

						if (img_byte != null) {
							Bitmap bmp = BitmapFactory.decodeByteArray(img_byte, 0, img_byte.length);
							image.setImageBitmap(bmp);
						}

						// The record is fetched by column 0, while needs_push is written for the
						// key in column 3. Both must identify the same row for the start-once rule
						// to hold.
						if (is_auto_dowload_image && dbAdapter.getMessages_by_msg_id(c.getString(0)).getNeeds_push() != 2) {
							dbAdapter.setUpdateMessage_need_push(c.getString(3), 2);
							new download_image().execute(new String[] { c.getString(3), c.getString(8), fromuser });
						} else {
							// With no automatic download, the progress bar hides, and the download
							// button made visible above stays for a manual start.
							progress_download_image.setVisibility(View.GONE);
						}

					} else {

						btn_image_download.setVisibility(View.GONE);
						progress_download_image.setVisibility(View.GONE);

						// Column 12 names a file under the image folder. The record can still name
						// a file that is no longer there, which the else branch handles.
						File file = new File(Constants.local_image_dir + c.getString(12));
						if (file.isFile()) {
							
							// Decodes with a bound 60 px below the bubble size. Example: size 810
							// asks ScalingUtilities for at most 750 × 750.
							Bitmap unscaledBitmap = ScalingUtilities.decodeFile(Constants.local_image_dir + c.getString(12), size-60, size-60);
							Log.d("Image Width", "Image Width::" + size + " layout::" + decor_view.getWidth() + " image view::" + image.getWidth() + " image view height::" + image.getHeight() + "bitmap widh::" + unscaledBitmap.getWidth());
							image.setImageBitmap(unscaledBitmap);
							// The tag keeps the full path of the displayed file; the fallback
							// below sets it to null.
							image.setTag(Constants.local_image_dir + c.getString(12));
							
						} else {
							// With the file gone, the thumbnail blob is stretched to the bubble
							// with FIT_XY.
							byte[] image_data = c.getBlob(22);
							if (image_data != null) {
								Bitmap bitmap = BitmapFactory.decodeByteArray(image_data, 0, image_data.length);
								image.setImageBitmap(bitmap);
							}

							image.setScaleType(ScaleType.FIT_XY);
							image.setTag(null);
						}

					}

					// A manual tap starts the download whatever needs_push holds, and swaps the
					// button for the progress bar. The task's chat broadcast follows once the file
					// is saved or the download fails.
					btn_image_download.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							String val[] = v.getTag().toString().split(",");
							new download_image().execute(new String[] { val[0], val[1], val[2] });
							progress_download_image.setVisibility(View.VISIBLE);
							btn_image_download.setVisibility(View.GONE);
						}

					});

				} else if (c.getInt(10) == 2) {
					
					final ImageView image = (ImageView) convertView.findViewById(R.id.video);

					final ImageButton btn_image_download = (ImageButton) convertView.findViewById(R.id.btn_download_video);
					final ImageButton btn_play = (ImageButton) convertView.findViewById(R.id.btn_video_play);
					
					final ProgressBar progress_download_image = (ProgressBar) convertView.findViewById(R.id.progress_download_image);

					
					TextView txt_duration = (TextView) convertView.findViewById(R.id.txt_duration);
					TextView txt_size = (TextView) convertView.findViewById(R.id.txt_size);
					
					txt_duration.setTextSize(TypedValue.COMPLEX_UNIT_SP, notificatiob_font_size);
					txt_size.setTextSize(TypedValue.COMPLEX_UNIT_SP, notificatiob_font_size);

					TimeUtils tu = new TimeUtils();
					// Column 24 holds the duration in milliseconds, formatted by TimeUtils.
					txt_duration.setText(tu.millisToShortDHMS(c.getLong(24)));
					
					DecimalFormat df = new DecimalFormat("###.##");
					// Column 11 holds the size in bytes. The first division is done in integers,
					// so only whole kilobytes are kept before conversion to megabytes. Example:
					// 5,500,000 bytes gives 5371 KB, then 5.2451 MB, shown as "5.25 MB".
					double mb = c.getInt(11) / 1024 / 1024.0;
					txt_size.setText(df.format(mb)+" MB");
					// Same comma-joined key, URL and sender tag as the image download button.
					btn_image_download.setTag(c.getString(3) + "," + c.getString(8) + "," + fromuser);

					
					final View decor_view = ((Activity) context).getWindow().getDecorView();
					int min_side = Math.min(decor_view.getWidth(), decor_view.getHeight());
					int size = (min_side * 75) / 100;
					image.getLayoutParams().width = size;
					image.getLayoutParams().height = size;
					image.setMaxHeight(size);

					
					// Not downloaded yet. The thumbnail stands in, play stays hidden, and the
					// start-once auto-download rule of images applies; otherwise the download
					// button is offered.
					if (c.getString(12) == null) {
						byte[] img_byte = c.getBlob(22);

						if (img_byte != null) {
							Bitmap bmp = BitmapFactory.decodeByteArray(img_byte, 0, img_byte.length);

							image.setImageBitmap(bmp);
						}

						if (is_auto_dowload_video && dbAdapter.getMessages_by_msg_id(c.getString(0)).getNeeds_push() != 2) {
							dbAdapter.setUpdateMessage_need_push(c.getString(3), 2);
							new download_video().execute(new String[] { c.getString(3), c.getString(8), fromuser });
						} else {
							progress_download_image.setVisibility(View.GONE);
							btn_image_download.setVisibility(View.VISIBLE);
						}
						btn_play.setVisibility(View.GONE);
					} else {

						btn_image_download.setVisibility(View.GONE);
						progress_download_image.setVisibility(View.GONE);

						File file = new File(Constants.local_video_dir + c.getString(12));
						btn_play.setTag(Constants.local_video_dir + c.getString(12));

						// A null thumbnail blob throws on its length and skips the image; whether
						// play shows still depends on the file alone.
						try {
							byte[] image_data = c.getBlob(22);
							Bitmap bitmap = BitmapFactory.decodeByteArray(image_data, 0, image_data.length);
							image.setImageBitmap(bitmap);

							image.setScaleType(ScaleType.FIT_XY);
							image.setTag(null);
						} catch (Exception e) {
						}
						// Play is offered only when column 12 names an existing file in the video
						// folder; its tag holds that path.
						if (file.isFile()) {
							btn_play.setVisibility(View.VISIBLE);
						} else {
							btn_play.setVisibility(View.GONE);
						}

					}

					btn_image_download.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							String val[] = v.getTag().toString().split(",");
							new download_video().execute(new String[] { val[0], val[1], val[2] });
							progress_download_image.setVisibility(View.VISIBLE);
							btn_image_download.setVisibility(View.GONE);
						}

					});

					btn_play.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {

							String uri = v.getTag().toString();
							try {
								File videoFile = new File(uri);
								Uri fileUri = Uri.fromFile(videoFile);
								Intent intent = new Intent();
								intent.setAction(Intent.ACTION_VIEW);
								intent.setDataAndType(fileUri, "video/*");
								context.startActivity(intent);

							} catch (Exception e) {

								AlertDialog.Builder b = new AlertDialog.Builder(context);
								b.setMessage(context.getResources().getString(R.string.dont_have_app_to_play_video)).setCancelable(false);
								// The button has no action of its own; pressing it just closes the
								// dialog.
								b.setNegativeButton(context.getResources().getString(R.string.Ok), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {

									}
								});
								AlertDialog alert = b.create();
								alert.show();

							}
						}
					});

				} else if (c.getString(10).equals("3")) {
					final ImageButton btn_play = (ImageButton) convertView.findViewById(R.id.btn_audio_play);
					final ImageButton btn_download = (ImageButton) convertView.findViewById(R.id.btn_audio_upload);
					final ImageButton btn_cancel_download = (ImageButton) convertView.findViewById(R.id.btn_audio_cancel_upload);
					
					TextView txt_audio_size = (TextView) convertView.findViewById(R.id.txt_audio_size);
					final ProgressBar progress_audio = (ProgressBar) convertView.findViewById(R.id.progress_audio);
					final SeekBar seek_audio = (SeekBar) convertView.findViewById(R.id.seek_audio_play);
					TextView txt_duration = (TextView) convertView.findViewById(R.id.txt_audio_length);
					
					txt_audio_size.setTextSize(TypedValue.COMPLEX_UNIT_SP, notificatiob_font_size);
					txt_duration.setTextSize(TypedValue.COMPLEX_UNIT_SP, notificatiob_font_size);
					
					TimeUtils tu = new TimeUtils();
					txt_duration.setText(tu.millisToShortDHMS(c.getLong(24)));
					
					// A list row with focusable children stops receiving item clicks, so every
					// control here is made non-focusable.
					btn_play.setFocusable(false);
					btn_download.setFocusable(false);
					btn_cancel_download.setFocusable(false);
					
					txt_audio_size.setFocusable(false);
					progress_audio.setFocusable(false);
					seek_audio.setFocusable(false);

					// The bar starts at 0 of 100 on each bind. onPrepared and the updater later
					// replace the maximum with the clip length in ms.
					seek_audio.setProgress(0);
					seek_audio.setMax(100);
					

					txt_audio_size.setText(ScalingUtilities.humanReadableByteCount(c.getInt(11), true));

					// Each audio row view keeps one player across binds, so a rebound row still
					// reaches the player it started; the listeners set below refer to it.
					if (btn_play.getTag(R.id.btn_audio_play) == null) {
						btn_play.setTag(R.id.btn_audio_play, new MediaPlayer());
					}
					final MediaPlayer player = (MediaPlayer) btn_play.getTag(R.id.btn_audio_play);
					// The plain tag holds the audio path and is rebuilt on each bind. The keyed
					// tag above holds the player, so the two uses do not collide.
					btn_play.setTag(Constants.local_audio_dir + c.getString(12));
					seek_audio.setTag(c.getInt(0));

					// Key in column 3, URL in column 8 and the sender. The first field is also the
					// key audio_tasks uses for this row.
					btn_download.setTag(c.getString(3) + "," + c.getString(8) + "," + fromuser);

					btn_cancel_download.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {

							// Looks the task up by the first tag field, the same column 3 key
							// stored when the download began, and removes it so a later start
							// registers afresh. The row returns to the download button whether or
							// not a task was found.
							AsyncTask<String, String, String> task = audio_tasks.remove(btn_download.getTag().toString().split(",")[0]);
							if (task != null) {
								// cancel(true) asks the task to stop. download_Audio's response
								// handler checks isCancelled before it writes the file.
								task.cancel(true);
							}
							btn_download.setVisibility(View.VISIBLE);
							progress_audio.setVisibility(View.GONE);
							btn_play.setVisibility(View.GONE);
							btn_cancel_download.setVisibility(View.GONE);
							seek_audio.setVisibility(View.GONE);

						};
					});

					// The listeners are set again on every bind, so they act on the views this row
					// shows now. On completion the bar returns to 0 and the icon to play.
					player.setOnCompletionListener(new OnCompletionListener() {
						public void onCompletion(MediaPlayer mp) {
							seekHandler.removeCallbacks(run);
							seek_audio.setProgress(0);
							btn_play.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_action_audio_play));
						};
					});

					// Starts playback once the player reports that it is prepared; the click
					// handler never calls start itself.
					player.setOnPreparedListener(new OnPreparedListener() {
						public void onPrepared(MediaPlayer mp) {
							mp.start();
							seek_audio.setProgress(0);
							seek_audio.setMax(mp.getDuration());
						}
					});

					// A null column 12 means there is no local audio yet. The start-once
					// auto-download rule of images applies; otherwise the download button is
					// offered.
					if (c.getString(12) == null) {

						if (is_auto_dowload_audio && dbAdapter.getMessages_by_msg_id(c.getString(0)).getNeeds_push() != 2) {
							dbAdapter.setUpdateMessage_need_push(c.getString(3), 2);
							// The running task is kept under the column 3 key so that the cancel
							// button can find it.
							audio_tasks.put(c.getString(3), new download_Audio().execute(new String[] { c.getString(3), c.getString(8), fromuser }));
							btn_download.setVisibility(View.GONE);
							btn_cancel_download.setVisibility(View.VISIBLE);
							progress_audio.setVisibility(View.VISIBLE);
							btn_play.setVisibility(View.GONE);
							seek_audio.setVisibility(View.GONE);
						} else {
							btn_download.setVisibility(View.VISIBLE);
							btn_cancel_download.setVisibility(View.GONE);
							progress_audio.setVisibility(View.GONE);
							btn_play.setVisibility(View.GONE);
							seek_audio.setVisibility(View.GONE);
						}
					} else {
						// Downloaded: only the play button and the seek bar show.
						btn_download.setVisibility(View.GONE);
						btn_cancel_download.setVisibility(View.GONE);
						progress_audio.setVisibility(View.GONE);
						btn_play.setVisibility(View.VISIBLE);
						seek_audio.setVisibility(View.VISIBLE);
					}

					btn_download.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {

							String val[] = v.getTag().toString().split(",");
							audio_tasks.put(val[0], new download_Audio().execute(new String[] { val[0], val[1], val[2] }));
							btn_download.setVisibility(View.GONE);
							progress_audio.setVisibility(View.VISIBLE);
							btn_play.setVisibility(View.GONE);
							btn_cancel_download.setVisibility(View.VISIBLE);
							seek_audio.setVisibility(View.GONE);
						}
					});

					// Toggles playback. Pausing keeps the position, but pressing play again resets
					// and reloads the file, so playback starts from the beginning rather than
					// resuming.
					btn_play.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (player.isPlaying()) {

								seekHandler.removeCallbacks(run);
								player.pause();
								btn_download.setVisibility(View.GONE);
								progress_audio.setVisibility(View.GONE);
								btn_play.setVisibility(View.VISIBLE);
								btn_cancel_download.setVisibility(View.GONE);
								seek_audio.setVisibility(View.VISIBLE);

								btn_play.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_action_audio_play));
							} else {
								seekHandler.removeCallbacks(run);
								try {
									// reset() returns the player to idle so that a new data source
									// can be set every time play is pressed. A failure to prepare
									// leaves the play icon and starts no seek updater.
									player.reset();
									player.setDataSource(v.getTag().toString());
									player.prepare();
								} catch (Exception e) {
									return;
								}

								// Keeps the seek bar in step with playback
								class SeekRunnable implements Runnable {
									@Override
									public void run() {
										// Each run copies the duration and position into the bar
										// and posts itself again after 100 ms while the player is
										// playing. The first run after playback stops updates once
										// more and ends the chain. Example: a 30 s clip gets about
										// 300 updates.
										seek_audio.setMax(player.getDuration());
										seek_audio.setProgress(player.getCurrentPosition());
										if (player.isPlaying()) {
											seekHandler.postDelayed(this, 100);
										}
									}
								}

								// The first update comes 100 ms after prepare, while the icon
								// switches to pause at once.
								seekHandler.postDelayed(new SeekRunnable(), 100);
								btn_play.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_action_audio_pause));
							}

						}
					});

				} else if (c.getString(10).equals("4")) {

					// Columns 14 and 15 hold latitude and longitude. The image tag carries them as
					// "lat,lon", for example "12.5,-3.25".
					ImageView image = (ImageView) convertView.findViewById(R.id.map_image);

					Log.d("Location", "Lat::" + c.getDouble(14) + " Lon::" + c.getDouble(15));
					String lat_lon = c.getDouble(14) + "," + c.getDouble(15);
					image.setTag(lat_lon);

					final View decor_view = ((Activity) context).getWindow().getDecorView();
					int min_side = Math.min(decor_view.getWidth(), decor_view.getHeight());
					int size = (min_side * 75) / 100;
					image.getLayoutParams().width = size;
					image.getLayoutParams().height = size;
					image.setMaxHeight(size);
					image.setMaxWidth(size);

					try {
						// The map image comes from the thumbnail blob; a null blob throws and
						// leaves the image unset.
						byte[] image_data = c.getBlob(22);
						Bitmap bitmap = BitmapFactory.decodeByteArray(image_data, 0, image_data.length);
						image.setImageBitmap(bitmap);

					} catch (Exception e) {
					}

				} else if (c.getString(10).equals("5")) {
					ImageView image = (ImageView) convertView.findViewById(R.id.img_contact_avatar);
					Button btn_view_contact = (Button) convertView.findViewById(R.id.btn_view_contact);
					// Column 12 is the button label and column 6 the vCard text, which goes to
					// contact_view with status true for a received card.
					btn_view_contact.setText(c.getString(12));

					btn_view_contact.setTag(c.getString(6));

					btn_view_contact.setTextSize(TypedValue.COMPLEX_UNIT_SP, msg_font_size);

					try {
						byte[] image_data = c.getBlob(22);
						Bitmap bitmap = BitmapFactory.decodeByteArray(image_data, 0, image_data.length);
						image.setImageBitmap(bitmap);
					} catch (Exception e) {
					}

					image.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							v.getTag();
						}
					});

					btn_view_contact.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(context, contact_view.class);
							intent.putExtra("vcard", v.getTag().toString());
							intent.putExtra("status", true);
							context.startActivity(intent);
						}
					});
				} else if (c.getString(10).equals("6")) {

					final ImageView btn_download_file = (ImageView) convertView.findViewById(R.id.btn_download_file);
					final ImageView btn_view_file = (ImageView) convertView.findViewById(R.id.btn_view_file);
					final ProgressBar prgress = (ProgressBar) convertView.findViewById(R.id.progress_file);
					TextView txt_file_name = (TextView) convertView.findViewById(R.id.txt_file_name);
					TextView txt_file_size = (TextView) convertView.findViewById(R.id.txt_file_size);
					
					txt_file_name.setTextSize(TypedValue.COMPLEX_UNIT_SP, msg_font_size);
					txt_file_size.setTextSize(TypedValue.COMPLEX_UNIT_SP, notificatiob_font_size);
					
					btn_download_file.setFocusable(false);
					btn_view_file.setFocusable(false);
					prgress.setFocusable(false);
					txt_file_name.setFocusable(false);
					txt_file_size.setFocusable(false);

					txt_file_size.setText(ScalingUtilities.humanReadableByteCount(c.getInt(11), true));

					// Column 12 holds the stored file name, possibly with folders, and getName
					// keeps only the last part: "docs/report.pdf" shows as "report.pdf". A null
					// column 12 makes new File throw here.
					txt_file_name.setText(new File(c.getString(12)).getName());
					// The full record is read because origin and needs_push decide the buttons
					// below.
					final MessageGetSet msg = dbAdapter.getMessages_by_msg_id(c.getString(0));

					// Unlike the image and audio tags, this one starts with column 0, because
					// File_Download loads the record by that value and writes origin and the media
					// name through it.
					btn_download_file.setTag(c.getString(0) + "," + c.getString(8) + "," + fromuser);
					btn_view_file.setTag(c.getString(9) + "," + c.getString(12));

					// Origin 1 marks a received file that is not on the device yet. File_Download
					// sets it to 0 on success, which switches the row to the view button. An
					// automatic download starts once: needs_push 2 marks it as begun.
					if (msg.getOrigin() == 1) {
						if (is_auto_dowload_files && msg.getNeeds_push() != 2) {
							btn_download_file.setVisibility(View.GONE);
							btn_view_file.setVisibility(View.GONE);
							prgress.setVisibility(View.VISIBLE);
							dbAdapter.setUpdateMessage_need_push(c.getString(3), 2);
							new File_Download().execute(new String[] { c.getString(0), c.getString(8), fromuser });
						} else {
							btn_download_file.setVisibility(View.VISIBLE);
							btn_view_file.setVisibility(View.GONE);
							prgress.setVisibility(View.GONE);
						}
					} else {

						btn_download_file.setVisibility(View.GONE);
						btn_view_file.setVisibility(View.VISIBLE);
						prgress.setVisibility(View.GONE);

					}

					// Manual start; the tag check only guards a view that never received a tag.
					btn_download_file.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (v.getTag() != null) {
								btn_download_file.setVisibility(View.GONE);
								btn_view_file.setVisibility(View.GONE);
								prgress.setVisibility(View.VISIBLE);
								String val[] = v.getTag().toString().split(",");
								new File_Download().execute(new String[] { val[0], val[1], val[2] });
							}
						}
					});

					btn_view_file.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (v.getTag() != null) {
								// Received rows join the files folder at click time. The
								// own-message branch stores the full path in its tag instead.
								File f = new File(Constants.local_files_dir + v.getTag().toString().split(",")[1]);
								if (f.exists()) {

									try {
										Intent intent = new Intent(android.content.Intent.ACTION_VIEW);

										if (v.getTag().toString().split(",")[0].equals("null")) {
											intent.setDataAndType(Uri.fromFile(f), "*/*");
										} else {
											intent.setDataAndType(Uri.fromFile(f), v.getTag().toString().split(",")[0]);
										}
										// The title extra is the name as stored in column 12,
										// without the folder.
										intent.putExtra("title", v.getTag().toString().split(",")[1]);
										context.startActivity(intent);
									} catch (Exception e) {
										AlertDialog.Builder b = new AlertDialog.Builder(context);
										b.setMessage(context.getResources().getString(R.string.you_dont_have_app)).setCancelable(false);
										b.setNegativeButton(context.getResources().getString(R.string.Ok), new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {

											}
										});
										AlertDialog alert = b.create();
										alert.show();
									}

								} else {

									// The row can say the file was fetched while the file is no
									// longer in the folder; the user then gets an alert instead of
									// an intent.
									AlertManager am = new AlertManager();
									am.showAlertDialog(context, context.getResources().getString(R.string.file_does_not_exist), true);

								}
							}
						}
					});
				}
				// **** Set Time Text from Milis seconds ****
				Date date = new Date();
				// Column 7 holds the time in epoch ms. "hh:mma" gives 12-hour time, so 14:05 shows
				// as "02:05PM" in an English locale.
				date.setTime(c.getLong(7));
				SimpleDateFormat time_format = new SimpleDateFormat("hh:mma");
				txt_time.setText(time_format.format(date));
			}

			// **************************************************************
			//
			// >>>>>>>>>>>>> will be my massage start here <<<<<<<<<<<<<<<
			//
			// **************************************************************
			else {

				// Own messages read the full record by column 0. Its status, needs_push and media
				// URL drive the upload controls below.
				final MessageGetSet message = dbAdapter.getMessages_by_msg_id("" + c.getInt(0));

				try {
					// The local user's avatar comes from the application; with none stored, the
					// image view is not changed.
					byte[] img_byte = NiftyApplication.getAvatar();
					if (img_byte != null) {

						Bitmap bmp = BitmapFactory.decodeByteArray(img_byte, 0, img_byte.length);
						img_avtar.setImageBitmap(new AvatarManager().roundCornerImage(bmp, 180f));

					}

				} catch (Exception e) {
				}

				img_status.setVisibility(View.VISIBLE);

				// Column 4 selects the delivery icon: 3 shows message_unsent, 2
				// receipt_from_server, and 0 or 1 receipt_from_target. Any other value leaves the
				// icon as it was.
				if (c.getInt(4) == 3) {
					img_status.setImageResource(R.drawable.message_unsent);
				} else if (c.getInt(4) == 2) {
					img_status.setImageResource(R.drawable.receipt_from_server);
				} else if (c.getInt(4) == 1 || c.getInt(4) == 0) {
					img_status.setImageResource(R.drawable.receipt_from_target);
				}

				// **** Set Time Text from Milis seconds ****
				Date date = new Date();
				date.setTime(c.getLong(7));
				SimpleDateFormat time_format = new SimpleDateFormat("hh:mma");
				txt_time.setText(time_format.format(date));

				if (c.getInt(10) == 0) {

					TextView txt_msg = (TextView) convertView.findViewById(R.id.txt_msg);
					txt_msg.setText(c.getString(6));
					txt_msg.setTextSize(TypedValue.COMPLEX_UNIT_SP, msg_font_size);

				} else if (c.getInt(10) == 1) {

					ImageView image = (ImageView) convertView.findViewById(R.id.image);
					
					final ImageButton btn_image_upload = (ImageButton) convertView.findViewById(R.id.btn_upload_image);
					final ProgressBar progress_upload_image = (ProgressBar) convertView.findViewById(R.id.progress_upload_image);

					File file  = null;
					try{
						file = new File(Constants.local_image_dir + c.getString(12));
					}catch(Exception e)
					{
						
					}
					
					final View decor_view = ((Activity) context).getWindow().getDecorView();
					int min_side = Math.min(decor_view.getWidth(), decor_view.getHeight());
					int size = (min_side * 75) / 100;
					image.getLayoutParams().width = size;
					image.getLayoutParams().height = size;
					image.setMaxHeight(size);

					// Upload tags carry the message id from column 0 and the sender, the two
					// parameters the upload tasks take.
					String up_msg_id = c.getString(0) + "," + fromuser;
					btn_image_upload.setTag(up_msg_id);
					btn_image_upload.setVisibility(View.GONE);
					progress_upload_image.setVisibility(View.GONE);

					// Upload controls can only show when the local copy exists; without it the row
					// shows just the thumbnail.
					if (file.exists()) {
						
						Bitmap unscaledBitmap = ScalingUtilities.decodeFile((Constants.local_image_dir + c.getString(12)), size-60, size-60);
						Log.d("Image Width", "Image Width::" + size + " layout::" + decor_view.getWidth() + " image view::" + image.getWidth() + " image view height::" + image.getHeight() + "bitmap widh::" + unscaledBitmap.getWidth());
						
						image.setImageBitmap(unscaledBitmap);
						image.setTag(Constants.local_image_dir + c.getString(12));
						// Upload state comes from the message record. Status 3 with needs_push 1
						// starts an upload during bind. A missing media URL with status 2 shows
						// the upload as in progress. Status 2 with needs_push 1 offers the manual
						// upload button. needs_push is set to 2 here, before the task runs, so
						// rebinding the row does not launch the same upload again.
						if (message.getStatus() == 3 && message.getNeeds_push() == 1) {
							btn_image_upload.setVisibility(View.GONE);
							progress_upload_image.setVisibility(View.VISIBLE);
							dbAdapter.setUpdateMessage_need_push(message.getKey_id(), 2);
							new uploa_image().execute(new String[] { c.getString(0), fromuser });
						} else if (message.getMedia_url() == null && message.getStatus() == 2) {
							btn_image_upload.setVisibility(View.GONE);
							progress_upload_image.setVisibility(View.VISIBLE);
						} else if (message.getStatus() == 2 && message.getNeeds_push() == 1) {
							btn_image_upload.setVisibility(View.VISIBLE);
							progress_upload_image.setVisibility(View.GONE);
						} 
					} else {
						
						btn_image_upload.setVisibility(View.GONE);
						progress_upload_image.setVisibility(View.GONE);

						// Thumbnail fallback for a missing local file; the tag is set to null so
						// no path is attached.
						byte[] image_data = c.getBlob(22);
						Bitmap bitmap = BitmapFactory.decodeByteArray(image_data, 0, image_data.length);
						image.setImageBitmap(bitmap);

						image.setTag(null);

					}

					// A tap runs the upload again with the same id. uploa_image writes needs_push
					// 2 itself.
					btn_image_upload.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {

							String val[] = v.getTag().toString().split(",");
							new uploa_image().execute(new String[] { val[0], val[1] });
							progress_upload_image.setVisibility(View.VISIBLE);
							btn_image_upload.setVisibility(View.GONE);
						}
					});

				} else if (c.getInt(10) == 2) {

					ImageView image = (ImageView) convertView.findViewById(R.id.video);

					final ImageButton btn_image_upload = (ImageButton) convertView.findViewById(R.id.btn_upload_video);
					final ProgressBar progress_upload_image = (ProgressBar) convertView.findViewById(R.id.progress_upload_image);
					final ImageButton btn_play = (ImageButton) convertView.findViewById(R.id.btn_video_play);

					TextView txt_duration = (TextView) convertView.findViewById(R.id.txt_duration);
					TextView txt_size = (TextView) convertView.findViewById(R.id.txt_size);
					
					txt_duration.setTextSize(TypedValue.COMPLEX_UNIT_SP, notificatiob_font_size);
					txt_size.setTextSize(TypedValue.COMPLEX_UNIT_SP, notificatiob_font_size);

					image.setFocusable(false);
					btn_image_upload.setFocusable(false);
					progress_upload_image.setFocusable(false);
					btn_play.setFocusable(false);
					txt_duration.setFocusable(false);
					txt_size.setFocusable(false);

					TimeUtils tu = new TimeUtils();
					txt_duration.setText(tu.millisToShortDHMS(c.getLong(24)));

					DecimalFormat df = new DecimalFormat("###.##");
					double mb = c.getInt(11) / 1024 / 1024.0;
					txt_size.setText(df.format(mb) + " MB");

					final File file = new File(Constants.local_video_dir + c.getString(12));
					
					final View decor_view = ((Activity) context).getWindow().getDecorView();
					int min_side = Math.min(decor_view.getWidth(), decor_view.getHeight());
					int size = (min_side * 75) / 100;
					image.getLayoutParams().width = size;
					image.getLayoutParams().height = size;
					image.setMaxHeight(size);

					String up_msg_id = c.getString(0) + "," + fromuser;
					btn_image_upload.setTag(up_msg_id);
					btn_image_upload.setVisibility(View.GONE);
					progress_upload_image.setVisibility(View.GONE);
					try {
						byte[] image_data = c.getBlob(22);
						Bitmap bitmap = BitmapFactory.decodeByteArray(image_data, 0, image_data.length);
						image.setImageBitmap(bitmap);

						image.setTag(null);

					} catch (Exception e) {
						e.printStackTrace();
					}

					// Same state order as the image upload, with the play button hidden whenever
					// an upload is running or offered. Only the last branch shows play and gives
					// it its path tag.
					if (message.getStatus() == 3 && message.getNeeds_push() == 1) {
						btn_image_upload.setVisibility(View.GONE);
						progress_upload_image.setVisibility(View.VISIBLE);
						btn_play.setVisibility(View.GONE);
						dbAdapter.setUpdateMessage_need_push(message.getKey_id(), 2);
						new uploa_video().execute(new String[] { c.getString(0), fromuser });
					} else if (message.getMedia_url() == null && message.getStatus() == 2) {
						btn_image_upload.setVisibility(View.GONE);
						progress_upload_image.setVisibility(View.VISIBLE);
						btn_play.setVisibility(View.GONE);
					} else if (message.getStatus() == 2 && message.getNeeds_push() == 1) {
						btn_image_upload.setVisibility(View.VISIBLE);
						progress_upload_image.setVisibility(View.GONE);
						btn_play.setVisibility(View.GONE);
					} else {

						btn_play.setVisibility(View.VISIBLE);
						btn_play.setTag(Constants.local_video_dir + c.getString(12));
						btn_image_upload.setVisibility(View.GONE);
						progress_upload_image.setVisibility(View.GONE);
					}

					btn_image_upload.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {

							String val[] = v.getTag().toString().split(",");
							new uploa_video().execute(new String[] { val[0], val[1] });
							progress_upload_image.setVisibility(View.VISIBLE);
							btn_image_upload.setVisibility(View.GONE);
							btn_play.setVisibility(View.GONE);
						}
					});

					btn_play.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {

							String uri = v.getTag().toString();
							try {
								File videoFile = new File(uri);
								Uri fileUri = Uri.fromFile(videoFile);
								Intent intent = new Intent();
								intent.setAction(Intent.ACTION_VIEW);
								intent.setDataAndType(fileUri, "video/*");
								context.startActivity(intent);

							} catch (Exception e) {

								AlertDialog.Builder b = new AlertDialog.Builder(context);
								b.setMessage(context.getResources().getString(R.string.dont_have_app_to_play_video)).setCancelable(false);
								b.setNegativeButton(context.getResources().getString(R.string.Ok), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {

									}
								});
								AlertDialog alert = b.create();
								alert.show();

							}
						}
					});

				} else if (c.getString(10).equals("3")) {
					final ImageButton btn_play = (ImageButton) convertView.findViewById(R.id.btn_audio_play);
					final ImageButton btn_upload = (ImageButton) convertView.findViewById(R.id.btn_audio_upload);
					final ImageButton btn_cancel_upload = (ImageButton) convertView.findViewById(R.id.btn_audio_cancel_upload);

					TextView txt_audio_size = (TextView) convertView.findViewById(R.id.txt_audio_size);
					final ProgressBar progress_audio = (ProgressBar) convertView.findViewById(R.id.progress_audio);

					final SeekBar seek_audio = (SeekBar) convertView.findViewById(R.id.seek_audio_play);
					TextView txt_duration = (TextView) convertView.findViewById(R.id.txt_audio_length);

					txt_audio_size.setTextSize(TypedValue.COMPLEX_UNIT_SP, notificatiob_font_size);
					txt_duration.setTextSize(TypedValue.COMPLEX_UNIT_SP, notificatiob_font_size);
					
					TimeUtils tu = new TimeUtils();
					txt_duration.setText(tu.millisToShortDHMS(c.getLong(24)));

					btn_play.setFocusable(false);
					btn_upload.setFocusable(false);
					btn_cancel_upload.setFocusable(false);
					txt_audio_size.setFocusable(false);
					progress_audio.setFocusable(false);
					seek_audio.setFocusable(false);

					txt_audio_size.setText(ScalingUtilities.humanReadableByteCount(c.getInt(11), true));

					seek_audio.setProgress(0);
					seek_audio.setMax(100);
					

					// Same per-view player as in received audio rows; it is kept in the keyed tag,
					// so it outlives rebinding.
					if (btn_play.getTag(R.id.btn_audio_play) == null) {
						btn_play.setTag(R.id.btn_audio_play, new MediaPlayer());
					}
					final MediaPlayer player = (MediaPlayer) btn_play.getTag(R.id.btn_audio_play);
					btn_play.setTag(Constants.local_audio_dir + c.getString(12));

					seek_audio.setTag(c.getInt(0));

					// Key from column 0. The cancel handler and both task registrations use this
					// first field.
					final String up_msg_id = c.getString(0) + "," + fromuser;
					btn_upload.setTag(up_msg_id);

					btn_cancel_upload.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {

							// Removes by column 0, which matches the keys used by the automatic
							// start and by the upload button.
							AsyncTask<String, String, String> task = audio_tasks.remove(up_msg_id.split(",")[0]);
							if (task != null) {
								task.cancel(true);
							}
							// Status 1 offers the upload again on the next bind.
							dbAdapter.setUpdateMessage_status(message.getKey_id(), 1);
							btn_upload.setVisibility(View.VISIBLE);
							progress_audio.setVisibility(View.GONE);
							btn_play.setVisibility(View.GONE);
							btn_cancel_upload.setVisibility(View.GONE);
							seek_audio.setVisibility(View.GONE);
						};
					});

					player.setOnCompletionListener(new OnCompletionListener() {
						public void onCompletion(MediaPlayer mp) {
							seekHandler.removeCallbacks(run);
							seek_audio.setProgress(0);
							btn_play.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_action_audio_play));
						};
					});

					player.setOnPreparedListener(new OnPreparedListener() {
						public void onPrepared(MediaPlayer mp) {
							mp.start();
							seek_audio.setProgress(0);
							seek_audio.setMax(mp.getDuration());
						}
					});
					
					// Audio goes by status alone. Status 3 sets needs_push to 0 for the key in
					// column 3, writes status 2 before the upload task runs, so the next bind shows
					// progress, and starts the upload. uploa_audio sets status 0 after success,
					// which shows the player.
					if (message.getStatus() == 3) {
						btn_upload.setVisibility(View.GONE);
						btn_play.setVisibility(View.GONE);
						btn_cancel_upload.setVisibility(View.VISIBLE);
						progress_audio.setVisibility(View.VISIBLE);
						seek_audio.setVisibility(View.GONE);

						dbAdapter.setUpdateMessage_need_push(c.getString(3), 0);
						dbAdapter.setUpdateMessage_status(message.getKey_id(), 2);
						// Stored under column 0 so that the cancel button reaches it.
						audio_tasks.put(c.getString(0), new uploa_audio().execute(new String[] { c.getString(0), fromuser }));

					} else if (message.getStatus() == 2) {
						// Status 2: an upload is under way, so the cancel button and progress
						// show.
						btn_upload.setVisibility(View.GONE);
						btn_play.setVisibility(View.GONE);
						btn_cancel_upload.setVisibility(View.VISIBLE);
						progress_audio.setVisibility(View.VISIBLE);
						seek_audio.setVisibility(View.GONE);
					} else if (message.getStatus() == 1) {
						// Status 1: an upload that was stopped or cancelled, offered again through
						// the button.
						btn_upload.setVisibility(View.VISIBLE);
						btn_play.setVisibility(View.GONE);
						btn_cancel_upload.setVisibility(View.GONE);
						progress_audio.setVisibility(View.GONE);
						seek_audio.setVisibility(View.GONE);
					} else {
						// Any other status, 0 included, counts as uploaded, and the player shows.
						btn_upload.setVisibility(View.GONE);
						btn_cancel_upload.setVisibility(View.GONE);
						progress_audio.setVisibility(View.GONE);
						btn_play.setVisibility(View.VISIBLE);
						seek_audio.setVisibility(View.VISIBLE);
					}

					btn_upload.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {

							// The button restarts the upload. uploa_audio writes status 2 itself,
							// so the next bind keeps the progress view.
							String val[] = v.getTag().toString().split(",");
							audio_tasks.put(val[0], new uploa_audio().execute(new String[] { val[0], val[1] }));
							btn_upload.setVisibility(View.GONE);
							progress_audio.setVisibility(View.VISIBLE);
							btn_play.setVisibility(View.GONE);
							btn_cancel_upload.setVisibility(View.VISIBLE);
							seek_audio.setVisibility(View.GONE);
						}
					});

					btn_play.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Same toggle as in received audio rows: pause keeps the position, and
							// play reloads the file from the start.
							if (player.isPlaying()) {

								seekHandler.removeCallbacks(run);
								player.pause();
								btn_upload.setVisibility(View.GONE);
								progress_audio.setVisibility(View.GONE);
								btn_play.setVisibility(View.VISIBLE);
								btn_cancel_upload.setVisibility(View.GONE);
								seek_audio.setVisibility(View.VISIBLE);

								btn_play.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_action_audio_play));
							} else {
								seekHandler.removeCallbacks(run);
								try {
									player.reset();
									player.setDataSource(v.getTag().toString());
									player.prepare();
								} catch (Exception e) {
									return;
								}

								// Keeps the seek bar in step with playback
								class SeekRunnable implements Runnable {
									@Override
									public void run() {
										seek_audio.setMax(player.getDuration());
										seek_audio.setProgress(player.getCurrentPosition());
										if (player.isPlaying()) {
											seekHandler.postDelayed(this, 100);
										}
									}
								}

								seekHandler.postDelayed(new SeekRunnable(), 100);
								btn_play.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_action_audio_pause));
							}

						}
					});

				} else if (c.getString(10).equals("4")) {
					final ImageView image = (ImageView) convertView.findViewById(R.id.map_image);

					final ImageButton btn_image_upload = (ImageButton) convertView.findViewById(R.id.btn_upload_image);
					final ProgressBar progress_upload_image = (ProgressBar) convertView.findViewById(R.id.progress_upload_image);

					Log.d("Location", "Lat::" + c.getDouble(14) + " Lon::" + c.getDouble(15));
					String lat_lon = c.getDouble(14) + "," + c.getDouble(15);
					image.setTag(lat_lon);

					final View decor_view = ((Activity) context).getWindow().getDecorView();
					int min_side = Math.min(decor_view.getWidth(), decor_view.getHeight());
					int size = (min_side * 75) / 100;
					image.getLayoutParams().width = size;
					image.getLayoutParams().height = size;
					image.setMaxHeight(size);

					String up_msg_id = c.getString(0) + "," + fromuser;
					btn_image_upload.setTag(up_msg_id);
					btn_image_upload.setVisibility(View.GONE);
					progress_upload_image.setVisibility(View.GONE);

					try {
						byte[] image_data = c.getBlob(22);
						Bitmap bitmap = BitmapFactory.decodeByteArray(image_data, 0, image_data.length);
						image.setImageBitmap(bitmap);
					} catch (Exception e) {
					}

					// Own location rows only read state: status 3 with needs_push 1 shows
					// progress, status 2 with needs_push 0 offers the button, and anything else
					// shows neither. No task is started here.
					if (message.getStatus() == 3 && message.getNeeds_push() == 1) {
						btn_image_upload.setVisibility(View.GONE);
						progress_upload_image.setVisibility(View.VISIBLE);
					} else if (message.getStatus() == 2 && message.getNeeds_push() == 0) {
						btn_image_upload.setVisibility(View.VISIBLE);
						progress_upload_image.setVisibility(View.GONE);
					} else {
						btn_image_upload.setVisibility(View.GONE);
						progress_upload_image.setVisibility(View.GONE);
					}

					btn_image_upload.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							progress_upload_image.setVisibility(View.VISIBLE);
							btn_image_upload.setVisibility(View.VISIBLE);
						}
					});

				} else if (c.getString(10).equals("5")) {
					ImageView image = (ImageView) convertView.findViewById(R.id.img_contact_avatar);
					Button btn_view_contact = (Button) convertView.findViewById(R.id.btn_view_contact);
					btn_view_contact.setText(c.getString(12));
					btn_view_contact.setTag(c.getString(6));
					btn_view_contact.setTextSize(TypedValue.COMPLEX_UNIT_SP, msg_font_size);

					try {
						byte[] image_data = c.getBlob(22);
						Bitmap bitmap = BitmapFactory.decodeByteArray(image_data, 0, image_data.length);
						image.setImageBitmap(bitmap);

					} catch (Exception e) {
					}

					image.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							v.getTag();
						}
					});

					btn_view_contact.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {

							// Own contact cards open contact_view with status false.
							Intent intent = new Intent(context, contact_view.class);
							intent.putExtra("vcard", v.getTag().toString());
							intent.putExtra("status", false);
							context.startActivity(intent);
						}
					});
				} else if (c.getString(10).equals("6")) {

					final ImageButton btn_upload_file = (ImageButton) convertView.findViewById(R.id.btn_upload_file);
					final ImageButton btn_view_file = (ImageButton) convertView.findViewById(R.id.btn_view_file);
					final ProgressBar prgress = (ProgressBar) convertView.findViewById(R.id.progress_file);

					TextView txt_file_name = (TextView) convertView.findViewById(R.id.txt_file_name);
					TextView txt_file_size = (TextView) convertView.findViewById(R.id.txt_file_size);
					
					txt_file_name.setTextSize(TypedValue.COMPLEX_UNIT_SP, msg_font_size);
					txt_file_size.setTextSize(TypedValue.COMPLEX_UNIT_SP, notificatiob_font_size);
					
					btn_upload_file.setFocusable(false);
					btn_view_file.setFocusable(false);
					prgress.setFocusable(false);
					txt_file_name.setFocusable(false);
					txt_file_size.setFocusable(false);

					txt_file_size.setText(ScalingUtilities.humanReadableByteCount(c.getInt(11), true));

					// Only the last part of the stored name is shown; a null column 12 throws
					// here.
					txt_file_name.setText(new File(c.getString(12)).getName());

					// msg and message are read for the same column 0 id. The conditions below take
					// status from one and needs_push or the media URL from the other.
					final MessageGetSet msg = dbAdapter.getMessages_by_msg_id(c.getString(0));

					String up_msg_id = c.getString(0) + "," + fromuser;
					btn_upload_file.setTag(up_msg_id);

					// The view tag holds the MIME type and the full path, folder included. A null
					// MIME type becomes "null".
					String view_ar = c.getString(9) + "," + Constants.local_files_dir + c.getString(12);
					btn_view_file.setTag(view_ar);

					// Same state order as own images: an automatic upload for status 3 with
					// needs_push 1, progress while no URL is stored at status 2, the upload button
					// at status 2 with needs_push 1, and the view button otherwise.
					if (msg.getStatus() == 3 && message.getNeeds_push() == 1) {
						btn_upload_file.setVisibility(View.GONE);
						btn_view_file.setVisibility(View.GONE);
						prgress.setVisibility(View.VISIBLE);

						// needs_push goes to 2 before the task runs. File_Upload itself does not
						// write it, so a manual retry leaves it as it is.
						dbAdapter.setUpdateMessage_need_push(message.getKey_id(), 2);
						new File_Upload().execute(new String[] { c.getString(0), fromuser });
					} else if (message.getMedia_url() == null && message.getStatus() == 2) {
						btn_upload_file.setVisibility(View.GONE);
						btn_view_file.setVisibility(View.GONE);
						prgress.setVisibility(View.VISIBLE);
					} else if (msg.getStatus() == 2 && message.getNeeds_push() == 1) {
						btn_upload_file.setVisibility(View.VISIBLE);
						btn_view_file.setVisibility(View.GONE);
						prgress.setVisibility(View.GONE);
					} else {

						btn_upload_file.setVisibility(View.GONE);
						btn_view_file.setVisibility(View.VISIBLE);
						prgress.setVisibility(View.GONE);

					}

					btn_upload_file.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Log.d("MUC_Chat_Adapter", "Upload Clicked..");
							if (v.getTag() != null) {
								Log.d("MUC_Chat_Adapter", "Upload Clicked..");
								btn_upload_file.setVisibility(View.GONE);
								btn_view_file.setVisibility(View.GONE);
								prgress.setVisibility(View.VISIBLE);

								String val[] = v.getTag().toString().split(",");
								new File_Upload().execute(new String[] { val[0], val[1] });
							}

						}
					});

					btn_view_file.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {

							if (v.getTag() != null) {
								// The second tag field is already a full path.
								File f = new File(v.getTag().toString().split(",")[1]);
								if (f.exists()) {

									try {

										Intent intent = new Intent(android.content.Intent.ACTION_VIEW);

										// The text "null" comes from joining a null MIME column
										// into the tag; any app that views files is then asked.
										if (v.getTag().toString().split(",")[0].equals("null")) {
											intent.setDataAndType(Uri.fromFile(f), "*/*");
										} else {
											intent.setDataAndType(Uri.fromFile(f), v.getTag().toString().split(",")[0]);
										}
										intent.putExtra("title", v.getTag().toString().split(",")[1]);
										context.startActivity(intent);
									} catch (Exception e) {
										AlertDialog.Builder b = new AlertDialog.Builder(context);
										b.setMessage(context.getResources().getString(R.string.you_dont_have_app)).setCancelable(false);
										b.setNegativeButton(context.getResources().getString(R.string.Ok), new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {

											}
										});
										AlertDialog alert = b.create();
										alert.show();
									}

								} else {

									AlertManager am = new AlertManager();
									am.showAlertDialog(context, context.getResources().getString(R.string.file_does_not_exist), true);

								}
							}

						}
					});

				}
			}
		}

			// ***************************************************************************
			//
			// ********* add line before every date message . show datewise message *****
			//
			// **************************************************************************

			SimpleDateFormat date_format = new SimpleDateFormat("MMM dd");
			String str_pre_date = "";

			// The header text is the month abbreviation and a two-digit day. It is shown only when
			// that text differs from the previous row's.
			long thisDate = c.getLong(7);
			Date date_this = new Date();
			date_this.setTime(thisDate);
			String str_this_date = date_format.format(date_this);
			// Reads the previous row's time by stepping the shared cursor back and then forward
			// again, so the cursor ends on this row's position. The first row has no previous row
			// and keeps the empty string, so it always gets a header.
			if (c.getPosition() > 0) {
				if (c.moveToPrevious()) {
					long prevDate = c.getLong(7);
					c.moveToNext();
					// DateFormat.format accepts a Number as epoch milliseconds, so the long is
					// formatted without building a Date.
					str_pre_date = date_format.format(prevDate);
				}
			}
			if (!(str_this_date).equals(str_pre_date)) {
				txt_date.setText(str_this_date);
				txt_date.setVisibility(View.VISIBLE);
			} else {
				txt_date.setVisibility(View.GONE);
			}
			
		}
	}

	/**
	 * Inflates the layout for this row's view type. The list reuses a view only for rows of the
	 * same type, which lets bindView look up each bubble's controls without checking the layout.
	 * getItemViewType returns only 0 to 13, so one branch always assigns retView.
	 */
	@Override
	public View newView(Context ctx, Cursor c, ViewGroup parent) {
		View retView = null;

		if (getItemViewType(c.getPosition()) == 0)
        {
            retView = inflater.inflate(R.layout.chat_text_left, parent, false);
        } 
		
		else if (getItemViewType(c.getPosition()) == 1)
        {
            retView = inflater.inflate(R.layout.chat_text_right, parent, false);
        } 
		else if (getItemViewType(c.getPosition()) == 2)
        {
            retView = inflater.inflate(R.layout.chat_image_left, parent, false);
        } 
		else if (getItemViewType(c.getPosition()) == 3)
        {
            retView = inflater.inflate(R.layout.chat_image_right, parent, false);
        }
		else if (getItemViewType(c.getPosition()) == 4)
        {
            retView = inflater.inflate(R.layout.chat_video_left, parent, false);
        }
		else if (getItemViewType(c.getPosition()) == 5)
        {
            retView = inflater.inflate(R.layout.chat_video_right, parent, false);
        }
		else if (getItemViewType(c.getPosition()) == 6)
        {
            retView = inflater.inflate(R.layout.chat_audio_left, parent, false);
        }
		else if (getItemViewType(c.getPosition()) == 7)
        {
            retView = inflater.inflate(R.layout.chat_audio_right, parent, false);
        }
		else if (getItemViewType(c.getPosition()) == 8)
        {
            retView = inflater.inflate(R.layout.chat_location_left, parent, false);
        }
		else if (getItemViewType(c.getPosition()) == 9)
        {
            retView = inflater.inflate(R.layout.chat_location_right, parent, false);
        }
		else if (getItemViewType(c.getPosition()) == 10)
        {
            retView = inflater.inflate(R.layout.chat_contact_left, parent, false);
        }else if (getItemViewType(c.getPosition()) == 11)
        {
            retView = inflater.inflate(R.layout.chat_contact_right, parent, false);
        }
		else if (getItemViewType(c.getPosition()) == 12)
        {
            retView = inflater.inflate(R.layout.chat_file_left, parent, false);
        }
		else if (getItemViewType(c.getPosition()) == 13)
        {
            retView = inflater.inflate(R.layout.chat_file_right, parent, false);
        }
		 
		// Notice rows and text rows share layouts, so the root tag records the column 10 type, as
		// text, that the view was created for.
		retView.setTag("" + c.getString(10));
		return retView;
	}
	 @Override
	    public int getViewTypeCount() {
	        // Must cover every value getItemViewType returns, 0 through 13.
	        return 14;
	 }
	 
	/**
	 * CursorAdapter.getItem moves the adapter's cursor to position and returns it, so this method
	 * moves the shared cursor. Incoming rows (column 2 equal to 1) map types 1 to 6 to the even
	 * numbers 2 to 12, and own rows to the odd numbers 3 to 13. Any other type, text and notices
	 * included, gives 0 when incoming or 1 when own. Example: an own audio row of type "3" gives 7
	 * and chat_audio_right.
	 */
	@Override
	public int getItemViewType(int position) {
		int type = 0;
		Cursor c = (Cursor) getItem(position);

		
		if(c.getInt(2) == 1)
		{


			if(c.getString(10).equals("1"))
			{	
				type=2;	
			}

			else if(c.getString(10).equals("2"))
			{
				type=4;
			}
			else if(c.getString(10).equals("3"))
			{
				type=6;
			}
			else if(c.getString(10).equals("4"))
			{
				type=8;
			}else if(c.getString(10).equals("5"))
			{
				type=10;
			}
			
			else if(c.getString(10).equals("6"))
			{
				type=12;
			}
		}
		else
		{
			if(c.getString(10).equals("1"))
			{	
				type=3;	
			}

			else if(c.getString(10).equals("2"))
			{
				type=5;
			}
			else if(c.getString(10).equals("3"))
			{
				type=7;
			}
			else if(c.getString(10).equals("4"))
			{
				type=9;
			}
			else if(c.getString(10).equals("5"))
			{
				type=11;
			}
			else if(c.getString(10).equals("6"))
			{
				type=13;
			}
			else
			{
				type=1;
			}

		}

		return type;
	}

	/**
	 * Sends a location message to the room without an HTTP upload. Its parameters are the message
	 * id and the sender. The stanza carries the thumbnail, latitude and longitude from the stored
	 * record, and afterwards a chat broadcast names the sender. needs_push is set to 2 before
	 * sending.
	 */
	public class uploa_Location extends AsyncTask<String, String, String> {

		MessageGetSet message;
		String from;
		String file_upload_res = null;

		public uploa_Location() {
			message = new MessageGetSet();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {

			// Every task fetches the room for jid from the service's manager into the shared muc
			// field and joins it with a nickname built from the user ID and host. A join failure
			// is printed, and the task still goes on to send.
			muc = NiftyService.MUC_MANAGER.getMultiUserChat(jid);
			
			try {
				muc.join(NiftyApplication.getUserID()+NiftyApplication.getHost());
				muc.addMessageListener(message_listener);
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			
			Log.d("Message key id", "Message key id::" + params[0]);
			message = dbAdapter.getMessages_by_msg_id(params[0]);
			this.from = params[1];
			dbAdapter.setUpdateMessage_need_push(message.getKey_id(), 2);
			if(message!=null)
			{
			Message msg = new Message(jid, org.jivesoftware.smack.packet.Message.Type.groupchat);
			JivePropertiesManager.addProperty(msg, "msg_type", 4);
			// The stanza id is the row's key. The delivery receipt requested below carries that id
			// back, so the receipt can be tied to the row.
			msg.setPacketID(message.getKey_id() + "");
			msg.setBody("");
			JivePropertiesManager.addProperty(msg, "media_type", message.getMedia_wa_type());

			// The thumbnail bytes travel as a Base64-encoded property.
			JivePropertiesManager.addProperty(msg, "thumb_image", Base64.encodeToString(message.getRow_data()));
			JivePropertiesManager.addProperty(msg, "lat", message.getLatitude());
			JivePropertiesManager.addProperty(msg, "lon", message.getLongitude());
			// Properties are kept by name, so this "4" replaces the media type read from the
			// record a few calls earlier.
			JivePropertiesManager.addProperty(msg, "media_type", "4");

			JivePropertiesManager.addProperty(msg, "ID", 5);

			try {
				// Requests a delivery receipt and message event notices for offline storage,
				// delivery, display and composing, then sends. Any send failure is only printed.
				DeliveryReceiptManager.addDeliveryReceiptRequest(msg);
				MessageEventManager.addNotificationsRequests(msg, true, true, true, true);
				muc.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
			}

			return file_upload_res;
		}

		/**
		 * Runs on the main thread after doInBackground; the result is always null here.
		 */
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			Intent chat_broadcast = new Intent("chat");
			chat_broadcast.putExtra("jid", from);
			context.getApplicationContext().sendBroadcast(chat_broadcast);
		}
	}

	/**
	 * Uploads the local image of a message, then announces it to the room; params are the message
	 * id from column 0 and the sender. When the record has no media URL, the file is posted with
	 * mType 1, the row key and the user ID. The reply's URL is stored on the row, passed on
	 * through SendWeb_Group and sent as the "path" property. When a URL is already stored, the
	 * stanza goes out at once with that path.
	 */
	public class uploa_image extends AsyncTask<String, String, String> {

		MessageGetSet message;
		String from;
		String file_upload_res = null;
		String url = null;
		String msg_id;

		public uploa_image() {
			message = new MessageGetSet();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {

			muc = NiftyService.MUC_MANAGER.getMultiUserChat(jid);
			
			try {
				muc.join(NiftyApplication.getUserID()+NiftyApplication.getHost());
				muc.addMessageListener(message_listener);
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			
			Log.d("Message key id", "Message key id::" + params[0]);
			message = dbAdapter.getMessages_by_msg_id(params[0]);
			msg_id = params[0];
			// Marked for the upload button's start too; bindView marks its own start before the
			// task runs, so a rebind meanwhile does not start a second upload.
			dbAdapter.setUpdateMessage_need_push(message.getKey_id(), 2);
			this.from = params[1];
			try {
				// Built before the upload so that the success callback can add the path and send
				// it.
				final Message msg = new Message(jid, org.jivesoftware.smack.packet.Message.Type.groupchat);

				msg.setPacketID(message.getKey_id() + "");
				msg.setBody("");
				JivePropertiesManager.addProperty(msg, "media_type", message.getMedia_wa_type());
				JivePropertiesManager.addProperty(msg, "mime_type", message.getMedia_mime_type());
				JivePropertiesManager.addProperty(msg, "thumb_image", Base64.encodeToString(message.getRow_data()));
				JivePropertiesManager.addProperty(msg, "media_duration", message.getMedia_duration());
				// The size is sent in whole kilobytes: 250,000 bytes becomes 244.
				JivePropertiesManager.addProperty(msg, "media_size", message.getMedia_size() / 1024);
				JivePropertiesManager.addProperty(msg, "media_type", "1");
				JivePropertiesManager.addProperty(msg, "ID", 5);

				// The receipt request is added to every stanza built here, including a resend with
				// an existing URL.
				DeliveryReceiptRequest.addTo(msg);

				RequestParams request_params = new RequestParams();

				// The form has four fields: the file from the image folder under its stored media
				// name, the media type code, the row key and the user ID.
				request_params.put("uploaded_file", new File(Constants.local_image_dir + message.getMedia_name()));
				request_params.put("mType", "1");
				request_params.put("mID", message.getKey_id() + "");
				request_params.put("jID", NiftyApplication.getUserID() + "");

				AsyncHttpClient client = new AsyncHttpClient();
				// HTTP calls give up after 60 s.
				client.setTimeout(60000);

				if (message.getMedia_url() == null) {

					// The client posts asynchronously and the handler runs on the main looper, so
					// doInBackground returns before the reply arrives and its result stays null on
					// this path. All follow-up work happens in the callbacks.
					client.post(MEDIA_UPLOAD_URL, request_params, new AsyncHttpResponseHandler(Looper.getMainLooper()) {

						@Override
						public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

							String content = new String(responseBody);
							try {
								// The reply must be a JSON array whose first object has a "url"
								// string, for example [{"url":"..."}]; anything else goes to
								// onFailure.
								JSONObject jobject = new JSONArray(content).getJSONObject(0);
								url = jobject.getString("url");

								Log.d(TAG, "URL::" + url);

							} catch (JSONException e1) {
								e1.printStackTrace();
								onFailure(statusCode, headers, responseBody, e1);
								return;
							}

							// The URL is stored before the stanza is sent, so a later run for this
							// row takes the resend branch instead of uploading again.
							dbAdapter.setUpdateMessage_Media_url(msg_id, url);
							message.setData(url);
							SendWeb_Group.Add_Message_on_web(context, message);
							JivePropertiesManager.addProperty(msg, "path", url);
							try {
								DeliveryReceiptManager.addDeliveryReceiptRequest(msg);

								MessageEventManager.addNotificationsRequests(msg, true, true, true, true);

								// A send failure after a successful upload is only printed, and
								// the row keeps its URL.
								muc.sendMessage(msg);
							} catch (Exception e) {
								e.printStackTrace();
							}

						}

						@Override
						public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
							file_upload_res = null;
							Log.e(TAG, "on Failure file upload response::" + e.getMessage());
							// The URL is set to null, which keeps bindView showing progress while
							// the status is 2. Neither status nor needs_push is changed.
							dbAdapter.setUpdateMessage_Media_url(msg_id, null);

						}
					});

				} else {
					// Resend path: the stored URL is reused, no HTTP call is made, and that URL is
					// the task's result.
					file_upload_res = message.getMedia_url();
					JivePropertiesManager.addProperty(msg, "path", file_upload_res);
					try {

						MessageEventManager.addNotificationsRequests(msg, true, true, true, true);

						muc.sendMessage(msg);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return file_upload_res;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		}

	}

	/**
	 * Same flow as uploa_image, but for the video folder, with mType 2 and a msg_type property of
	 * 2. No timeout is set on this client, so the library's default applies.
	 */
	public class uploa_video extends AsyncTask<String, String, String> {

		MessageGetSet message;
		String from;
		String file_upload_res = null;

		String msg_id;
		String url = null;

		public uploa_video() {
			message = new MessageGetSet();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			muc = NiftyService.MUC_MANAGER.getMultiUserChat(jid);
			
			try {
				muc.join(NiftyApplication.getUserID()+NiftyApplication.getHost());
				muc.addMessageListener(message_listener);
			} catch (Exception e2) {
				e2.printStackTrace();
			}

			Log.d("Message key id", "Message key id::" + params[0]);
			message = dbAdapter.getMessages_by_msg_id(params[0]);
			dbAdapter.setUpdateMessage_need_push(message.getKey_id(), 2);

			this.from = params[1];
			msg_id = params[0];
			try {
				final Message msg = new Message(jid, org.jivesoftware.smack.packet.Message.Type.groupchat);

				JivePropertiesManager.addProperty(msg, "msg_type", 2);
				msg.setPacketID(message.getKey_id() + "");
				msg.setBody("");
				JivePropertiesManager.addProperty(msg, "media_type", message.getMedia_wa_type());
				JivePropertiesManager.addProperty(msg, "mime_type", message.getMedia_mime_type());
				JivePropertiesManager.addProperty(msg, "thumb_image", Base64.encodeToString(message.getRow_data()));
				JivePropertiesManager.addProperty(msg, "media_duration", message.getMedia_duration());
				JivePropertiesManager.addProperty(msg, "media_size", message.getMedia_size() / 1024);
				JivePropertiesManager.addProperty(msg, "media_type", "2");

				JivePropertiesManager.addProperty(msg, "ID", 5);

				DeliveryReceiptRequest.addTo(msg);

				RequestParams request_params = new RequestParams();

				request_params.put("uploaded_file", new File(Constants.local_video_dir + message.getMedia_name()));
				request_params.put("mType", "2");
				request_params.put("mID", message.getKey_id() + "");
				request_params.put("jID", NiftyApplication.getUserID() + "");

				AsyncHttpClient client = new AsyncHttpClient();

				if (message.getMedia_url() == null) {
					client.post(MEDIA_UPLOAD_URL, request_params, new AsyncHttpResponseHandler(Looper.getMainLooper()) {

						@Override
						public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

							String content = new String(responseBody);
							try {
								JSONObject jobject = new JSONArray(content).getJSONObject(0);
								url = jobject.getString("url");

								Log.d(TAG, "URL::" + url);

							} catch (JSONException e1) {
								e1.printStackTrace();
								onFailure(statusCode, headers, responseBody, e1);
								return;
							}

							dbAdapter.setUpdateMessage_Media_url(msg_id, url);
							JivePropertiesManager.addProperty(msg, "path", url);
							message.setData(url);
							SendWeb_Group.Add_Message_on_web(context, message);
							try {
								DeliveryReceiptManager.addDeliveryReceiptRequest(msg);

								MessageEventManager.addNotificationsRequests(msg, true, true, true, true);

								muc.sendMessage(msg);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
							file_upload_res = null;
							Log.e(TAG, "on Failure file upload response::" + e.getMessage());
							dbAdapter.setUpdateMessage_Media_url(msg_id, null);
						}
					});

				} else {
					file_upload_res = message.getMedia_url();
					JivePropertiesManager.addProperty(msg, "path", file_upload_res);
					try {

						MessageEventManager.addNotificationsRequests(msg, true, true, true, true);

						muc.sendMessage(msg);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			return file_upload_res;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		}
	}

	/**
	 * Same flow as uploa_image for the audio folder, with mType 3 and no thumbnail, but with
	 * status tracking: status 2 is written when the task starts, and 0 once a reply arrives that
	 * was not cancelled. The cancel button on the own audio row finds it in audio_tasks by message
	 * id.
	 */
	public class uploa_audio extends AsyncTask<String, String, String> {

		MessageGetSet message;
		String from;
		String file_upload_res = null;

		String msg_id;
		String url = null;

		public uploa_audio() {
			message = new MessageGetSet();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			muc = NiftyService.MUC_MANAGER.getMultiUserChat(jid);
			
			try {
				muc.join(NiftyApplication.getUserID()+NiftyApplication.getHost());
				muc.addMessageListener(message_listener);
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			
			Log.d("Message key id", "Message key id::" + params[0]);
			message = dbAdapter.getMessages_by_msg_id(params[0]);
			// Written on the background thread, so a bind during the upload shows the cancel and
			// progress state.
			dbAdapter.setUpdateMessage_status(message.getKey_id(), 2);

			this.from = params[1];
			msg_id = params[0];
			dbAdapter.setUpdateMessage_need_push(message.getKey_id(), 2);
			try {
				final Message msg = new Message(jid, org.jivesoftware.smack.packet.Message.Type.groupchat);

				JivePropertiesManager.addProperty(msg, "msg_type", 3);
				msg.setPacketID(message.getKey_id() + "");
				msg.setBody("");
				JivePropertiesManager.addProperty(msg, "media_type", message.getMedia_wa_type());
				JivePropertiesManager.addProperty(msg, "mime_type", message.getMedia_mime_type());
				JivePropertiesManager.addProperty(msg, "media_duration", message.getMedia_duration());
				JivePropertiesManager.addProperty(msg, "media_size", message.getMedia_size() / 1024);
				JivePropertiesManager.addProperty(msg, "media_type", "3");
				JivePropertiesManager.addProperty(msg, "ID", 5);

				DeliveryReceiptRequest.addTo(msg);

				RequestParams request_params = new RequestParams();

				request_params.put("uploaded_file", new File(Constants.local_audio_dir + message.getMedia_name()));
				request_params.put("mType", "3");
				request_params.put("mID", message.getKey_id() + "");
				request_params.put("jID", NiftyApplication.getUserID() + "");

				AsyncHttpClient client = new AsyncHttpClient();
				client.setTimeout(60000);

				if (message.getMedia_url() == null) {
					client.post(MEDIA_UPLOAD_URL, request_params, new AsyncHttpResponseHandler(Looper.getMainLooper()) {

						@Override
						public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

							// A cancelled upload sends nothing.
							if (isCancelled()) {
								return;
							}
							String content = new String(responseBody);
							// Status 0 is written as soon as the reply arrives and before it is
							// parsed, so the next bind shows the player.
							dbAdapter.setUpdateMessage_status(message.getKey_id(), 0);
							try {
								JSONObject jobject = new JSONArray(content).getJSONObject(0);
								url = jobject.getString("url");

								Log.d(TAG, "URL::" + url);

							} catch (JSONException e1) {
								e1.printStackTrace();
								onFailure(statusCode, headers, responseBody, e1);
								return;
							}

							dbAdapter.setUpdateMessage_Media_url(msg_id, url);
							message.setData(url);
							SendWeb_Group.Add_Message_on_web(context, message);
							JivePropertiesManager.addProperty(msg, "path", url);
							try {
								DeliveryReceiptManager.addDeliveryReceiptRequest(msg);

								MessageEventManager.addNotificationsRequests(msg, true, true, true, true);

								muc.sendMessage(msg);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
							file_upload_res = null;
							Log.e(TAG, "on Failure file upload response::" + e.getMessage());
							dbAdapter.setUpdateMessage_Media_url(msg_id, null);
						}
					});

				} else {
					file_upload_res = message.getMedia_url();
					JivePropertiesManager.addProperty(msg, "path", file_upload_res);
					try {

						MessageEventManager.addNotificationsRequests(msg, true, true, true, true);

						muc.sendMessage(msg);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			return file_upload_res;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		}
	}

	/**
	 * Uploads a document from the files folder with mType 6, then sends it to the room with its
	 * size in bytes and its bare file name. It writes neither status nor needs_push; bindView sets
	 * needs_push before an automatic start.
	 */
	public class File_Upload extends AsyncTask<String, String, String> {

		String from;
		String msg_id;
		MessageGetSet message;
		String file_upload_res = null;
		String url = null;

		public File_Upload() {
			message = new MessageGetSet();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {

			muc = NiftyService.MUC_MANAGER.getMultiUserChat(jid);
			
			try {
				muc.join(NiftyApplication.getUserID()+NiftyApplication.getHost());
				muc.addMessageListener(message_listener);
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			
			Log.d("Message key id", "Message key id::" + params[0]);
			message = dbAdapter.getMessages_by_msg_id(params[0]);
			this.from = params[1];
			this.msg_id = params[0];
			try {
				final Message msg = new Message(jid, org.jivesoftware.smack.packet.Message.Type.groupchat);

				JivePropertiesManager.addProperty(msg, "msg_type", 3);
				msg.setPacketID(message.getKey_id() + "");
				msg.setBody("");
				// ID is added as a string here, while the other tasks add it as an integer.
				JivePropertiesManager.addProperty(msg, "ID", "5");

				// media_type is added once, as the integer 6.
				JivePropertiesManager.addProperty(msg, "media_type", 6);

				// The MIME type is optional; a failure while adding it does not stop the upload.
				try {
					JivePropertiesManager.addProperty(msg, "mime_type", message.getMedia_mime_type());
				} catch (Exception e) {
				}
				JivePropertiesManager.addProperty(msg, "media_size", message.getMedia_size());
				// Only the last path part is sent: a stored "docs/report.pdf" goes out as
				// "report.pdf".
				JivePropertiesManager.addProperty(msg, "media_name", new File(message.getMedia_name()).getName());
				DeliveryReceiptRequest.addTo(msg);

				RequestParams request_params = new RequestParams();

				request_params.put("uploaded_file", new File(Constants.local_files_dir + message.getMedia_name()));
				request_params.put("mType", "6");
				request_params.put("mID", message.getKey_id() + "");
				request_params.put("jID", NiftyApplication.getUserID() + "");

				AsyncHttpClient client = new AsyncHttpClient();
				client.setTimeout(60000);
				if (message.getMedia_url() == null) {

					client.post(MEDIA_UPLOAD_URL, request_params, new AsyncHttpResponseHandler(Looper.getMainLooper()) {

						@Override
						public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

							String content = new String(responseBody);
							try {
								JSONObject jobject = new JSONArray(content).getJSONObject(0);
								url = jobject.getString("url");

								Log.d(TAG, "URL::" + url);

							} catch (JSONException e1) {
								e1.printStackTrace();
								onFailure(statusCode, headers, responseBody, e1);
								return;
							}
							dbAdapter.setUpdateMessage_Media_url(msg_id, url);
							message.setData(url);
							SendWeb_Group.Add_Message_on_web(context, message);
							JivePropertiesManager.addProperty(msg, "path", url);
							try {
								DeliveryReceiptManager.addDeliveryReceiptRequest(msg);

								MessageEventManager.addNotificationsRequests(msg, true, true, true, true);

								muc.sendMessage(msg);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
							file_upload_res = null;
							Log.e(TAG, "on Failure file upload response::" + e.getMessage());

							dbAdapter.setUpdateMessage_Media_url(msg_id, null);
						}
					});

				} else {
					file_upload_res = message.getMedia_url();
					JivePropertiesManager.addProperty(msg, "path", file_upload_res);
					try {

						MessageEventManager.addNotificationsRequests(msg, true, true, true, true);

						muc.sendMessage(msg);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			return file_upload_res;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		}

	}

	/**
	 * Fetches a received audio file by URL and saves the raw bytes as the task's start time in ms
	 * plus ".amr" under the audio folder. params are the key from column 3, the URL and the
	 * sender. On success the file name is stored on the row, which moves the row to the player
	 * state on its next bind. On failure an alert shows, and needs_push stays 2, so the row offers
	 * the download button again.
	 */
	public class download_Audio extends AsyncTask<String, String, String> {

		String msg_url;

		String file_name;
		String file_path;

		String msg_id;

		String from;

		@Override
		protected void onProgressUpdate(String... values) {
			Log.d("Image Downloading", "Downloading in Progress.." + values[0]);
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			this.msg_id = params[0];
			this.msg_url = params[1];
			this.from = params[2];
			// The name is fixed when the task starts: a start time of 123456 ms gives
			// "123456.amr", which is also what the row records.
			final long time = System.currentTimeMillis();
			this.file_name = time + "";

			// mkdirs also returns false when the folder already exists, which the constructor has
			// ensured, so this warning is usually logged.
			boolean success = (new File(Constants.local_audio_dir)).mkdirs();
			if (!success) {
				Log.w("directory not created", "directory not created");
			}

			AsyncHttpClient client = new AsyncHttpClient();
			client.setTimeout(60000);

			// The handler runs on the main looper, so the file write, the database update and the
			// broadcast happen on the UI thread after doInBackground has already returned null.
			client.get(msg_url, new AsyncHttpResponseHandler(Looper.getMainLooper()) {

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] response) {

					// A cancelled download stores nothing. The response bytes are written unchanged.
					if (isCancelled()) {
						return;
					}
					file_path = String.format(Constants.local_audio_dir + "%d.amr", time);
					try {
						File file = new File(file_path);
						FileOutputStream fos = null;

						try {
							fos = new FileOutputStream(file);
							fos.write(response);
						} catch (FileNotFoundException e) {
							// A failed write goes through onFailure, so the user sees the same
							// alert as for a failed request.
							onFailure(statusCode, headers, response, e);
							return;
						} catch (IOException e) {
							onFailure(statusCode, headers, response, e);
							return;
						} finally {
							if (fos != null) {
								try {
									fos.close();
								} catch (IOException ioe) {
									System.out.println("Error while closing stream: " + ioe);
								}
							}
						}
						// The name is recorded only after the stream is closed, so the row never
						// names a file that is still being written.
						dbAdapter.setUpdateMessage_MediaName(msg_id, file_name + ".amr");
						Intent chat_broadcast = new Intent("chat");
						chat_broadcast.putExtra("jid", from);
						context.getApplicationContext().sendBroadcast(chat_broadcast);
					} catch (Exception e) {
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] data, Throwable error) {

					AlertManager am = new AlertManager();
					am.showAlertDialog(context, context.getResources().getString(R.string.sorry_audio_downloading_fail), true);

					// A failure sends the same chat broadcast as a success, with the sender in the
					// jid extra.
					Intent chat_broadcast = new Intent("chat");
					chat_broadcast.putExtra("jid", from);
					context.getApplicationContext().sendBroadcast(chat_broadcast);

				}
			});

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		}

	}

	/**
	 * Fetches a received document and saves it under the files folder with the name already stored
	 * on the row. params are the message id from column 0, the URL and the sender. The target path
	 * must resolve inside the folder before anything is written. On success origin becomes 0 and
	 * the name is written back; on failure an alert and a broadcast follow.
	 */
	public class File_Download extends AsyncTask<String, String, String> {

		String msg_url;

		String file_name;
		String file_path;

		String msg_id;
		MessageGetSet message;
		String from;

		@Override
		protected void onProgressUpdate(String... values) {
			Log.d("Image Downloading", "Downloading in Progress.." + values[0]);
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			this.msg_id = params[0];
			this.msg_url = params[1];
			this.from = params[2];
			final long time = System.currentTimeMillis();
			this.file_name = time + "";

			// The record is read before the request so that onSuccess can take the stored media
			// name from it.
			message = dbAdapter.getMessages_by_msg_id(params[0]);

			boolean success = (new File(Constants.local_files_dir)).mkdirs();
			if (!success) {
				Log.w("directory not created", "directory not created");
			}

			AsyncHttpClient client = new AsyncHttpClient();
			client.setTimeout(60000);

			client.get(msg_url, new AsyncHttpResponseHandler(Looper.getMainLooper()) {

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] response) {

					file_path = String.format(Constants.local_files_dir + "%s", message.getMedia_name());
					try {
						File file = new File(file_path);
						// A name such as "../x.txt" resolves outside the folder; the download is
						// then dropped with only a log line, no alert and no broadcast. An
						// IOException from the check falls to the outer catch, with the same
						// outcome.
						if (!isInsideFolder(file, Constants.local_files_dir)) {
							Log.w(TAG, "Media name outside files folder: " + message.getMedia_name());
							return;
						}
						FileOutputStream fos = null;

						try {
							fos = new FileOutputStream(file);
							fos.write(response);
						} catch (FileNotFoundException e) {
							onFailure(statusCode, headers, response, e);
							return;
						} catch (IOException e) {
							onFailure(statusCode, headers, response, e);
							return;
						} finally {
							if (fos != null) {
								try {
									fos.close();
								} catch (IOException ioe) {
									System.out.println("Error while closing stream: " + ioe);
								}
							}
						}
						// Origin 0 is written before the name, and both are written after the file
						// is closed.
						dbAdapter.setUpdateMessage_Origin(msg_id, 0);
						dbAdapter.setUpdateMessage_MediaName(msg_id, message.getMedia_name());
						Intent chat_broadcast = new Intent("chat");
						chat_broadcast.putExtra("jid", from);
						context.getApplicationContext().sendBroadcast(chat_broadcast);
					} catch (Exception e) {
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] data, Throwable error) {

					AlertManager am = new AlertManager();
					am.showAlertDialog(context, context.getResources().getString(R.string.sorry_file_downloading_fail), true);

					Intent chat_broadcast = new Intent("chat");
					chat_broadcast.putExtra("jid", from);
					context.getApplicationContext().sendBroadcast(chat_broadcast);

				}
			});

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		}

	}

	/**
	 * Fetches a received image and stores it as the task's start time in ms plus ".jpg" under the
	 * image folder. params are the key from column 3, the URL and the sender. On success the name
	 * goes to the row and a chat broadcast follows; on any failure an alert shows and the same
	 * broadcast is sent.
	 */
	public class download_image extends AsyncTask<String, String, String> {

		String msg_url;

		String file_name;
		String file_path;

		String msg_id;

		String from;

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			this.msg_id = params[0];
			this.msg_url = params[1];
			this.from = params[2];
			final long time = System.currentTimeMillis();
			this.file_name = time + "";

			boolean success = (new File(Constants.local_image_dir)).mkdirs();
			if (!success) {
				Log.w("directory not created", "directory not created");
			}

			Log.d(TAG, "Download file path::" + msg_url);

			AsyncHttpClient client = new AsyncHttpClient();
			client.setTimeout(60000);
			client.get(msg_url, new AsyncHttpResponseHandler(Looper.getMainLooper()) {

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] response) {

					// The image is decoded and re-encoded as JPEG at quality 85, whatever format
					// the server sent. A response that does not decode throws inside the try,
					// before the file is opened, the message is left unchanged and the download
					// ends as a failed one.
					file_path = String.format(Constants.local_image_dir + "%d.jpg", time);
					try {
						Bitmap myBitmap = BitmapFactory.decodeByteArray(response, 0, response.length);
						ByteArrayOutputStream outstream = new ByteArrayOutputStream();

						myBitmap.compress(CompressFormat.JPEG, 85, outstream);
						FileOutputStream stream = new FileOutputStream(file_path);
						byte[] byteArray = outstream.toByteArray();
						stream.write(byteArray);
						stream.close();

						// The row now names a local file, so bindView shows the decoded image
						// instead of the thumbnail and hides the download controls.
						dbAdapter.setUpdateMessage_MediaName(msg_id, file_name + ".jpg");
						Intent chat_broadcast = new Intent("chat");
						chat_broadcast.putExtra("jid", from);
						context.getApplicationContext().sendBroadcast(chat_broadcast);
					} catch (Exception e) {
						// Exceptions from decoding or writing go through onFailure, so every
						// failed save ends in the alert.
						onFailure(statusCode, headers, response, e);
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] data, Throwable error) {

					AlertManager am = new AlertManager();
					am.showAlertDialog(context, context.getResources().getString(R.string.sorry_image_downloading_fail), true);

					Intent chat_broadcast = new Intent("chat");
					chat_broadcast.putExtra("jid", from);
					context.getApplicationContext().sendBroadcast(chat_broadcast);

				}
			});

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		}

	}

	/**
	 * Same flow as download_Audio, for video, saving the task's start time in ms plus ".mp4" under
	 * the video folder.
	 */
	public class download_video extends AsyncTask<String, String, String> {

		String msg_url;

		String file_name;
		String file_path;

		String msg_id;

		String from;

		@Override
		protected void onProgressUpdate(String... values) {
			Log.d("Image Downloading", "Downloading in Progress.." + values[0]);
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			msg_id = params[0];
			msg_url = params[1];
			this.from = params[2];

			final long time = System.currentTimeMillis();
			this.file_name = time + "";

			boolean success = (new File(Constants.local_video_dir)).mkdirs();
			if (!success) {
				Log.w("directory not created", "directory not created");
			}

			AsyncHttpClient client = new AsyncHttpClient();
			client.setTimeout(60000);

			client.get(msg_url, new AsyncHttpResponseHandler(Looper.getMainLooper()) {

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] response) {

					// The extension is always .mp4, whatever the server sent.
					file_path = String.format(Constants.local_video_dir + "%d.mp4", time);
					try {
						File file = new File(file_path);
						FileOutputStream fos = null;

						try {
							fos = new FileOutputStream(file);
							fos.write(response);
						} catch (FileNotFoundException e) {
							onFailure(statusCode, headers, response, e);
							return;
						} catch (IOException e) {
							onFailure(statusCode, headers, response, e);
							return;
						} finally {
							if (fos != null) {
								try {
									fos.close();
								} catch (IOException ioe) {
									System.out.println("Error while closing stream: " + ioe);
								}
							}
						}
						// A recorded name lets bindView offer play once the file exists.
						dbAdapter.setUpdateMessage_MediaName(msg_id, file_name + ".mp4");
						Intent chat_broadcast = new Intent("chat");
						chat_broadcast.putExtra("jid", from);
						context.getApplicationContext().sendBroadcast(chat_broadcast);
					} catch (Exception e) {
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] data, Throwable error) {

					AlertManager am = new AlertManager();
					am.showAlertDialog(context, context.getResources().getString(R.string.sorry_image_downloading_fail), true);

					Intent chat_broadcast = new Intent("chat");
					chat_broadcast.putExtra("jid", from);
					context.getApplicationContext().sendBroadcast(chat_broadcast);

				}
			});

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		}

	}

	/**
	 * Resolves both paths canonically, which removes "." and ".." parts and follows links, and
	 * requires the file's path to start with the folder's path plus a separator. The separator
	 * keeps a sibling such as "/data/files2/a" from passing for the folder "/data/files". The
	 * folder itself fails the test, since its own path lacks the trailing separator.
	 */
	private static boolean isInsideFolder(File file, String folder) throws IOException {
		String base = new File(folder).getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return file.getCanonicalPath().startsWith(prefix);
	}

/**
 * Flips one position. get returns false for an absent key, so an unselected position 4 becomes
 * selectView(4, true).
 */
public void toggleSelection(int position) {
	selectView(position, !mSelectedItemsIds.get(position));
	}
	
	// Clears all selected items
	public void removeSelection() {
	// A new array replaces the old one instead of clearing it, so a set returned earlier by
	// getSelectedIds keeps its entries.
	mSelectedItemsIds = new SparseBooleanArray();
	notifyDataSetChanged();
	}
	
	// Marks or unmarks an item as selected
	public void selectView(int position, boolean value) {
	// Only true values are stored, and deselecting deletes the key, so size() counts the selected
	// rows.
	if (value)
	mSelectedItemsIds.put(position, value);
	else
	mSelectedItemsIds.delete(position);
	// Refreshing rebinds the visible rows, which repaints their backgrounds from the set.
	notifyDataSetChanged();
	}
	
	public int getSelectedCount() {
	return mSelectedItemsIds.size();
	}
	
	/**
	 * Returns the live set, not a copy; it changes with later selections until removeSelection
	 * swaps in a new one.
	 */
	public SparseBooleanArray getSelectedIds() {
	return mSelectedItemsIds;
	}

}
