/*
 * Keeps one XMPP connection for the app alive as a started and bound Android service, and wires
 * the chat, group, roster, receipt and privacy listeners onto it. onStartCommand or a
 * network_status broadcast leads to the AsyncConnection runnable on a worker thread, which builds
 * a Smack TCP connection, logs in with the first stored login row and then calls add_Listeners and
 * ResendMessages. After that, Smack's ReconnectionManager and connection_listeners take over,
 * rejoining bookmarked rooms and resending on reconnection. The static connection, MUC_MANAGER and
 * two network flags in shared preferences are shared with other classes, which reach the instance
 * through LocalBinder. Notification builders, group joining and several AsyncTasks for contacts,
 * vCards and unsent messages all run against that same connection and the database adapter from
 * NiftyApplication.
 */
package com.mirovo.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.mirovo.application.NiftyApplication;
import com.mirovo.database.DatabaseHelper;
import com.mirovo.getset.GroupParticipantGetSet;
import com.mirovo.getset.MessageGetSet;
import com.mirovo.getset.Notification_GetSet;
import com.mirovo.getset.contactsGetSet;
import com.mirovo.listeners.ChatManagerListenerImpl;
import com.mirovo.listeners.ChatStateListenerImpl;
import com.mirovo.listeners.MUCInvitationListener;
import com.mirovo.listeners.MUC_MessageListeners;
import com.mirovo.listeners.MUC_SubjectChangeListeners;
import com.mirovo.listeners.MessageEventNooficationList;
import com.mirovo.listeners.PrivacyListListenerIMPL;
import com.mirovo.listeners.RecieptRecievedListenersImpl;
import com.mirovo.listeners.RosterListener;
import com.mirovo.ui.Chat;
import com.mirovo.ui.MUC_Chat;
import com.mirovo.ui.R;
import com.mirovo.ui.TabsExample;
import com.mirovo.util.AvatarManager;
import com.mirovo.util.Constants;
import com.mirovo.util.NotificationHandler;
import com.mirovo.util.Utils;
import com.mirovo.util.encry_decry;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimerTask;

import org.apache.http.Header;
import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smack.util.stringencoder.Base64;
import org.jivesoftware.smackx.bookmarks.BookmarkManager;
import org.jivesoftware.smackx.bookmarks.BookmarkedConference;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.muc.RoomInfo;
import org.jivesoftware.smackx.offline.OfflineMessageManager;
import org.jivesoftware.smackx.ping.PingManager;
import org.jivesoftware.smackx.ping.android.ServerPingWithAlarmManager;
import org.jivesoftware.smackx.privacy.PrivacyListManager;
import org.jivesoftware.smackx.privacy.packet.PrivacyItem;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jivesoftware.smackx.xdata.Form;
import org.jivesoftware.smackx.xdata.FormField;
import org.jivesoftware.smackx.xevent.MessageEventManager;
import org.jivesoftware.smackx.xroster.RosterExchangeManager;
import org.json.JSONObject;

public class NiftyService extends Service {
    /**
     * Static, so the content observer constructor, add_Listeners and the connection thread share
     * one reference; AsyncConnection reassigns it to the preference file named by
     * NiftyApplication.getPereference_label() on every connection attempt, and the observer
     * constructor sets the same file.
     */
    static SharedPreferences sp;
    static SharedPreferences default_shared_pref;
    DatabaseHelper dbadapter;
    GroupParticipantGetSet group_partcipant_getset;
    boolean isRunning = true;
    /**
     * Gate for startConnectionThread: onStartCommand sets it true and the runnable clears it
     * before starting a thread, so several posts of the runnable for one start request start at
     * most one connection thread.
     */
    Boolean create = true;
    /**
     * Static, so listeners and screens outside this service can send through it. AsyncConnection
     * replaces it with a fresh object on every attempt, and connection_listeners reassigns it from
     * the connected and authenticated callbacks.
     */
    public static AbstractXMPPConnection connection;

    Handler handler;
    Roster roster;
    ChatManagerListenerImpl chatmanagerListener;
    Handler mHandler;
    Thread refresh;


    ChatManager chatmanager;
    public static MultiUserChatManager MUC_MANAGER;
    MultiUserChat muc;

    boolean login_attempt = false;

    /**
     * Shared by every room this service joins. It is created in Add_Message_Listener and created
     * again in add_Listeners, so rooms joined before the second creation keep the first object.
     */
    MUC_MessageListeners muc_messageListener;
    String TAG = NiftyService.class.getSimpleName();
    PrivacyListManager privacymanager;
    SharedPreferences.Editor editor;

    MessageEventManager messageEventManager;
    DeliveryReceiptManager drm ;
    String  country_code;
    /**
     * Milliseconds, used both as the packet reply timeout of the connection and as the join
     * timeout for rooms: 6,000,000 ms divided by 60,000 gives 100 minutes, so a join that gets no
     * answer can hold its thread that long.
     */
    Long timeout = 6000000l;
    /**
     * Handed to in-process clients by onBind so they can call getService() and then use the public
     * getters and methods directly.
     */
    private final IBinder mBinder = new LocalBinder();
    OfflineMessageManager offlinemessages;
    /**
     * Created in onCreate and unregistered in onDestroy; it watches the phone contacts table for
     * edits.
     */
    Nifty_Content_Observer content_observer;
    MUCInvitationListener muc_invitationListener;
    /**
     * Binding itself starts no connection attempt; it only returns mBinder, so a bound client
     * depends on onStartCommand or a network_status broadcast having run.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "Service Bind.........");
        return mBinder;
    }

    /**
     * Records whether a Wi-Fi or mobile network is active, then starts a connection attempt unless
     * the current connection is both connected and authenticated. An active network of another
     * type leaves the stored availability flag unchanged, while no active network sets it to
     * false. START_STICKY asks the system to recreate the service after it is killed, which runs
     * this method again; the intent is not read here.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        if (activeNetwork != null) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                NiftyApplication.setIsNetAvailable(true);
            }
            if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                NiftyApplication.setIsNetAvailable(true);
            }
        } else {
            NiftyApplication.setIsNetAvailable(false);
        }
        // Reset before connect() so the posted startConnectionThread may start a new thread for
        // this request.
        create = true;
        // A null connection means no attempt yet in this process; an existing one that lost its
        // socket or its login is rebuilt from scratch by AsyncConnection rather than repaired in
        // place.
        if(connection == null){
            connect();
        }else if(!connection.isAuthenticated() || !connection.isConnected()){
            connect();
        }

        return Service.START_STICKY;
    }

    /**
     * Posts startConnectionThread on the main looper. Removing any pending copy first means
     * repeated calls before the main thread runs it collapse into one post. It does not set create
     * itself, so a call while create is false posts a runnable that starts no thread.
     */
    public void connect() {
        default_shared_pref = PreferenceManager.getDefaultSharedPreferences(this);
        handler = new Handler(Looper.getMainLooper(), callback);
        handler.removeCallbacks(startConnectionThread);
        handler.post(startConnectionThread);

    }

    /**
     * Returns true so any Message sent to handler counts as handled with no action; the code here
     * only posts runnables to that handler.
     */
    Handler.Callback callback = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            return true;
        }
    };

    // Starts the connection thread once per start request.
    Runnable startConnectionThread = new Runnable() {

        @Override
        public void run() {
            if (create) {
                create = false;
                // A worker thread is needed because connecting, logging in and joining rooms block
                // on the network, which Android does not allow on the main thread.
                refresh = new Thread(AsyncConnection, "connection thread");
                refresh.start();
            }

        }
    };

    /**
     * Registers a first chat listener right after connecting, with an empty address string, so
     * incoming one-to-one chats are caught before login completes. add_Listeners later removes
     * exactly this listener object and registers one built with the full own address, which is why
     * chatmanagerListener must keep pointing at the registered instance.
     */
    public void Add_Message_Listener() {
        chatmanagerListener = new ChatManagerListenerImpl(NiftyService.this, "");
        // Created here too, so rooms joined before add_Listeners runs still get a message listener
        // instead of null.
        muc_messageListener = new MUC_MessageListeners(this, NiftyService.this);
        chatmanager = ChatManager.getInstanceFor(connection);
        chatmanager.addChatListener(chatmanagerListener);

    }

    /**
     * Static helper for other classes; sends an available presence only while logged in. A null
     * connection throws inside the try, and the exception is only printed.
     */
    public static void SendOnline() {

        try {
            Presence presence = new Presence(Presence.Type.available);
            if (connection.isAuthenticated()) connection.sendPacket(presence);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends an available presence with mode away, not an unavailable one, so the session stays
     * online to the server while contacts see the user as away; nothing is sent unless logged in.
     */
    public static void SendOffline() {
        try {
            Presence presence = new Presence(Presence.Type.available);
            presence.setMode(Presence.Mode.away);
            if (connection.isAuthenticated()) connection.sendPacket(presence);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs after a successful login in AsyncConnection. It loads the privacy list named after the
     * own user ID, switches the roster to accept every subscription request, adds roster and
     * receipt listeners, announces availability, replaces the provisional chat listener and
     * rejoins each bookmarked room. It relies on editor having been set by AsyncConnection and on
     * MUC_MANAGER and muc_messageListener already existing. Any exception ends the remaining steps
     * and is only printed.
     */
    public void add_Listeners() {

        try{
            login_attempt = true;
            privacymanager = PrivacyListManager.getInstanceFor(connection);
            privacymanager.addListener(new PrivacyListListenerIMPL(this));
            String blocked = "";
            ArrayList<String> list = new ArrayList<String>();
            try {
                int b =0;
                // A missing list or a network error lands in the catch, which still publishes the
                // items read so far, so the blocked list in NiftyApplication is replaced on both
                // paths.
                List<PrivacyItem>privacy_items= privacymanager.getPrivacyList(NiftyApplication.getUserID()).getItems();
                for(PrivacyItem item : privacy_items){
                    list.add(item.getValue());
                    Log.d(TAG,"Privacy List::"+item.getValue());
                    // Builds the comma list by hand: for item values a, b and c, b counts 0, 1, 2
                    // and blocked becomes "a,b,c"; with no items blocked keeps its initial value.
                    if(b == 0){blocked = item.getValue();}else{blocked = blocked+","+item.getValue();}
                    b++;
                }
               NiftyApplication.setBlocked_user(list);

            } catch (Exception e) {
                NiftyApplication.setBlocked_user(list);
            }
            // Written even when the fetch failed, so BLOCKED_USERS then holds only the items read
            // before the failure.
            editor.putString(Constants.BLOCKED_USERS,blocked);
            editor.commit();
            PrivacyListManager.getInstanceFor(connection);

            Log.d("NiftyService", "Roster Request Listener Added");
            // accept_all makes Smack answer every incoming subscription request automatically; the
            // static default covers rosters created later, the instance call covers the roster of
            // this connection.
            Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.accept_all);
            roster = Roster.getInstanceFor(connection);
            roster.setSubscriptionMode(Roster.SubscriptionMode.accept_all);
            roster.addRosterListener(new RosterListener(this));

            // getAutoReceiptMode only reads the current mode; receipts that arrive for sent
            // messages are handed to RecieptRecievedListenersImpl.
            drm = DeliveryReceiptManager.getInstanceFor(connection);
            drm.getAutoReceiptMode();
            drm.addReceiptReceivedListener(new RecieptRecievedListenersImpl(this));

            try {
                // Sent after the roster listener is registered, so presence changes that contacts
                // send in reply already reach that listener.
                Presence presence = new Presence(Presence.Type.available);
                connection.sendPacket(presence);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Removes the listener added by Add_Message_Listener before adding the new one, so an
            // incoming chat is not handled by both.
            ChatManager.getInstanceFor(connection).removeChatListener(chatmanagerListener);
            // The second argument is the own full address, the first login row's user name
            // followed by NiftyApplication.getHost(); getLogin() must not be empty here, which
            // AsyncConnection checks before calling this method.
            chatmanagerListener = new ChatManagerListenerImpl(NiftyService.this, "" + dbadapter.getLogin().get(0).getUserName()
                    + NiftyApplication.getHost());
            muc_messageListener = new MUC_MessageListeners(this, NiftyService.this);
            chatmanager = ChatManager.getInstanceFor(connection);
            chatmanager.addChatListener(chatmanagerListener);


            // Rejoin bookmarked rooms; rooms the server reports as nonexistent are removed
            BookmarkManager bm = BookmarkManager.getBookmarkManager(connection);
            BookmarkManager bm_1 = BookmarkManager.getBookmarkManager(connection);
            ArrayList<String> rm_bm = new ArrayList<String>();
            Collection<BookmarkedConference> conferences = bm.getBookmarkedConferences();
            System.out.println("BookMarked Rooms:" + conferences.size());
            for (BookmarkedConference conf : conferences) {
                RoomInfo room_info = null;
                boolean is_gone = false;
                try {

                    // getRoomInfo asks the server about the room. Only an item_not_found error
                    // marks the room as deleted there; any other failure, such as a timeout, keeps
                    // the bookmark for the next attempt.
                    room_info = MUC_MANAGER.getRoomInfo(conf.getJid());
                } catch (XMPPException.XMPPErrorException e) {
                    is_gone = e.getXMPPError().getCondition() == XMPPError.Condition.item_not_found;
                } catch (Exception e) {
                }

                if (null != room_info) {
                    try {
                    // last_refresh_time and the derived seconds m are only logged; where the room
                    // history starts is taken from the bookmark below.
                    SharedPreferences sp = getSharedPreferences(NiftyApplication.getPereference_label(), MODE_PRIVATE);
                    long last = sp.getLong("last_refresh_time", 0);
                    long m = 0;
                    long now = new Date().getTime();
                    if(last != 0){
                       m  = (now-last)/1000;
                    }
                        Log.d(TAG,"Last Refresh time::"+last+" m::"+m);
                        Log.d(TAG,"Bookmark_time::"+conf.getNickname());
                    // The room object is kept in the muc field, so after the loop getMUC() returns
                    // the last room joined here.
                    muc = MultiUserChatManager.getInstanceFor(connection).getMultiUserChat(conf.getJid());
                    muc.addMessageListener(muc_messageListener);
                    muc.addSubjectUpdatedListener(new MUC_SubjectChangeListeners(this,NiftyService.this));
                    DiscussionHistory history = new DiscussionHistory();
                      // The bookmark's nickname slot holds the time written by
                      // Utils.getBookmarkTime() in setJoinRoom, so Utils.getBookmarkDate turns it
                      // back into a date and the server resends only room messages since that
                      // stored time.
                      history.setSince(Utils.getBookmarkDate(conf.getNickname()));
                    // The nickname in the room is the own user ID plus host. With the 100-minute
                    // timeout, a room that does not answer holds this loop until the join fails,
                    // and the catch then moves on to the next bookmark.
                    muc.join(NiftyApplication.getUserID() + NiftyApplication.getHost(), null, history, timeout);
                    } catch (Exception e) {
                    e.printStackTrace();
                    }
                } else if (is_gone) {
                    // Deletions are collected and done after the loop, so bookmarks are not
                    // removed while their collection is being iterated.
                    rm_bm.add(conf.getJid());
                }
                System.out.println("Bookmarked Room:" + conf.getJid());

            }

            for (String string : rm_bm) {
            Log.d("Room Removes", string);
            bm_1.removeBookmarkedConference(string);
            // The room's contact row is deleted too, so the gone room drops out of the local
            // contact list.
            dbadapter.setDeleteContact(string);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Body of every connection attempt, run on a worker thread started by startConnectionThread or
     * by network_broadcast. It tears down any previous connection, marks the app offline, builds
     * and connects a new TLS-required connection and logs in with the first stored account. Only
     * after login does it register the full listener set and resend pending messages. Reconnection
     * is enabled after the try block whether or not the attempt succeeded, so a connection that
     * connected but failed to log in is still retried by Smack.
     */
    Runnable AsyncConnection = new Runnable() {
        @Override
        public void run() {
            // Automatic reconnection is switched off before disconnecting so the old object does
            // not reconnect in the background next to the new one.
            if (connection != null) { // the one this replaces, also while its reconnection is pending
                ReconnectionManager.getInstanceFor(connection).disableAutomaticReconnection();
                connection.disconnect();
            }
            // editor is created here and later used by add_Listeners and ChangeGroupAdmin, so
            // those must run after this point of a connection attempt.
            sp = getSharedPreferences(NiftyApplication.getPereference_label(), MODE_PRIVATE);
            editor = sp.edit();
            // Both flags go false at the start of each attempt: NETWORK_STATUS means currently
            // connected, and the ANY_TIME flag records whether any connection listener has fired
            // since; network_broadcast starts a new attempt only while ANY_TIME is still false.
            NiftyApplication
                    .getsharedpreferences_Editor()
                    .putBoolean(Constants.NETWORK_STATUS, false)
                    .commit();
            NiftyApplication
                    .getsharedpreferences_Editor()
                    .putBoolean(Constants.NETWORK_STATUS+"ANY_TIME", false)
                    .commit();
            // Screens listening for this action get status false here and wait for connected or
            // authenticated to send true.
            Intent intent = new Intent(Constants.NETWORK_STATUS+"_connection");
            intent.putExtra("status", false);
            sendBroadcast(intent);

            Log.d("NiftyService", "Connection service called");

            try {
                // Stream management with resumption lets a dropped session resume on the server
                // without losing stanzas in flight, where the server supports it.
                XMPPTCPConnection.setUseStreamManagementDefault(true);

                XMPPTCPConnection.setUseStreamManagementResumptionDefault(true);
                XMPPTCPConnectionConfiguration.Builder configBuilder = XMPPTCPConnectionConfiguration.builder();

                configBuilder.setDebuggerEnabled(false);
                configBuilder.setResource("Messnger");
                configBuilder.setServiceName(getString(R.string.host));
                // 5222 is the standard XMPP client port. The service name and the host come from
                // separate string resources, so the domain used in addresses and the machine
                // connected to may differ.
                configBuilder.setPort(5222);
                configBuilder.setHost(getString(R.string.server));
                configBuilder.setSendPresence(true);

                // From API 14 the system certificate store is available as the AndroidCAStore
                // keystore with no path; older releases fall back to a BKS truststore, taken from
                // javax.net.ssl.trustStore or from cacerts.bks under java.home.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    configBuilder.setKeystoreType("AndroidCAStore");
                    configBuilder.setKeystorePath(null);
                } else {
                    configBuilder.setKeystoreType("BKS");
                    String path = System.getProperty("javax.net.ssl.trustStore");

                    if (path == null)
                        path = System.getProperty("java.home") + File.separator + "etc"
                                + File.separator + "security" + File.separator + "cacerts.bks";
                    configBuilder.setKeystorePath(path);
                }
                // required makes the connection fail instead of continuing without TLS.
                configBuilder.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
                connection =  new XMPPTCPConnection(configBuilder.build());
                // Each request on this connection waits up to timeout, 100 minutes, for its reply.
                connection.setPacketReplyTimeout(timeout);
                // Registered before connect() so the connected callback for this very connection
                // is seen and the status flags turn true.
                connection.addConnectionListener(new connection_listeners());
                Log.d("Connection", "Method called..");
                connection.connect();
                Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.accept_all);
                PingManager pingManager = PingManager.getInstanceFor(connection);
                // Pings the server after 600 seconds without traffic to detect a dead link;
                // ServerPingWithAlarmManager keeps those pings going through AlarmManager while
                // the device sleeps.
                pingManager.setPingInterval(600);
                PingManager.getInstanceFor(connection);
                PingManager.setDefaultPingInterval(600);
                ServerPingWithAlarmManager.getInstanceFor(connection).setEnabled(true);
                Log.d("Connection", "is connected::" + connection.isConnected());
                // Reassigned for each new connection; add_Listeners, setJoinRoom and
                // ChangeGroupAdmin use this static manager, so they depend on this line having run
                // for the current connection.
                MUC_MANAGER = MultiUserChatManager.getInstanceFor(connection);
                muc_invitationListener = new MUCInvitationListener(NiftyService.this,NiftyService.this);
                MUC_MANAGER.addInvitationListener(muc_invitationListener);
                dbadapter = NiftyApplication.getDatabaseAdapter();
                // Only the first login row is used. With no stored account the connection stays
                // connected without login, and the guarded block below skips add_Listeners and
                // ResendMessages.
                if (dbadapter.getLogin().size() > 0) {

                    // Logs in with the same resource as the configuration; the user ID is then
                    // cached in NiftyApplication because add_Listeners builds the privacy list
                    // name and room nicknames from it.
                    connection.login(dbadapter.getLogin().get(0).getUserName(), dbadapter.getLogin().get(0).getPassword(), "Messnger");
                    Log.d("Connection", "is Authenticated!!!::" + connection.isAuthenticated());
                    NiftyApplication.setUserID(dbadapter.getLogin().get(0).getUserName());

                }
            } catch (ConnectException e) {
                // A refused or unreachable socket goes back through connect(), which only posts
                // startConnectionThread; that runnable starts a new thread only while create is
                // true.
                connect();
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("Errors::" + e.toString());
                Log.d("Connection", e.toString());

            }
            /**
             * Reconnection Manager
             */
            Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.accept_all);
            // Enabled after the attempt, so Smack retries this connection on its own; once any
            // connection listener has fired, network_broadcast leaves recovery to Smack.
            // setFixedDelay(10) asks for 10 seconds between tries.
            ReconnectionManager.getInstanceFor(connection).enableAutomaticReconnection();
            ReconnectionManager.getInstanceFor(connection).setFixedDelay(10);

            try {
                // Chat, event and alarm setup run even without login; add_Listeners and
                // ResendMessages need an authenticated session and a first login row, so they are
                // guarded.
                Add_Message_Listener();
                messageEventManager = MessageEventManager.getInstanceFor(connection);
                messageEventManager.addMessageEventNotificationListener(new MessageEventNooficationList(NiftyService.this));
                // Called on every attempt without stacking alarms, because setRepeating with an
                // equal PendingIntent replaces the previous alarm.
                setAlarm();
                if (dbadapter.getLogin().size() > 0 && connection.isAuthenticated()) {
                    add_Listeners();
                    ResendMessages();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * Keeps the two network flags and the status broadcast in step with Smack's connection events.
     * Every callback sets ANY_TIME true, which stops network_broadcast from starting a parallel
     * attempt once Smack knows this connection. The closing, failing and retrying callbacks set
     * NETWORK_STATUS false and broadcast false, while connected, authenticated and
     * reconnectionSuccessful set it true and broadcast true.
     */
    public class connection_listeners implements ConnectionListener {

        /**
         * Called on an orderly disconnect, including the ones AsyncConnection and onDestroy make
         * on a connection that carries this listener.
         */
        @Override
        public void connectionClosed() {
            Log.d(NiftyService.class.getSimpleName(), "Connection closed..");
            NiftyApplication
                    .getsharedpreferences_Editor()
                    .putBoolean(Constants.NETWORK_STATUS+"ANY_TIME", true)
                    .commit();
            NiftyApplication
                    .getsharedpreferences_Editor()
                    .putBoolean(Constants.NETWORK_STATUS, false)
                    .commit();
            Intent intent = new Intent(Constants.NETWORK_STATUS+"_connection");
            intent.putExtra("status", false);
            sendBroadcast(intent);
        }

        /**
         * Smack calls this on a socket or stream error; ReconnectionManager, when enabled, then
         * schedules retries and reports them through reconnectingIn.
         */
        @Override
        public void connectionClosedOnError(Exception arg0) {
            Log.d(NiftyService.class.getSimpleName(), "connectionClosedOnError..");
            NiftyApplication
                    .getsharedpreferences_Editor()
                    .putBoolean(Constants.NETWORK_STATUS+"ANY_TIME", true)
                    .commit();
            NiftyApplication
                    .getsharedpreferences_Editor()
                    .putBoolean(Constants.NETWORK_STATUS, false)
                    .commit();
            Intent intent = new Intent(Constants.NETWORK_STATUS+"_connection");
            intent.putExtra("status", false);
            sendBroadcast(intent);

        }

        /**
         * arg0 is the number of seconds until the next attempt; it is not used, only the offline
         * status is repeated.
         */
        @Override
        public void reconnectingIn(int arg0) {
            Log.d(NiftyService.class.getSimpleName(), "reconnectingIn..");
            NiftyApplication
                    .getsharedpreferences_Editor()
                    .putBoolean(Constants.NETWORK_STATUS+"ANY_TIME", true)
                    .commit();
            NiftyApplication
                    .getsharedpreferences_Editor()
                    .putBoolean(Constants.NETWORK_STATUS, false)
                    .commit();
            Intent intent = new Intent(Constants.NETWORK_STATUS+"_connection");
            intent.putExtra("status", false);
            sendBroadcast(intent);
        }

        @Override
        public void reconnectionFailed(Exception arg0) {
            Log.d(NiftyService.class.getSimpleName(), "reconnectionFailed..");
            NiftyApplication
                    .getsharedpreferences_Editor()
                    .putBoolean(Constants.NETWORK_STATUS+"ANY_TIME", true)
                    .commit();
            NiftyApplication.getsharedpreferences_Editor()
                    .putBoolean(Constants.NETWORK_STATUS, false)
                    .commit();
            Intent intent = new Intent(Constants.NETWORK_STATUS+"_connection");
            intent.putExtra("status", false);
            sendBroadcast(intent);

        }

        /**
         * After Smack reconnects, rooms are rejoined and unsent rows retried. Rooms are rejoined
         * only on a connected and logged-in connection; the status flags, the resend task and the
         * true broadcast follow in either case.
         */
        @Override
        public void reconnectionSuccessful() {
            Log.d(NiftyService.class.getSimpleName(), "reconnectionSuccessful..");
            if(NiftyService.connection.isConnected() && NiftyService.connection.isAuthenticated()){
            Re_connecting_groups();
            }

            NiftyApplication
                    .getsharedpreferences_Editor()
                    .putBoolean(Constants.NETWORK_STATUS+"ANY_TIME", true)
                    .commit();
            NiftyApplication.
                    getsharedpreferences_Editor()
                    .putBoolean(Constants.NETWORK_STATUS, true)
                    .commit();
            // A new task each time, because an AsyncTask instance can be executed only once.
            new ResendMessageService().execute();
            Intent intent = new Intent(Constants.NETWORK_STATUS+"_connection");
            intent.putExtra("status", true);
            sendBroadcast(intent);

        }

        /**
         * arg1 tells whether the session was resumed; both cases are treated alike. The static
         * connection is pointed at the callback's object so static users see the one that actually
         * logged in.
         */
        @Override
        public void authenticated(XMPPConnection xmppConnection, boolean arg1) {
            NiftyApplication
                    .getsharedpreferences_Editor()
                    .putBoolean(Constants.NETWORK_STATUS+"ANY_TIME", true)
                    .commit();
            NiftyApplication.getsharedpreferences_Editor()
                    .putBoolean(Constants.NETWORK_STATUS, true)
                    .commit();
            connection = (AbstractXMPPConnection) xmppConnection;
            Log.d(NiftyService.class.getSimpleName(), "authenticated..");
            Intent intent = new Intent(Constants.NETWORK_STATUS+"_connection");
            intent.putExtra("status", true);
            sendBroadcast(intent);

        }

        /**
         * Marks the link up as soon as the socket and stream are open, before login, so
         * NETWORK_STATUS true means connected rather than logged in.
         */
        @Override
        public void connected(XMPPConnection xmppConnection) {
            NiftyApplication.getsharedpreferences_Editor()
                    .putBoolean(Constants.NETWORK_STATUS, true)
                    .commit();
            NiftyApplication
                    .getsharedpreferences_Editor()
                    .putBoolean(Constants.NETWORK_STATUS+"ANY_TIME", true)
                    .commit();
            connection = (AbstractXMPPConnection) xmppConnection;
            Log.d(NiftyService.class.getSimpleName(), "connected..");
            Intent intent = new Intent(Constants.NETWORK_STATUS+"_connection");
            intent.putExtra("status", true);
            sendBroadcast(intent);

        }

    }

    /**
     * Null until add_Listeners or Async_Subscribe_contact has assigned the roster field.
     */
    public Roster getRoster() {
        return roster;

    }

    public AbstractXMPPConnection getConnection() {
        return connection;

    }

    /**
     * Returns whichever room was joined last by any of the join paths, not a particular room.
     */
    public MultiUserChat getMUC() {
        return muc;

    }

    public MultiUserChatManager getMUC_MANAGER() {
        return MUC_MANAGER;

    }

    /**
     * Accepts a contact's subscription on a worker thread through Async_Subscribe_contact, since
     * sending presence and roster calls block.
     */
    public void setSubscribe(String jid) {
        new Async_Subscribe_contact().execute(jid);
    }

    public Boolean getLoginAuthentication() {
        if (connection.isAuthenticated()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds the single combined notification for a one-to-one message, given the sender's jid
     * from and the message key_id. NotificationHandler accumulates conversations, a message
     * counter and inbox lines across calls, so each new message redraws one notification
     * summarising all pending ones. Preferences choose sound, vibration and light, a locked chat
     * hides the text, and the tap target depends on how many conversations are pending. Any
     * failure, such as a missing message or contact row, is printed and no notification is posted.
     */
    public void issueNotification(String from,String key_id) {
      try {

            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            // Registered before any text is built, so the conversation count read below already
            // includes this sender.
            NotificationHandler.Instance().addConversation(from);
            NotificationHandler.Instance().addCounter();

            Notification_GetSet notification_getset = new Notification_GetSet();

            SharedPreferences preference = PreferenceManager
                    .getDefaultSharedPreferences(this);
            String strRingtonePreference = preference.getString(
                    "notify_ringtone", "DEFAULT_SOUND");
            Boolean conversation_sound = preference.getBoolean("conversation_sound",
                    true);
            // The vibration setting is stored as a string and parsed here; a non-numeric value
            // throws and ends the method through the catch.
            int notify_vibrate_length = Integer.parseInt(preference.getString("notify_vibrate_length", "1"));
            String notify_light_color = preference.getString("notify_light_color", "0");
            dbadapter = NiftyApplication.getDatabaseAdapter();
            MessageGetSet msggetset = dbadapter.getMessages_by_key_id(key_id);
            contactsGetSet contact = dbadapter.getContact(from);
            String notification_label = null;
            // Media type codes map to fixed labels: 0 shows the message text itself and 1 to 6
            // show a word; any other code leaves the label null.
            if (msggetset.getMedia_wa_type().equals("0")) {
                notification_label = msggetset.getData();
            } else if (msggetset.getMedia_wa_type().equals("1")) {
                notification_label = "Image";

            } else if (msggetset.getMedia_wa_type().equals("2")) {
                notification_label = "Video";

            } else if (msggetset.getMedia_wa_type().equals("3")) {
                notification_label = "Audio";

            } else if (msggetset.getMedia_wa_type().equals("4")) {
                notification_label = "Location";

            } else if (msggetset.getMedia_wa_type().equals("5")) {
                notification_label = "Contact";

            } else if (msggetset.getMedia_wa_type().equals("6")) {
                notification_label = "File";

            }

            Intent intent = new Intent(this, Chat.class);
            intent.putExtra("jid", from);
            intent.putExtra("name", contact.getDisplay_name());
            intent.putExtra("avatar", contact.getPhoto_ts());
            // A stored getIs_sec_chat() of 0 sets both secret-chat extras true and any other value
            // sets them false; the same value 0 selects the secret-chat properties in
            // ResendMessageService.
            if (msggetset.getIs_sec_chat() == 0) {
                intent.putExtra("IS_SECRET_CHAT", true);
                intent.putExtra("is_new_sec", true);
            } else {
                intent.putExtra("IS_SECRET_CHAT", false);
                intent.putExtra("is_new_sec", false);
            }
            intent.putExtra("is_owner", "" + msggetset.getIs_owner());

            // With at most one pending conversation, tapping opens Chat on top of TabsExample, so
            // Back returns to the tab screen; with several, only TabsExample opens.
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            if (NotificationHandler.Instance().getConversation().size() <= 1) {
                stackBuilder.addParentStack(TabsExample.class);
                stackBuilder.addNextIntent(intent);
            } else {
                // Before TabsExample becomes the target, the user fields in NiftyApplication are
                // refilled from the first login row and setAcra is called; the locked-chat branch
                // below repeats the same block.
                NiftyApplication.setUserID(dbadapter.getLogin().get(0).getUserName());
                NiftyApplication.setNifty_name(dbadapter.getLogin().get(0).getNifty_name());
                NiftyApplication.setNifty_email(dbadapter.getLogin().get(0).getNifty_email());
                NiftyApplication.setAvatar(dbadapter.getLogin().get(0).getAvatar());
                NiftyApplication.setStatus(dbadapter.getLogin().get(0).getStatus());
                NiftyApplication.setAcra();
                stackBuilder.addNextIntent(new Intent(this, TabsExample.class));
            }
            // A preference key from + "_lock" marks a locked chat: TabsExample is appended as the
            // last intent, so the tap lands there instead of in the chat, and a text message's
            // content is replaced by a generic phrase.
            if (NiftyApplication.getsharedpreferences().contains(from + "_lock")) {
                NiftyApplication.setUserID(dbadapter.getLogin().get(0).getUserName());
                NiftyApplication.setNifty_name(dbadapter.getLogin().get(0).getNifty_name());
                NiftyApplication.setNifty_email(dbadapter.getLogin().get(0).getNifty_email());
                NiftyApplication.setAvatar(dbadapter.getLogin().get(0).getAvatar());
                NiftyApplication.setStatus(dbadapter.getLogin().get(0).getStatus());
                NiftyApplication.setAcra();


                if (msggetset.getMedia_wa_type().equals("0")) {
                    notification_label = getString(R.string.send_you) + " " + getString(R.string.message);
                }
                stackBuilder.addNextIntent(new Intent(this, TabsExample.class));

            }

            System.out.println("jid::" + contact.getJid());
            byte[] avatar = contact.getPhoto_ts();
            Bitmap avtar_bitmap;
            // A contact without photo bytes shows the launcher icon; bytes that do not decode give
            // a null bitmap, and the large icon is then left unset.
            if (avatar == null) {
                avtar_bitmap = BitmapFactory.decodeResource(getResources(),
                        R.drawable.ic_launcher);
            } else {

                avtar_bitmap = BitmapFactory.decodeByteArray(avatar, 0,
                        avatar.length);
            }

            notification_getset.is_group = false;
            notification_getset.jid = from;
            notification_getset.message = notification_label;

            notification_getset.name = contact.getDisplay_name();
            // The entry is stored before the lines are read back, so the inbox list already
            // contains this message.
            NotificationHandler.Instance().addNotificationMessages(
                    notification_getset);
            ArrayList<String> inbox_messages = NotificationHandler.Instance()
                    .getInboxMessages();
            for (int i = 0; i < inbox_messages.size(); i++) {
                inboxStyle.addLine(inbox_messages.get(i));
            }

            String summary_label;
            String title;
            // Title and summary follow the conversation count: a counter of 3 with 2 conversations
            // gives "3 new messages from 2 chats" under the app name, while 1 conversation with
            // counter 1 gives "1 new message" under the contact's name. The last branch covers a
            // count of 0.
            if (NotificationHandler.Instance().getConversation().size() > 1) {
                inboxStyle.setBigContentTitle(getString(R.string.app_name));
                inboxStyle.setSummaryText(NotificationHandler.Instance()
                        .getCounter()
                        + " new messages from "
                        + NotificationHandler.Instance().getConversation()
                        .size() + " chats");
                summary_label = NotificationHandler.Instance().getCounter()
                        + " new messages from "
                        + NotificationHandler.Instance().getConversation()
                        .size() + " chats";
                title = getString(R.string.app_name);
            } else if (NotificationHandler.Instance().getConversation().size() == 1) {
                inboxStyle.setBigContentTitle(contact.getDisplay_name());
                inboxStyle.setSummaryText(NotificationHandler.Instance()
                        .getCounter() + " new message");
                summary_label = NotificationHandler.Instance().getCounter()
                        + " new message";
                title = contact.getDisplay_name();
            } else {
                inboxStyle.setBigContentTitle(contact.getDisplay_name());
                inboxStyle.setSummaryText(NotificationHandler.Instance()
                        .getCounter() + " new messages");
                summary_label = NotificationHandler.Instance().getCounter()
                        + " new messages";
                title = contact.getDisplay_name();
            }
            // Request code 0 with FLAG_UPDATE_CURRENT makes chat notifications reuse one
            // PendingIntent whose extras are overwritten by the latest message.
            PendingIntent pIntent = stackBuilder.getPendingIntent(0,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            android.support.v4.app.NotificationCompat.Builder notification = new NotificationCompat.Builder(
                    this).setContentTitle(title)
                    .setContentText(summary_label)
                    .setTicker(summary_label)
                    .setSmallIcon(R.drawable.ic_launcher_small_not)
                    .setLargeIcon(avtar_bitmap).setAutoCancel(true)
                    .setContentIntent(pIntent).setStyle(inboxStyle)
                    .setPriority(Notification.PRIORITY_HIGH);

            // A stored ringtone other than DEFAULT_SOUND is taken as a URI string; with
            // conversation_sound off no sound is set at all.
            if (conversation_sound) {
                if (strRingtonePreference.equals("DEFAULT_SOUND")) {
                    notification.setSound(RingtoneManager
                            .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                } else {
                    notification.setSound(Uri.parse(strRingtonePreference));
                }
            }
            // Vibration patterns are a delay followed by an on-time in milliseconds: setting 1
            // waits 500 ms then vibrates 500 ms, and 2 and 3 double and quadruple both; any other
            // value gives a single zero delay, which produces no vibration.
            if (notify_vibrate_length == 1) {
                long[] v = {500, 500};
                notification.setVibrate(v);
            } else if (notify_vibrate_length == 2) {
                long[] v = {1000, 1000};
                notification.setVibrate(v);
            } else if (notify_vibrate_length == 3) {
                long[] v = {2000, 2000};
                notification.setVibrate(v);
            } else {
                long[] v = {0};
                notification.setVibrate(v);
            }
            // Light settings 1 to 7 pick a color and anything else falls back to white; each
            // blinks 500 ms on and 200 ms off.
            if (notify_light_color.equals("1")) {
                notification.setLights(Color.WHITE, 500, 200);
                Log.d(TAG, "Notification Light Color::" + notify_light_color);
            } else if (notify_light_color.equals("2")) {
                notification.setLights(Color.RED, 500, 200);
                Log.d(TAG, "Notification Light Color::" + notify_light_color);

            } else if (notify_light_color.equals("3")) {
                notification.setLights(Color.YELLOW, 500, 200);
                Log.d(TAG, "Notification Light Color::" + notify_light_color);
            } else if (notify_light_color.equals("4")) {
                notification.setLights(Color.GREEN, 500, 200);
                Log.d(TAG, "Notification Light Color::" + notify_light_color);

            } else if (notify_light_color.equals("5")) {
                notification.setLights(Color.CYAN, 500, 200);
                Log.d(TAG, "Notification Light Color::" + notify_light_color);

            } else if (notify_light_color.equals("6")) {
                notification.setLights(Color.BLUE, 500, 200);
                Log.d(TAG, "Notification Light Color::" + notify_light_color);

            } else if (notify_light_color.equals("7")) {
                notification.setLights(Color.MAGENTA, 500, 200);
                Log.d(TAG, "Notification Light Color::" + notify_light_color);

            } else {
                notification.setLights(Color.WHITE, 500, 200);
            }

            // Id 0 is shared with issueNotification_Room, so a chat message replaces a room
            // notification and the other way round; the NotificationHandler counters keep both
            // kinds in the summary.
            notificationManager.notify(0, notification.build());
            NiftyApplication.setIS_FROM_NOTIFICATION(true);

            System.out.println("Noti::Finished..");
        }catch(Exception e){
            e.printStackTrace();
        }


    }

    /**
     * Group counterpart of issueNotification, driven by the stored message key_id alone: the room
     * comes from key_remote_jid and the sender from remote_resource. It shares NotificationHandler
     * state and notification id 0 with the chat version, so both kinds add to one combined
     * notification. Unlike the chat version, it builds a plain PendingIntent and uses the launcher
     * icon as the large image.
     */
    public void issueNotification_Room(String key_id) {
    try {
            SharedPreferences preference = PreferenceManager
                    .getDefaultSharedPreferences(this);
            String strRingtonePreference = preference.getString(
                    "notify_ringtone", "DEFAULT_SOUND");
            Boolean conversation_sound = preference.getBoolean("conversation_sound",
                    true);
        String notification_label;
            int notify_vibrate_length = Integer.parseInt(preference.getString("notify_vibrate_length", "1"));
            // The default "FFFFFF" matches none of the codes 1 to 7, so an unset preference gives
            // white light through the last branch, as the default "0" does in issueNotification.
            String notify_light_color = preference.getString("notify_light_color", "FFFFFF");
            Log.d(TAG, "Vibration ::" + notify_vibrate_length);
			dbadapter = NiftyApplication.getDatabaseAdapter();
            MessageGetSet msggetset = dbadapter.getMessages_by_key_id(key_id);
			contactsGetSet contact = dbadapter.getContact(msggetset.getKey_remote_jid());
            contactsGetSet contact_sender = dbadapter.getContact(msggetset.getRemote_resource());

			NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
			 NotificationHandler.Instance().addConversation(msggetset.getKey_remote_jid());
			 NotificationHandler.Instance().addCounter();



            Notification_GetSet notification_getset = new Notification_GetSet();



			String name;
            // The sender's stored display name is preferred when a contact row exists for the
            // sender address.
            if(contact_sender !=null && contact_sender.getDisplay_name() !=null) {
                    name = contact_sender.getDisplay_name();
            }else{
                    // Without a named contact the sender's local part is shown: a remote resource
                    // 12345@host gives 12345.
                    name = msggetset.getRemote_resource().toString().split("@")[0];
            }
			 notification_label = null;
			 if(msggetset.getMedia_wa_type().equals("0")){
			 notification_label = msggetset.getData();
	     	}else if(msggetset.getMedia_wa_type().equals("1")){
	     	notification_label = "Image";

	     	}else if(msggetset.getMedia_wa_type().equals("2")){
	     	notification_label = "Video";

	     	}else if(msggetset.getMedia_wa_type().equals("3")){
	     	notification_label = "Audio";

			}else if(msggetset.getMedia_wa_type().equals("4")){
		    notification_label = "Location";

		      }else if(msggetset.getMedia_wa_type().equals("5")){
		      notification_label = "Contact";

	         }else if(msggetset.getMedia_wa_type().equals("6")){
	      notification_label = "File";
	                           
	       }
		

			Intent intent = new Intent(this,MUC_Chat.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("jid",msggetset.getKey_remote_jid());
			intent.putExtra("name",contact.getDisplay_name());

            // With more than one pending conversation the tap opens TabsExample instead of the
            // room, after the user fields are reloaded as issueNotification does.
            if(NotificationHandler.Instance().getConversation().size()> 1){
                NiftyApplication.setUserID(dbadapter.getLogin().get(0).getUserName());
                NiftyApplication.setNifty_name(dbadapter.getLogin().get(0).getNifty_name());
                NiftyApplication.setNifty_email(dbadapter.getLogin().get(0).getNifty_email());
                NiftyApplication.setAvatar(dbadapter.getLogin().get(0).getAvatar());
                NiftyApplication.setStatus(dbadapter.getLogin().get(0).getStatus());
               NiftyApplication.setAcra();
                intent = new Intent(this,TabsExample.class);
            }

            // A locked room, marked by the key jid + "_lock", also opens TabsExample and hides a
            // text message's content.
            if(NiftyApplication.getsharedpreferences().contains(msggetset.getKey_remote_jid()+"_lock")){
                NiftyApplication.setUserID(dbadapter.getLogin().get(0).getUserName());
                NiftyApplication.setNifty_name(dbadapter.getLogin().get(0).getNifty_name());
                NiftyApplication.setNifty_email(dbadapter.getLogin().get(0).getNifty_email());
                NiftyApplication.setAvatar(dbadapter.getLogin().get(0).getAvatar());
                NiftyApplication.setStatus(dbadapter.getLogin().get(0).getStatus());
                NiftyApplication.setAcra();



                   if(msggetset.getMedia_wa_type().equals("0")){
                 notification_label =getString(R.string.send_you) +" " +getString(R.string.message);
            }
                intent = new Intent(this,TabsExample.class);
            }
            Log.d(TAG,"Notification Room jid::"+msggetset.getKey_remote_jid()+" Name::"+contact.getDisplay_name());
			 // The stored row id is the request code, so each room message gets its own
			 // PendingIntent; flags 0 means an existing one with the same code and intent is
			 // returned unchanged, keeping its old extras.
			 PendingIntent pIntent = PendingIntent.getActivity(this, msggetset.get_id(),intent, 0);

            notification_getset.is_group = true;
            notification_getset.jid = msggetset.getKey_remote_jid();
            notification_getset.message = notification_label;
            notification_getset.name = name;
            notification_getset.group_name = contact.getDisplay_name();
            NotificationHandler.Instance().addNotificationMessages(notification_getset);
			    ArrayList<String>  inbox_messages =  NotificationHandler.Instance().getInboxMessages();
			    for(int i =0 ; i< inbox_messages.size();i++){
			    inboxStyle.addLine(inbox_messages.get(i));
			    }

         String   summary_label;
        String title;
			    if(NotificationHandler.Instance().getConversation().size()> 1){
			 inboxStyle.setBigContentTitle(getString(R.string.app_name));
			    inboxStyle.setSummaryText(NotificationHandler.Instance().getCounter()+" new messages from "+ NotificationHandler.Instance().getConversation().size()+" chats");
			    summary_label = NotificationHandler.Instance().getCounter()+" new messages from "+ NotificationHandler.Instance().getConversation().size()+" chats";
			     title = getString(R.string.app_name)  ;
				}else if(NotificationHandler.Instance().getConversation().size() == 1){
			 inboxStyle.setBigContentTitle(contact.getDisplay_name());
			    inboxStyle.setSummaryText(NotificationHandler.Instance().getCounter()+" new message");
                summary_label = NotificationHandler.Instance().getCounter()+" new message";
                title = contact.getDisplay_name();
                }else{
			    inboxStyle.setBigContentTitle(contact.getDisplay_name());
			    inboxStyle.setSummaryText(NotificationHandler.Instance().getCounter()+" new messages");
			    summary_label = NotificationHandler.Instance().getCounter()+" new messages";
			     title = contact.getDisplay_name();
			}

	Bitmap avtar_bitmap = BitmapFactory.decodeResource(getResources(),
	                   R.drawable. ic_launcher);


            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            android.support.v4.app.NotificationCompat.Builder notification = new NotificationCompat.Builder(
                    this).setContentTitle(title)
                    .setContentText(summary_label)
                    .setTicker(summary_label)
                    .setSmallIcon(R.drawable.ic_launcher_small_not)
                    .setLargeIcon(avtar_bitmap).setAutoCancel(true)
                    .setContentIntent(pIntent).setStyle(inboxStyle);

             notification.setPriority(Notification.PRIORITY_HIGH);

            if (conversation_sound) {
                if (strRingtonePreference.equals("DEFAULT_SOUND")) {
                    notification.setSound(RingtoneManager
                            .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                } else{
                    notification.setSound(Uri.parse(strRingtonePreference));
                }
            }

            if(notify_vibrate_length == 1 ){
                long[] v = {500, 500};
                notification.setVibrate(v);
            } else  if(notify_vibrate_length == 2 ){
                long[] v = {1000, 1000};
                notification.setVibrate(v);
            } else  if(notify_vibrate_length == 3 ){
                long[] v = {2000, 2000};
                notification.setVibrate(v);
            } else{
                long[] v = {0};
                notification.setVibrate(v);
            }

            if(notify_light_color.equals("1")){
                notification.setLights(Color.WHITE, 500, 200);
                Log.d(TAG, "Notification Light Color::" + notify_light_color);
            } else  if(notify_light_color.equals("2")){
                notification.setLights(Color.RED, 500, 200);
                Log.d(TAG, "Notification Light Color::" + notify_light_color);

            } else  if(notify_light_color.equals("3")){
                notification.setLights(Color.YELLOW, 500, 200);
                Log.d(TAG, "Notification Light Color::" + notify_light_color);
            } else  if(notify_light_color.equals("4")){
                notification.setLights(Color.GREEN, 500, 200);
                Log.d(TAG, "Notification Light Color::" + notify_light_color);

            } else  if(notify_light_color.equals("5")){
                notification.setLights(Color.CYAN, 500, 200);
                Log.d(TAG, "Notification Light Color::" + notify_light_color);

            } else  if(notify_light_color.equals("6")){
                notification.setLights(Color.BLUE, 500, 200);
                Log.d(TAG, "Notification Light Color::" + notify_light_color);

            } else  if(notify_light_color.equals("7")){
                notification.setLights(Color.MAGENTA, 500, 200);
                Log.d(TAG, "Notification Light Color::" + notify_light_color);

            }else {
                notification.setLights(Color.WHITE, 500, 200);
            }

            // Same id as the chat notification, so this replaces whatever notification was shown
            // before.
            notificationManager.notify(0, notification.build());
            NiftyApplication.setIS_FROM_NOTIFICATION(true);

			System.out.println("Noti::Finished..");
        }catch(Exception e){e.printStackTrace();}
    }

    public ChatManager getChatManager() {
        return chatmanager;
    }

    /**
     * Delegates to the current chat listener; ResendMessageService passes it to createChat so
     * replies in resent chats reach the same listener object.
     */
    public ChatStateListenerImpl getMessageListener() {
        return chatmanagerListener.getMessageListener();
    }

    public MUC_MessageListeners getMUC_MessageListener() {
        return muc_messageListener;
    }

    public MessageEventManager getMessageEventManager() {
        return messageEventManager;
    }

    /**
     * Joins a room and rebuilds all local data for it. It wipes old rows for jid, bookmarks it
     * with the current time as nickname, joins without history, reads name and JSON description
     * from the configuration form, recreates contact, owner rows, system messages and chat list
     * entry, then downloads the group icon asynchronously and broadcasts group_list. The join and
     * form calls block on the network, so it must run off the main thread. A failure after the
     * wipe ends the remaining steps through the outer catch.
     */
    public void setJoinRoom(String jid) {
        try {

            String room_subject = "";
            dbadapter = NiftyApplication.getDatabaseAdapter();
            // Deleting first means a rejoin of a known room starts from empty rows instead of
            // merging with old ones.
            dbadapter.deleteGroup(jid);
            dbadapter.setDeleteContact(jid);
            dbadapter.setDeleteMessages(jid);
            dbadapter.setDeleteChatList(jid);
            String room_admin = null;
            String list = null;
            BookmarkManager bm = BookmarkManager.getBookmarkManager(connection);
            // Autojoin true, and the nickname slot stores Utils.getBookmarkTime(); add_Listeners
            // and Re_connecting_groups read that value back as the start of the history to fetch.
            bm.addBookmarkedConference(jid, jid, true, Utils.getBookmarkTime(),"");
            /***
             * Last Refresh Save
             */
            try {
                SharedPreferences sp = getSharedPreferences(
                        NiftyApplication.getPereference_label(),
                        MODE_PRIVATE);
                String Bookmarked_time =  Utils.getBookmarkTime();
                SharedPreferences.Editor editor1 = sp.edit();
                // Kept per room under LAST_REFRESH_TIME plus "_" plus jid; a failure here is
                // ignored so the join continues.
                editor1.putString(Constants.LAST_REFRESH_TIME+ "_" +jid ,Bookmarked_time);
                editor1.commit();
                 } catch (Exception e) { }
            String createtion_time  = null;
            muc = MUC_MANAGER.getMultiUserChat(jid);
            muc.addMessageListener(muc_messageListener);
            muc.addSubjectUpdatedListener(new MUC_SubjectChangeListeners(this,NiftyService.this));
            DiscussionHistory history = new DiscussionHistory();
            // Zero seconds of history, so joining here fetches no earlier room messages.
            history.setSeconds(0);
            muc.join(NiftyApplication.getUserID() + NiftyApplication.getHost(), null, history, timeout);


            // Room name and JSON description come from the room configuration form
            Form form = muc.getConfigurationForm();
            // Each field keeps only its last value, since the inner loop overwrites value on every
            // step; an empty field leaves value as the empty string.
            for (Iterator<FormField> fields = form.getFields().iterator(); fields.hasNext(); ) {
                FormField field = fields.next();
                String value = "";
                for (Iterator<String> values = field.getValues().iterator(); values.hasNext(); ) {
                    value = values.next();
                }
                if (field.getVariable().equals("muc#roomconfig_roomname")) {
                    room_subject = value;
                    dbadapter.setUpdateSubject(jid,room_subject);
                }

                // The description holds JSON with a data object carrying admin, type, topic and
                // creation time, plus options when the type is 4 or 5. getString throws when a key
                // is missing, which ends the whole join through the outer catch.
                if (field.getVariable().equals("muc#roomconfig_roomdesc")) {
                    JSONObject json_1 = new JSONObject(value);
                    JSONObject j_obj_1 = json_1.getJSONObject("data");
                    Log.d(TAG, "Group Admin::" + j_obj_1.getString(Constants.GROUP_ADMIN));
                    Log.d(TAG, "Group Type::" + j_obj_1.getString(Constants.GROUP_TYPE));
                    Log.d(TAG, "Group Question::" + j_obj_1.getString(Constants.GROUP_TOPIC));
                    if(j_obj_1.getString(Constants.GROUP_TYPE).equals("4") || j_obj_1.getString(Constants.GROUP_TYPE).equals("5")){
                        Log.d(TAG, "Question options::" + j_obj_1.getString(Constants.GROUP_TOPIC));
                    }
                    room_admin = j_obj_1.getString(Constants.GROUP_ADMIN);
                    // Type, topic and options are stored under jid-based keys and committed
                    // together after the timestamp is read.
                    NiftyApplication.getsharedpreferences_Editor().putString(jid+"_group_type", j_obj_1.getString(Constants.GROUP_TYPE));
                    NiftyApplication.getsharedpreferences_Editor().putString(jid + "_group_question", j_obj_1.getString(Constants.GROUP_TOPIC));
                    if(j_obj_1.getString(Constants.GROUP_TYPE).equals("4") || j_obj_1.getString(Constants.GROUP_TYPE).equals("5")){
                        NiftyApplication.getsharedpreferences_Editor().putString(jid+"_group_question_options",j_obj_1.getString(Constants.TOPIC_OPTION));
                    }
                     createtion_time = j_obj_1.getString(Constants.TIMESTAMP);
                    NiftyApplication.getsharedpreferences_Editor().commit();

                    Log.d("Muc_invitation", "Room Admin::" + room_admin);
                }
            }
            // Only when no contact row exists for jid is a contact with a random group icon
            // inserted, together with a type 9 message holding the room name.
            if(!dbadapter.isjidExist(jid)){
                contactsGetSet contact = new contactsGetSet();
                contact.setIs_mirovo_user(1);
                contact.setJid(jid);
                contact.setNumber("");
                contact.setDisplay_name(room_subject);
                contact.setPhoto_ts(new Utils().getGroupRandomeIcon(NiftyService.this));
                dbadapter.insertContacts(contact);
                MessageGetSet msg = new MessageGetSet();
                msg.setData(room_subject);
                msg.setKey_from_me(0);
                msg.setKey_id(""+new Date().getTime());
                msg.setKey_remote_jid(jid);
                msg.setMedia_wa_type("9");
                msg.setNeeds_push(0);
                msg.setStatus(0);
                msg.setTimestamp(new Date().getTime());
                msg.setRemote_resource(room_admin);
                dbadapter.setInsertMessages(msg);
            }

            // Owners come back as affiliates; the loop writes a participant row per owner and
            // joins their jids into list with commas, so owners a and b give "a,b", marking the
            // one equal to room_admin with admin 1.
            Collection<Affiliate> owner = muc.getOwners();
            int i = 0;
            for (Affiliate owner_jid : owner) {
                if (i == 0) {
                    list = owner_jid.getJid();
                } else {
                    list = list + "," + owner_jid.getJid();
                }
                group_partcipant_getset = new GroupParticipantGetSet();
                if(room_admin.equals(owner_jid.getJid())){
                    group_partcipant_getset.setAdmin(1);
                }else{
                    group_partcipant_getset.setAdmin(0);
                }
                group_partcipant_getset.setGjid(jid);
                group_partcipant_getset.setJid(owner_jid.getJid());
                dbadapter.addGroupMembers(group_partcipant_getset);
                i++;
                Log.d("MUC_info", "Owner::" + owner_jid.getJid());
            }

            // A type 7 message whose data is the own jid is added on every pass that reaches this
            // point, whether or not the contact row was new.
            MessageGetSet msg = new MessageGetSet();
            msg.setData(NiftyApplication.getjid());
            msg.setKey_from_me(0);
            msg.setKey_id(""+new Date().getTime());
            msg.setKey_remote_jid(jid);
            msg.setNeeds_push(0);
            msg.setStatus(0);
            msg.setTimestamp(new Date().getTime());
            msg.setRemote_resource(room_admin);
            msg.setMedia_wa_type("7");
            dbadapter.setInsertMessages(msg);
            SharedPreferences sp = getSharedPreferences(
                    NiftyApplication.getPereference_label(),
                    MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            // The owner list and admin are saved under the plain jid key and under jid + "_admin"
            // in the app preference file.
            editor.putString(jid ,
                    list);
            editor.putString(jid +"_admin" ,
                    room_admin);
            editor.commit();
            Log.d("NiftyService","Is Room exist::"+dbadapter.isjidExist(jid));
            // The chat list entry gets the creation time from the description, or null when no
            // description field was found.
            if(!dbadapter.isExistinChatList(jid)){
                dbadapter.setInsertChat_list(jid,0,createtion_time);
            }
            new File(NiftyApplication.PROFILE_PIC_DIR).mkdirs();
            AsyncHttpClient client = new AsyncHttpClient();
            // 60,000 ms is one minute for the icon request.
            client.setTimeout(60000);
            // Download the group icon; on failure a random icon is saved instead
            client.get((getApplicationContext()
                    .getString(R.string.webservice_host)
                    + "uploads//" + "groupicon" + "//" + jid.split("@")[0] + ".jpeg"),
                    new AsyncHttpResponseHandler(Looper.getMainLooper()) {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers,
                                              byte[] fileData) {
                            try {
                                Bitmap bmp;

                                   bmp = BitmapFactory
                                            .decodeByteArray(fileData, 0, fileData.length);
                                if (bmp == null) { // no image: as a failed download
                                    onFailure(statusCode, headers, fileData, null);
                                    return;
                                }

                                // The icon is re-encoded as PNG and named after the room's local
                                // part, so a room 12345@host ends up in PROFILE_PIC_DIR as
                                // 12345.png; the PNG format ignores the quality value 85.
                                FileOutputStream stream = new FileOutputStream(
                                        new File(NiftyApplication.PROFILE_PIC_DIR
                                                + jid.split("@")[0] + ".png"));
                                ByteArrayOutputStream outstream = new ByteArrayOutputStream();
                                bmp.compress(Bitmap.CompressFormat.PNG, 85,
                                        outstream);
                                byte[] byteArray = outstream.toByteArray();
                                stream.write(byteArray);
                                stream.close();
                            } catch (Exception e) {
                            }
                        }

                        @Override
                        public void onFinish() {
                            // Runs after either success or failure, so screens refresh the icon
                            // once a file write was attempted.
                            Intent icon_broadcast = new Intent(
                                    Constants.BROADCAST_UPDATE_GROUP_ICON);
                            icon_broadcast.putExtra("jid", "" + jid);
                            sendBroadcast(icon_broadcast);
                            super.onFinish();
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                            try {
                                // A failed download falls back to a random bundled group icon,
                                // saved under the same file name.
                                byte[] bytes = new Utils().getGroupRandomeIcon(NiftyService.this);
                                Bitmap myBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

                                FileOutputStream stream = new FileOutputStream(
                                        new File(NiftyApplication.PROFILE_PIC_DIR
                                                + jid.split("@")[0] + ".png"));
                                ByteArrayOutputStream outstream = new ByteArrayOutputStream();
                                myBitmap.compress(Bitmap.CompressFormat.PNG, 85,
                                        outstream);
                                byte[] byteArray = outstream.toByteArray();
                                stream.write(byteArray);
                                stream.close();
                            } catch (Exception e) {
                            }
                        }
                    });


            // The chat list row is pointed at the newest stored message id for jid when the row
            // exists.
            int msg_id = dbadapter.getLastMsgid(jid);
            if (dbadapter.isExistinChatList(jid)) {
                dbadapter.setUpdateChat_lits(jid, msg_id);
            }

            // group_list tells screens to reload this room; the icon may still be downloading and
            // arrives later through BROADCAST_UPDATE_GROUP_ICON.
            Intent intent = new Intent("group_list");
            intent.putExtra("jid", "" + jid);
            sendBroadcast(intent);
            System.out.println("Room::BookMarked succesfully::" + jid);

            Log.d("MUC_invitation", "Subject::" + muc.getSubject());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Attaches this service's room message listener and a new subject listener to a room joined
     * elsewhere; each call adds another subject listener object.
     */
    public void setMUC_Listeners(MultiUserChat muc) {
        muc.addMessageListener(muc_messageListener);
        muc.addSubjectUpdatedListener(new MUC_SubjectChangeListeners(this,NiftyService.this));
    }

    /**
     * Reloads a contact's vCard on a worker thread through AsyncVCard, which then broadcasts
     * Profile_Update.
     */
    public void ChangeVcard(String jid) {

        new AsyncVCard().execute(jid);
    }

    /**
     * Adds a contact on a worker thread through AsyncAdd_Contact, which ends with an
     * Add_New_Contact broadcast.
     */
    public void Add_New_Contact(String jid) {
        Log.d("AsyncAdd_contact", "Add contact called::" + jid);
        new AsyncAdd_Contact().execute(jid);
    }
    /**
     * Starts ChangeGroupAdmin, which waits three seconds, rejoins the room and marks the admin
     * read from its description.
     */
    public void changg_group_admin(String gjid) {
        Log.d(TAG,"Change Admin Called");
        new ChangeGroupAdmin().execute(gjid);
    }


    /**
     * Called from reconnectionSuccessful to rejoin every bookmarked room on the reconnected
     * session. It follows the bookmark pass of add_Listeners with two differences: it first
     * refreshes MUC_MANAGER for the current connection and adds the invitation listener to it, and
     * it waits at most 1000 ms for each join, so a slow room fails into the catch instead of
     * holding the callback for the 100-minute timeout.
     */
    public void Re_connecting_groups() {
        try {
            MUC_MANAGER = MultiUserChatManager.getInstanceFor(connection);
            MUC_MANAGER.addInvitationListener(muc_invitationListener); // the same connection's: added once
            BookmarkManager bm = BookmarkManager.getBookmarkManager(connection);
            BookmarkManager bm_1 = BookmarkManager.getBookmarkManager(connection);
            ArrayList<String> rm_bm = new ArrayList<String>();
            Collection<BookmarkedConference> conferences = bm.getBookmarkedConferences();
            System.out.println("BookMarked Rooms:" + conferences.size());
            for (BookmarkedConference conf : conferences) {
                RoomInfo room_info = null;
                boolean is_exist = false;
                boolean is_gone = false;
                try {

                    // Only an item_not_found error removes a bookmark; other errors keep it for
                    // the next reconnection.
                    room_info = MUC_MANAGER.getRoomInfo(conf.getJid());
                } catch (XMPPException.XMPPErrorException e) {
                    is_gone = e.getXMPPError().getCondition() == XMPPError.Condition.item_not_found;
                } catch (Exception e) {
                    is_exist = true;
                }

                while(is_exist){
                    is_exist = false;
                }
                if (null != room_info) {
                    try {
                        SharedPreferences sp = getSharedPreferences(NiftyApplication.getPereference_label(), MODE_PRIVATE);
                        long last = sp.getLong("last_refresh_time", 0);
                        long m = 0;
                        long now = new Date().getTime();
                        if (last != 0) {
                            m = (now - last) / 1000;
                        }
                        Log.d(TAG, "Last Refresh time::" + last + " m::" + m);
                        Log.d(TAG, "Bookmark_time::" + conf.getNickname());
                        muc = MUC_MANAGER.getMultiUserChat(conf.getJid());
                        muc.addMessageListener(muc_messageListener);
                        muc.addSubjectUpdatedListener(new MUC_SubjectChangeListeners(this,NiftyService.this));
                        DiscussionHistory history = new DiscussionHistory();
                        history.setSince(Utils.getBookmarkDate(conf.getNickname()));
                        muc.join(NiftyApplication.getUserID() + NiftyApplication.getHost(), null, history, 1000);
                    } catch (Exception e) {
                    }
                } else if (is_gone) {
                    rm_bm.add(conf.getJid());
                }
                System.out.println("Bookmarked Room:" + conf.getJid());

            }

            // Removals follow the loop as in add_Listeners, deleting the room's contact row with
            // the bookmark.
            for (String string : rm_bm) {
                Log.d("Room Removes", string);
                bm_1.removeBookmarkedConference(string);
                dbadapter.setDeleteContact(string);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Null until add_Listeners has run for a logged-in connection.
     */
    public PrivacyListManager getPrivacyListManager() {
        return privacymanager;
    }

    public DeliveryReceiptManager getDeliveryReceiptManager() {
        return drm;
    }

    /**
     * Starts a new ResendMessageService; called after login and again on each successful
     * reconnection.
     */
    public void ResendMessages() {
        new ResendMessageService().execute();
    }

    class MyTimerTask extends TimerTask {
        @Override
        public void run() {
            ArrayList<MessageGetSet> msg = new ArrayList<MessageGetSet>();
            for (MessageGetSet messageGetSet : msg) {
                dbadapter = NiftyApplication.getDatabaseAdapter();
                System.out.println("Noti::called");
                contactsGetSet contect = dbadapter.getContact(messageGetSet
                        .getKey_remote_jid());
                Intent intent = new Intent(NiftyService.this, Chat.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("jid", messageGetSet.getKey_remote_jid());
                intent.putExtra("name", contect.getDisplay_name());
                intent.putExtra("avatar", contect.getPhoto_ts());
                PendingIntent pIntent = PendingIntent.getActivity(
                        NiftyService.this, 0, intent, 0);
                System.out.println("jid::" + contect.getJid());
                byte[] avatar = contect.getPhoto_ts();

                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                Notification notification = new NotificationCompat.Builder(
                        NiftyService.this)
                        .setContentTitle(contect.getDisplay_name())
                        .setContentText(messageGetSet.getData())
                        .setTicker(messageGetSet.getData())
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setLargeIcon(
                                BitmapFactory.decodeByteArray(avatar, 0,
                                        avatar.length)).setAutoCancel(true)
                        .setContentIntent(pIntent).build();

                notificationManager.notify(0, notification);
            }
            System.out.println("");
        }
    }

    /**
     * Contact sync started by the backup broadcast. For each phone number in the device contacts
     * it normalises the characters, adds the country code to short numbers and asks the server for
     * the vCard of that number plus the host. A vCard with a jid makes the contact a user, which
     * is stored, subscribed and added to the roster; no jid stores a non-user row once. Numbers
     * already marked as users are skipped, so repeated syncs query only the others.
     */
    private class MyAsyncTask_Test extends AsyncTask<String, String, String> {
        VCard vc = new VCard();
        Roster roster;
        ContentResolver cr;
        DatabaseHelper dbAdapter;
        int no = 0;
        int row_contact_id;


        @Override
        protected void onPreExecute() {
         dbAdapter = NiftyApplication.getDatabaseAdapter();
            super.onPreExecute();

        }

        // Syncs phone contacts with the server: known users are updated and subscribed, others stored as non-users
        @Override
        protected String doInBackground(String... params) {
         cr = getContentResolver();

            Log.d("sync", "Method called....");
            // The query covers every phone row, so a contact with two numbers is processed twice,
            // once per number.
            Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null); while (phones.moveToNext())
            {
            	no++;

            String name=phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            row_contact_id = phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID));
            // Rows with no number are skipped before normalising.
            if (phoneNumber == null) continue;
            // Everything except letters and digits is removed, so "+1 (555) 010-9999" becomes
            // "15550109999"; a leading plus sign is lost as well.
            String no = phoneNumber.replaceAll("[^a-zA-Z0-9]+","");

            // Only numbers whose normalised length equals PHONE_NO_SIZE_MIN or PHONE_NO_SIZE_MAX
            // are considered; a minimum-length one gets the country_code string resource
            // prepended.
            if ((no.length() == Constants.PHONE_NO_SIZE_MIN) || (no.length() == Constants.PHONE_NO_SIZE_MAX)) {
            if(no.length()==Constants.PHONE_NO_SIZE_MIN){
            no = getString(R.string.country_code) + no;
            }
            Log.e("Contact List","Jid::"+no+NiftyApplication.getHost());
            // Numbers already stored as users need no server lookup.
            if(!dbAdapter.isMiroVoUser(no+NiftyApplication.getHost())){

            try{
            // loadVCard blocks on the server; an error for this number is caught at the end of the
            // loop body and the loop goes on with the next row.
            vc = VCardManager.getInstanceFor(connection).loadVCard(no+NiftyApplication.getHost());

            // A non-null jabber id in the vCard is what marks an existing account for this number.
            if(vc.getJabberId() != null){
            Log.d("Vcard","Vcard Called..."+no);
            contactsGetSet contects = new contactsGetSet();
            contects.setDisplay_name(name);
            contects.setIs_mirovo_user(1);
            contects.setJid(vc.getJabberId());
            contects.setNumber(no);

            contects.setPhone_label("");
            contects.setRaw_contact_id(""+row_contact_id);
            contects.setPhone_type("");
            contects.setUnseen_msg_count(0);
            contects.setPhoto_ts(vc.getAvatar());
            // LASTSEENENABLE, when present, must be an integer string; otherwise parseInt throws
            // and the catch skips the rest of this number.
            if(vc.getField("LASTSEENENABLE") !=null){
            contects.setIsLastSeenEnable(Integer.parseInt(vc.getField("LASTSEENENABLE")));
            }

            try{
            	System.out.println("Status::"+vc.getField("SORT-STRING"));
                if(vc.getField("SORT-STRING") !=null && !vc.getField("SORT-STRING").equals("")){
		        	contects.setStatus(vc.getField("SORT-STRING"));
		        }else{
		        	contects.setStatus("\u00c2\u00a1Hey! \u00c2\u00a1Estoy usando LibeLive!");
		        }
            }catch(Exception e){
            	e.printStackTrace();
            }
            // The avatar passes through AvatarManager.saveBitemap, replacing the raw bytes set
            // above before the row is written.
            contects.setPhoto_ts(new AvatarManager().saveBitemap(vc.getAvatar()));

            dbAdapter.setUpdate_Contact_List(contects);
            Log.d("Contact_sync","Vcard User Exist::"+vc.getJabberId());
            // Sends subscribed, granting the contact our presence, then creates the roster entry,
            // which asks for theirs, and shares our roster with them through roster exchange.
            Presence subscribed = new Presence(Presence.Type.subscribed);subscribed.setTo(vc.getJabberId());connection.sendPacket(subscribed);
            roster = Roster.getInstanceFor(connection);roster.setSubscriptionMode(Roster.SubscriptionMode.accept_all);roster.createEntry(vc.getJabberId(),
                    vc.getJabberId(), null);
            RosterExchangeManager rem = new RosterExchangeManager(connection); rem.send(roster, vc.getJabberId());



            }else{
            	
            	// A non-user row is inserted only when no row exists for that jid, and the own
            	// number is never stored as a contact.
            	if(!dbAdapter.isjidExist(no+NiftyApplication.getHost())){
                    contactsGetSet contects = new contactsGetSet();
                    contects.setDisplay_name(name);
                    contects.setIs_mirovo_user(0);
                    contects.setJid(no+NiftyApplication.getHost());
                    contects.setNumber(no);
                    contects.setPhone_label("");
                    contects.setRaw_contact_id(""+row_contact_id);
                    contects.setPhone_type("");
                    contects.setUnseen_msg_count(0);
                    if(!contects.getJid().equals(NiftyApplication.getUserID()+NiftyApplication.getHost())){
                    	dbAdapter.insertContacts(contects);
                    }
                    Log.d("Contact_sync","User Not Exist::"+no);
                }
            }

            
            }catch(Exception e){
            	e.printStackTrace();
            }
            }
            }
            
            }
            	
            
        phones.close();
            return null;
        }

        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);
        }
    }



    /**
     * Sends every row the database reports as unsent over the current connection. Rows for a
     * contact flagged as a user with a number go as one-to-one chat messages; other rows with a
     * contact go as room messages after joining the room. The stanza id is the row's key_id in
     * every type, so delivery receipts name the same id as the stored row. Media rows with no
     * media_url are not sent in this pass.
     */
    private class ResendMessageService extends AsyncTask<String, String, String> {
        ArrayList<MessageGetSet> list = new ArrayList<MessageGetSet>();
        Boolean is_send = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dbadapter = NiftyApplication.getDatabaseAdapter();
            // The list is read once on the main thread before the work starts; rows that become
            // unsent later wait for the next run.
            list = dbadapter.getUnsendMessages();
        }

        @Override
        protected String doInBackground(String... params) {
            Log.e("NiftyService","ResendMessageService calle..............");
            for (int i = 0; i < list.size(); i++) {
                is_send = false;
                MessageGetSet item = list.get(i);
                contactsGetSet contact = dbadapter.getContact(item.getKey_remote_jid());
                // Rows are handled one by one, each with its own message object, so a failure in
                // one row does not stop the others.
                if (contact == null) continue; // its chat or room was removed
                Log.d("NiftyService", "Message ID::" + item.get_id() + " ::" + item.getKey_remote_jid() + " Media type::" + item.getMedia_wa_type());
                if (contact.getIs_mirovo_user() == 1 && contact.getNumber() != null) {
                    org.jivesoftware.smack.packet.Message message = new org.jivesoftware.smack.packet.Message();

                    // Secret-chat rows, is_sec_chat 0, carry owner, secret flag and self-destruct
                    // time as Jive properties so the receiver can apply them.
                    if (item.getIs_sec_chat() == 0) {
                        JivePropertiesManager.addProperty(message, "is_owner", item.getIs_owner());
                        JivePropertiesManager.addProperty(message, "is_sec_chat", item.getIs_sec_chat());
                        JivePropertiesManager.addProperty(message, "self_desc_time", item.getSelf_des_time());
                    }

                    // Text bodies are encrypted with Utils.EncryptMessage before sending; media
                    // rows send an empty body and pass the uploaded URL, type, size and a Base64
                    // thumbnail as properties.
                    if (item.getMedia_wa_type().equals("0")) {
                        message.setBody(Utils.EncryptMessage(item.getData()));
                        message.setStanzaId("" + item.getKey_id());
                        JivePropertiesManager.addProperty(message, "media_type", 0);
                        is_send = true;
                    } else if (item.getMedia_wa_type().equals("1")) {
                        // A media row is sent only once its upload has left a URL in media_url;
                        // otherwise is_send stays false and nothing goes out for it.
                        if (item.getMedia_url() != null) {
                            message.setPacketID("" + item.getKey_id());
                            message.setBody("");
                            JivePropertiesManager.addProperty(message, "path", item.getMedia_url());
                            JivePropertiesManager.addProperty(message, "media_type", item.getMedia_wa_type());
                            JivePropertiesManager.addProperty(message, "mime_type", item.getMedia_mime_type());

                            JivePropertiesManager.addProperty(message, "thumb_image", Base64.encodeToString(item.getRow_data()));
                            JivePropertiesManager.addProperty(message, "media_duration", item.getMedia_duration());
                            JivePropertiesManager.addProperty(message, "media_size", item.getMedia_size());
                            is_send = true;
                        }
                    } else if (item.getMedia_wa_type().equals("2")) {

                        if (item.getMedia_url() != null) {
                            message.setPacketID("" + item.getKey_id());
                            message.setBody("");
                            JivePropertiesManager.addProperty(message, "path", item.getMedia_url());
                            JivePropertiesManager.addProperty(message, "media_type", item.getMedia_wa_type());
                            JivePropertiesManager.addProperty(message, "mime_type", item.getMedia_mime_type());

                            JivePropertiesManager.addProperty(message, "thumb_image", Base64.encodeToString(item.getRow_data()));
                            JivePropertiesManager.addProperty(message, "media_duration", item.getMedia_duration());
                            JivePropertiesManager.addProperty(message, "media_size", item.getMedia_size());
                            is_send = true;
                        }
                    } else if (item.getMedia_wa_type().equals("3")) {
                        if (item.getMedia_url() != null) {
                            message.setPacketID("" + item.getKey_id());
                            message.setBody("");
                            JivePropertiesManager.addProperty(message, "path", item.getMedia_url());
                            JivePropertiesManager.addProperty(message, "media_type", item.getMedia_wa_type());
                            JivePropertiesManager.addProperty(message, "mime_type", item.getMedia_mime_type());
                            JivePropertiesManager.addProperty(message, "media_duration", item.getMedia_duration());
                           JivePropertiesManager.addProperty(message, "media_size", item.getMedia_size());
                            is_send = true;
                        }
                    } else if (item.getMedia_wa_type().equals("4")) {


                        message.setPacketID("" + item.getKey_id());
                        message.setBody(Utils.EncryptMessage(item.getData()));
                        JivePropertiesManager.addProperty(message, "media_type", item.getMedia_wa_type());
                        JivePropertiesManager.addProperty(message, "lat", item.getLatitude());
                        JivePropertiesManager.addProperty(message, "lon", item.getLongitude());
                        is_send = true;
                    } else if (item.getMedia_wa_type().equals("5")) {
                        message.setPacketID("" + item.getKey_id());
                        message.setBody(Utils.EncryptMessage(item.getData()));
                        JivePropertiesManager.addProperty(message, "media_type", item.getMedia_wa_type());
                        if (item.getRow_data() != null) {
                            JivePropertiesManager.addProperty(message, "thumb_image", Base64.encodeToString(item.getRow_data()));
                        }
                        JivePropertiesManager.addProperty(message, "lat", item.getLatitude());
                        JivePropertiesManager.addProperty(message, "lon", item.getLongitude());
                        JivePropertiesManager.addProperty(message, "media_name", item.getMedia_name());
                        is_send = true;
                    } else if (item.getMedia_wa_type().equals("6")) {
                        if (item.getMedia_url() != null) {
                            message.setPacketID("" + item.getKey_id());
                            message.setBody("");
                            JivePropertiesManager.addProperty(message, "media_type", item.getMedia_wa_type());
                            JivePropertiesManager.addProperty(message, "path", item.getMedia_url());
                            try {
                                JivePropertiesManager.addProperty(message, "mime_type", item.getMedia_mime_type());
                            } catch (Exception mime_ex) {
                            }
                            JivePropertiesManager.addProperty(message, "media_size", item.getMedia_size());
                            JivePropertiesManager.addProperty(message, "media_name", new File(item.getMedia_name()).getName());
                            is_send = true;
                        }
                    }
                    org.jivesoftware.smack.chat.Chat chat = null;
                    try {
                        ChatManager chatManager = ChatManager.getInstanceFor(connection);
                        chat = chatManager.createChat(item.getKey_remote_jid(), getMessageListener());

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Asks the recipient for offline, delivered, displayed and composing events on
                    // this message.
                    MessageEventManager.addNotificationsRequests(message, true, true, true, true);
                    try {
                        Log.e("NiftyService","Message ID::" + item.get_id() + " Is_Send::" + is_send);
                        // Each one-to-one row, sent or not, is followed by a one-second pause, so
                        // a backlog of n such rows takes at least n seconds.
                        if (is_send) {
                            DeliveryReceiptRequest.addTo(message);
                            chat.sendMessage(message);
                        }
                        Thread.sleep(1000);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Log.e("NiftyService","Unsend Message send........");

                } else {
                    Log.d("NiftyService", "Unsend group message::" + item.getKey_remote_jid());
                    // Room messages are addressed to the room jid with type groupchat.
                    org.jivesoftware.smack.packet.Message packet = new org.jivesoftware.smack.packet.Message(item.getKey_remote_jid(), org.jivesoftware.smack.packet.Message.Type.groupchat);
                    try {
                        // The room is joined with the own nickname before sending, because a group
                        // chat room normally accepts messages only from occupants; a failed join
                        // is only printed and the send is still tried.
                        muc = MultiUserChatManager.getInstanceFor(connection).getMultiUserChat(item.getKey_remote_jid());
                        try {
                            muc.join(NiftyApplication.getUserID() + NiftyApplication.getHost());
                        } catch (SmackException.NoResponseException e) {
                            e.printStackTrace();
                        } catch (SmackException.NotConnectedException e) {
                            e.printStackTrace();
                        }
                    } catch (XMPPException e) {
                        e.printStackTrace();
                    }
                    muc.addMessageListener(getMUC_MessageListener());
                    if (item.getMedia_wa_type().equals("0")) {
                        packet.setPacketID("" + item.getKey_id());
                        packet.setBody(Utils.EncryptMessage(item.getData()));
                        // Room packets carry ID 5 and a media_wa_type property, a different
                        // property set from the one-to-one branch, which relies on media_type.
                        JivePropertiesManager.addProperty(packet, "ID", 5);
                        JivePropertiesManager.addProperty(packet, "media_wa_type", "0");
                        is_send = true;
                    } else if (item.getMedia_wa_type().equals("1")) {
                        if (item.getMedia_url() != null) {
                            packet.setPacketID("" + item.getKey_id());
                            packet.setBody("");
                            JivePropertiesManager.addProperty(packet, "path", item.getMedia_url());
                            JivePropertiesManager.addProperty(packet, "media_type", item.getMedia_wa_type());
                            JivePropertiesManager.addProperty(packet, "mime_type", item.getMedia_mime_type());

                            JivePropertiesManager.addProperty(packet, "thumb_image", Base64.encodeToString(item.getRow_data()));
                            JivePropertiesManager.addProperty(packet, "media_duration", item.getMedia_duration());
                            JivePropertiesManager.addProperty(packet, "media_size", item.getMedia_size());
                            JivePropertiesManager.addProperty(packet, "media_wa_type", "1");

                            JivePropertiesManager.addProperty(packet, "ID", 5);
                            is_send = true;
                        }
                    } else if (item.getMedia_wa_type().equals("2")) {

                        if (item.getMedia_url() != null) {
                            JivePropertiesManager.addProperty(packet, "msg_type", 2);
                            packet.setPacketID("" + item.getKey_id());
                            packet.setBody("");
                            JivePropertiesManager.addProperty(packet, "path", item.getMedia_url());
                            JivePropertiesManager.addProperty(packet, "media_type", item.getMedia_wa_type());
                            JivePropertiesManager.addProperty(packet, "mime_type", item.getMedia_mime_type());

                            JivePropertiesManager.addProperty(packet, "thumb_image", Base64.encodeToString(item.getRow_data()));
                            JivePropertiesManager.addProperty(packet, "media_duration", item.getMedia_duration());
                            JivePropertiesManager.addProperty(packet, "media_size", item.getMedia_size());
                            JivePropertiesManager.addProperty(packet, "media_wa_type", "2");

                            JivePropertiesManager.addProperty(packet, "ID", 5);
                            is_send = true;
                        }
                    } else if (item.getMedia_wa_type().equals("3")) {
                        if (item.getMedia_url() != null) {
                            JivePropertiesManager.addProperty(packet, "msg_type", 3);
                            packet.setPacketID("" + item.getKey_id());
                            packet.setBody("");
                            JivePropertiesManager.addProperty(packet, "path", item.getMedia_url());
                            JivePropertiesManager.addProperty(packet, "media_type", item.getMedia_wa_type());
                            JivePropertiesManager.addProperty(packet, "mime_type", item.getMedia_mime_type());

                            JivePropertiesManager.addProperty(packet, "media_duration", item.getMedia_duration());
                            JivePropertiesManager.addProperty(packet, "media_size", item.getMedia_size());
                            JivePropertiesManager.addProperty(packet, "media_wa_type", "3");

                            JivePropertiesManager.addProperty(packet, "ID", 5);
                            is_send = true;
                        }
                    } else if (item.getMedia_wa_type().equals("4")) {
                        JivePropertiesManager.addProperty(packet, "msg_type", 4);
                        packet.setPacketID("" + item.getKey_id());
                        packet.setBody("");
                        JivePropertiesManager.addProperty(packet, "media_type", item.getMedia_wa_type());
                        JivePropertiesManager.addProperty(packet, "thumb_image", Base64.encodeToString(item.getRow_data()));
                        JivePropertiesManager.addProperty(packet, "lat", item.getLatitude());
                        JivePropertiesManager.addProperty(packet, "lon", item.getLongitude());
                        JivePropertiesManager.addProperty(packet, "media_wa_type", "4");

                        JivePropertiesManager.addProperty(packet, "ID", 5);
                        is_send = true;
                    } else if (item.getMedia_wa_type().equals("5")) {
                        JivePropertiesManager.addProperty(packet, "msg_type", 4);
                        packet.setPacketID("" + item.getKey_id());
                        packet.setBody(Utils.EncryptMessage(item.getData()));
                        JivePropertiesManager.addProperty(packet, "media_type", 5);
                        JivePropertiesManager.addProperty(packet, "media_wa_type", "5");
                        JivePropertiesManager.addProperty(packet, "ID", 5);
                        if (item.getRow_data() != null) {
                            JivePropertiesManager.addProperty(packet, "thumb_image", item.getRow_data());
                        }
                        JivePropertiesManager.addProperty(packet, "media_name", item.getMedia_name());
                        is_send = true;
                    } else if (item.getMedia_wa_type().equals("6")) {
                        if (item.getMedia_url() != null) {
                            JivePropertiesManager.addProperty(packet, "msg_type", 3);
                            packet.setPacketID("" + item.getKey_id());
                            packet.setBody("");
                            JivePropertiesManager.addProperty(packet, "path", item.getMedia_url());
                            JivePropertiesManager.addProperty(packet, "ID", "5");
                            JivePropertiesManager.addProperty(packet, "media_wa_type", 6);
                            try {
                                JivePropertiesManager.addProperty(packet, "mime_type", item.getMedia_mime_type());
                            } catch (Exception mime_ex) {
                            }
                            JivePropertiesManager.addProperty(packet, "media_size", item.getMedia_size());
                            JivePropertiesManager.addProperty(packet, "media_name", new File(item.getMedia_name()).getName());

                            is_send = true;
                        }
                    }


                    MessageEventManager.addNotificationsRequests(packet, true, true, true, true);
                    // Delivery receipt requests are attached only to rows with a complete payload;
                    // others are not sent.
                    if (is_send) {
                        try {
                            DeliveryReceiptRequest.addTo(packet);
                            muc.sendMessage(packet);
                        } catch (SmackException.NotConnectedException e) {
                            e.printStackTrace();
                        }

                    }
                }

            }

            return null;

        }

        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);
        }
    }

    /**
     * Finds roster entries with no matching stored phone number, other than the own address, and
     * in onPostExecute starts one Async_Update_Contact per entry to load its vCard.
     */
    private class Async_Refresh_Contacts extends AsyncTask<String, String, String> {
        ArrayList<String> list = new ArrayList<String>();

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            dbadapter = NiftyApplication.getDatabaseAdapter();
        }

        @Override
        protected String doInBackground(String... params) {
            Roster roster = Roster.getInstanceFor(connection);
            Collection<RosterEntry> rosters = roster.getEntries();
            for (RosterEntry entry : rosters) {
                Boolean is_exist = dbadapter.isPhoneNoExist(entry.getUser());
                System.out.println("Rosters::" + entry.getUser());
                if (!is_exist) {
                    if (!entry
                            .getUser()
                            .equals(NiftyApplication.getUserID()
                                    + NiftyApplication.getHost())) {
                        list.add(entry.getUser());
                    }
                }
            }

            return null;

        }

        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);
            for (int i = 0; i < list.size(); i++) {
                Log.d("NiftyService", "UpdateContact::" + list.get(i));
                new Async_Update_Contact().execute(list.get(i).toString()
                        .trim());
            }
        }
    }

    /**
     * Loads the vCard of one jid in the background and, on the main thread, updates the stored
     * contact or inserts a new one whose raw contact id is the current time in milliseconds and
     * whose number is the jid's local part. The Add_New_Contact broadcast goes out whether or not
     * a vCard was found.
     */
    private class Async_Update_Contact extends
            AsyncTask<String, String, String> {
        VCard vc = new VCard();
        contactsGetSet contect = new contactsGetSet();
        Boolean is_vcard_found = false;
        String jid;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            jid = params[0];
            try {
                vc = VCardManager.getInstanceFor(connection).loadVCard(
                        params[0]);
                contect.setStatus(vc.getField("SORT-STRING"));
                if(vc.getField("LASTSEENENABLE") !=null){
                    contect.setIsLastSeenEnable(Integer.parseInt(vc.getField("LASTSEENENABLE")));
                }
                contect.setNifty_email(vc.getEmailWork());
                contect.setNifty_name(vc.getFirstName());
                contect.setJid(vc.getJabberId());
                contect.setIs_mirovo_user(1);
                contect.setUnseen_msg_count(0);
                contect.setPhoto_ts(new AvatarManager().saveBitemap(vc
                        .getAvatar()));
                is_vcard_found = true;

            } catch (Exception e) {

                e.printStackTrace();
            }

            Log.d("Vcard", "VCard Loaded For::" + vc.getJabberId());

            return null;
        }

        @Override
        protected void onPostExecute(String result) {

            // A failed load leaves vc as the empty VCard created with the task, whose jabber id is
            // null, so nothing is written.
            if (vc.getJabberId() != null) {
                DatabaseHelper dbAdapter = NiftyApplication
                        .getDatabaseAdapter();
                if (dbAdapter.isjidExist(contect.getJid())) {
                    Log.d(TAG, "Updated new contact::" + contect.getJid());
                    dbAdapter.setUpdate_Contact_List(contect);
                } else {
                    contect.setRaw_contact_id("" + new Date().getTime());
                    contect.setDisplay_name(vc.getFirstName());
                    contect.setNumber(contect.getJid().toString()
                            .split("@")[0]);
                    Log.d(TAG, "Inserted new contact::" + contect.getJid());
                    dbAdapter.insertContacts(contect);
                }
            }
            Intent intent = new Intent("Add_New_Contact");
            intent.putExtra("jid", jid);
            sendBroadcast(intent);
            super.onPostExecute(result);
        }
    }

    /**
     * Adds one jid as a contact: loads its vCard, fills the contact with the jid's local part as
     * name and number, looks up a phone-book id through getRow_id and, unless it is the own
     * address, sends a subscribe request, creates the roster entry and shares the roster. On the
     * main thread it inserts the row when the vCard's jid is unknown, otherwise updates its vCard
     * fields, and broadcasts Add_New_Contact in both cases.
     */
    public class AsyncAdd_Contact extends AsyncTask<String, String, String> {
        VCard vc = new VCard();
        contactsGetSet contect = new contactsGetSet();
        Boolean is_vcard_found = false;
        String jid;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            jid = params[0];
            try {
                Log.d(TAG, "Load vcard for::" + jid);
                vc = VCardManager.getInstanceFor(connection).loadVCard(
                        params[0]);
                contect.setStatus(vc.getField("SORT-STRING"));
                if(vc.getField("LASTSEENENABLE") !=null){
                    contect.setIsLastSeenEnable(Integer.parseInt(vc.getField("LASTSEENENABLE")));
                }

                contect.setNifty_email(vc.getEmailWork());
                contect.setNifty_name(vc.getFirstName());
                contect.setJid(vc.getJabberId());
                contect.setDisplay_name(params[0].split("@")[0]);
                contect.setIs_mirovo_user(1);
                // The jid from the vCard is overwritten with the requested jid, so the stored row
                // is keyed by what the caller passed.
                contect.setJid(params[0]);
                contect.setNumber(params[0].split("@")[0]);
                contect.setIsInContactList(1);
                // An empty result from getRow_id means no phone-book contact for that number, and
                // the current time in milliseconds becomes the raw contact id instead.
                if((getRow_id(params[0].split("@")[0])).equals("")){
                    contect.setRaw_contact_id("" + new Date().getTime());
                }else{
                contect.setRaw_contact_id(getRow_id(params[0].split("@")[0]));
                }
                contect.setUnseen_msg_count(0);
                contect.setPhoto_ts(new AvatarManager().saveBitemap(vc
                        .getAvatar()));
                is_vcard_found = true;
                Log.i(TAG, "VCARD::" + vc.toString());
                Log.d(TAG, "VC_EMail::" + vc.getEmailWork());
                Log.d(TAG, "VC_FIRST_NAME::" + vc.getFirstName());
                Log.d(TAG, "VC_JID::" + vc.getJabberId());
                if (!contect
                        .getJid()
                        .equals(NiftyApplication.getUserID()
                                + NiftyApplication.getHost())) {
                    Log.d(TAG, "Subscribed user::" + vc.getJabberId());
                    // Type subscribe asks for the contact's presence; Async_Subscribe_contact
                    // instead answers a request with subscribed.
                    Presence subscribed = new Presence(Presence.Type.subscribe);
                    subscribed.setTo(vc.getJabberId());
                    connection.sendPacket(subscribed);
                    Roster roster = Roster
                            .getInstanceFor(connection);
                    roster.setSubscriptionMode(Roster.SubscriptionMode.accept_all);
                    roster.createEntry(vc.getJabberId(), vc.getJabberId(),
                            null);

                    RosterExchangeManager rem = new RosterExchangeManager(
                            connection);
                    rem.send(roster, vc.getJabberId());

                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            Log.d("Vcard", "VCard Loaded For::" + vc.toXML());

            return null;
        }

        @Override
        protected void onPostExecute(String result) {

            // The own address is never stored as a contact.
            if (vc.getJabberId() != null) {
                if (!contect
                        .getJid()
                        .equals(NiftyApplication.getUserID()
                                + NiftyApplication.getHost())) {
                    DatabaseHelper dbAdapter = NiftyApplication
                            .getDatabaseAdapter();
                    if (!dbadapter.isjidExist(vc.getJabberId())) {
                        dbAdapter.insertContacts(contect);
                    } else {
                        dbAdapter.setUpdateVcard(contect);
                    }

                }
            }
            Intent intent = new Intent("Add_New_Contact");
            intent.putExtra("jid", jid);
            sendBroadcast(intent);
            super.onPostExecute(result);
        }
    }

    /**
     * Rejoins a room, reads the admin from its JSON description and marks that member as admin in
     * the participant table through updateGroupMembers. It also refreshes the group type, topic
     * and options in the preference file through the service's editor, which AsyncConnection must
     * have created.
     */
    class ChangeGroupAdmin extends AsyncTask<String, String, String> {

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            Log.d(TAG, "Change Admin Async called..");
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(String... params
        ) {
            try {
                // The fixed 3000 ms wait happens on the worker thread before the room is joined.
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            String jid = params[0];
            String room_admin = null;

            try {
                muc = MUC_MANAGER.getMultiUserChat(jid);
                muc.addMessageListener(muc_messageListener);
                muc.addSubjectUpdatedListener(new MUC_SubjectChangeListeners(NiftyService.this,NiftyService.this));
                DiscussionHistory history = new DiscussionHistory();
                history.setSeconds(0);
                muc.join(NiftyApplication.getUserID() + NiftyApplication.getHost(), null, history, timeout);
                Form form = muc.getConfigurationForm();
                for (Iterator<FormField> fields = form.getFields().iterator(); fields.hasNext(); ) {
                    FormField field = fields.next();
                    String value = "";
                    for (Iterator<String> values = field.getValues().iterator(); values.hasNext(); ) {
                        value = values.next();
                    }
                    if (field.getVariable().equals("muc#roomconfig_roomdesc")) {
                        JSONObject json_1 = new JSONObject(value);
                        JSONObject j_obj_1 = json_1.getJSONObject("data");
                        Log.d(TAG, "Group Admin::" + j_obj_1.getString(Constants.GROUP_ADMIN));
                        Log.d(TAG, "Group Type::" + j_obj_1.getString(Constants.GROUP_TYPE));
                        Log.d(TAG, "Group Question::" + j_obj_1.getString(Constants.GROUP_TOPIC));
                        if(j_obj_1.getString(Constants.GROUP_TYPE).equals("4") || j_obj_1.getString(Constants.GROUP_TYPE).equals("5")){
                            Log.d(TAG, "Question options::" + j_obj_1.getString(Constants.GROUP_TOPIC));
                        }
                        room_admin = j_obj_1.getString(Constants.GROUP_ADMIN);
                        editor.putString(jid+"_group_type", j_obj_1.getString(Constants.GROUP_TYPE));
                        editor.putString(jid + "_group_question", j_obj_1.getString(Constants.GROUP_TOPIC));
                        if(j_obj_1.getString(Constants.GROUP_TYPE).equals("4") || j_obj_1.getString(Constants.GROUP_TYPE).equals("5")){
                            editor.putString(jid+"_group_question_options",j_obj_1.getString(Constants.TOPIC_OPTION));
                        }
                        String createtion_time = j_obj_1.getString(Constants.TIMESTAMP);
                        editor.commit();

                        Log.d("Muc_invitation", "Room Admin::" + room_admin);
                    }
                }

                // room_admin stays null when the form had no description field, and
                // updateGroupMembers then receives null as the member.
                long l = dbadapter.updateGroupMembers(jid, room_admin, 1);
                Log.d(TAG,"Room Admin updated::"+l);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Reloads one contact's vCard and writes status, last-seen flag, name, e-mail and saved avatar
     * with setUpdateVcard, then broadcasts Profile_Update for the jid on the main thread, even
     * when loading failed.
     */
    public class AsyncVCard extends AsyncTask<String, String, String> {
        VCard vc_new = new VCard();
        contactsGetSet contect = new contactsGetSet();
        String jid;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            jid = params[0];
            try {
                DatabaseHelper dbAdapter = NiftyApplication
                        .getDatabaseAdapter();
                vc_new = VCardManager.getInstanceFor(connection).loadVCard(
                        params[0]);

                contect.setStatus(vc_new.getField("SORT-STRING"));
                if(vc_new.getField("LASTSEENENABLE") !=null){
                    contect.setIsLastSeenEnable(Integer.parseInt(vc_new.getField("LASTSEENENABLE")));
                }
                contect.setNifty_email(vc_new.getEmailWork());
                contect.setNifty_name(vc_new.getFirstName());
                contect.setJid(vc_new.getJabberId());
                contect.setPhoto_ts(new AvatarManager().saveBitemap(vc_new
                        .getAvatar()));


                long l = dbAdapter.setUpdateVcard(contect);
                Log.i(TAG, "VCARD::" + vc_new.toString());
                Log.d(TAG, "VC_EMail::" + vc_new.getEmailWork());
                Log.d(TAG, "VC_FIRST_NAME::" + vc_new.getFirstName());
                Log.d(TAG, "VC_JID::" + vc_new.getJabberId());
                Log.d(TAG, "VC_IS_UPDATED::" + l);

            } catch (Exception e) {

                e.printStackTrace();
            }

            Log.d("Vcard", "VCard Loaded For::" + vc_new.toXML());
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            Intent intent = new Intent("Profile_Update");
            intent.putExtra("jid", jid);
            sendBroadcast(intent);
            super.onPostExecute(result);
        }
    }

    /**
     * Answers a subscription request from the jid in params[0] by sending subscribed, then adds
     * the jid to the roster with its own address as name and shares the roster with it.
     */
    public class Async_Subscribe_contact extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                Presence accept = new Presence(Presence.Type.subscribed);
                accept.setTo(params[0]);
                connection.sendPacket(accept);
                roster = Roster.getInstanceFor(connection);
                roster.setSubscriptionMode(Roster.SubscriptionMode.accept_all);
                roster.createEntry(params[0], params[0], null);
                RosterExchangeManager rem = new RosterExchangeManager(connection);
                rem.send(roster, params[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);
        }
    }



    /**
     * Runs once per service instance, before the first onStartCommand; it only registers the
     * broadcast receiver and the contacts observer, both of which onDestroy removes.
     */
    @Override
    public void onCreate() {

        super.onCreate();

        // The three actions are told apart inside network_broadcast.onReceive.
        IntentFilter netowrk_filter = new IntentFilter();
        netowrk_filter.addAction("network_status");
        netowrk_filter.addAction("backup");
        netowrk_filter.addAction("sec");
        // Only senders holding the app's own signature permission (the app itself, its alarms) reach it
        registerReceiver(network_broadcast, netowrk_filter, getPackageName() + ".permission.SERVICE_BROADCAST", null);
        // A Handler created here is tied to the main looper, so onChange runs on the main thread.
        content_observer = new Nifty_Content_Observer(new Handler(), NiftyService.this);
        // notifyForDescendants true also reports changes to single phone rows below the URI.
        getContentResolver().registerContentObserver( ContactsContract.CommonDataKinds.Phone.CONTENT_URI,true, content_observer);
    }

    /**
     * Handles network status changes, backup requests and secret message removal.
     */
    BroadcastReceiver network_broadcast = new BroadcastReceiver() {
        DatabaseHelper dbAdapter;

        @Override
        public void onReceive(Context context, Intent intent) {

            dbAdapter = NiftyApplication.getDatabaseAdapter();
            Bundle bundle = intent.getExtras();

            Log.e(TAG, "Is Internet Available::"
                    + bundle.getBoolean("is_available")
                    + " ::"
                    + NiftyApplication.getIsNetAvailable()
                    + "::"
                    + NiftyApplication.getsharedpreferences().getBoolean(
                    Constants.NETWORK_STATUS + "ANY_TIME", false));
            // network_status starts a connection thread directly, without the create gate, but
            // only when the network is back and no connection listener has fired since the last
            // attempt began; once Smack has seen a connection, ReconnectionManager handles
            // recovery instead.
            if (intent.getAction().equals("network_status")) {
                if (bundle.getBoolean("is_available")) {
                    if (!NiftyApplication
                            .getsharedpreferences()
                            .getBoolean(
                                    Constants.NETWORK_STATUS + "ANY_TIME",
                                    false)) {
                        Log.d(TAG, "connect(); called");
                        refresh = new Thread(
                                AsyncConnection,
                                "connection thread");
                        refresh.start();
                    }
                }

            } else if (intent.getAction().equals("backup")) {
                // Saves the database copy through encry_decry first, then runs the full
                // phone-contact sync on a worker thread.
                encry_decry database_backup_obj=new encry_decry(context);
                database_backup_obj.saveFile();
                new NiftyService.MyAsyncTask_Test().execute();

            }
            else if (intent.getAction().equals("sec")) {

                System.out.println("message_id::"+bundle.getString("message_id")+" jid::"+bundle.getString("jid"));
                String message_id = bundle.getString("message_id");
                String jid = bundle.getString("jid");


                dbAdapter= NiftyApplication.getDatabaseAdapter();
                MessageGetSet msg=dbAdapter.getMessages_by_key_id(message_id);
                if (msg == null) return; // the daily alarm names no message; a deleted one is gone already
                // The row is deleted first; its media file is removed afterwards using the name
                // read before deletion.
                dbAdapter.setDeleteMessages_by_msgid(message_id);

                try{
            	    // Media types 1, 2, 3 and 6 map to the local image, video, audio and files
            	    // directories; file errors are ignored.
            	    if (msg.getMedia_wa_type().equals("1")){
            	    	File file = new File(Constants.local_image_dir +msg.getMedia_name());
            		        if (file.exists ()) file.delete ();
            	              }
            	    else if(msg.getMedia_wa_type().equals("2")){
            	    	File file = new File(Constants.local_video_dir +msg.getMedia_name());
            		        if (file.exists ()) file.delete ();
            	              }
            	     else  if(msg.getMedia_wa_type().equals("3")){

            	    	File file = new File(Constants.local_audio_dir +msg.getMedia_name());
            		        if (file.exists ()) file.delete ();
         	              }
            	     else if(msg.getMedia_wa_type().equals("6")){

           	    	File file = new File(Constants.local_files_dir +msg.getMedia_name());
           		        if (file.exists ()) file.delete ();
        	              }

                }catch(Exception ex){}

                // The chat list row for jid with flag 0 is updated to the newest remaining
                // message, or created when missing, so the list no longer points at the deleted
                // message.
                int msg_id=dbAdapter.getLastMsgid_chat(jid,0);
                if(dbAdapter.isExistinChatList_chat(jid,0))
                {

                    dbAdapter.setUpdateChat_lits_chat(jid, msg_id,0);
                }
	            else{
	    				dbAdapter.setInsertChat_list_chat(jid,msg_id,0);
                }



                // Broadcast through the application context so open chat screens for jid reload.
                Intent chat_broadcast = new Intent("chat");
                chat_broadcast.putExtra("jid", "" + jid);
                context.getApplicationContext().sendBroadcast(chat_broadcast);


            	}

        }
    };

    /**
     * Reacts to edits of the phone's contacts by starting Contact_Re_Sync_Service, unless
     * IS_RE_SYNC is true or no pin is stored yet. The constructor also sets the static sp and the
     * service's country_code from the app preference file.
     */
    public class Nifty_Content_Observer extends ContentObserver{

        ContentResolver cr ;
        Context context;
        DatabaseHelper dbAdapter;
        ArrayList<String> user_rosters = new ArrayList<String>();
        VCard vc = new VCard();
        public Nifty_Content_Observer(Handler handler, Context c) {
            super(handler);
            context=c;
            cr =  context.getContentResolver();
            dbAdapter=NiftyApplication.getDatabaseAdapter();
            sp = getSharedPreferences(
                    NiftyApplication.getPereference_label(), MODE_PRIVATE);
            country_code = sp.getString(Constants.COUNTRY_CODE_LABEL,"");
        }

        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        /**
         * Only the two-argument form is overridden; the system calls it from API 16 on, while
         * older releases call onChange(boolean) only.
         */
        @Override
        public void onChange(boolean selfChange, Uri uri) {

            Log.d("Is Self change::","Is SelfChange::"+selfChange);
            if(!selfChange){
                // IS_RE_SYNC is created as false on first use, so the check below treats a missing
                // key the same as false.
                if(!NiftyApplication.getsharedpreferences().contains("IS_RE_SYNC")){
                NiftyApplication.getsharedpreferences_Editor().putBoolean("IS_RE_SYNC",false).commit();
                }
                if(!NiftyApplication.getsharedpreferences().getBoolean("IS_RE_SYNC", false)){
                    // The pin key in sp gates the resync; without it no service starts.
                    if(sp.contains("pin")){
                        Intent intent_res = new Intent(NiftyService.this , Contact_Re_Sync_Service.class);
                        startService(intent_res);
                    }
                }
                Log.d(TAG, "ContentObserver");
            }

        }
    }

    // Schedules the daily "sec" broadcast at 04:00
    public void setAlarm(){
        Log.d("Service","Alarm set............");
        // The calendar starts from now and only hour, minute and second are set, so after 04:00
        // the first trigger time lies in the past; AlarmManager then fires it right away and
        // repeats every INTERVAL_DAY.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 04);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent("sec");
        intent.putExtra("ID", 0);

        // Request code 0 and flags 0 return the same PendingIntent on every call, so setRepeating
        // replaces the previous alarm instead of adding one.
        PendingIntent pi = PendingIntent.getBroadcast(this, 0, intent, 0);

        am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pi);
    }
    /**
     * Undoes onCreate and ends the session; reconnection is disabled first so Smack does not bring
     * the connection back after the service is gone.
     */
    @Override
    public void onDestroy() {
        Log.d("NiftyService", "Service stoppped...");
        unregisterReceiver(network_broadcast);
        if (connection != null) { // a new start connects again
            ReconnectionManager.getInstanceFor(connection).disableAutomaticReconnection();
            connection.disconnect();
        }
        if (content_observer != null) {
            getContentResolver().unregisterContentObserver(content_observer);
        }
        super.onDestroy();
    }
    /**
     * Looks a phone number up through PhoneLookup and returns the contact _ID of the last matching
     * row, or an empty string when nothing matches or the query returns no cursor.
     * AsyncAdd_Contact uses the empty result to fall back to a time-based id.
     */
    public String getRow_id(String phoneNumber) {
        String row_id = "";
        ContentResolver cr = getContentResolver();
        Uri uri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(phoneNumber));
        String[] projection = new String[] {
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts._ID };
        Cursor cursor = cr.query(uri, projection, null, null, null);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                String contactName = cursor
                        .getString(cursor
                                .getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
                 row_id = cursor
                        .getString(cursor
                                .getColumnIndexOrThrow(ContactsContract.Contacts._ID));
                Log.d("Service","contactMatch name: " + contactName);
                Log.d("Service","contactMatch id: " + row_id);
            }
            cursor.close();
            return row_id;
        } else {
            return row_id;
        }

    }

    /**
     * Lets in-process clients bound through onBind reach this instance and its getters; it offers
     * no interface across processes.
     */
    public class LocalBinder extends Binder {
        public NiftyService getService() {
            return NiftyService.this;
        }
    }

}
