/*
 * Onboarding slideshow: a ViewPager of fragments with a circle indicator, plus an image above it
 * that changes with the selected page. The start button goes straight to the terms screen without
 * saving anything, so a later launch with no pin shows the slideshow again. The Skip menu item
 * instead saves is_slideshow in the shared preference file and returns to MainActivity, which then
 * routes to the terms screen.
 */
package com.mirovo.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.MenuCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.mirovo.application.NiftyApplication;
import com.mirovo.signup.I_agree;
import com.mirovo.util.TestFragmentAdapter;
import com.viewpagerindicator.CirclePageIndicator;

public class slideshow extends ActionBarActivity{
ImageView img;	
SharedPreferences sp;
SharedPreferences.Editor editor;

@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// Same preference file as MainActivity, so the flag written on Skip is read there.
	sp = getSharedPreferences(NiftyApplication.getPereference_label(), MODE_PRIVATE);
	editor = sp.edit();
	setContentView(R.layout.slideshow);
	img=(ImageView)findViewById(R.id.image);
    TestFragmentAdapter mAdapter = new TestFragmentAdapter(getSupportFragmentManager());
	ViewPager mPager = (ViewPager)findViewById(R.id.pager);
    mPager.setAdapter(mAdapter);
    CirclePageIndicator mIndicator = (CirclePageIndicator)findViewById(R.id.indicator);
    mIndicator.setViewPager(mPager);
    Button btn_start_messaging = (Button)findViewById(R.id.btn_start_messanging);
    btn_start_messaging.setOnClickListener(new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(slideshow.this, I_agree.class);
			startActivity(intent);
			finish();
		}
	});
    // Shows the image that belongs to the selected slide
    mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {	
		@Override
		public void onPageSelected(int position) {
		// Positions 0 to 5 map to six drawables; any other position leaves the current image as it
		// is.
		if(position==0)
			img.setImageDrawable(getResources().getDrawable(R.drawable.ic_launcher_big));
		else if (position==1)
			img.setImageDrawable(getResources().getDrawable(R.drawable.slide_im_2));
		else if (position==2)
			img.setImageDrawable(getResources().getDrawable(R.drawable.slide_im_3));
		else if (position==3) 
			img.setImageDrawable(getResources().getDrawable(R.drawable.slide_im_4));
		else if(position==4)
			img.setImageDrawable(getResources().getDrawable(R.drawable.slide_im_5));
		else if(position==5)
			img.setImageDrawable(getResources().getDrawable(R.drawable.slide_im_6));
		}
		@Override
		public void onPageScrolled(int position, float arg1, int arg2) {
		}	
		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
	});
}
@Override
public boolean onCreateOptionsMenu(Menu menu) { 
	// The item has only a title and no id, so onOptionsItemSelected does not tell items apart.
	MenuItem skip_all = menu.add("Skip"); 
	// Skip shows in the action bar when space allows.
	MenuCompat.setShowAsAction(skip_all, MenuItem.SHOW_AS_ACTION_IF_ROOM); 	  
	return true;
}
@Override
public boolean onOptionsItemSelected(MenuItem item)
{
	// Runs for any chosen item; commit() writes synchronously so the flag is stored before
	// MainActivity reads it. Example: with no pin saved, MainActivity then opens I_agree.
	editor.putBoolean("is_slideshow", true);
	editor.commit();
	Intent inten = new Intent(this,MainActivity.class);
	startActivity(inten);
	finish();
	// The result of the superclass is returned even though navigation has already started.
	return super.onOptionsItemSelected(item);	
}
}
