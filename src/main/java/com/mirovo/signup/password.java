/*
 * Shows the password screen: onCreate inflates R.layout.password, and everything else comes from
 * the base activity.
 */
package com.mirovo.signup;

import android.os.Bundle;

import com.mirovo.application.SherlockBaseActivity;
import com.mirovo.ui.R;

public class password extends SherlockBaseActivity{
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	  {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.password);
	  }

}
