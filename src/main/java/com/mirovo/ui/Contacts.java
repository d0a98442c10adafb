/*
 * Shows the device's stored contacts in a searchable list and syncs them against an XMPP server.
 * onCreateView loads the rows from the database helper, and the search box re-queries it on every
 * keystroke. The refresh menu item starts a background task that walks the phone book, normalises
 * each number and looks it up through the server's user-search service. Found users get their
 * vCard stored, a subscription and a roster entry, and unknown numbers are stored as invite-only
 * rows. A broadcast receiver and the task's completion both reload the list. The bound service
 * supplies the shared connection the sync depends on.
 */
package com.mirovo.ui;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mirovo.application.NiftyApplication;
import com.mirovo.database.DatabaseHelper;
import com.mirovo.getset.contactsGetSet;
import com.mirovo.service.NiftyService;
import com.mirovo.util.AvatarManager;
import com.mirovo.util.Constants;
import com.mirovo.util.Log;
import com.mirovo.util.Utils;
import com.taig.pmc.PopupMenuCompat;

import java.util.ArrayList;
import java.util.Iterator;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smackx.search.ReportedData;
import org.jivesoftware.smackx.search.UserSearchManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jivesoftware.smackx.xdata.Form;
import org.jivesoftware.smackx.xroster.RosterExchangeManager;

public class Contacts extends Fragment
{
	 /**
	  * Replaced with a new adapter on each search change; the sync and the receiver attach their
	  * own local adapters instead.
	  */
	 UserListAdapter adapter;
	 public static String TAG=Contacts.class.getSimpleName();
	 ContentResolver cr;
	 ListView lstview;
	 DatabaseHelper dbAdapter;
	 ArrayList<contactsGetSet> users;
	 private MenuItem menuItem;
	 /**
	  * One VCard shared by every loop pass of the sync; each load overwrites the fields read from
	  * the previous contact.
	  */
	 VCard vc=new VCard();
	 /**
	  * Static and set only when the service binds, so every fragment instance shares it; the sync
	  * needs it to be non-null before it searches.
	  */
	 public static AbstractXMPPConnection connection;
	 /**
	  * Counts phone rows read by the sync; it is never reset, so it keeps adding up across
	  * repeated syncs.
	  */
	 int no=0;
	 Thread refresh;
	 Handler h;
	 NiftyService mBoundService;
	 Boolean isBound;
	 SharedPreferences sp;
	 SharedPreferences.Editor ed;
	 ActionMode mMode;
	 /**
	  * Hands over the service's connection as soon as binding completes; a disconnect clears only
	  * the service reference, not the connection.
	  */
	 private ServiceConnection mConnection = new ServiceConnection() 
	 {
	     public void onServiceConnected(ComponentName className, IBinder service)
	     {
	         mBoundService = ((NiftyService.LocalBinder) service).getService();
	         connection = mBoundService.getConnection();
	     }
	     public void onServiceDisconnected(ComponentName className) 
	     {
	         mBoundService = null;
	     }
	 };
	 
	 public Contacts()
	 {
		 
	 }
	 
	 @Override
	 public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	 {
	 	// The layout is inflated first because the ListView and every listener below hang off it.
	 	View v=inflater.inflate(R.layout.all_contacts, container, false);
		setHasOptionsMenu(true);
		
				lstview=(ListView)v.findViewById(R.id.list_experience);
		       	
				// The first list shown is the full stored contact list, loaded on the UI thread.
				dbAdapter=NiftyApplication.getDatabaseAdapter();
		       	users=dbAdapter.getAllContacts();
		        adapter=new UserListAdapter(Contacts.this.getActivity(), R.layout.contactlistitem, users);
		        lstview.setAdapter(adapter);
		       	
		       	cr=getActivity().getContentResolver();
		       	
		       	// sp is set here because onCreateOptionsMenu and the receiver both read the sync
		       	// status flag from it.
		       	sp=getActivity().getSharedPreferences(NiftyApplication.getPereference_label(), Context.MODE_PRIVATE);
		       	ed=sp.edit();
		       	lstview.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		       	{
					@Override
					public void onItemClick(AdapterView<?> parent, View view,int position, long id)
					{
						// Looks up the tapped row in users, so users must be the same list the
						// current adapter shows; a search replaces both together.
						if(users.get(position).getIs_mirovo_user()==1)
						{
							// The chat screen gets the jid, name and avatar bytes of the tapped
							// contact, and is opened as a normal chat owned by this user.
							Intent i=new Intent(Contacts.this.getActivity(), Chat.class);
					        
					        i.putExtra("jid", users.get(position).getJid());
					        
					        i.putExtra("name", users.get(position).getDisplay_name());
					        
					        i.putExtra("avatar", users.get(position).getPhoto_ts());
					        
					        i.putExtra("IS_SECRET_CHAT", false);
					        
					        i.putExtra("is_owner", "1");
					        
					        //start activity
					        
					        startActivity(i);
							
					        // The host activity is closed after the chat starts, so back from the
					        // chat does not return here.
					        Contacts.this.getActivity().finish();
						}
						else
						{
							// Contacts not flagged as users get a plain-text share chooser with
							// the invitation text; "sms_body" covers messaging apps that read that
							// extra.
							Intent mailer = new Intent(Intent.ACTION_SEND);
							mailer.setType("text/plain");
							mailer.putExtra(Intent.EXTRA_EMAIL,"");
							mailer.putExtra(Intent.EXTRA_SUBJECT, "MiroVo");
							mailer.putExtra(Intent.EXTRA_TEXT,Html.fromHtml(getResources().getString(R.string.i_just_download)));
							mailer.putExtra("sms_body",getResources().getString(R.string.checkout_mirovo));
							startActivity(Intent.createChooser(mailer, "Send email..."));
							
						}
						
					}
				});
		        return v;
	    	
	 }
	
	
	 /**
	  * Called from onStart; BIND_AUTO_CREATE starts the service if needed, and isBound is set at
	  * once, before the connection callback arrives.
	  */
	 void doBindService()
	 {
		 
	     getActivity().bindService(new Intent(getActivity(), NiftyService.class), mConnection, Context.BIND_AUTO_CREATE);
	     isBound = true;
	     
	 }
	 
	 /**
	  * Unbinds only if a bind was requested, so repeated calls do nothing.
	  */
	 void doUnbindService()
	 {
	     if (isBound) 
	     {
	        getActivity().unbindService(mConnection);
	        isBound = false;
	     }
	 }
	 
	@Override
	public void onCreateOptionsMenu(Menu menu,MenuInflater inflater)
	{
		// The inflated menu must contain menu_search and menu_refresh_contacts, because both are
		// looked up by id below.
		inflater.inflate(R.menu.add_new_menu, menu);
		
		SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchItem = menu.findItem(R.id.menu_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setQueryHint(getResources().getString(R.string.search_contacts));
        searchView.setIconified(true);
        // Reaches the SearchView's inner text field by its support-library id to turn the hint and
        // text white.
        AutoCompleteTextView searchText = (AutoCompleteTextView) searchView.findViewById(R.id.search_src_text);
        searchText.setHintTextColor(getResources().getColor(android.R.color.white));
        searchText.setTextColor(getResources().getColor(android.R.color.white));

		
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() 
		{
		    public boolean onQueryTextSubmit(String query)
		    {
		        return false;
		    }
		    public boolean onQueryTextChange(String newText) 
		    {
		    	// An empty query restores the full list; any other text goes to the database
		    	// helper's filtered query, e.g. typing "an" loads only the matches for "an".
		    	int len = newText.length();

				if (len==0) 
				{
				users = dbAdapter.getAllContacts();
				}
				else 
				{
				users = dbAdapter.getAllContacts_Fileter(newText);
				}
				
				Log.d("Fe", "List Length::"+users.size());
		
				// Each change builds a fresh adapter over the new list and swaps it in, which also
				// keeps the click listener's users in step.
				adapter = new UserListAdapter(getActivity(),R.layout.contactlistitem, users);

					lstview.setAdapter(adapter);

				adapter.notifyDataSetChanged();
				
				// Returning false leaves the SearchView's default handling in place.
				return false;
		    }
		});
		
		// A false sync flag means a sync is still running, so the spinner is shown again when the
		// menu is rebuilt; the default true shows no spinner if the flag was never written.
		if(!sp.getBoolean(Constants.CONTACT_GROUP_SYNC_STATUS, true))
	        
        {
        	// kept in menuItem, which the end of the sync ("Profile_Update") clears
        	menuItem = menu.findItem(R.id.menu_refresh_contacts);
            MenuItemCompat.setActionView(menuItem, R.layout.progressbar);
            MenuItemCompat.expandActionView(menuItem);
        	
        }
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result;
		// After home, break skips the default, so result stays true.
		switch (item.getItemId())
		{
	        case android.R.id.home:
	        
	            NavUtils.navigateUpFromSameTask(getActivity());
	            result=true;
	            break;
	            
	        case R.id.menu_refresh_contacts:
	        	
	        	// Stored so onPostExecute and the receiver can collapse this item's spinner later.
	        	menuItem=item;
	        	
	        	MenuItemCompat.setActionView(menuItem, R.layout.progressbar);
	            MenuItemCompat.expandActionView(menuItem);

	        	// The sync runs once per tap; each tap starts a new task.
	        	MyAsyncTask_Test task=new MyAsyncTask_Test();
		        task.execute();
	            // falls through to the default handling
	            
	        default:
	            result=super.onOptionsItemSelected(item);

		}
		return result;
	}
	
	/**
	 * Runs the contact sync off the UI thread; doInBackground does all network and database work,
	 * and onPostExecute refreshes the list.
	 */
	private class MyAsyncTask_Test extends AsyncTask<String, String, String>
	{ 
		 int row_contact_id;
		
		 /**
		  * Read once when the task is created and put in front of numbers without an international
		  * prefix; an empty default leaves them unchanged.
		  */
		 String country_code=NiftyApplication.sp.getString(Constants.COUNTRY_CODE_LABEL, "");
		 
		 @Override
		    protected void onPreExecute() 
		 {
		        super.onPreExecute();
		 }
		
		 /**
		  * Filled in only when a user is found and reused for later found users.
		  */
		 org.jivesoftware.smack.roster.Roster roster;
		       
		 @Override
		    protected String doInBackground(String... param)
		 {
		 	Log.d("sync", "Method called....");
		 	
		 	Boolean is_UserEXist= false;
		 		        
		 	// Reads every phone row of every contact, so a contact with two numbers is processed
		 	// twice.
		 	Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,null, null, null, null);		 		
		 	
		 	while (phones.moveToNext())
		 	{
		 		no++;
		 		
				String name=phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
				
				String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

				row_contact_id = phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID));
				
				// Removes everything but letters, digits and '+', e.g. "+1 (555) 010-2000" becomes
				// "+15550102000".
				phoneNumber=phoneNumber.replaceAll("[^a-zA-Z0-9+]+", "");
				
				Log.d(TAG, "Mobile No Before::"+phoneNumber);
				
				// bring the number into international form without a leading "00" or "+"
				if(!Utils.check_prefix(phoneNumber, "00", 2) && !Utils.check_prefix(phoneNumber,"+", 1))
				{
					// When check_prefix matches a single leading "0", it is replaced by the
					// country code; e.g. with code "44", "07700" becomes "447700".
					if(Utils.check_prefix(phoneNumber, "0", 1))
					{
						phoneNumber=country_code+ phoneNumber.substring(1, phoneNumber.length());
					}
					else
					{
						phoneNumber=country_code+ phoneNumber;
					}
				}
				else
				{
					// The "00" test is repeated to pick how many characters to drop: two for "00",
					// otherwise one for "+".
					if(Utils.check_prefix(phoneNumber, "00", 2))
						phoneNumber="" + phoneNumber.substring(2, phoneNumber.length());
					else
						phoneNumber="" + phoneNumber.substring(1, phoneNumber.length());
				}
					Log.d(TAG, "Mobile No After::"+phoneNumber);
				
				Log.e("Contact List", "Jid::"+phoneNumber+NiftyApplication.getHost());

		 		// Numbers already stored as users are skipped, so only new or non-user numbers
		 		// cost a server search.
		 		if(!dbAdapter.isMiroVoUser(phoneNumber+NiftyApplication.getHost()))
		 		{
		 			try 
			 		{
						   // Any exception in the search, the vCard load or the roster work is
						   // caught below for this number only; the loop goes on to the next phone
						   // row.
						   UserSearchManager search = new UserSearchManager(connection);
						   
				           Form searchForm;
						
						// The search form is fetched from the service address made of "vjud." plus
						// the server's service name, and the same address takes the answer.
						searchForm = search.getSearchForm("vjud."+connection.getServiceName());
					
						Form answerForm = searchForm.createAnswerForm();
						
						answerForm.setAnswer("user", phoneNumber);
				        
						Log.d("Contact Sync", "User Searched.."+phoneNumber+NiftyApplication.getHost());
						
				        ReportedData data = search.getSearchResults(answerForm,"vjud."+connection.getServiceName());
				        
				        Log.d("Contact Sync", "Result..");
				        
				        String jid = "";
				        // Takes the jid of the last row that has one; is_UserEXist becomes true
				        // when any row had a jid value.
				        if (data.getRows() != null) 
				        {
				            for (ReportedData.Row row : data.getRows())
				            {
				                Iterator iterator = row.getValues("jid").iterator();
				                // only the first jid of each row is taken
				                if (iterator.hasNext()) 
				                {
				                    jid = iterator.next().toString();
				                    is_UserEXist=true;
				                }
				            }
				           
				        }
				        
				        Log.d("Is User Exist",phoneNumber+"::"+is_UserEXist);
				        	
				        if(is_UserEXist)
				        {
				        	// Reset at once so the next number starts as not found.
				        	is_UserEXist=false;
				        	
				        	Log.d("Vcard", "Vcard Called..."+phoneNumber);
				        	
				       		// The vCard is loaded for the normalised number plus the host suffix,
				       		// not for the jid the search returned.
				       		vc.load(connection, phoneNumber+NiftyApplication.getHost());
				       		
				       		contactsGetSet contects=new contactsGetSet();
				       		
				       		contects.setDisplay_name(name);
				       		contects.setIs_mirovo_user(1);
				       		// The stored jid comes from the loaded vCard, while the presence and
				       		// roster calls below use the jid from the search result.
				       		contects.setJid(vc.getJabberId());
				       		contects.setNumber(phoneNumber);
				       		contects.setPhone_label("");
				       		contects.setRaw_contact_id(row_contact_id+"");
				       		contects.setPhone_type("");
				       		contects.setUnseen_msg_count(0);
				       		contects.setPhoto_ts(vc.getAvatar());
				       		 
				       		try 
				       		{
				       			// A non-empty SORT-STRING vCard field becomes the status;
				       			// otherwise the default status string is used.
				       			if((vc.getField("SORT-STRING")!=null)&&(!vc.getField("SORT-STRING").equals("")))
					       		{
					       			contects.setStatus(vc.getField("SORT-STRING"));
					       		}
					       		else
					       		{
					       			contects.setStatus(getResources().getString(R.string.hey_im_usning_niftycha));
					       		}
							} catch (Exception e) 
				       		{
								e.printStackTrace();
							}
				       		
				       		// LASTSEENENABLE must be an integer string; a parse failure is caught
				       		// by the outer catch and skips the database update for this contact.
				       		if(vc.getField("LASTSEENENABLE")!=null)
				       			contects.setIsLastSeenEnable(Integer.parseInt(vc.getField("LASTSEENENABLE")));
				       		
				       		AvatarManager manager=new AvatarManager();
				        		
				       		// Replaces the raw avatar set above with what saveBitemap returns for
				       		// the same bytes.
				       		contects.setPhoto_ts(manager.saveBitemap(vc.getAvatar()));
				       		
					       	dbAdapter.setUpdate_Contact_List(contects);
					       	
					       	Log.d("Contact_sync", "Vcard User Exist::"+vc.getJabberId());
					       	
					       // Sends a subscribed presence to the found jid, approving its
					       // subscription to this user.
					       Presence presencePacket = new Presence(Presence.Type.subscribed);
						   presencePacket.setTo(jid);
					        connection.sendPacket(presencePacket);
						   
						   // accept_all makes the roster approve incoming subscription requests,
						   // and the found jid is added with itself as the entry name and no
						   // group.
						   roster = Roster.getInstanceFor(connection);
						   roster.setSubscriptionMode(Roster.SubscriptionMode.accept_all);
				       	 roster.createEntry(jid,jid , null);
				       	RosterExchangeManager rem = new RosterExchangeManager(connection);
				    	// Sends the whole current roster to the contact's vCard jid as a roster
				    	// exchange.
				    	rem.send(roster, vc.getJabberId());
					       	
				        }
				        else
				        {
				        	// Numbers with no server match are inserted only once; a second sync
				        	// finds the jid and skips them.
				        	if(!dbAdapter.isjidExist(phoneNumber+NiftyApplication.getHost()))
				        	{
				        		contactsGetSet contects=new contactsGetSet();
					       		
					       		contects.setDisplay_name(name);
					       		contects.setIs_mirovo_user(0);
					       		// The invite-only row's jid is built locally from the number and
					       		// host suffix.
					       		contects.setJid(phoneNumber+NiftyApplication.getHost());
					       		contects.setNumber(phoneNumber);
					       		contects.setPhone_label("");
					       		contects.setRaw_contact_id(row_contact_id+"");
					       		contects.setPhone_type("");
					       		contects.setUnseen_msg_count(0);
					       		
					       		dbAdapter.insertContacts(contects);
					       		
					       		Log.d("Contact_sync", "User Not Exist::"+phoneNumber);
				       			
				        	}
				        	
				       		      			
				       	}
			        } catch (Exception e) 
			 		{
			        	e.printStackTrace();
			 		}
		 		}
		 		
		 	}
		      	// Closed only after the loop finishes.
		      	phones.close();
		      	return null; 
		 	}
			 @Override
			    protected void onPostExecute(String result) 
			 {
			        
				 try
			        {
			        	 // Removes the spinner from the item stored when the refresh was tapped or
			        	 // the menu was rebuilt.
			        	 MenuItemCompat.collapseActionView(menuItem);
				         MenuItemCompat.setActionView(menuItem,null);
				        
			        	 // The old list is cleared before the reload, and the list view is then
			        	 // given a fresh adapter over the reloaded rows.
			        	 users.clear();
			        	 
						 // Reloads with getContacts, which is a different query from the
						 // getAllContacts used at startup and for an empty search.
						 users = dbAdapter.getContacts();
						
						 
						UserListAdapter adapter = new UserListAdapter(Contacts.this.getActivity(),R.layout.contactlistitem, users);

						lstview.setAdapter(adapter);

						adapter.notifyDataSetChanged();
			        }
				 catch (Exception e)
				 {
				}
					
			        super.onPostExecute(result);
			    }
		  }
	
	/**
	 * Refreshes the list when other parts of the app report contact changes; it only receives
	 * while the fragment is resumed.
	 */
	BroadcastReceiver lastseen_event = new BroadcastReceiver() 
	{
  	  	@Override
	    public void onReceive(Context context, Intent intent) 
	    {
  	  	
	      // Both actions lead to the same reload with getContacts and a fresh adapter.
	      if (intent.getAction().equals("Profile_Update") ||intent.getAction().equals("Not_Nifty_Contact"))
	      {
	    	  users=dbAdapter.getContacts();
		      UserListAdapter adapter=new UserListAdapter(getActivity(), R.layout.contactlistitem, users);
		      lstview.setAdapter(adapter);
		      try
				{
				      // The spinner is cleared only once the sync status flag reads true; the
				      // catch covers a menuItem that was never set.
				      if(sp.getBoolean(Constants.CONTACT_GROUP_SYNC_STATUS, false))
				      {
				    	MenuItemCompat.collapseActionView(menuItem);
				        MenuItemCompat.setActionView(menuItem,null);
				      }
				}
				catch (Exception e)
				{
				}
	      }
	    }
  	  };
  	  
	
	 @Override
	 public void onPause() 
	 {
		 // Unregistering in onPause matches registering in onResume, so the receiver is never
		 // registered twice or left registered while paused.
		 getActivity().unregisterReceiver(lastseen_event);
	 	super.onPause();
	 }
	 
	 @Override
	 public void onResume() 
	 {
		 IntentFilter filter=new IntentFilter();
	     filter.addAction("Profile_Update");
	     filter.addAction("Not_Nifty_Contact");
	     // Registered with the hosting activity's context, so the events arrive only while the
	     // fragment is resumed.
	     getActivity().registerReceiver(lastseen_event, filter);
	 	super.onResume();
	 }
	 
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
	    // The unbind is paired with the bind done in onStart.
	    doUnbindService();
	}
	
	@Override
	public void onStart() 
	{
	    // Binding here makes the connection available before any refresh can be tapped, once the
	    // callback has delivered it.
	    doBindService();
		
		super.onStart();
	}
	
	/**
	 * Action mode callback that accepts creation, never changes its menu on prepare, and reports
	 * every item click as handled without acting on it.
	 */
	private final class AnActionModeOfEpicProportions implements ActionMode.Callback
	{
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu)
		{
			return true;
		}
		
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu)
		{
			return false;
		}
		
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item)
		{
			return true;
		}
		
		@Override
		public void onDestroyActionMode(ActionMode mode)
		{
		}
	}
	
/**
 * Builds each contact row: name, avatar, status, and an invite menu for contacts who are not
 * users.
 */
private class UserListAdapter extends ArrayAdapter<contactsGetSet> 
{
		@SuppressWarnings("unused")
		private int resource;
		@SuppressWarnings("unused")
		private LayoutInflater layoutInflater;
		ArrayList<contactsGetSet> list;
		PopupMenuCompat popupMenu;
		Context context;
		
		/**
		 * Keeps the given list as list, so getView reads the same objects that the ArrayAdapter
		 * holds.
		 */
		public UserListAdapter(Context context, int textViewResourceId,ArrayList<contactsGetSet> objects) 
		{
			super(context, textViewResourceId, objects);
			resource = textViewResourceId;
			layoutInflater = LayoutInflater.from(context);
			this.list=objects;
			this.context=context;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			LayoutInflater inflater = (LayoutInflater) context
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			// A new row is inflated from resource on every call; convertView is not reused.
			LinearLayout container = (LinearLayout) inflater.inflate(
			resource, parent, false);
						
			final contactsGetSet user = list.get(position);
			
			TextView name=(TextView)container.findViewById(R.id.name);
			
			final ImageButton btn_more=(ImageButton)container.findViewById(R.id.btn_more);
			
			//preparing values
			
			name.setText(user.getDisplay_name());
			
			TextView txt_status=(TextView)container.findViewById(R.id.txt_status);
			
			// Flag 0 hides the status and shows the more button; any other value shows the status
			// and hides the button.
			if(user.getIs_mirovo_user()==0)
			{
				txt_status.setVisibility(View.GONE);
				btn_more.setVisibility(View.VISIBLE);
			}
			else
			{
				txt_status.setVisibility(View.VISIBLE);
				btn_more.setVisibility(View.GONE);
			}
			
				ImageView img=(ImageView)container.findViewById(R.id.avtarimg);
				// Avatar bytes are decoded and given round corners; null bytes fall back to the
				// default drawable.
				if(user.getPhoto_ts()!=null)
				{
					Bitmap bmp=BitmapFactory.decodeByteArray(user.getPhoto_ts(), 0, user.getPhoto_ts().length);
					AvatarManager manager=new AvatarManager();
					bmp=manager.roundCornerImage(bmp, 180);
					img.setImageBitmap(bmp);
				}
				else
				{
				Drawable drawable =getActivity().getResources().getDrawable(R.drawable.avtar);
				img.setImageDrawable(drawable);
				}
				
			
			TextView status=(TextView)container.findViewById(R.id.status);
			
			try 
			{
				status.setText(user.getStatus());
			} catch (Exception e) 
			{
				e.printStackTrace();
			}
			
			
			// The row position is stored on the button so the click handler can read it back from
			// the view.
			btn_more.setTag(position);
			
			btn_more.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					// The position comes from the tag, not from the captured position, and indexes
					// this adapter's list.
					final int selected_posiotion = (Integer) v.getTag();
					
					// A new popup is built on each click, and the listener is attached after show.
					popupMenu=PopupMenuCompat.newInstance(context, v);
					
					popupMenu.inflate(R.menu.all_contact_more);
				    
					popupMenu.show();
					 
					 popupMenu.setOnMenuItemClickListener(new PopupMenuCompat.OnMenuItemClickListener() 
					 {
							@SuppressWarnings("deprecation")
							public boolean onMenuItemClick(MenuItem item) 
							{

					            switch (item.getItemId()) 
					            {

					                case R.id.menu_sms:
					                		{
					                			final Intent smsIntent = new Intent(Intent.ACTION_VIEW);
					                			smsIntent.setType("vnd.android-dir/mms-sms");

					                    		// The SMS address is the stored normalised number,
					                    		// with the user's name put in front of the
					                    		// invitation text.
					                    		smsIntent.putExtra("address", ""+list.get(selected_posiotion).getNumber());
					                    		smsIntent.putExtra("sms_body",new StringBuilder(String.valueOf(NiftyApplication.getNifty_name())).append(" ").append(getResources().getString(R.string.invitation_msg)).toString());

					                    	    startActivity(smsIntent);
					                		}
					                    	break;

					                case R.id.menu_email:
					                	
					                		{
					                			final Intent email = new Intent(Intent.ACTION_SEND);
							                    // An empty recipient list leaves the address for the
							                    // user to fill in; message/rfc822 limits the chooser
							                    // to mail apps.
							                    email.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
							                    email.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.mirovo_invitation));
							                    email.putExtra(Intent.EXTRA_TEXT, new StringBuilder(String.valueOf(NiftyApplication.getNifty_name())).append(" ").append(getResources().getString(R.string.invitation_msg)).toString());
							                    email.setType("message/rfc822");
							                    try
							                    {
							                        startActivity(Intent.createChooser(email, getResources().getString(R.string.send_invitation_mail)));
							                    }
							                    catch(Exception e)
							                    {
							                    }
					                		}
					                    
					                    break;
							            case R.id.menu_more:
							            	
							            	try
											{
												Intent mailer = new Intent(Intent.ACTION_SEND);
												mailer.setType("text/plain");
												mailer.putExtra(Intent.EXTRA_EMAIL,"");
												mailer.putExtra(Intent.EXTRA_SUBJECT, "MiroVo");
												mailer.putExtra(Intent.EXTRA_TEXT,Html.fromHtml(new StringBuilder(String.valueOf(NiftyApplication.getNifty_name())).append(" ").append(getResources().getString(R.string.invitation_msg)).toString()));

												mailer.putExtra("sms_body",getResources().getString(R.string.checkout_mirovo));
												startActivity(Intent.createChooser(mailer, "Send email..."));

												}
												catch (Exception	 e) 
												{
													
												}

							            	break;
					                default:
					                    break;

					            }

					            // Returning false after any branch reports the click as not
					            // consumed.
					            return false;
					        }
					    });
					
				}
			});
			
			return container;
		}

	}
}
