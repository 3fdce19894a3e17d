/*
 * Turns media-button broadcasts into commands for PlayerService. Only key releases count.
 * Play/pause or the headset hook, play, next and previous each start the service with an "action"
 * extra naming the command. Play/pause toggles on the player state kept in shared preferences.
 * Other actions and keys are ignored.
 */
package com.eldarex.alofokeplay.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.eldarex.alofokeplay.utilities.Utility;

public class PlayerServiceReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {
        Utility.EldaRexLog("d", "PlayerServiceReceiver", "onReceive");

        KeyEvent event = null;
        // Only ACTION_MEDIA_BUTTON broadcasts are handled; the KeyEvent travels in
        // EXTRA_KEY_EVENT.
        if (intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)) {
            event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

            if (event != null) {
                // Acting only on ACTION_UP gives one command per press instead of one for the down
                // and one for the up.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    // The headset hook is treated the same as play/pause.
                    if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || event.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK) {
                        Utility.EldaRexLog("w", "PlayerServiceReceiver/onReceive", "Play/Pause");
                        Intent myintent = new Intent(context, PlayerService.class);
                        String stateString = Utility.getSharedPreference(context, Utility.PLAYER_STATE_CURRENT);
                        // Only a stored PLAYER_STATE_PAUSE resumes playback; any other stored
                        // state sends pause.
                        if (stateString.equals(Utility.PLAYER_STATE_PAUSE)) {
                            myintent.putExtra("action", PlayerService.ACTION_PLAY_SONG);
                        } else {
                            myintent.putExtra("action", PlayerService.ACTION_PAUSE);
                        }
                        // PlayerService reads the command from the "action" extra of this intent.
                        context.startService(myintent);

                    } else if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY) {
                        Utility.EldaRexLog("w", "PlayerServiceReceiver/onReceive", "Play");
                        Intent myintent = new Intent(context, PlayerService.class);
                        myintent.putExtra("action", PlayerService.ACTION_PLAY_SONG);
                        context.startService(myintent);

                    } else if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_NEXT) {
                        Utility.EldaRexLog("w", "PlayerServiceReceiver/onReceive", "Next");
                        Intent myintent = new Intent(context, PlayerService.class);
                        myintent.putExtra("action", PlayerService.ACTION_NEXT);
                        context.startService(myintent);

                    } else if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
                        Utility.EldaRexLog("w", "PlayerServiceReceiver/onReceive", "Previous");
                        Intent myintent = new Intent(context, PlayerService.class);
                        myintent.putExtra("action", PlayerService.ACTION_PREVIOUS);
                        context.startService(myintent);
                    }
                }
            }
        }

    }
}
