package com.dratebex.DGMobile;

import android.app.Activity;
import android.widget.Toast;

import d1.L_2;
import d1.f_2;

class MessageSentCallback implements f_2 {
    final MatchPlayer matchPlayer;
    final Activity activity;

    MessageSentCallback(MatchPlayer matchPlayer, Activity activity) {
        this.matchPlayer = matchPlayer;
        this.activity = activity;
    }

    @Override
    public void a(d1.d_2 call, Throwable t) {
        t.printStackTrace();
    }

    @Override
    public void b(d1.d_2 call, L_2 response) {
        Toast.makeText(activity, "Message sent to " +
                MatchPlayer.currentMatch.clock, Toast.LENGTH_LONG).show();
    }
}
