/*
 * Shows a group chat's stored type and topic, and lets the user edit the topic in a dialog.
 * onCreate reads the room jid from the intent extras and the group's settings from shared
 * preferences. onResume binds the service, and its connection callback builds and joins the
 * MultiUserChat that the edit button needs. When OK is pressed, setStatus writes a JSON
 * description into the room configuration form and sends the topic as a groupchat message. Only
 * then does it update the text view and the stored question.
 */
package com.mirovo.ui;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirovo.application.NiftyApplication;
import com.mirovo.application.SherlockBaseActivity;
import com.mirovo.database.DatabaseHelper;
import com.mirovo.getset.Chat_list_GetSet;
import com.mirovo.service.NiftyService;
import com.mirovo.util.AlertUtils;
import com.mirovo.util.Constants;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.xdata.Form;
import org.json.JSONObject;

public class ADV_Group_Info extends SherlockBaseActivity{
	TextView txt_group_type,txt_group_topic;
	ImageButton btn_edit_topic;
	Button btn_add_option,btn_update;
	MultiUserChat muc;
	LinearLayout ll_option;
	/**
	 * These are read once in onCreate; only the stored question is written back, after a
	 * successful topic edit.
	 */
	String group_type=null,group_question=null,group_options=null,group_admin=null;
	SharedPreferences sp;
	SharedPreferences.Editor editor;
	NiftyService mBoundService;
	public AbstractXMPPConnection connection;
	DatabaseHelper dbAdapter;
	/**
	 * doBindService sets this and doUnbindService clears it, so unbinding happens only after a
	 * bind.
	 */
	Boolean isBound;
    public Resources res;
	/**
	 * The room jid comes from the "jid" extra and prefixes every preference key; without the extra
	 * it stays null, and the keys start with "null".
	 */
	String jid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.adv_group_info);

		txt_group_type	=	(TextView) findViewById(R.id.txt_group_type);
		txt_group_topic	=	(TextView) findViewById(R.id.txt_group_topic);
		btn_edit_topic	=	(ImageButton) findViewById(R.id.btn_edit_topic);
		btn_add_option	=	(Button) findViewById(R.id.btn_add_options);
		btn_update		=	(Button) findViewById(R.id.btn_update);
		ll_option		=	(LinearLayout) findViewById(R.id.ll_options);
		res  			= 	getResources();
		
		 Bundle extras = getIntent().getExtras();
		    if(extras !=null){     
			   jid = extras.getString("jid");
		    }
		dbAdapter =	NiftyApplication.getDatabaseAdapter();
		
		// The list position is the stored type code, so a stored "3" shows "Like/DisLike group"
		// and the default "0" shows the placeholder.
		List<String> group_type_list = new ArrayList<String>();
		group_type_list.add("Select group type");
		group_type_list.add("Broadcast group");
		group_type_list.add("Yes/No group");
		group_type_list.add("Like/DisLike group");
		group_type_list.add("Custome option group");
		
		sp		= getSharedPreferences(NiftyApplication.getPereference_label(), MODE_PRIVATE);
		editor	= sp.edit();
		
		// Keys are the room jid plus a suffix, so each group keeps its own type, question, options
		// and admin. A group with no stored type shows the list's placeholder, position 0.
		group_type		= sp.getString(jid+"_group_type", "0"); 
		group_question	= sp.getString(jid+"_group_question", "none"); 
		group_admin		= sp.getString(jid+"_admin", "none"); 
		// Stored only for the option types "4" and "5"; null leaves the key out of a topic edit.
		group_options	= sp.getString(jid+"_group_question_options", null);
		
		txt_group_topic.setText(group_question);
		txt_group_type.setText(group_type_list.get(Integer.parseInt(group_type)));
		
		// Only type "5" shows the option list and the add-option button; every other type hides
		// both.
		if(group_type.equals("5")){
			ll_option.setVisibility(View.VISIBLE);
			btn_add_option.setVisibility(View.VISIBLE);
		}
		else{
			ll_option.setVisibility(View.GONE);
			btn_add_option.setVisibility(View.GONE);
		}
		
		btn_edit_topic.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// A toast is shown instead of the dialog while no network is available or the
				// service is not bound yet (no muc to join).
				if(NiftyApplication.getIsNetAvailable() && muc != null){
					setStatus();
				}
				else{
					new AlertUtils().Toast_call(ADV_Group_Info.this,getResources().getString(R.string.no_internet_connection));
				}
				
			}
		});
	}

	public void setStatus(){
			// Both objects are final so the OK listener can fill them, with json_tags nested under
			// main_job's "data" key.
			final JSONObject main_job = new JSONObject();
			final JSONObject json_tags = new JSONObject();
			
			try {
					// This joins with the user id plus the host as nickname; a failed join is only
					// logged and the dialog still opens.
					muc.join(NiftyApplication.getUserID()+""+NiftyApplication.getHost());
				} catch (XMPPException e1) {
				e1.printStackTrace();
			} catch (SmackException.NoResponseException e) {
				e.printStackTrace();
			} catch (SmackException.NotConnectedException e) {
				e.printStackTrace();
			} 
			// Set the Alert Dialog Message
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			
			alert.setTitle("Topic");
			
			// Set an EditText view to get user input 
			final EditText input = new EditText(this);

			// The current topic is prefilled and selected on focus, so typing replaces it.
			input.setText(txt_group_topic.getText());
			input.setSelectAllOnFocus(true);
			alert.setView(input);
			
			alert.setPositiveButton(getResources().getString(R.string.Ok),
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog,int whichButton)
						{
							String value = input.getText().toString();
							try{
								// store the new topic in the room description and announce it to the group
								Chat_list_GetSet 	chat_list 	=	dbAdapter.getChat_List(jid);
								// The editing user is recorded as admin, whatever the stored
								// group_admin holds; the type and the options are passed on
								// unchanged.
								json_tags.put(Constants.GROUP_ADMIN, NiftyApplication.getUserID()+""+NiftyApplication.getHost()); 
								json_tags.put(Constants.GROUP_TYPE, ""+group_type);
								json_tags.put(Constants.GROUP_TOPIC, ""+value);
								json_tags.put(Constants.TOPIC_OPTION, group_options);
								// The timestamp comes from the local chat-list row for this jid.
								json_tags.put(Constants.TIMESTAMP, chat_list.getTimestamp()+"");
								main_job.put("data", json_tags);
								
								// The room's configuration form is fetched, answered with the
								// whole JSON text as the room description, and submitted.
								Form submitForm = muc.getConfigurationForm().createAnswerForm();
								submitForm.setAnswer("muc#roomconfig_roomdesc", main_job.toString());
								muc.sendConfigurationForm(submitForm);
								
								
								// The topic is announced to the room as a groupchat message whose
								// body is the new topic and which carries the property "ID" with
								// the value 7.
								final Message msg	=	new Message(jid, Message.Type.groupchat);
								JivePropertiesManager.addProperty(msg, "ID", 7);  
								msg.setBody(value);
								muc.sendMessage(msg);
								// The view and preferences change only after the configuration and
								// message are sent; any exception skips both and shows a toast.
								txt_group_topic.setText(value);
								editor.putString(jid+"_group_question", value);
								editor.commit();
							}catch(Exception e){
								e.printStackTrace();
								new AlertUtils().Toast_call(ADV_Group_Info.this,getResources().getString(R.string.no_internet_connection));
							}
						}
					});

					// Cancel only closes the dialog; nothing is sent or stored.
					alert.setNegativeButton(getResources().getString(R.string.cancel),
							new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog,int whichButton)
						{
						}
					});

					alert.show();
	}
	private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
        	// Called when the connection with the service has been
            // established; the binder is cast to the local service class.
        	mBoundService 	= ((NiftyService.LocalBinder)service).getService();
        	connection		= mBoundService.getConnection();
        	// muc can only be built here, because the XMPP connection comes from the bound
        	// service.
        	muc				= MultiUserChatManager.getInstanceFor(connection).getMultiUserChat(jid);
			try {
					// Join failures are only logged; setStatus joins again before each edit.
					muc.join(NiftyApplication.getUserID()+""+NiftyApplication.getHost());
			} catch (Exception e) {
				e.printStackTrace();
			}  
        }

        public void onServiceDisconnected(ComponentName className) {
            // Called when the connection with the service has been
            // unexpectedly lost.
        	mBoundService = null;
        }
    };
	 @Override
	 protected void onPause() {
		 // Unbinding here pairs with the bind in onResume, so the service stays bound only while
		 // the activity is in the foreground.
		 doUnbindService();
		 super.onPause();
	 }
	 @Override
	 protected void onResume() {
		 doBindService();
		 super.onResume();
	 }

	 void doBindService() {
		 bindService(new Intent(this,NiftyService.class), mConnection,Context.BIND_AUTO_CREATE);
		 this.isBound = true;
	 }
	 void doUnbindService() {
		 // The flag stops an unbind without a matching bind, which unbindService rejects with an
		 // exception.
		 if (this.isBound) {
			 unbindService(mConnection);
			 this.isBound = false;
		 }
	}
	    
}
