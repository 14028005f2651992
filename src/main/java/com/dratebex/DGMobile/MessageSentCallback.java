/*
 * Retrofit callback for a sent message. Failures are only printed, and any response, whatever its
 * status, shows a toast naming the opponent of MatchPlayer's static current match, using the
 * stored activity as context.
 */
package com.dratebex.DGMobile;

import android.app.Activity;
import android.widget.Toast;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class MessageSentCallback implements Callback {
    final MatchPlayer matchPlayer;
    final Activity activity;

    MessageSentCallback(MatchPlayer matchPlayer, Activity activity) {
        this.matchPlayer = matchPlayer;
        this.activity = activity;
    }

    @Override
    public void onFailure(Call call, Throwable t) {
        t.printStackTrace();
    }

    @Override
    public void onResponse(Call call, Response response) {
        // The opponent name is read when the response arrives, so it reflects whichever match is
        // current at that moment.
        Toast.makeText(activity, "Message sent to " +
                MatchPlayer.currentMatch.opponentName, Toast.LENGTH_LONG).show();
    }
}
