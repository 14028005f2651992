/*
 * Callback for the invitation-decline request: it prints network failures and does nothing with
 * any response.
 */
package com.dratebex.DGMobile;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class DeclineInviteCallback implements Callback {
    @Override
    public void onFailure(Call call, Throwable t) {
        t.printStackTrace();
    }
    @Override
    public void onResponse(Call call, Response response) {

    }
}
