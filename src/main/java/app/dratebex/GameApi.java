package app.dratebex;

import d1.d_2;

import g1.c_2;
import g1.e_2;
import g1.f_2;
import g1.k_2;
import g1.o_2;
import g1.s_2;
import g1.u_2;

import java.util.Map;

/**
 * Every method repeats the same Connection, User-Agent and Accept-Language header values, so a
 * change to one must be made on every method.
 */
public interface GameApi {

    @e_2
    @k_2({"Connection: Keep-Alive", "User-Agent: com.dratebex.DGMobile/0.3.5.0", "Accept-Language: UTF-8"})
    @o_2("{any}")
    d_2<String> submitMove(@s_2(encoded = true, value = "any") String path, @c_2(encoded = true, value = "commit") String commit, @c_2(encoded = true, value = "submit") String submit);

    @e_2
    @k_2({"Connection: Keep-Alive", "User-Agent: com.dratebex.DGMobile/0.3.5.0", "Accept-Language: UTF-8"})
    @o_2("bg/login")
    d_2<String> login(@c_2("login") String login, @c_2("password") String password);

    /**
     * postForm is the only method that also sends a form Content-Type header.
     */
    @k_2({"Connection: Keep-Alive", "User-Agent: com.dratebex.DGMobile/0.3.5.0", "Accept-Language: UTF-8", "Content-Type: application/x-www-form-urlencoded"})
    @o_2("{any}")
    d_2<String> postForm(@s_2(encoded = true, value = "any") String path, @u_2(encoded = true) Map<String, String> fields);

    @f_2("bg/nextgame")
    @k_2({"Connection: Keep-Alive", "User-Agent: com.dratebex.DGMobile/0.3.5.0", "Accept-Language: UTF-8"})
    d_2<String> fetchNextGame();

    @f_2("{any}")
    @k_2({"Connection: Keep-Alive", "User-Agent: com.dratebex.DGMobile/0.3.5.0", "Accept-Language: UTF-8"})
    d_2<String> fetchPage(@s_2(encoded = true, value = "any") String path);

    /**
     * Takes the same fields as submitMove, plus a chat field.
     */
    @e_2
    @k_2({"Connection: Keep-Alive", "User-Agent: com.dratebex.DGMobile/0.3.5.0", "Accept-Language: UTF-8"})
    @o_2("{any}")
    d_2<String> submitMoveWithChat(@s_2(encoded = true, value = "any") String path, @c_2(encoded = true, value = "commit") String commit, @c_2(encoded = true, value = "submit") String submit, @c_2(encoded = true, value = "chat") String chat);
}
