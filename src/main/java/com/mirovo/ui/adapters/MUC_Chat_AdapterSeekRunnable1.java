/*
 * Polls a media player and copies its position into a seek bar for MUC_Chat_Adapter.
 */
package com.mirovo.ui.adapters;

import android.media.MediaPlayer;
import android.widget.SeekBar;

// Keeps the seek bar in step with the player and reschedules itself
class MUC_Chat_AdapterSeekRunnable1 implements Runnable {
   
     private final MediaPlayer player;
       MediaPlayer mp;
       SeekBar seek;
    public MUC_Chat_AdapterSeekRunnable1(MUC_Chat_Adapter chatAdapter,MediaPlayer mp,SeekBar seek,MediaPlayer player) {
     this.adapter=chatAdapter;
     this.player=player;
     this.mp=mp;
     this.seek=seek;
        }
    @Override
    public void run() {
        if (player.isPlaying()) {

            seek.setProgress(mp.getCurrentPosition());
        }
        // Reposting with a 1 ms delay keeps the loop running even while paused, until the
        // handler's callbacks are removed.
        adapter.seekHandler.postDelayed(this, 1);   }

	final MUC_Chat_Adapter adapter;
}
