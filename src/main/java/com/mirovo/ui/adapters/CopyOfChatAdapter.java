/*
 * Shows one chat conversation from a cursor of message rows. It picks one of fourteen left or
 * right layouts from the direction flag in column 2 and the media code in column 10, then binds
 * text, pictures, video, audio, locations, contact cards, files and notices into them. Received
 * media can be downloaded and own media uploaded by nested AsyncTasks that use HTTP and XMPP. Each
 * task writes status, needs_push, media name or media URL to the database and broadcasts "chat" so
 * the list reloads. bindView reads those values back to choose which buttons and progress bars
 * show, so the tasks and bindView must agree on them.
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
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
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
import com.mirovo.listeners.ChatStateListenerImpl;
import com.mirovo.ui.R;
import com.mirovo.ui.contact_view;
import com.mirovo.util.AlertManager;
import com.mirovo.util.AvatarManager;
import com.mirovo.util.Constants;
import com.mirovo.util.Log;
import com.mirovo.util.ScalingUtilities;
import com.mirovo.util.Self_Destruct_Messages;
import com.mirovo.util.SendWeb;
import com.mirovo.util.TimeUtils;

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
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Message.Type;
import org.jivesoftware.smack.util.stringencoder.Base64;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.jivesoftware.smackx.xevent.MessageEventManager;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A CursorAdapter that reads message rows by column index; only rows whose column 1 equals
 * partner_uid get their content bound. Views are recycled between rows of the same view type, so
 * each branch of bindView sets the visibility and tags of the controls it uses instead of relying
 * on what the view held before.
 */
public class CopyOfChatAdapter extends CursorAdapter {
    String TAG = CopyOfChatAdapter.class.getSimpleName();
    /**
     * Text size read from settings; the constructor maps it onto the three sizes declared below.
     */
    int font_size = 0;
    /**
     * Auto-download switches for the four media kinds. When one is on, binding a received row of
     * that kind with no local file starts its download, once per row.
     */
    boolean is_auto_dowload_image = false;
    boolean is_auto_dowload_video = false;
    boolean is_auto_dowload_audio = false;
    boolean is_auto_dowload_files = false;
    /**
     * Shared by every audio row to schedule the run objects that step the seek bars; created with
     * the looper of the thread that builds the adapter.
     */
    Handler seekHandler = new Handler();
    /**
     * Used for resources, dialogs, activity starts and broadcasts. bindView casts it to Activity
     * to read the window size, so the adapter needs an Activity context.
     */
    Context context;
    /**
     * Database helper taken from the application; bindView and every task read and write message
     * rows through it.
     */
    DatabaseHelper dbAdapter;
    LayoutInflater inflater;
    /**
     * Conversation partner id. bindView binds only rows whose column 1 equals it, and uploa_image
     * uses it as the key of the member list stored in sp.
     */
    String partner_uid;
    Runnable run;
    private HashMap<String, Integer> emoticons = new HashMap<String, Integer>();
    /**
     * Selected list positions mapped to true. Unselected positions are deleted rather than stored
     * as false, so size() is the number of selected rows.
     */
    private SparseBooleanArray mSelectedItemsIds;
    /**
     * XMPP connection from which the upload tasks get a ChatManager, and through which uploa_image
     * sends copies to group members.
     */
    public AbstractXMPPConnection connectio;
    /**
     * Each upload task replaces this with a chat created for its own recipient; the HTTP callbacks
     * read the field at the time they run.
     */
    public Chat chat;
    /**
     * Listener handed to every chat the upload tasks create.
     */
    public ChatStateListenerImpl message_listener;
    /**
     * Size in sp for notices, date headers and media captions such as durations and sizes; 12
     * unless the settings choose 14 or 18.
     */
    int notificatiob_font_size = 12;
    /**
     * Size in sp for each row's time stamp.
     */
    int status_font_siz = 12;
    /**
     * Size in sp for message text, file names and contact names.
     */
    int msg_font_size = 16;
    /**
     * Private preferences file named by the application; uploa_image reads the comma-separated
     * member list stored under partner_uid from it.
     */
    public SharedPreferences sp;
    /**
     * Filled in the constructor from two string resources, host followed by upload path; every
     * upload task posts to it.
     */
    String MEDIA_UPLOAD_URL = "";
    // Audio transfers under way, by the message key their row's buttons carry, so that cancel
    // reaches the running task.
    HashMap<String, AsyncTask<String, String, String>> audio_tasks =
            new HashMap<String, AsyncTask<String, String, String>>();

    /**
     * Reads the display and download settings once, so later changes to them reach only a new
     * adapter. pref_font_size is stored as text and parsed: "14" gives 10, 10 and 14, "18" gives
     * 14, 14 and 18, and any other number keeps the 12, 12 and 16 defaults. A value that is not a
     * number makes parseInt throw, and the adapter is not built.
     */
    public CopyOfChatAdapter(Context context, Cursor c, boolean autoRequery,
            String partner_uid,
            HashMap<String, Integer> em,
            AbstractXMPPConnection conn, Chat ch, ChatStateListenerImpl msg_li) {
        super(context, c, autoRequery);
        Log.d(TAG, "Chat Adapter called");
        this.context = context;
        this.partner_uid = partner_uid;
        inflater = LayoutInflater.from(context);
        emoticons = em;
        SharedPreferences sharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        this.font_size = Integer.parseInt(sharedPrefs.getString("pref_font_size", "16"));
        if (font_size == 14) {
            notificatiob_font_size = 10;
            status_font_siz = 10;
            msg_font_size = 14;
        } else if (font_size == 18) {
            notificatiob_font_size = 14;
            status_font_siz = 14;
            msg_font_size = 18;
        }
        is_auto_dowload_image = sharedPrefs.getBoolean("media_auto_download_images", false);
        is_auto_dowload_video = sharedPrefs.getBoolean("media_auto_download_videos", false);
        is_auto_dowload_audio = sharedPrefs.getBoolean("media_auto_download_audio", false);
        is_auto_dowload_files = sharedPrefs.getBoolean("media_auto_download_files", false);
        dbAdapter = NiftyApplication.getDatabaseAdapter();
        this.connectio = conn;
        this.chat = ch;
        this.message_listener = msg_li;

        // Creates the four media directories before any transfer can need them; mkdirs returns
        // false without error when a directory already exists.
        File Directory = new File(Constants.local_image_dir);
        Directory.mkdirs();
        Directory = new File(Constants.local_video_dir);
        Directory.mkdirs();
        Directory = new File(Constants.local_audio_dir);
        Directory.mkdirs();
        Directory = new File(Constants.local_files_dir);
        Directory.mkdirs();

        // A new adapter starts with nothing selected.
        mSelectedItemsIds = new SparseBooleanArray();
        MEDIA_UPLOAD_URL = context.getString(R.string.webservice_host) + context.getString(R.string.media_upload_webservice);
        sp = context.getSharedPreferences(NiftyApplication.getPereference_label(),
                Context.MODE_PRIVATE);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        super.registerDataSetObserver(observer);

    }

    /**
     * Fills a recycled row for the cursor's current row. Column 1 must equal partner_uid for any
     * content to be bound. Column 2 equal to 1 then takes the received branch and any other value
     * the own branch, and column 10 selects the media kind. Several branches write to the database
     * and start tasks, so binding has side effects: a row that needs a transfer starts it on the
     * bind that first sees it unmarked.
     */
    @Override
    public void bindView(View view, Context ctx, final Cursor cursor) {
        // Selection is kept by list position, so the colour follows the position rather than the
        // message.
        view.setBackgroundColor(mSelectedItemsIds.get(cursor.getPosition()) ? context
                .getResources().getColor(R.color.chat_list_selector) : Color.TRANSPARENT);
        // Column 1 holds the sender id compared with partner_uid below.
        String fromuser = cursor.getString(1);
        TextView txt_time = (TextView) view.findViewById(R.id.txt_time);
        txt_time.setTextSize(TypedValue.COMPLEX_UNIT_SP, this.status_font_siz);
        ImageView img_avtar = (ImageView) view.findViewById(R.id.img_avatar);
        ImageView img_status = (ImageView) view.findViewById(R.id.img_status);
        LinearLayout ll_main = (LinearLayout) view.findViewById(R.id.ll_main);
        // Starting state for every row: bubble hidden and notice shown. The test below reverses
        // this for every kind but 7, and own kinds 9 and 10 restore it further down.
        ll_main.setVisibility(View.GONE);
        TextView txt_notice = (TextView) view.findViewById(R.id.txt_notice);
        txt_notice.setVisibility(View.VISIBLE);
        txt_notice.setTextSize(TypedValue.COMPLEX_UNIT_SP, this.notificatiob_font_size);
        // A row whose sender column differs skips everything that follows, keeping only the
        // colour, the time size and the notice default.
        if (fromuser.equals(this.partner_uid)) {
            // Kind 7 shows only the notice line; every other kind shows the bubble.
            if (cursor.getString(10).equals("7")) {
                ll_main.setVisibility(View.GONE);
                txt_notice.setVisibility(View.VISIBLE);
            } else {
                ll_main.setVisibility(View.VISIBLE);
                txt_notice.setVisibility(View.GONE);
            }
            // Column 2 equal to 1 is the received side; getItemViewType uses the same test to pick
            // the left-hand layouts.
            if (cursor.getInt(2) == 1) {
                try {
                    // Check is self Destruct Message
                    MessageGetSet message = dbAdapter.getMessages_by_msg_id(cursor.getString(0));
                    // Runs on every bind of a qualifying row. Any exception, such as a missing
                    // message row, is swallowed so the rest of the row still binds.
                    if (message.getIs_sec_chat() == 0 && !message.getMedia_wa_type().equals("7")
                            && message.getSelf_des_time() != 0) {
                        new Self_Destruct_Messages(context)
                                .setDestruct("" + message.get_id(), message.getSelf_des_time(),
                                        message.getKey_remote_jid());
                    }
                } catch (Exception e) {
                }
                // Starts as an empty contact so the avatar step further down has an object even
                // when the lookup throws.
                contactsGetSet contact = new contactsGetSet();
                try {
                    contact = dbAdapter.getContact(cursor.getString(1));
                } catch (Exception e) {
                }
                TextView usertext = (TextView) view.findViewById(R.id.username);
                usertext.setVisibility(View.GONE);
                if (cursor.getInt(10) == 0) {
                    // Plain text: column 6 holds the body.
                    TextView txt_msg = (TextView) view.findViewById(R.id.txt_msg);
                    txt_msg.setText(cursor.getString(6));

                    txt_msg.setTextSize(TypedValue.COMPLEX_UNIT_SP, this.msg_font_size);
                } else if (cursor.getString(10).equals("1")) {
                    final ImageView image = (ImageView) view.findViewById(R.id.image);
                    final ImageButton btn_image_download = (ImageButton) view
                            .findViewById(R.id.btn_download_image);
                    final ProgressBar progress_download_image = (ProgressBar) view
                            .findViewById(R.id.progress_download_image);
                    // Size of the screen
                    View decor_view = ((Activity) context).getWindow().getDecorView();
                    // Example: a 1080 by 1920 window gives min 1080, times 75 over 100, so 810
                    // pixels square; a saved picture below is decoded with a target of 750 by 750,
                    // which is 60 less.
                    int size = (Math.min(decor_view.getWidth(), decor_view.getHeight())) * 75 / 100;
                    image.getLayoutParams().width = size;
                    image.getLayoutParams().height = size;
                    image.setMaxHeight(size);
                    // Tag format is "column 3,column 8,sender". The click handler splits it on
                    // commas into the three download_image arguments, so each part must be free of
                    // commas.
                    String values = cursor.getString(3) + "," + cursor.getString(8) + ","
                            + fromuser;
                    // Shown here by default and hidden again below once a local file name exists.
                    btn_image_download.setVisibility(View.VISIBLE);
                    btn_image_download.setTag(values);
                    // Column 12 is the local media name; null means nothing has been saved for
                    // this row yet.
                    if (cursor.getString(12) == null) {
                        // Column 22 holds a small preview stored with the row; it stands in until
                        // the full picture is saved.
                        byte[] img_byte = cursor.getBlob(22);
                        if (img_byte != null) {
                            Bitmap bmp = BitmapFactory.decodeByteArray(img_byte, 0, img_byte.length);
                            image.setImageBitmap(bmp);
                        }
                        // Starts once: needs_push 2, written before the task runs, marks a received
                        // row whose download has begun, so later binds do not start another.
                        if (this.is_auto_dowload_image && dbAdapter.getMessages_by_msg_id(
                                cursor.getString(0)).getNeeds_push() != 2) {
                            dbAdapter.setUpdateMessage_need_push(cursor.getString(3), 2);
                            new download_image().execute(cursor.getString(3),
                                    cursor.getString(8),
                                    fromuser);
                        } else {
                            progress_download_image.setVisibility(View.GONE);
                        }
                    } else {
                        btn_image_download.setVisibility(View.GONE);
                        progress_download_image.setVisibility(View.GONE);
                        File Pic_Fale = new File(Constants.local_image_dir
                                + cursor.getString(12));
                        // isFile is false both for a missing path and for a path naming a
                        // directory, so either case takes the preview fallback.
                        if (Pic_Fale.isFile()) {
                            Bitmap unscaledBitmap = ScalingUtilities.decodeFile(
                                    Constants.local_image_dir
                                            + cursor.getString(12),
                                    size - 60, size - 60);
                            image.setImageBitmap(unscaledBitmap);
                            image.setTag(Constants.local_image_dir + cursor.getString(12));
                        } else {
                            // A name is recorded but the file is gone: fall back to the stretched
                            // column 22 thumbnail, when there is one. A null tag marks that no
                            // local file backs the image.
                            byte[] image_data = cursor.getBlob(22);
                            if (image_data != null) {
                                Bitmap bitmap = BitmapFactory.decodeByteArray(image_data, 0,
                                        image_data.length);
                                image.setImageBitmap(bitmap);
                            }
                            image.setScaleType(ScaleType.FIT_XY);
                            image.setTag(null);
                        }
                    }
                    // A manual download also goes through download_image. On success it stores the
                    // file name and broadcasts "chat", so the reloaded row takes the local-file
                    // branch above.
                    btn_image_download.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String[] val = v.getTag().toString().split(",");
                            new download_image().execute(val[0], val[1], val[2]);
                            progress_download_image.setVisibility(View.VISIBLE);
                            btn_image_download.setVisibility(View.GONE);
                        }
                    });
                } else if (cursor.getString(10).equals("2")) {
                    final ImageView image = (ImageView) view.findViewById(R.id.video);
                    final ImageButton btn_image_download = (ImageButton) view
                            .findViewById(R.id.btn_download_video);
                    ImageButton btn_play = (ImageButton) view.findViewById(R.id.btn_video_play);
                    final ProgressBar progress_download_image = (ProgressBar) view
                            .findViewById(R.id.progress_download_image);

                    TextView txt_duration = (TextView) view.findViewById(R.id.txt_duration);
                    TextView txt_size = (TextView) view.findViewById(R.id.txt_size);

                    TimeUtils time_util = new TimeUtils();

                    // Column 24 is a length in milliseconds, formatted by TimeUtils.
                    txt_duration.setText(time_util.millisToShortDHMS(cursor.getLong(24)));

                    txt_duration.setTextSize(TypedValue.COMPLEX_UNIT_SP, this.notificatiob_font_size);
                    txt_size.setTextSize(TypedValue.COMPLEX_UNIT_SP, this.notificatiob_font_size);
                    txt_duration.setTextSize(TypedValue.COMPLEX_UNIT_SP, this.notificatiob_font_size);

                    DecimalFormat f = new DecimalFormat("###.##");
                    // Column 11 is a byte count. The first division is on ints and truncates to
                    // whole KB before the double division: 5,000,000 bytes gives 4882 KB, then
                    // 4.767578125, shown as "4.77 MB".
                    double mb = cursor.getInt(11) / 1024 / 1024.0;
                    txt_size.setText(f.format(mb) + " MB");
                    // Same "column 3,column 8,sender" tag as for pictures, split by the download
                    // click into the download_video arguments.
                    String values = cursor.getString(3) + "," + cursor.getString(8) + ","
                            + fromuser;
                    btn_image_download.setTag(values);
                    View decor_view = ((Activity) context).getWindow().getDecorView();
                    int size = (Math.min(decor_view.getWidth(), decor_view.getHeight())) * 75 / 100;
                    image.getLayoutParams().width = size;
                    image.getLayoutParams().height = size;
                    image.setMaxHeight(size);
                    // No saved video: show the column 22 preview, start the download once when
                    // auto-download is on, and hide play since there is no file to open.
                    if (cursor.getString(12) == null) {
                        byte[] img_byte = cursor.getBlob(22);
                        if (img_byte != null) {
                            Bitmap bmp = BitmapFactory.decodeByteArray(img_byte, 0, img_byte.length);
                            image.setImageBitmap(bmp);
                        }
                        // Same once-only marker as for pictures: read through the row found by
                        // column 0, written through column 3.
                        if (this.is_auto_dowload_video && dbAdapter.getMessages_by_msg_id(
                                cursor.getString(0)).getNeeds_push() != 2) {
                            dbAdapter.setUpdateMessage_need_push(cursor.getString(3), 2);
                            new download_video().execute(cursor.getString(3),
                                    cursor.getString(8),
                                    fromuser);
                        } else {
                            progress_download_image.setVisibility(View.GONE);
                            btn_image_download.setVisibility(View.VISIBLE);
                        }
                        btn_play.setVisibility(View.GONE);
                    } else {
                        // A saved name exists: download controls go away and play gets the full
                        // local path as its tag.
                        btn_image_download.setVisibility(View.GONE);
                        progress_download_image.setVisibility(View.GONE);
                        File file = new File(Constants.local_video_dir + cursor.getString(12));
                        btn_play.setTag(Constants.local_video_dir
                                + cursor.getString(12));
                        // The preview still comes from column 22, stretched to fill; a null blob
                        // throws, the exception is ignored and the image is not replaced.
                        try {
                            byte[] image_data = cursor.getBlob(22);
                            Bitmap bitmap = BitmapFactory.decodeByteArray(image_data, 0,
                                    image_data.length);
                            image.setImageBitmap(bitmap);
                            image.setScaleType(ScaleType.FIT_XY);
                            image.setTag(null);
                        } catch (Exception e) {
                        }
                        // Play shows only when the path names an existing regular file.
                        if (file.isFile()) {
                            btn_play.setVisibility(View.VISIBLE);
                        } else {
                            btn_play.setVisibility(View.GONE);
                        }
                    }
                    btn_image_download.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String[] val = v.getTag().toString().split(",");
                            // Manual download runs download_video, which saves the bytes under a
                            // time-based .mp4 name and broadcasts "chat" either way.
                            new download_video().execute(val[0], val[1], val[2]);
                            progress_download_image.setVisibility(View.VISIBLE);
                            btn_image_download.setVisibility(View.GONE);
                        }
                    });
                    btn_play.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String uri = v.getTag().toString();
                            try {
                                // The visibility check keeps a click on a hidden play button from
                                // opening anything.
                                if (v.getVisibility() == View.VISIBLE) {
                                    Log.d(TAG, "View Visible");
                                    File videoFile = new File(uri);
                                    Uri fileUri = Uri.fromFile(videoFile);
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    intent.setDataAndType(fileUri, "video/*");
                                    context.startActivity(intent);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                AlertDialog.Builder b = new AlertDialog.Builder(context);
                                b.setMessage(
                                        context.getResources().getString(
                                                R.string.dont_have_app_to_play_video))
                                        .setCancelable(false);
                                b.setNegativeButton(context.getResources().getString(R.string.Ok),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {

                                            }
                                        });
                                AlertDialog alert = b.create();
                                alert.show();
                            }
                        }
                    });
                } else if (cursor.getString(10).equals("3")) {
                    final ImageButton btn_play = (ImageButton) view
                            .findViewById(R.id.btn_audio_play);
                    final ImageButton btn_download = (ImageButton) view
                            .findViewById(R.id.btn_audio_upload);
                    final ImageButton btn_cancel_download = (ImageButton) view
                            .findViewById(R.id.btn_audio_cancel_upload);
                    final TextView txt_audio_size = (TextView) view
                            .findViewById(R.id.txt_audio_size);
                    final ProgressBar progress_audio = (ProgressBar) view
                            .findViewById(R.id.progress_audio);
                    SeekBar seek_audio = (SeekBar) view
                            .findViewById(R.id.seek_audio_play);
                    TextView txt_duration = (TextView) view.findViewById(R.id.txt_audio_length);
                    txt_audio_size.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                            this.notificatiob_font_size);
                    txt_duration.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                            this.notificatiob_font_size);
                    TimeUtils time_util = new TimeUtils();
                    txt_duration.setText(time_util.millisToShortDHMS(cursor.getLong(24)));
                    // With the child controls unfocusable, focus and item clicks stay with the
                    // list row itself.
                    btn_play.setFocusable(false);
                    btn_download.setFocusable(false);
                    btn_cancel_download.setFocusable(false);
                    txt_audio_size.setFocusable(false);
                    progress_audio.setFocusable(false);
                    seek_audio.setFocusable(false);
                    // Reset for the recycled view; the prepared listener later sets the real
                    // maximum in milliseconds, matching the millisecond positions that run writes.
                    seek_audio.setProgress(0);
                    seek_audio.setMax(100);
                    // Column 11 is the size in bytes, turned into readable text by
                    // ScalingUtilities with its second argument set to true.
                    txt_audio_size.setText(ScalingUtilities.humanReadableByteCount(
                            cursor.getInt(11),
                            true));
                    // Each audio row view keeps one MediaPlayer across binds, so a rebound row
                    // still reaches the player it started; the listeners below capture it.
                    if (btn_play.getTag(R.id.btn_audio_play) == null) {
                        btn_play.setTag(R.id.btn_audio_play, new MediaPlayer());
                    }
                    final MediaPlayer player = (MediaPlayer) btn_play.getTag(R.id.btn_audio_play);
                    // The default tag is a separate slot from the keyed tag above and holds the
                    // local audio path that the play click loads. With column 12 null the path
                    // ends in the text "null", and play stays hidden in that case.
                    btn_play.setTag(Constants.local_audio_dir
                            + cursor.getString(12));
                    // Column 0 of the row, kept as an Integer tag on the seek bar.
                    seek_audio.setTag(cursor.getInt(0));

                    // Tag "column 3,column 8,sender"; its first part is also the audio_tasks key,
                    // matching the key used when auto-download stores its task.
                    String values = cursor.getString(3) + "," + cursor.getString(8) + ","
                            + fromuser;
                    btn_download.setTag(values);
                    // Cancels by the same column 3 key the download was stored under, and removing
                    // the entry keeps finished tasks out of the map. The controls return to the
                    // not-downloaded state at once, whatever the task was doing.
                    btn_cancel_download.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AsyncTask<String, String, String> task = audio_tasks.remove(btn_download
                                    .getTag().toString().split(",")[0]);
                            if (task != null) {
                                task.cancel(true);
                            }
                            btn_download.setVisibility(View.VISIBLE);
                            progress_audio.setVisibility(View.GONE);
                            btn_play.setVisibility(View.GONE);
                            btn_cancel_download.setVisibility(View.GONE);
                            seek_audio.setVisibility(View.GONE);
                        }
                    });
                    // Completion resets the bar and the icon, so the next click takes the
                    // not-playing branch and loads the file from the start.
                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer player) {
                            seekHandler.removeCallbacks(run);
                            seek_audio.setProgress(0);
                            btn_play.setImageDrawable(context.getResources().getDrawable(
                                    R.drawable.ic_action_audio_play));
                        }
                    });
                    // Playback itself starts here, not in the click. The bar's maximum becomes the
                    // duration in ms, so a 30,000 ms clip sits half way at progress 15,000.
                    player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer play) {
                            play.start();
                            seek_audio.setProgress(0);
                            seek_audio.setMax(play.getDuration());
                        }
                    });
                    // No saved audio: offer the download button, or start the download once when
                    // auto-download is on and the marker is not yet 2.
                    if (cursor.getString(12) == null) {
                        if (this.is_auto_dowload_audio && dbAdapter.getMessages_by_msg_id(
                                cursor.getString(0)).getNeeds_push() != 2) {
                            dbAdapter.setUpdateMessage_need_push(cursor.getString(3), 2);
                            // Stored by column 3 so the cancel button can find and stop it.
                            audio_tasks.put(cursor.getString(3), new download_Audio().execute(
                                    cursor.getString(3), cursor.getString(8), fromuser));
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
                        // A saved file exists: only play and the seek bar are shown.
                        btn_download.setVisibility(View.GONE);
                        btn_cancel_download.setVisibility(View.GONE);
                        progress_audio.setVisibility(View.GONE);
                        btn_play.setVisibility(View.VISIBLE);
                        seek_audio.setVisibility(View.VISIBLE);
                    }
                    // A manual start stores its task under the first tag part, column 3, the same
                    // key the cancel click removes.
                    btn_download.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String[] val = v.getTag().toString().split(",");
                            audio_tasks.put(val[0], new download_Audio().execute(val[0], val[1], val[2]));
                            btn_download.setVisibility(View.GONE);
                            progress_audio.setVisibility(View.VISIBLE);
                            btn_play.setVisibility(View.GONE);
                            btn_cancel_download.setVisibility(View.VISIBLE);
                            seek_audio.setVisibility(View.GONE);
                        }
                    });
                    // Toggles playback. A playing player is paused; otherwise it is reset and
                    // loaded again from the path tag. So pressing play after a pause starts the
                    // clip from the beginning rather than resuming it.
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
                                btn_play.setImageDrawable(context.getResources().getDrawable(
                                        R.drawable.ic_action_audio_play));
                            } else {
                                seekHandler.removeCallbacks(run);
                                // A failure to set the source or prepare leaves the play icon and
                                // posts no progress runnable.
                                try {
                                    player.reset();
                                    player.setDataSource(v.getTag().toString());
                                    player.prepare();
                                } catch (Exception e) {
                                    return;
                                }
                                // The run object reposts itself every 100 ms while the player is
                                // playing, so this one post keeps the bar moving for the whole
                                // clip.
                                seekHandler.postDelayed(new run(player, seek_audio), 100);
                                btn_play.setImageDrawable(context.getResources().getDrawable(
                                        R.drawable.ic_action_audio_pause));
                            }
                        }
                    });
                } else if (cursor.getString(10).equals("4")) {
                    final ImageView image = (ImageView) view.findViewById(R.id.map_image);
                    // Tag is "latitude,longitude,text" from columns 14, 15 and 6; each double
                    // concatenates in Java's default form, such as 12.5.
                    String lat_lon = cursor.getDouble(14) + ","
                            + cursor.getDouble(15)
                            + "," + cursor.getString(6);
                    image.setTag(lat_lon);
                    // Size of the screen
                    View decor_view = ((Activity) context).getWindow().getDecorView();
                    int size = (Math.min(decor_view.getWidth(), decor_view.getHeight())) * 75 / 100;
                    image.getLayoutParams().width = size;
                    image.getLayoutParams().height = size;
                    image.setMaxHeight(size);
                    // The map picture is only the stored preview from column 22; a null blob
                    // throws and the exception is ignored.
                    try {
                        byte[] image_data = cursor.getBlob(22);
                        Bitmap bitmap = BitmapFactory.decodeByteArray(image_data, 0,
                                image_data.length);
                        image.setImageBitmap(bitmap);
                    } catch (Exception e) {
                    }
                } else if (cursor.getString(10).equals("5")) {
                    final ImageView image = (ImageView) view
                            .findViewById(R.id.img_contact_avatar);
                    Button btn_view_contact = (Button) view.findViewById(R.id.btn_view_contact);
                    // Column 12 gives the button label and column 6 the text passed to
                    // contact_view as the "vcard" extra.
                    btn_view_contact.setText(cursor.getString(12));
                    btn_view_contact.setTag(cursor.getString(6));

                    btn_view_contact.setTextSize(TypedValue.COMPLEX_UNIT_SP, this.msg_font_size);
                    try {
                        byte[] image_data = cursor.getBlob(22);
                        Bitmap bitmap = BitmapFactory.decodeByteArray(image_data, 0,
                                image_data.length);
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
                            Intent viewMedia = new Intent(context,
                                    contact_view.class);
                            viewMedia.putExtra("vcard", v.getTag().toString());
                            // The "status" extra is true on the received side and false on the own
                            // side.
                            viewMedia.putExtra("status", true);
                            context.startActivity(viewMedia);
                        }
                    });
                } else if (cursor.getString(10).equals("6")) {
                    final ImageView btn_download_file = (ImageView) view
                            .findViewById(R.id.btn_download_file);
                    final ImageView btn_view_file = (ImageView) view
                            .findViewById(R.id.btn_view_file);
                    final ProgressBar prgress = (ProgressBar) view
                            .findViewById(R.id.progress_file);
                    TextView txt_file_name = (TextView) view.findViewById(R.id.txt_file_name);
                    TextView txt_file_size = (TextView) view.findViewById(R.id.txt_file_size);
                    txt_file_name.setTextSize(TypedValue.COMPLEX_UNIT_SP, this.msg_font_size);
                    txt_file_size.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                            this.notificatiob_font_size);
                    txt_file_size.setText(ScalingUtilities.humanReadableByteCount(cursor.getInt(11),
                            true));
                    // Shows only the last path segment of column 12.
                    txt_file_name.setText(new File(cursor.getString(12)).getName());
                    MessageGetSet msg = dbAdapter.getMessages_by_msg_id(cursor.getString(0));
                    // Unlike the other received kinds, the first tag part here is column 0, which
                    // File_Download uses as its message id.
                    String values = cursor.getString(0) + "," + cursor.getString(8) + ","
                            + fromuser;
                    btn_download_file.setTag(values);
                    String view_ar = cursor.getString(9) + "," + cursor.getString(12);
                    btn_view_file.setTag(view_ar);
                    // Origin 1 marks a file still to be fetched. File_Download writes origin 0
                    // after saving, after which this branch is skipped and the view button shows.
                    if (msg.getOrigin() == 1) {
                        if (this.is_auto_dowload_files && msg.getNeeds_push() != 2) {
                            btn_download_file.setVisibility(View.GONE);
                            btn_view_file.setVisibility(View.GONE);
                            prgress.setVisibility(View.VISIBLE);
                            // Started once: needs_push 2 marks the download as begun.
                            dbAdapter.setUpdateMessage_need_push(cursor.getString(3), 2);
                            new File_Download().execute(cursor.getString(0),
                                    cursor.getString(8),
                                    fromuser);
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
                    // Does nothing without a tag; otherwise the progress bar replaces both buttons
                    // and the three tag parts go to File_Download.
                    btn_download_file.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (v.getTag() != null) {
                                btn_download_file.setVisibility(View.GONE);
                                btn_view_file.setVisibility(View.GONE);
                                prgress.setVisibility(View.VISIBLE);
                                String[] val = v.getTag().toString().split(",");
                                new File_Download().execute(val[0], val[1], val[2]);
                            }
                        }
                    });

                    btn_view_file.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (v.getTag() != null) {
                                // The path is the files directory plus the second tag part, column
                                // 12 as stored.
                                File f = new File(Constants.local_files_dir
                                        + v.getTag().toString().split(",")[1]);
                                if (f.exists()) {
                                    try {
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        // The first tag part is used as the MIME type, and the
                                        // intent also carries the stored name as a "title" extra.
                                        if (v.getTag().toString().split(",")[0].equals("null")) {
                                            intent.setDataAndType(Uri.fromFile(f), "*/*");
                                        } else {
                                            intent.setDataAndType(Uri.fromFile(f), v.getTag()
                                                    .toString().split(",")[0]);
                                        }
                                        intent.putExtra("title", v.getTag().toString().split(",")[1]);
                                        // startActivity throws when no app accepts the type, which
                                        // shows the dialog below; a file that does not exist shows
                                        // an alert instead.
                                        context.startActivity(intent);
                                    } catch (Exception e) {
                                        AlertDialog.Builder b = new AlertDialog.Builder(context);
                                        b.setMessage(
                                                context.getResources().getString(
                                                        R.string.you_dont_have_app))
                                                .setCancelable(false);
                                        b.setNegativeButton(context.getResources().getString(
                                                R.string.Ok),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog,
                                                            int id) {

                                                    }
                                                });
                                        AlertDialog alert = b.create();
                                        alert.show();
                                    }
                                } else {
                                    AlertManager alert = new AlertManager();
                                    alert.showAlertDialog(
                                            context,
                                            context.getResources().getString(
                                                    R.string.file_does_not_exist),
                                            true);
                                }
                            }
                        }
                    });
                } else if (cursor.getString(10).equals("7")) {
                    // Self destruction
                    int self_dest_time = cursor.getInt(27);
                    // Only the listed values of column 27 set the notice text, each to its own
                    // string resource.
                    if (self_dest_time == 0) {
                        txt_notice.setText(context.getResources().getString(R.string.self_dest_off));
                    } else if (self_dest_time == 2) {
                        txt_notice.setText(context.getResources().getString(R.string.self_dest_2));
                    } else if (self_dest_time == 5) {
                        txt_notice.setText(context.getResources().getString(R.string.self_dest_5));
                    } else if (self_dest_time == 60) {
                        txt_notice.setText(context.getResources().getString(R.string.self_dest_1m));
                    } else if (self_dest_time == 3600) {
                        txt_notice.setText(context.getResources().getString(R.string.self_dest_1h));
                    } else if (self_dest_time == 86400) {
                        txt_notice.setText(context.getResources().getString(R.string.self_dest_1d));
                    } else if (self_dest_time == 604800) {
                        txt_notice.setText(context.getResources().getString(R.string.self_dest_1w));
                    }
                }
                try {
                    // The contact's photo bytes are rounded by AvatarManager with 180 as its
                    // second argument; a null photo sets nothing and decode errors are ignored.
                    byte[] img_byte = contact.getPhoto_ts();
                    if (img_byte != null) {
                        Bitmap bmp = BitmapFactory.decodeByteArray(img_byte, 0, img_byte.length);
                        img_avtar.setImageBitmap(new AvatarManager().roundCornerImage(
                                bmp,
                                180.0F));
                    }
                } catch (Exception e) {
                }
                Date date = new Date();
                date.setTime(cursor.getLong(7));
                // 12-hour clock with an AM/PM marker: a time of 21:05 prints as 09:05PM in an
                // English locale.
                SimpleDateFormat time_format = new SimpleDateFormat("hh:mma");
                txt_time.setText(time_format.format(date));
                // Received rows carry no delivery mark.
                img_status.setVisibility(View.GONE);
            }
            // My Messages
            else {
                // Loaded by column 0 turned into text; its status and needs_push drive the upload
                // controls below.
                MessageGetSet message = dbAdapter.getMessages_by_msg_id(cursor.getInt(0) + "");
                try {
                    // The user's own avatar comes from bytes kept by the application, rounded the
                    // same way as the partner's.
                    byte[] img_byte = NiftyApplication.getAvatar();
                    if (img_byte != null) {
                        Bitmap bmp = BitmapFactory.decodeByteArray(img_byte, 0, img_byte.length);
                        img_avtar.setImageBitmap(new AvatarManager().roundCornerImage(
                                bmp,
                                180.0F));
                    }
                } catch (Exception e) {
                }
                img_status.setVisibility(View.VISIBLE);
                // Column 4 picks the mark: -1 gives receipt_read, 2 or 3 message_unsent, 1
                // receipt_from_server and 0 receipt_from_target; other values set no image.
                if (cursor.getInt(4) == -1) {
                    img_status.setImageResource(R.drawable.receipt_read);
                } else if (cursor.getInt(4) == 3 || cursor.getInt(4) == 2) {
                    img_status.setImageResource(R.drawable.message_unsent);
                } else if (cursor.getInt(4) == 1) {
                    img_status.setImageResource(R.drawable.receipt_from_server);
                } else if (cursor.getInt(4) == 0) {
                    img_status.setImageResource(R.drawable.receipt_from_target);
                }
                Date date = new Date();
                date.setTime(cursor.getLong(7));
                SimpleDateFormat time_format = new SimpleDateFormat("hh:mma");
                txt_time.setText(time_format.format(date));
                if (cursor.getInt(10) == 0) {
                    TextView txt_msg = (TextView) view.findViewById(R.id.txt_msg);
                    // Own plain text: column 6 holds the body.
                    txt_msg.setText(cursor.getString(6));

                    txt_msg.setTextSize(TypedValue.COMPLEX_UNIT_SP, this.msg_font_size);
                } else if (cursor.getString(10).equals("1")) {
                    final ImageView image = (ImageView) view.findViewById(R.id.image);
                    final ImageButton btn_image_upload = (ImageButton) view
                            .findViewById(R.id.btn_upload_image);
                    final ProgressBar progress_upload_image = (ProgressBar) view
                            .findViewById(R.id.progress_upload_image);
                    // An own picture is looked up by column 12 in the image directory; a missing
                    // file falls back to the column 22 preview with no upload controls.
                    File file = new File(Constants.local_image_dir
                            + cursor.getString(12));
                    // Size of the screen
                    View decor_view = ((Activity) context).getWindow().getDecorView();
                    int size = (Math.min(decor_view.getWidth(), decor_view.getHeight())) * 75 / 100;
                    image.getLayoutParams().width = size;
                    image.getLayoutParams().height = size;
                    image.setMaxHeight(size);
                    // Tag "column 0,sender" supplies uploa_image's two arguments.
                    String values = cursor.getString(0) + "," + fromuser;
                    btn_image_upload.setTag(values);
                    // Progress shows by default; the branches below settle the final state.
                    btn_image_upload.setVisibility(View.GONE);
                    progress_upload_image.setVisibility(View.VISIBLE);
                    if (file.exists()) {
                        Bitmap myBitmap = ScalingUtilities.decodeFile(
                                Constants.local_image_dir
                                        + cursor.getString(12),
                                size - 60, size - 60);
                        image.setImageBitmap(myBitmap);
                        image.setTag(Constants.local_image_dir
                                + cursor.getString(12));
                        // Status 3 means the upload has not started, so it starts on this bind.
                        // Status 2 is written here, before the task runs, so later binds of the
                        // row take the status 2 branch and do not start another upload. Status 1
                        // comes from a failed upload and offers a retry button. Any other status
                        // is treated as finished and shows no controls.
                        if (message.getStatus() == 3) {
                            Log.d(TAG, "IMage Upload Called.....");
                            btn_image_upload.setVisibility(View.GONE);
                            progress_upload_image.setVisibility(View.VISIBLE);
                            dbAdapter.setUpdateMessage_status(message.getKey_id(), 2);
                            // uploa_image writes status 0 after a successful post and 1 after a
                            // failed one, so the bind after its "chat" broadcast shows no controls
                            // or the retry button.
                            new uploa_image().execute(cursor.getString(0), fromuser);
                        } else if (message.getStatus() == 2) {
                            btn_image_upload.setVisibility(View.GONE);
                            progress_upload_image.setVisibility(View.VISIBLE);
                        } else if (message.getStatus() == 1) {
                            btn_image_upload.setVisibility(View.VISIBLE);
                            progress_upload_image.setVisibility(View.GONE);
                        } else {
                            btn_image_upload.setVisibility(View.GONE);
                            progress_upload_image.setVisibility(View.GONE);
                        }
                    } else {
                        btn_image_upload.setVisibility(View.GONE);
                        progress_upload_image.setVisibility(View.GONE);
                        byte[] image_data = cursor.getBlob(22);
                        Bitmap bitmap = BitmapFactory.decodeByteArray(image_data, 0,
                                image_data.length);
                        image.setImageBitmap(bitmap);
                        image.setTag(null);
                    }
                    // A retry runs uploa_image again, which reuses a stored media URL instead of
                    // posting the file when one exists.
                    btn_image_upload.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String[] val = v.getTag().toString().split(",");
                            new uploa_image().execute(val[0], val[1]);
                            progress_upload_image.setVisibility(View.VISIBLE);
                            btn_image_upload.setVisibility(View.GONE);
                        }
                    });
                } else if (cursor.getString(10).equals("2")) {
                    final ImageView image = (ImageView) view.findViewById(R.id.video);
                    final ImageButton btn_image_upload = (ImageButton) view
                            .findViewById(R.id.btn_upload_video);
                    final ProgressBar progress_upload_image = (ProgressBar) view
                            .findViewById(R.id.progress_upload_image);
                    final ImageButton btn_play = (ImageButton) view
                            .findViewById(R.id.btn_video_play);
                    TextView txt_duration = (TextView) view.findViewById(R.id.txt_duration);
                    TextView txt_size = (TextView) view.findViewById(R.id.txt_size);

                    txt_duration.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                            this.notificatiob_font_size);
                    txt_size.setTextSize(TypedValue.COMPLEX_UNIT_SP, this.notificatiob_font_size);
                    // Child controls are made unfocusable so the list row keeps focus and item
                    // clicks.
                    image.setFocusable(false);
                    btn_image_upload.setFocusable(false);
                    progress_upload_image.setFocusable(false);
                    btn_play.setFocusable(false);
                    txt_duration.setFocusable(false);
                    txt_size.setFocusable(false);

                    TimeUtils time_util = new TimeUtils();

                    txt_duration.setText(time_util.millisToShortDHMS(cursor.getLong(24)));

                    DecimalFormat f = new DecimalFormat("###.##");
                    // Same truncating conversion as on the received side: 1,572,864 bytes is 1536
                    // KB, then 1.5, shown as "1.5 MB".
                    double mb = cursor.getInt(11) / 1024 / 1024.0;
                    txt_size.setText(f.format(mb) + " MB");
                    File file = new File(Constants.local_video_dir
                            + cursor.getString(12));
                    // Size of the screen
                    View decor_view = ((Activity) context).getWindow().getDecorView();
                    int size = (Math.min(decor_view.getWidth(), decor_view.getHeight())) * 75 / 100;
                    image.getLayoutParams().width = size;
                    image.getLayoutParams().height = size;
                    image.setMaxHeight(size);
                    // Tag "column 0,sender" supplies uploa_video's two arguments.
                    String values = cursor.getString(0) + "," + fromuser;
                    btn_image_upload.setTag(values);
                    btn_image_upload.setVisibility(View.GONE);
                    progress_upload_image.setVisibility(View.GONE);
                    // The thumbnail comes from column 22 in every state; a null blob throws and
                    // only the stack trace is printed.
                    try {
                        byte[] image_data = cursor.getBlob(22);
                        Bitmap bitmap = BitmapFactory.decodeByteArray(image_data, 0,
                                image_data.length);
                        image.setImageBitmap(bitmap);
                        image.setTag(null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Same status cycle as own pictures: 3 writes 2 and starts uploa_video, 2
                    // shows progress, 1 offers retry, anything else shows play.
                    if (message.getStatus() == 3) {
                        btn_image_upload.setVisibility(View.GONE);
                        progress_upload_image.setVisibility(View.VISIBLE);
                        btn_play.setVisibility(View.GONE);
                        dbAdapter.setUpdateMessage_status(message.getKey_id(), 2);
                        new uploa_video().execute(cursor.getString(0),
                                fromuser);
                    } else if (message.getStatus() == 2) {
                        btn_image_upload.setVisibility(View.GONE);
                        progress_upload_image.setVisibility(View.VISIBLE);
                        btn_play.setVisibility(View.GONE);
                    } else if (message.getStatus() == 1) {
                        btn_image_upload.setVisibility(View.VISIBLE);
                        progress_upload_image.setVisibility(View.GONE);
                        btn_play.setVisibility(View.GONE);
                    } else {
                        btn_play.setVisibility(View.VISIBLE);
                        // Only this branch gives play its path tag, and play is hidden in every
                        // other state.
                        btn_play.setTag(Constants.local_video_dir + cursor.getString(12));
                        btn_image_upload.setVisibility(View.GONE);
                        progress_upload_image.setVisibility(View.GONE);
                    }
                    btn_image_upload.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String[] val = v.getTag().toString().split(",");
                            // Retry runs uploa_video again; play stays hidden until a later bind
                            // finds a finished status.
                            new uploa_video().execute(val[0], val[1]);
                            progress_upload_image.setVisibility(View.VISIBLE);
                            btn_image_upload.setVisibility(View.GONE);
                            btn_play.setVisibility(View.GONE);
                        }
                    });
                    btn_play.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // There is no visibility check here; play is hidden unless the row
                            // reached the finished state.
                            String uri = v.getTag().toString();
                            try {
                                File videoFile = new File(uri);
                                Uri fileUri = Uri.fromFile(videoFile);
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                intent.setDataAndType(fileUri, "video/*");
                                // As on the received side, a missing video player app makes
                                // startActivity throw and the dialog below appears.
                                context.startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                                AlertDialog.Builder b = new AlertDialog.Builder(context);
                                b.setMessage(
                                        context.getResources().getString(
                                                R.string.dont_have_app_to_play_video))
                                        .setCancelable(false);
                                b.setNegativeButton(context.getResources().getString(R.string.Ok),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {

                                            }
                                        });
                                AlertDialog alert = b.create();
                                alert.show();
                            }
                        }
                    });
                } else if (cursor.getString(10).equals("3")) {
                    final ImageButton btn_play = (ImageButton) view
                            .findViewById(R.id.btn_audio_play);
                    final ImageButton btn_upload = (ImageButton) view
                            .findViewById(R.id.btn_audio_upload);
                    final ImageButton btn_cancel_upload = (ImageButton) view
                            .findViewById(R.id.btn_audio_cancel_upload);
                    final TextView txt_audio_size = (TextView) view
                            .findViewById(R.id.txt_audio_size);
                    final ProgressBar progress_audio = (ProgressBar) view
                            .findViewById(R.id.progress_audio);
                    SeekBar seek_audio = (SeekBar) view
                            .findViewById(R.id.seek_audio_play);

                    TextView txt_duration = (TextView) view.findViewById(R.id.txt_audio_length);
                    txt_audio_size.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                            this.notificatiob_font_size);
                    txt_duration.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                            this.notificatiob_font_size);
                    TimeUtils time_util = new TimeUtils();
                    txt_duration.setText(time_util.millisToShortDHMS(cursor.getLong(24)));

                    btn_play.setFocusable(false);
                    btn_upload.setFocusable(false);
                    btn_cancel_upload.setFocusable(false);
                    txt_audio_size.setFocusable(false);
                    progress_audio.setFocusable(false);
                    seek_audio.setFocusable(false);
                    txt_audio_size.setText(ScalingUtilities.humanReadableByteCount(
                            cursor.getInt(11),
                            true));
                    seek_audio.setProgress(0);
                    seek_audio.setMax(100);
                    // Same per-view MediaPlayer reuse as on the received side, stored in the keyed
                    // tag slot.
                    if (btn_play.getTag(R.id.btn_audio_play) == null) {
                        btn_play.setTag(R.id.btn_audio_play, new MediaPlayer());
                    }
                    final MediaPlayer player = (MediaPlayer) btn_play.getTag(R.id.btn_audio_play);
                    // Default tag: the local audio path that the play click loads.
                    btn_play.setTag(Constants.local_audio_dir
                            + cursor.getString(12));
                    // Column 0 of the row, kept as an Integer tag on the seek bar.
                    seek_audio.setTag(cursor.getInt(0));
                    // Own tag is "column 0,sender"; the cancel click uses column 0 as the
                    // audio_tasks key, matching the key used when status 3 starts an upload.
                    String values = cursor.getString(0) + "," + fromuser;
                    btn_upload.setTag(values);
                    // Looks the task up by column 0, the first tag part; the uploa_audio success
                    // callback checks isCancelled and then sends nothing.
                    btn_cancel_upload.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AsyncTask<String, String, String> task = audio_tasks.remove(btn_upload
                                    .getTag().toString().split(",")[0]);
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
                        }
                    });
                    // Completion resets the bar and the icon so the next click reloads the file
                    // from the start.
                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer player) {
                            seekHandler.removeCallbacks(run);
                            seek_audio.setProgress(0);
                            btn_play.setImageDrawable(context.getResources().getDrawable(
                                    R.drawable.ic_action_audio_play));
                        }
                    });
                    // Playback starts here once the player is prepared, and the bar's maximum
                    // becomes the duration in milliseconds.
                    player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer play) {
                            play.start();
                            seek_audio.setProgress(0);
                            seek_audio.setMax(play.getDuration());
                        }
                    });
                    // Status 3 first resets needs_push to 0, keyed by column 3, and writes status 2
                    // before uploa_audio runs, so later binds show progress instead of starting
                    // again.
                    if (message.getStatus() == 3) {
                        btn_upload.setVisibility(View.GONE);
                        btn_play.setVisibility(View.GONE);
                        btn_cancel_upload.setVisibility(View.VISIBLE);
                        progress_audio.setVisibility(View.VISIBLE);
                        seek_audio.setVisibility(View.GONE);
                        dbAdapter.setUpdateMessage_need_push(cursor.getString(3),
                                0);
                        dbAdapter.setUpdateMessage_status(message.getKey_id(), 2);
                        audio_tasks.put(cursor.getString(0), new uploa_audio().execute(
                                cursor.getString(0), fromuser));
                    } else if (message.getStatus() == 2) {
                        btn_upload.setVisibility(View.GONE);
                        btn_play.setVisibility(View.GONE);
                        btn_cancel_upload.setVisibility(View.VISIBLE);
                        progress_audio.setVisibility(View.VISIBLE);
                        seek_audio.setVisibility(View.GONE);
                    } else if (message.getStatus() == 1) {
                        btn_upload.setVisibility(View.VISIBLE);
                        btn_play.setVisibility(View.GONE);
                        btn_cancel_upload.setVisibility(View.GONE);
                        progress_audio.setVisibility(View.GONE);
                        seek_audio.setVisibility(View.GONE);
                    } else {
                        btn_upload.setVisibility(View.GONE);
                        btn_cancel_upload.setVisibility(View.GONE);
                        progress_audio.setVisibility(View.GONE);
                        btn_play.setVisibility(View.VISIBLE);
                        seek_audio.setVisibility(View.VISIBLE);
                    }
                    // A retry stores the new task under column 0 so cancel can reach it;
                    // uploa_audio writes status 2 itself when it runs.
                    btn_upload.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String[] val = v.getTag().toString().split(",");
                            audio_tasks.put(val[0], new uploa_audio().execute(val[0], val[1]));
                            btn_upload.setVisibility(View.GONE);
                            progress_audio.setVisibility(View.VISIBLE);
                            btn_play.setVisibility(View.GONE);
                            btn_cancel_upload.setVisibility(View.VISIBLE);
                            seek_audio.setVisibility(View.GONE);
                        }
                    });
                    // Same toggle as on the received side: pausing keeps the position, but play
                    // after a pause reloads and starts from the beginning.
                    btn_play.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (player.isPlaying()) {
                                seekHandler.removeCallbacks(run);
                                player.pause();
                                btn_upload.setVisibility(View.GONE);
                                progress_audio.setVisibility(View.GONE);
                                btn_play.setVisibility(View.VISIBLE);
                                btn_cancel_upload.setVisibility(View.GONE);
                                seek_audio.setVisibility(View.VISIBLE);
                                btn_play.setImageDrawable(context.getResources().getDrawable(
                                        R.drawable.ic_action_audio_play));
                            } else {
                                // A failure to load or prepare the local file leaves the play icon.
                                seekHandler.removeCallbacks(run);
                                try {
                                    player.reset();
                                    player.setDataSource(v.getTag().toString());
                                    player.prepare();
                                } catch (Exception e) {
                                    return;
                                }
                                // Starts the same self-rescheduling 100 ms progress loop as on the
                                // received side.
                                seekHandler.postDelayed(new run(player, seek_audio), 100);
                                btn_play.setImageDrawable(context.getResources().getDrawable(
                                        R.drawable.ic_action_audio_pause));
                            }
                        }
                    });
                } else if (cursor.getString(10).equals("4")) {
                    final ImageView image = (ImageView) view.findViewById(R.id.map_image);
                    final ImageButton btn_image_upload = (ImageButton) view
                            .findViewById(R.id.btn_upload_image);
                    final ProgressBar progress_upload_image = (ProgressBar) view
                            .findViewById(R.id.progress_upload_image);
                    // Tag is "latitude,longitude,text" from columns 14, 15 and 6.
                    String lat_lon = cursor.getDouble(14) + "," + cursor.getDouble(15)
                            + ","
                            + cursor.getString(6);
                    image.setTag(lat_lon);
                    // Size of the screen
                    View decor_view = ((Activity) context).getWindow().getDecorView();
                    int size = (Math.min(decor_view.getWidth(), decor_view.getHeight())) * 75 / 100;
                    image.getLayoutParams().width = size;
                    image.getLayoutParams().height = size;
                    image.setMaxHeight(size);
                    String values = cursor.getString(0) + "," + fromuser;
                    btn_image_upload.setTag(values);
                    btn_image_upload.setVisibility(View.GONE);
                    progress_upload_image.setVisibility(View.GONE);
                    try {
                        // The map picture is only the stored preview; a null blob throws and the
                        // exception is ignored.
                        byte[] image_data = cursor.getBlob(22);
                        Bitmap bitmap = BitmapFactory.decodeByteArray(image_data, 0,
                                image_data.length);
                        image.setImageBitmap(bitmap);
                    } catch (Exception e) {
                    }
                    // Location rows take their controls from status and needs_push together: 3
                    // with 1 shows progress, 2 with 0 shows the upload button, and any other pair
                    // shows neither. Binding starts no task for this kind.
                    if (message.getStatus() == 3 && message.getNeeds_push() == 1) {
                        btn_image_upload.setVisibility(View.GONE);
                        progress_upload_image.setVisibility(View.VISIBLE);
                    } else if (message.getStatus() == 2 && (message.getNeeds_push() == 0)) {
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
                } else if (cursor.getString(10).equals("5")) {
                    final ImageView image = (ImageView) view
                            .findViewById(R.id.img_contact_avatar);
                    Button btn_view_contact = (Button) view.findViewById(R.id.btn_view_contact);
                    btn_view_contact.setTextSize(TypedValue.COMPLEX_UNIT_SP, this.msg_font_size);
                    // Column 12 gives the button label and column 6 the text passed to
                    // contact_view as the "vcard" extra.
                    btn_view_contact.setText(cursor.getString(12));
                    btn_view_contact.setTag(cursor.getString(6));
                    try {
                        byte[] image_data = cursor.getBlob(22);
                        Bitmap bitmap = BitmapFactory.decodeByteArray(image_data, 0,
                                image_data.length);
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
                            Intent viewMedia = new Intent(context,
                                    contact_view.class);
                            viewMedia.putExtra("vcard", v.getTag().toString());
                            viewMedia.putExtra("status", false);
                            context.startActivity(viewMedia);
                        }
                    });
                } else if (cursor.getString(10).equals("6")) {
                    final ImageView btn_upload_file = (ImageView) view
                            .findViewById(R.id.btn_upload_file);
                    final ImageView btn_view_file = (ImageView) view
                            .findViewById(R.id.btn_view_file);
                    final ProgressBar prgress = (ProgressBar) view
                            .findViewById(R.id.progress_file);
                    TextView txt_file_name = (TextView) view.findViewById(R.id.txt_file_name);
                    TextView txt_file_size = (TextView) view.findViewById(R.id.txt_file_size);
                    txt_file_name.setTextSize(TypedValue.COMPLEX_UNIT_SP, this.msg_font_size);
                    txt_file_size.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                            this.notificatiob_font_size);
                    // Child controls are made unfocusable so the list row keeps focus and item
                    // clicks.
                    btn_upload_file.setFocusable(false);
                    btn_view_file.setFocusable(false);
                    prgress.setFocusable(false);
                    txt_file_name.setFocusable(false);
                    txt_file_size.setFocusable(false);
                    txt_file_size.setText(ScalingUtilities.humanReadableByteCount(cursor.getInt(11),
                            true));
                    // Shows only the last path segment of column 12.
                    txt_file_name.setText(new File(cursor.getString(12)).getName());
                    // msg is found by column 0 as text, and message earlier by column 0 read as an
                    // int and turned into text; the tests below read both.
                    MessageGetSet msg = dbAdapter.getMessages_by_msg_id(cursor.getString(0));
                    // Tag "column 0,sender" supplies File_Upload's two arguments.
                    String values = cursor.getString(0) + "," + fromuser;
                    btn_upload_file.setTag(values);
                    // Unlike the received side, the second part here is already the full path in
                    // the files directory, so the view click opens it directly.
                    String view_ar = cursor.getString(9) + "," + Constants.local_files_dir
                            + cursor.getString(12);
                    btn_view_file.setTag(view_ar);
                    // Tested in order: status 3 with needs_push 1 sets needs_push 2 and starts the
                    // upload; no media URL with status 2 shows progress; status 2 with needs_push
                    // 1 offers the upload button; every other case offers to open the file.
                    if (msg.getStatus() == 3 && message.getNeeds_push() == 1) {
                        btn_upload_file.setVisibility(View.GONE);
                        btn_view_file.setVisibility(View.GONE);
                        prgress.setVisibility(View.VISIBLE);
                        dbAdapter.setUpdateMessage_need_push(message
                                .getKey_id(), 2);
                        new File_Upload()
                                .execute(cursor.getString(0),
                                        fromuser);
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
                            if (v.getTag() != null) {
                                btn_upload_file.setVisibility(View.GONE);
                                btn_view_file.setVisibility(View.GONE);
                                prgress.setVisibility(View.VISIBLE);
                                String[] val = v.getTag().toString().split(",");
                                // Starts the file upload from the "column 0,sender" tag.
                                // File_Upload marks the row 1 only once it is sent.
                                new File_Upload().execute(val[0], val[1]);
                            }
                        }
                    });

                    btn_view_file.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (v.getTag() != null) {
                                // The tag's second part is already the full local path on this
                                // side.
                                File f = new File(v.getTag().toString().split(",")[1]);
                                if (f.exists()) {
                                    try {
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        if (v.getTag().toString().split(",")[0].equals("null")) {
                                            intent.setDataAndType(Uri.fromFile(f), "*/*");
                                        } else {
                                            intent.setDataAndType(Uri.fromFile(f), v.getTag()
                                                    .toString().split(",")[0]);
                                        }
                                        intent.putExtra("title", v.getTag().toString().split(",")[1]);
                                        // No app for the type makes startActivity throw and shows
                                        // the dialog below; a missing file shows an alert instead.
                                        context.startActivity(intent);
                                    } catch (Exception e) {
                                        AlertDialog.Builder b = new AlertDialog.Builder(context);
                                        b.setMessage(
                                                context.getResources().getString(
                                                        R.string.you_dont_have_app))
                                                .setCancelable(false);
                                        b.setNegativeButton(context.getResources().getString(
                                                R.string.Ok),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog,
                                                            int id) {

                                                    }
                                                });
                                        AlertDialog alert = b.create();
                                        alert.show();
                                    }
                                } else {
                                    AlertManager alert = new AlertManager();
                                    alert.showAlertDialog(
                                            context,
                                            context.getResources().getString(
                                                    R.string.file_does_not_exist),
                                            true);
                                }
                            }
                        }
                    });
                } else if (cursor.getString(10).equals("7")) {
                    // Self destruction
                    int self_dest_time = cursor.getInt(27);
                    // Only the listed values of column 27 set the notice text, each to its own
                    // string resource.
                    if (self_dest_time == 0) {
                        txt_notice.setText(context.getResources().getString(R.string.self_dest_off));
                    } else if (self_dest_time == 2) {
                        txt_notice.setText(context.getResources().getString(R.string.self_dest_2));
                    } else if (self_dest_time == 5) {
                        txt_notice.setText(context.getResources().getString(R.string.self_dest_5));
                    } else if (self_dest_time == 60) {
                        txt_notice.setText(context.getResources().getString(R.string.self_dest_1m));
                    } else if (self_dest_time == 3600) {
                        txt_notice.setText(context.getResources().getString(R.string.self_dest_1h));
                    } else if (self_dest_time == 86400) {
                        txt_notice.setText(context.getResources().getString(R.string.self_dest_1d));
                    } else if (self_dest_time == 604800) {
                        txt_notice.setText(context.getResources().getString(R.string.self_dest_1w));
                    }
                } else if (cursor.getString(10).equals("9")
                        || cursor.getString(10).equals("10")) {
                    ll_main.setVisibility(View.GONE);
                    txt_notice.setVisibility(View.VISIBLE);
                    txt_notice.setText(cursor.getString(6));
                }
            }
            // A date header shows above a row only when its month and day differ from the previous
            // row's; the first row always gets one, because the previous date stays empty.
            TextView txt_date = (TextView) view.findViewById(R.id.txt_date);
            txt_date.setTextSize(TypedValue.COMPLEX_UNIT_SP, this.notificatiob_font_size);
            SimpleDateFormat date_format = new SimpleDateFormat("MMM dd");
            long thisDate = cursor.getLong(7);
            Date date_this = new Date();
            date_this.setTime(thisDate);
            String str_this_date = date_format.format(date_this);
            String str_pre_date = "";
            // The shared cursor is stepped back to read the previous row's time and then forward
            // again, so the adapter and any later reads stay on this row. Example: a previous row
            // with the same "MMM dd" hides the header; one from the day before shows it.
            if (cursor.getPosition() > 0 && cursor.moveToPrevious()) {
                long prevDate = cursor.getLong(7);
                cursor.moveToNext();
                // DateFormat.format accepts the long as a Number of milliseconds.
                str_pre_date = date_format.format(prevDate);
            }
            if (!str_this_date.equals(str_pre_date)) {
                txt_date.setText(str_this_date);
                txt_date.setVisibility(View.VISIBLE);
            } else {
                txt_date.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Inflates the layout for the row's view type. getItemViewType moves the adapter's cursor to
     * the position it is already on, so the cursor passed in stays on this row. The chain covers 0
     * to 13, which is every value getItemViewType returns.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View retView = null;
        if (getItemViewType(cursor.getPosition()) == 0) {
            retView = inflater.inflate(R.layout.chat_text_left, parent, false);
        } else if (getItemViewType(cursor.getPosition()) == 1) {
            retView = inflater.inflate(R.layout.chat_text_right, parent, false);
        } else if (getItemViewType(cursor.getPosition()) == 2) {
            retView = inflater.inflate(R.layout.chat_image_left, parent, false);
        } else if (getItemViewType(cursor.getPosition()) == 3) {
            retView = inflater.inflate(R.layout.chat_image_right, parent, false);
        } else if (getItemViewType(cursor.getPosition()) == 4) {
            retView = inflater.inflate(R.layout.chat_video_left, parent, false);
        } else if (getItemViewType(cursor.getPosition()) == 5) {
            retView = inflater.inflate(R.layout.chat_video_right, parent, false);
        } else if (getItemViewType(cursor.getPosition()) == 6) {
            retView = inflater.inflate(R.layout.chat_audio_left, parent, false);
        } else if (getItemViewType(cursor.getPosition()) == 7) {
            retView = inflater.inflate(R.layout.chat_audio_right, parent, false);
        } else if (getItemViewType(cursor.getPosition()) == 8) {
            retView = inflater.inflate(R.layout.chat_location_left, parent, false);
        } else if (getItemViewType(cursor.getPosition()) == 9) {
            retView = inflater.inflate(R.layout.chat_location_right, parent, false);
        } else if (getItemViewType(cursor.getPosition()) == 10) {
            retView = inflater.inflate(R.layout.chat_contact_left, parent, false);
        } else if (getItemViewType(cursor.getPosition()) == 11) {
            retView = inflater.inflate(R.layout.chat_contact_right, parent, false);
        } else if (getItemViewType(cursor.getPosition()) == 12) {
            retView = inflater.inflate(R.layout.chat_file_left, parent, false);
        } else if (getItemViewType(cursor.getPosition()) == 13) {
            retView = inflater.inflate(R.layout.chat_file_right, parent, false);
        }
        return retView;
    }

    /**
     * Must cover getItemViewType's range 0 to 13, because ListView keeps one recycle pool per type
     * and indexes it by the type.
     */
    @Override
    public int getViewTypeCount() {
        return 14;
    }

    /**
     * Even types are left-hand received layouts and odd types right-hand own layouts: text 0 and
     * 1, image 2 and 3, video 4 and 5, audio 6 and 7, location 8 and 9, contact 10 and 11, file 12
     * and 13. Kinds with no layout of their own, such as 7, 9 and 10, use the text pair. Example:
     * column 2 equal to 1 with column 10 "3" gives 6.
     */
    @Override
    public int getItemViewType(int position) {
        int viewType = 1;
        // CursorAdapter.getItem moves the shared cursor to the position and returns it, so the
        // reads below are for that row.
        Cursor cursor = (Cursor) getItem(position);
        if (cursor.getInt(2) == 1) {
            viewType = 2;
            if (!cursor.getString(10).equals("1")) {
                viewType = 0;
                if (cursor.getString(10).equals("2")) {
                    viewType = 4;
                } else if (cursor.getString(10).equals("3")) {
                    viewType = 6;
                } else if (cursor.getString(10).equals("4")) {
                    viewType = 8;
                } else if (cursor.getString(10).equals("5")) {
                    viewType = 10;
                } else if (cursor.getString(10).equals("6")) {
                    viewType = 12;
                }
            }
        } else {
            viewType = 1;
            if (cursor.getString(10).equals("1")) {
                viewType = 3;
            } else if (cursor.getString(10).equals("2")) {
                viewType = 5;
            } else if (cursor.getString(10).equals("3")) {
                viewType = 7;
            } else if (cursor.getString(10).equals("4")) {
                viewType = 9;
            } else if (cursor.getString(10).equals("5")) {
                viewType = 11;
            } else if (cursor.getString(10).equals("6")) {
                viewType = 13;
            }
        }
        return viewType;
    }

    /**
     * Works in whole seconds: 45,500 ms of 120,000 ms becomes 45 of 120, which is 37.5, returned
     * as 37. With a total under one second the divisor is 0, and the double division gives NaN for
     * a zero position, whose intValue is 0, or Infinity, whose intValue is Integer.MAX_VALUE.
     */
    public int getProgressPercentage(long currentDuration, long totalDuration) {
        Double percentage = (double) 0;
        long currentSeconds = (int) (currentDuration / 1000);
        long totalSeconds = (int) (totalDuration / 1000);
        // calculating percentage
        percentage = (((double) currentSeconds) / totalSeconds) * 100;
        // return percentage
        return percentage.intValue();
    }

    public void toggleSelection(int position) {
        // Flips one position; a position never set reads as false and so becomes selected.
        selectView(position, !mSelectedItemsIds.get(position));
    }

    // Remove selection
    public void removeSelection() {
        // Replaces the array instead of clearing it, so an array obtained earlier from
        // getSelectedIds keeps its old entries; notifyDataSetChanged then rebinds rows so their
        // colours clear.
        mSelectedItemsIds = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    // Item checked on selection
    public void selectView(int position, boolean value) {
        // Only true entries are stored, so getSelectedCount counts selected positions;
        // notifyDataSetChanged rebinds visible rows so bindView repaints their backgrounds.
        if (value) {
            mSelectedItemsIds.put(position, value);
        } else {
            mSelectedItemsIds.delete(position);
        }
        notifyDataSetChanged();
    }

    // Get selected count
    public int getSelectedCount() {
        return mSelectedItemsIds.size();
    }

    // Get selected ids
    public SparseBooleanArray getSelectedIds() {
        // Returns the live array rather than a copy; it follows later selections until
        // removeSelection replaces it.
        return mSelectedItemsIds;
    }

    /**
     * Downloads a received audio file and saves it as the start time plus ".amr" in the audio
     * directory. Its arguments are the message key (column 3), the URL (column 8) and the sender.
     * doInBackground only starts the asynchronous request and returns, so the real work happens
     * later in HTTP callbacks on the main looper, after onPostExecute has already run.
     */
    public class download_Audio extends AsyncTask<String, String, String> {
        String msg_url;
        String msg_id;
        String file_path;
        String from;
        String file_name;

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
            from = params[2];
            // The start time names the file: a time of 1234 gives 1234.amr, and the same name is
            // stored on success.
            long time = System.currentTimeMillis();
            file_name = "" + time;
            // mkdirs also returns false when the directory already exists, so the warning does not
            // by itself mean a failure.
            boolean success = new File(Constants.local_audio_dir).mkdirs();
            if (!success) {
                Log.w("directory not created", "directory not created");
            }
            Log.d(TAG, "Audio File Path::" + msg_url);
            AsyncHttpClient client = new AsyncHttpClient();
            // Sixty-second timeout for the request.
            client.setTimeout(1000 * 60);
            // Callbacks run on the main looper, so they may use the context and database from the
            // UI thread.
            client.get(msg_url, new AsyncHttpResponseHandler(
                    Looper.getMainLooper()) {
                @Override
                public void onFailure(int statusCode, Header[] headers,
                        byte[] binaryData, Throwable error) {
                    // A failed download only broadcasts "chat"; nothing is stored, so on reload
                    // the row offers its download button again.
                    Intent chat_broadcast = new Intent("chat");
                    chat_broadcast.putExtra("jid", from);
                    context.getApplicationContext().sendBroadcast(chat_broadcast);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers,
                        byte[] fileData) {
                    // A cancelled download stores nothing.
                    if (isCancelled()) {
                        return;
                    }
                    // Built from the same time as file_name, so the stored name matches the
                    // written file.
                    file_path = String.format(Constants.local_audio_dir
                            + "%d.amr", time);
                    try {
                        File file = new File(file_path);
                        FileOutputStream fos = null;
                        try {
                            fos = new FileOutputStream(file);
                            // Write errors go through onFailure, which broadcasts without storing
                            // a name.
                            fos.write(fileData);
                        } catch (FileNotFoundException e) {
                            onFailure(statusCode, headers, fileData, e);
                            return;
                        } catch (IOException e) {
                            onFailure(statusCode, headers, fileData, e);
                            return;
                        } finally {
                            if (fos != null) {
                                try {
                                    fos.close();
                                } catch (IOException ioe) {
                                    System.out
                                            .println("Error while closing stream: "
                                                    + ioe);
                                }
                            }
                        }
                        // Stores the name under the first argument; after the broadcast, bindView
                        // sees column 12 set and shows the player.
                        dbAdapter.setUpdateMessage_MediaName(msg_id, file_name + ".amr");
                        Intent chat_broadcast = new Intent("chat");
                        chat_broadcast.putExtra("jid", from);
                        context.getApplicationContext().sendBroadcast(chat_broadcast);
                    } catch (Exception e) {

                    }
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
     * Sends a location message over XMPP with no HTTP upload. The packet id is the message key and
     * the body is empty; the preview, latitude and longitude travel as Jive properties. Its
     * arguments are the message key and the recipient. needs_push becomes 2 before sending and
     * status 1 after a successful send, and onPostExecute broadcasts "chat" for the recipient.
     */
    public class uploa_Location extends AsyncTask<String, String, String> {
        MessageGetSet message = new MessageGetSet();
        String file_upload_res = null;
        String from;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            Log.d("Message key id", "Message key id::" + params[0]);
            message = dbAdapter.getMessages_by_msg_id(params[0]);
            from = params[1];
            dbAdapter.setUpdateMessage_need_push(message
                    .getKey_id(), 2);
            if(message !=null){
                ChatManager chatManager = ChatManager.getInstanceFor(connectio);
                chat = chatManager.createChat(params[1], message_listener);
                Message msg = new Message();
                msg.setPacketID("" + message.getKey_id());
                msg.setBody("");
                JivePropertiesManager.addProperty(msg, "media_type", message.getMedia_wa_type());
                JivePropertiesManager.addProperty(msg, "thumb_image",
                        Base64.encode(message.getRow_data()));
                JivePropertiesManager.addProperty(msg, "lat",
                        message.getLatitude());
                JivePropertiesManager.addProperty(msg, "lon",
                        message.getLongitude());
                // The is_sec_chat and self_desc_time properties are added only when is_sec_chat is
                // 0, so 0 is the only is_sec_chat value ever sent.
                if (message.getIs_sec_chat() == 0) {
                    JivePropertiesManager.addProperty(
                            msg,
                            "is_sec_chat",
                            message.getIs_sec_chat());
                    JivePropertiesManager.addProperty(
                            msg,
                            "self_desc_time",
                            message.getSelf_des_time());
                }
                // Asks the receiving client for a delivery receipt.
                DeliveryReceiptRequest.addTo(msg);
                try {
                    // Requests offline, delivered, displayed and composing events on the message
                    // before it is sent.
                    MessageEventManager.addNotificationsRequests(msg, true, true, true, true);
                    chat.sendMessage(msg);
                    // Status 1 is written only after sendMessage returns; a send error leaves the
                    // earlier status.
                    dbAdapter.setUpdateMessage_status(message.getKey_id(), 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return file_upload_res;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The broadcast carries the recipient as "jid" so the list for that chat reloads.
            Intent chat_broadcast = new Intent("chat");
            chat_broadcast.putExtra("jid", from);
            context.getApplicationContext().sendBroadcast(chat_broadcast);
        }
    }

    /**
     * Uploads an own audio file and announces it over XMPP. Its arguments are the message key
     * (column 0) and the recipient. It writes needs_push 2 and status 2 first. Without a stored
     * media URL it posts the file and sends the message from the success callback; otherwise it
     * sends at once with the stored URL as "path". Status ends at 0 after a successful post or 1
     * after a failure.
     */
    public class uploa_audio extends AsyncTask<String, String, String> {
        MessageGetSet message = new MessageGetSet();
        String file_upload_res = null;
        String from;
        String url = null;
        String msg_id;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            Log.d("Message key id", "Message key id::" + params[0]);
            message = dbAdapter.getMessages_by_msg_id(params[0]);
            from = params[1];
            msg_id = params[0];
            dbAdapter.setUpdateMessage_need_push(message
                    .getKey_id(), 2);
            dbAdapter.setUpdateMessage_status(
                    message.getKey_id(),
                    2);
            try {

                ChatManager chatManager = ChatManager.getInstanceFor(connectio);
                chat = chatManager.createChat(params[1], message_listener);
                Message msg = new Message();
                // The packet id is the message key, so replies and receipts can be matched to this
                // row.
                msg.setPacketID("" + message.getKey_id());
                msg.setBody("");
                JivePropertiesManager.addProperty(msg, "media_type", message.getMedia_wa_type());
                JivePropertiesManager.addProperty(msg, "mime_type", message.getMedia_mime_type());
                JivePropertiesManager.addProperty(msg, "media_duration", message.getMedia_duration());
                // media_size is divided by 1024 before sending, so 2048 is sent as 2.
                JivePropertiesManager.addProperty(msg, "media_size", message.getMedia_size() / 1024);
                if (message.getIs_sec_chat() == 0) {
                    JivePropertiesManager.addProperty(msg, "is_sec_chat",
                            message
                                    .getIs_sec_chat());
                    JivePropertiesManager.addProperty(msg, "self_desc_time", message.getSelf_des_time());
                }
                DeliveryReceiptRequest.addTo(msg);
                RequestParams request_params = new RequestParams();
                // Multipart fields: the file from the audio directory by its stored name, mType
                // "3", mID the message key and jID the user id; the other upload tasks use the
                // same field names with their own mType.
                request_params.put("uploaded_file",
                        new File(Constants.local_audio_dir + message.getMedia_name()));
                request_params.put("mType", "3");
                request_params.put("mID", "" + message.getKey_id());
                request_params.put("jID", "" + NiftyApplication.getUserID());
                AsyncHttpClient client = new AsyncHttpClient();
                client.setTimeout(1000 * 60);
                // A stored URL means an earlier post succeeded, so the file is not sent again.
                if (message.getMedia_url() == null) {
                    client.post(MEDIA_UPLOAD_URL,
                            request_params, new AsyncHttpResponseHandler(Looper.getMainLooper()) {
                                public void onFailure(int statusCode,
                                        org.apache.http.Header[] headers,
                                        byte[] binaryData, java.lang.Throwable error) {
                                    // Failure writes status 1 and clears the URL, which the next
                                    // bind shows as the upload button.
                                    dbAdapter.setUpdateMessage_status(message
                                            .getKey_id(), 1);
                                    file_upload_res = null;
                                    Log.e(TAG, "on Failure file upload response::" + error.getMessage());
                                    dbAdapter.setUpdateMessage_Media_url(msg_id, null);
                                }

                                public void onSuccess(int statusCode,
                                        org.apache.http.Header[] headers,
                                        byte[] binaryData) {
                                    // A cancelled upload sends nothing. The response is read as a
                                    // JSON array whose first object holds "url". That URL is
                                    // stored, passed to SendWeb and sent as the "path" property.
                                    if (isCancelled()) {
                                        return;
                                    }
                                    String content = new String(binaryData);
                                    // Status 0 is written before the reply is parsed; a parse
                                    // failure then calls onFailure, which sets it back to 1.
                                    // Example: a reply of [{"url":"u"}] yields url "u".
                                    dbAdapter.setUpdateMessage_status(message
                                            .getKey_id(), 0);
                                    JSONObject jobject;
                                    try {
                                        jobject = new JSONArray(
                                                content)
                                                .getJSONObject(0);
                                        url = jobject.getString("url");
                                        Log.d(TAG, "URL::" + url);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        onFailure(statusCode, headers, binaryData, e);
                                        return;
                                    }

                                    dbAdapter.setUpdateMessage_Media_url(msg_id, url);
                                    // setData gives the message the URL before it is handed to
                                    // SendWeb.Add_Message_on_web.
                                    message.setData(url);
                                    SendWeb.Add_Message_on_web(context, message);
                                    JivePropertiesManager.addProperty(msg, "path",
                                            url);
                                    try {
                                        MessageEventManager.addNotificationsRequests(msg, true, true, true, true);
                                        chat.sendMessage(msg);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                } else {
                    // file_upload_res is the result only on this path; when posting, the callbacks
                    // run after return and the method returns null.
                    file_upload_res = message.getMedia_url();
                    JivePropertiesManager.addProperty(msg, "path", file_upload_res);
                    try {
                        MessageEventManager.addNotificationsRequests(msg, true, true, true, true);
                        chat.sendMessage(msg);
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
            // When a post is made this broadcast comes before the reply, so the reload shows the
            // in-progress state.
            Intent chat_broadcast = new Intent("chat");
            chat_broadcast.putExtra("jid", from);
            context.getApplicationContext().sendBroadcast(chat_broadcast);
        }
    }

    /**
     * Uploads an own picture in the same way as uploa_audio, with mType "1" and a Base64
     * thumbnail. After the chat message it also sends the same message to every member listed
     * under partner_uid in sp.
     */
    public class uploa_image extends AsyncTask<String, String, String> {
        MessageGetSet message = new MessageGetSet();
        String url = null;
        String from;
        String msg_id;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            Log.d("Message key id", "Message key id::" + params[0]);
            msg_id = params[0];
            message = dbAdapter.getMessages_by_msg_id(params[0]);
            // needs_push 2 and status 2 are written before anything is sent, so binds during the
            // upload show progress.
            dbAdapter.setUpdateMessage_need_push(message
                    .getKey_id(), 2);
            dbAdapter.setUpdateMessage_status(
                    message.getKey_id(),
                    2);
            from = params[1];
            try {
                ChatManager chatManager = ChatManager.getInstanceFor(connectio);
                chat = chatManager.createChat(params[1],
                        message_listener);
                Message msg = new Message();
                msg.setPacketID("" + message.getKey_id());
                msg.setBody("");
                JivePropertiesManager.addProperty(msg, "media_type",
                        message.getMedia_wa_type());
                JivePropertiesManager.addProperty(
                        msg,
                        "mime_type",
                        message.getMedia_mime_type());
                // The stored row data is sent Base64-encoded as thumb_image.
                JivePropertiesManager.addProperty(msg, "thumb_image",
                        Base64.encodeToString(message.getRow_data()));
                JivePropertiesManager.addProperty(
                        msg,
                        "media_duration",
                        message.getMedia_duration());
                JivePropertiesManager.addProperty(
                        msg,
                        "media_size",
                        message.getMedia_size() / 1024);
                if (message.getIs_sec_chat() == 0) {
                    JivePropertiesManager.addProperty(
                            msg,
                            "is_sec_chat",
                            message.getIs_sec_chat());
                    JivePropertiesManager.addProperty(
                            msg,
                            "self_desc_time",
                            message.getSelf_des_time());
                }
                DeliveryReceiptRequest.addTo(msg);

                RequestParams request_params = new RequestParams();
                request_params.put(
                        "uploaded_file",
                        new File(Constants.local_image_dir
                                + message
                                .getMedia_name()));
                request_params.put("mType", "1");
                request_params.put("mID", "" + message.getKey_id());
                request_params.put("jID", "" + NiftyApplication.getUserID());
                AsyncHttpClient client = new AsyncHttpClient();
                client.setTimeout(1000 * 60);
                // A stored URL skips the post; otherwise the message goes out only from the
                // success callback.
                if (message.getMedia_url() == null) {
                    client.post(MEDIA_UPLOAD_URL,
                            request_params, new AsyncHttpResponseHandler(Looper.getMainLooper()) {

                                public void onFailure(int statusCode,
                                        org.apache.http.Header[] headers,
                                        byte[] binaryData, java.lang.Throwable error) {
                                    // Failure clears the URL and writes status 1, which the next
                                    // bind shows as the retry button.
                                    dbAdapter.setUpdateMessage_Media_url(msg_id, null);
                                    long updateResult = dbAdapter
                                            .setUpdateMessage_status(message
                                                    .getKey_id(),
                                                    1);
                                    Log.e(TAG,
                                            "on Failure file upload response:: "
                                                    + updateResult + " " + error.getMessage());
                                }

                                public void onSuccess(int statusCode,
                                        org.apache.http.Header[] headers,
                                        byte[] binaryData) {
                                    String content = new String(binaryData);
                                    Log.e(TAG, "response::" + content);
                                    // Status 0 is written before parsing; a parse failure then
                                    // goes through onFailure and ends at 1.
                                    dbAdapter.setUpdateMessage_status(message
                                            .getKey_id(), 0);
                                    JSONObject jobject;
                                    try {
                                        jobject = new JSONArray(content).getJSONObject(0);
                                        url = jobject.getString("url");
                                        Log.d(TAG, "URL::" + url);
                                        // mID is read only for logging, but a reply without it
                                        // throws JSONException and goes to onFailure just like a
                                        // reply without url.
                                        Log.d(TAG,
                                                "mID::" + jobject.getString("mID"));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        onFailure(statusCode, headers, binaryData, e);
                                        return;
                                    }

                                    dbAdapter.setUpdateMessage_Media_url(msg_id, url);
                                    message.setData(url);
                                    SendWeb.Add_Message_on_web(
                                            context,
                                            message);
                                    JivePropertiesManager.addProperty(msg, "path",
                                            url);
                                    try {
                                        MessageEventManager.addNotificationsRequests(msg, true, true, true, true);
                                        chat.sendMessage(msg);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    try {
                                        // Group copies: the member list is the preference value
                                        // under partner_uid split on commas, so "a,b" gives two
                                        // sends and "a" gives one. Each copy reuses msg with type
                                        // chat and a new recipient.
                                        String[] members = null;
                                        // With no such preference, members stays null, the loop
                                        // throws and the catch ends the copies, so only the chat
                                        // message above goes out.
                                        if (sp.contains(partner_uid)) {
                                            if (sp.getString(
                                                    partner_uid,
                                                    "").contains(
                                                    ",")) {
                                                members = sp
                                                        .getString(
                                                                partner_uid,
                                                                "")
                                                        .split(
                                                                ",");
                                            } else {
                                                members = new String[] { sp
                                                        .getString(
                                                                partner_uid,
                                                                "") };
                                            }
                                        }
                                        for (int index = 0; index < members.length; index++) {
                                            Log.d(TAG, "Member ::" + members[index]);
                                            MessageEventManager.addNotificationsRequests(msg, true, true, true, true);
                                            msg.setType(Type.chat);
                                            msg.setTo(members[index]);
                                            connectio
                                                    .sendPacket(msg);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                            });
                } else {
                    // With a stored URL the post is skipped and the message and group copies go
                    // out at once.
                    JivePropertiesManager
                            .addProperty(
                                    msg,
                                    "path",
                                    message.getMedia_url());
                    try {
                        MessageEventManager.addNotificationsRequests(msg, true, true, true, true);
                        chat.sendMessage(msg);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        String[] members = null;
                        if (sp.contains(partner_uid)) {
                            if (sp.getString(partner_uid, "").contains(",")) {
                                members = sp.getString(partner_uid, "")
                                        .split(
                                                ",");
                            } else {
                                members = new String[] { sp.getString(
                                        partner_uid,
                                        "") };
                            }
                        }
                        for (int index = 0; index < members.length; index++) {
                            MessageEventManager.addNotificationsRequests(msg, true, true, true, true);
                            msg.setType(Type.chat);
                            msg.setTo(members[index]);
                            connectio.sendPacket(msg);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // url is still null here on the posting path, because the reply arrives after return.
            return url;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Intent chat_broadcast = new Intent("chat");
            chat_broadcast.putExtra("jid", from);
            context.getApplicationContext().sendBroadcast(chat_broadcast);
        }
    }

    /**
     * Unlike the other upload tasks, this one leaves needs_push alone (bindView sets it to 2
     * first) and marks the row 1 only once it is sent, fixes media_type to "6", sends media_size
     * in bytes rather than KB, and sends no refresh broadcast.
     */
    public class File_Upload extends AsyncTask<String, String, String> {
        MessageGetSet message = new MessageGetSet();
        String file_upload_res = null;
        String url = null;
        String msg_id;
        String from;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Its arguments are the message key (column 0) and the recipient; the flow otherwise
         * matches the other upload tasks.
         */
        @Override
        protected String doInBackground(String... params) {
            Log.d("Message key id", "Message key id::" + params[0]);
            message = dbAdapter.getMessages_by_msg_id(params[0]);
            from = params[1];
            msg_id = params[0];
            try {
                ChatManager chatManager = ChatManager.getInstanceFor(connectio);
                chat = chatManager.createChat(params[1], message_listener);
                Message msg = new Message();
                msg.setPacketID("" + message.getKey_id());
                msg.setBody("");
                JivePropertiesManager.addProperty(msg, "media_type", "6");
                // The MIME lookup is wrapped so that a failure there only drops mime_type.
                try {
                    JivePropertiesManager.addProperty(msg, "mime_type", message.getMedia_mime_type());
                } catch (Exception e) {
                }
                JivePropertiesManager.addProperty(msg, "media_size", message.getMedia_size());
                // media_name is the last segment of the stored name.
                JivePropertiesManager.addProperty(msg, "media_name", new File(message.getMedia_name()).getName());
                if (message.getIs_sec_chat() == 0) {
                    // is_owner goes out along with the other two properties only when is_sec_chat
                    // is 0.
                    JivePropertiesManager.addProperty(msg, "is_owner", message.getIs_owner());
                    JivePropertiesManager.addProperty(msg, "is_sec_chat", message.getIs_sec_chat());
                    JivePropertiesManager.addProperty(msg, "self_desc_time", message.getSelf_des_time());
                }
                DeliveryReceiptRequest.addTo(msg);
                RequestParams request_params = new RequestParams();
                request_params.put("uploaded_file",
                        new File(Constants.local_files_dir + message.getMedia_name()));
                request_params.put("mType", "6");
                request_params.put("mID", "" + message.getKey_id());
                request_params.put("jID", "" + NiftyApplication.getUserID());
                AsyncHttpClient client = new AsyncHttpClient();
                client.setTimeout(1000 * 60);
                if (message.getMedia_url() == null) {
                    client.post(MEDIA_UPLOAD_URL,
                            request_params, new AsyncHttpResponseHandler(Looper.getMainLooper()) {
                                // Failure clears the URL but writes no status, leaving status and
                                // needs_push as bindView last set them.
                                public void onFailure(int statusCode, org.apache.http.Header[] headers, byte[] binaryData, java.lang.Throwable error) {
                                    file_upload_res = null;
                                    Log.e(TAG, "on Failure file upload response::" + error.getMessage());
                                    dbAdapter.setUpdateMessage_Media_url(msg_id, null);
                                }

                                public void onSuccess(int statusCode, org.apache.http.Header[] headers, byte[] binaryData) {
                                    String content = new String(binaryData);
                                    JSONObject jobject;
                                    try {
                                        jobject = new JSONArray(content).getJSONObject(0);
                                        url = jobject.getString("url");
                                        Log.d(TAG, "URL::" + url);
                                        Log.d(TAG, "mID::" + jobject.getString("mID"));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        onFailure(statusCode, headers, binaryData, e);
                                        return;
                                    }

                                    long updateResult = dbAdapter.setUpdateMessage_Media_url(msg_id, url);
                                    message.setData(url);
                                    SendWeb.Add_Message_on_web(context, message);
                                    Log.e(TAG, "response::" + content + " ::" + updateResult + " ");
                                    JivePropertiesManager.addProperty(msg, "path", url);
                                    try {
                                        MessageEventManager.addNotificationsRequests(msg, true, true, true, true);
                                        chat.sendMessage(msg);
                                        dbAdapter.setUpdateMessage_status(message.getKey_id(), 1);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                } else {
                    // A stored URL is sent at once as "path" without posting the file again.
                    file_upload_res = message.getMedia_url();
                    JivePropertiesManager.addProperty(msg, "path", file_upload_res);
                    try {
                        MessageEventManager.addNotificationsRequests(msg, true, true, true, true);
                        chat.sendMessage(msg);
                        dbAdapter.setUpdateMessage_status(message.getKey_id(), 1);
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
     * Uploads an own video in the same way as uploa_audio, with mType "2" and a Base64 thumbnail.
     * The client keeps the library's default timeout because none is set here, and onProgress logs
     * a whole-number percentage.
     */
    public class uploa_video extends AsyncTask<String, String, String> {
        MessageGetSet message = new MessageGetSet();
        String file_upload_res = null;
        String from;
        String msg_id;
        String url = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            Log.d("Upload_video", "Upload video called.......");
            Log.d("Message key id", "Message key id::" + params[0]);
            msg_id = params[0];
            message = dbAdapter.getMessages_by_msg_id(params[0]);
            // needs_push 2 and status 2 are written before the post, so binds during the upload
            // show progress.
            dbAdapter.setUpdateMessage_need_push(message
                    .getKey_id(), 2);
            dbAdapter.setUpdateMessage_status(
                    message.getKey_id(),
                    2);
            from = params[1];
            try {
                ChatManager chatManager = ChatManager.getInstanceFor(connectio);
                chat = chatManager.createChat(params[1], message_listener);
                Message msg = new Message();
                msg.setPacketID("" + message.getKey_id());
                msg.setBody("");
                JivePropertiesManager.addProperty(msg, "media_type",
                        message.getMedia_wa_type());
                JivePropertiesManager.addProperty(msg, "mime_type",
                        message.getMedia_mime_type());
                JivePropertiesManager.addProperty(msg, "thumb_image",
                        Base64.encodeToString(message.getRow_data()));
                JivePropertiesManager.addProperty(msg, "media_duration",
                        message.getMedia_duration());
                JivePropertiesManager.addProperty(
                        msg,
                        "media_size",
                        message.getMedia_size() / 1024);
                if (message.getIs_sec_chat() == 0) {
                    JivePropertiesManager.addProperty(msg, "is_sec_chat",
                            message.getIs_sec_chat());
                    JivePropertiesManager.addProperty(msg, "self_desc_time",
                            message.getSelf_des_time());
                }
                DeliveryReceiptRequest.addTo(msg);
                RequestParams request_params = new RequestParams();
                request_params.put("uploaded_file",
                        new File(Constants.local_video_dir
                                + message
                                .getMedia_name()));
                request_params.put("mType", "2");
                request_params.put("mID", "" + message.getKey_id());
                request_params.put("jID", "" + NiftyApplication.getUserID());
                AsyncHttpClient client = new AsyncHttpClient();
                if (message.getMedia_url() == null) {
                    client.post(MEDIA_UPLOAD_URL, request_params, new AsyncHttpResponseHandler(Looper.getMainLooper()) {
                        @Override
                        public void onProgress(int bytesWritten, int totalSize) {
                            super.onProgress(bytesWritten, totalSize);
                            // Integer arithmetic runs before the float conversion: 512,000 of
                            // 2,048,000 bytes logs 25.0.
                            float per = (bytesWritten * 100) / totalSize;
                            Log.d(TAG, "Upload video progress::" + per);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] binaryData,
                                Throwable error) {
                            // Failure writes status 1 and clears the URL, so the next bind offers
                            // the upload button.
                            dbAdapter.setUpdateMessage_status(message
                                    .getKey_id(), 1);
                            file_upload_res = null;
                            Log.e(TAG, "on Failure file upload response::" + error.getMessage());
                            dbAdapter.setUpdateMessage_Media_url(msg_id, null);
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                            String content = new String(binaryData);
                            Log.d(TAG, "Video Upload url::" + content);
                            // Status 0 comes before parsing; a bad reply then goes through
                            // onFailure and ends at 1.
                            dbAdapter.setUpdateMessage_status(message
                                    .getKey_id(), 0);
                            JSONObject jobject;
                            try {
                                jobject = new JSONArray(content).getJSONObject(0);
                                url = jobject.getString("url");
                                Log.d(TAG, "URL::" + url);
                                Log.d(TAG, "mID::" + jobject.getString("mID"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                                onFailure(statusCode, headers, binaryData, e);
                                return;
                            }

                            long updateResult = dbAdapter.setUpdateMessage_Media_url(msg_id, url);
                            message.setData(url);
                            SendWeb.Add_Message_on_web(context, message);
                            Log.e(TAG, "response::" + content + " ::" + updateResult + " ");
                            // The uploaded URL travels as the "path" property of the XMPP message.
                            JivePropertiesManager.addProperty(msg, "path", url);
                            try {
                                MessageEventManager.addNotificationsRequests(msg, true, true, true, true);
                                chat.sendMessage(msg);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else {
                    // A stored URL is sent at once without a new post.
                    file_upload_res = message.getMedia_url();
                    JivePropertiesManager.addProperty(msg, "path", file_upload_res);
                    try {
                        MessageEventManager.addNotificationsRequests(msg, true, true, true, true);
                        chat.sendMessage(msg);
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
            // Broadcasts "chat" for the recipient so the list reloads.
            Intent chat_broadcast = new Intent("chat");
            chat_broadcast.putExtra("jid", from);
            context.getApplicationContext().sendBroadcast(chat_broadcast);
        }
    }

    /**
     * Downloads a received picture and saves it as a JPEG named after the start time. Its
     * arguments are the message key (column 3), the URL (column 8) and the sender. The request
     * runs asynchronously with callbacks on the main looper, and both outcomes broadcast "chat"
     * for the sender so the row rebinds.
     */
    public class download_image extends AsyncTask<String, String, String> {
        String msg_url;
        String msg_id;
        String file_path;
        String from;
        String file_name;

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
            from = params[2];
            // The start time names the file: a time of 1234 gives 1234.jpg, and the same name is
            // stored on success.
            long time = System.currentTimeMillis();
            file_name = "" + time;
            // mkdirs also returns false when the directory already exists, so the warning does not
            // by itself mean a failure.
            boolean success = new File(Constants.local_image_dir).mkdirs();
            if (!success) {
                Log.w("directory not created", "directory not created");
            }
            Log.d(TAG, "Download file path::" + msg_url);
            AsyncHttpClient client = new AsyncHttpClient();
            client.setTimeout(1000 * 60);

            client.get(msg_url, new AsyncHttpResponseHandler(Looper.getMainLooper()) {
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                    // Failure stores nothing and only asks the list to reload.
                    Intent chat_broadcast = new Intent("chat");
                    chat_broadcast.putExtra("jid", from);
                    context.getApplicationContext().sendBroadcast(chat_broadcast);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] fileData) {
                    file_path = String.format(Constants.local_image_dir
                            + "%d.jpg", time);
                    try {
                        // Whatever the source format, the bytes are decoded and re-encoded as JPEG
                        // at quality 85 before saving. Bytes that do not decode give a null
                        // bitmap, which fails before the file is opened; no name is stored and the
                        // download ends as a failed one.
                        Bitmap myBitmap = BitmapFactory.decodeByteArray(fileData, 0, fileData.length);

                        ByteArrayOutputStream outstream = new ByteArrayOutputStream();
                        myBitmap.compress(
                                Bitmap.CompressFormat.JPEG,
                                85, outstream);
                        FileOutputStream stream = new FileOutputStream(
                                file_path);
                        byte[] byteArray = outstream.toByteArray();
                        stream.write(byteArray);
                        stream.close();
                        // The stored name has no directory; bindView adds the image directory when
                        // it reads it.
                        dbAdapter.setUpdateMessage_MediaName(msg_id, file_name + ".jpg");
                        Intent chat_broadcast = new Intent("chat");
                        chat_broadcast.putExtra("jid", from);
                        context.getApplicationContext().sendBroadcast(chat_broadcast);
                    } catch (Exception e) {
                        // Any exception, including a decode or write failure, goes through
                        // onFailure, which only broadcasts.
                        onFailure(statusCode, headers, fileData, e);
                    }
                }
            });
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }

    // Moves the seek bar along while the audio is playing
    private class run implements Runnable {
        /**
         * The player whose position is shown.
         */
        MediaPlayer player;
        /**
         * The bar that receives the position, in milliseconds.
         */
        SeekBar seek_audio;

        public run(MediaPlayer player, SeekBar seek_audio) {
            this.player = player;
            this.seek_audio = seek_audio;
        }

        @Override
        public void run() {
            // Only while playing, it posts the position to the seek bar's own queue and
            // reschedules itself 100 ms later; once playback stops, the loop ends by not
            // reposting.
            if (player.isPlaying()) {
                seek_audio.post(new Runnable() {
                    @Override
                    public void run() {
                        seek_audio.setProgress(player.getCurrentPosition());
                    }
                });
                seekHandler.postDelayed(this, 100);
            }
        }
    };

    /**
     * Downloads a received file and saves it under the sender's file name, reduced to its last
     * segment, in the files directory, then sets origin 0 so bindView shows the view button. Its
     * arguments are the message key (column 0), the URL (column 8) and the sender. The message row
     * is read before the request so its media name is at hand when the reply arrives.
     */
    public class File_Download extends AsyncTask<String, String, String> {
        MessageGetSet message;
        String msg_url;
        String msg_id;
        String file_path;
        String from;
        String file_name;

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
            from = params[2];
            long time = System.currentTimeMillis();
            // file_name holds the start time, but the saved name comes from the message's media
            // name.
            file_name = "" + time;
            message = dbAdapter.getMessages_by_msg_id(params[0]);
            // mkdirs also returns false when the directory already exists, so the warning does not
            // by itself mean a failure.
            boolean success = new File(Constants.local_files_dir).mkdirs();
            if (!success) {
                Log.w("directory not created", "directory not created");
            }
            Log.d(TAG, "File Path::" + msg_url);
            AsyncHttpClient client = new AsyncHttpClient();
            client.setTimeout(1000 * 60);
            client.get(msg_url, new AsyncHttpResponseHandler(Looper.getMainLooper()) {
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                    // Failure stores nothing; origin stays 1, so the row offers its download
                    // button again.
                    Intent chat_broadcast = new Intent("chat");
                    chat_broadcast.putExtra("jid", from);
                    context.getApplicationContext().sendBroadcast(chat_broadcast);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] fileData) {
                    // A name like "a/b/report.pdf" is written as report.pdf inside the files
                    // directory; an unusable name broadcasts and writes nothing.
                    String local_name = localFileName(message.getMedia_name());
                    if (local_name == null) {
                        Intent chat_broadcast = new Intent("chat");
                        chat_broadcast.putExtra("jid", from);
                        context.getApplicationContext().sendBroadcast(chat_broadcast);
                        return;
                    }
                    file_path = Constants.local_files_dir + local_name;
                    try {
                        File file = new File(file_path);
                        FileOutputStream fos = null;
                        try {
                            fos = new FileOutputStream(file);
                            fos.write(fileData);
                        } catch (FileNotFoundException e) {
                            // Write errors go through onFailure, which broadcasts without storing
                            // anything.
                            onFailure(statusCode, headers, fileData, e);
                            return;
                        } catch (IOException e) {
                            onFailure(statusCode, headers, fileData, e);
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
                        // Name first, then origin 0; bindView shows the view button only once
                        // origin is no longer 1.
                        dbAdapter.setUpdateMessage_MediaName(msg_id, local_name);
                        dbAdapter.setUpdateMessage_Origin(msg_id, 0);
                        Intent chat_broadcast = new Intent("chat");
                        chat_broadcast.putExtra("jid", from);
                        context.getApplicationContext().sendBroadcast(chat_broadcast);
                    } catch (Exception e) {

                    }
                }
            });
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }

    // Reduces a received media name to a plain file name inside the files directory
    private static String localFileName(String mediaName) {
        // Null in gives null out, which the caller treats as nothing to save.
        if (mediaName == null) {
            return null;
        }
        // getName drops every directory part: "x/y.txt" gives "y.txt".
        String name = new File(mediaName).getName();
        // Empty, "." and ".." would name the directory itself or its parent, so they are refused;
        // "x/.." gives ".." and is refused.
        if (name.isEmpty() || name.equals(".") || name.equals("..")) {
            return null;
        }
        return name;
    }

    /**
     * Works like download_Audio but saves the start time plus ".mp4" in the video directory, with
     * no cancel check. Its arguments are the message key (column 3), the URL (column 8) and the
     * sender.
     */
    public class download_video extends AsyncTask<String, String, String> {
        String msg_url;
        String msg_id;
        String file_path;
        String from;
        String file_name;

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
            from = params[2];
            long time = System.currentTimeMillis();
            file_name = "" + time;
            // mkdirs also returns false when the directory already exists, so the warning does not
            // by itself mean a failure.
            boolean success = new File(Constants.local_video_dir).mkdirs();
            if (!success) {
                Log.w("directory not created", "directory not created");
            }
            Log.d(TAG, "Video File Path::" + msg_url);
            AsyncHttpClient client = new AsyncHttpClient();
            client.setTimeout(1000 * 60);
            client.get(msg_url, new AsyncHttpResponseHandler(Looper.getMainLooper()) {
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                    // Failure stores nothing and only asks the list to reload, so the row offers
                    // its download button again.
                    Intent chat_broadcast = new Intent("chat");
                    chat_broadcast.putExtra("jid", from);
                    context.getApplicationContext().sendBroadcast(chat_broadcast);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] fileData) {
                    // Built from the same time as file_name, so the stored name matches the
                    // written file.
                    file_path = String.format(Constants.local_video_dir
                            + "%d.mp4", time);
                    try {
                        File file = new File(file_path);
                        FileOutputStream fos = null;
                        try {
                            fos = new FileOutputStream(file);
                            fos.write(fileData);
                        } catch (FileNotFoundException e) {
                            // Write errors go through onFailure, which broadcasts without storing
                            // a name.
                            onFailure(statusCode, headers, fileData, e);
                            return;
                        } catch (IOException e) {
                            onFailure(statusCode, headers, fileData, e);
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
                        // Stores the name under the first argument; after the broadcast, bindView
                        // finds column 12 set and shows play once the file exists.
                        dbAdapter.setUpdateMessage_MediaName(msg_id, file_name + ".mp4");
                        Intent chat_broadcast = new Intent("chat");
                        chat_broadcast.putExtra("jid", from);
                        context.getApplicationContext().sendBroadcast(chat_broadcast);
                    } catch (Exception e) {

                    }
                }
            });
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }
}
