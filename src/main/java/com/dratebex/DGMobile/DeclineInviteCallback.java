package com.dratebex.DGMobile;

import d1.L_2;
import d1.f_2;

class DeclineInviteCallback implements f_2 {
    @Override
    public void a(d1.d_2 call, Throwable t) {
        t.printStackTrace();
    }
    @Override
    public void b(d1.d_2 call, L_2 response) {

    }
}
