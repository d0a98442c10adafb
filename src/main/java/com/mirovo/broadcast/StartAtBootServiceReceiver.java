/*
 * Starts NiftyService when the device finishes booting; any other action delivered to this
 * receiver is only logged.
 */
package com.mirovo.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mirovo.service.NiftyService;
import com.mirovo.util.Log;

public class StartAtBootServiceReceiver extends BroadcastReceiver
{
  @Override
  public void onReceive(Context context, Intent intent)
  {
    Log.e("StartAtBootServiceReceiver", "Service start on Device Boot.................");
    // Only the BOOT_COMPLETED action starts the service; the log line above runs for every
    // delivered intent.
    if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
    	Log.e("StartAtBootServiceReceiver", "Service start on Device Boot");
      Intent i = new Intent(context, NiftyService.class);
      context.startService(i);
    }
  }
};
