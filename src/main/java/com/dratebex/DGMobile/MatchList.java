/*
 * Shows the user's matches in a list and drives login, refreshing, message reading and match
 * selection. refreshMatches starts a worker thread running fetchMatches, which logs in through
 * NetworkService when needed, fetches the top page, hands its lines to MatchListParser, checks the
 * app version, and posts the parsed matches to the static adapter on the UI thread. The loggedIn
 * and hasMessages flags are shared between that thread and the UI and decide which menu items
 * onCreateOptionsMenu shows; updateStatus and setHasMessages rebuild the menu when they change
 * them. Credentials live in default shared preferences, and a failed login or a logout launches
 * Login with request code 1, after which onActivityResult logs in again. Choosing a match starts
 * MatchPlayer with request code 2, and the played match ids it returns are removed from both the
 * list and the adapter.
 */
package com.dratebex.DGMobile;

import app.dratebex.AnimIds;
import app.dratebex.MatchEntry;
import app.dratebex.MatchListParser;
import app.dratebex.MenuIds;
import app.dratebex.RequestParams;
import app.dratebex.StringIds;
import app.dratebex.ViewIds;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

// Main list of matches
public class MatchList extends AppCompatActivity {
    /**
     * Parsed match entries from the last successful fetch. onCreate gives the adapter this same
     * list as its backing store, but fetchMatches later replaces the field with the parser's list,
     * so updateMatchList copies entries into the adapter instead of relying on a shared list.
     */
    private ArrayList matches = new ArrayList();
    /**
     * Static so the static dialog and clearing helpers can reach it; each onCreate replaces it
     * with a new adapter.
     */
    private static ArrayAdapter matchAdapter;
    private ListView listView = null;
    /**
     * Null until the first fetch or a login result; logout and a returning Login screen each
     * replace it with a new instance.
     */
    private NetworkService client = null;

    private String username = null;
    private String password = null;
    /**
     * Written from the worker thread in fetchMatches and read by the menu code on the UI thread.
     */
    private boolean loggedIn = false;
    private final Activity activity = this;
    /**
     * Together with loggedIn, decides whether the Messages envelope is visible.
     */
    private boolean hasMessages = false;

    // Reads the supported app version from a user page comment and checks this build against it.
    private boolean isVersionCompatible() {
        try {
            final String commentHeader = "<TR><TH ALIGN=RIGHT>Comment</TH>";
            final String versionStart = "[DGM ";
            final String versionEnd = "]";
            // The version read from the page must not be greater than this for the check to pass.
            final int versionCheckMax = 3500;

            ArrayList pageLines;
            try {
                // Blocking request, so this method must run off the UI thread; fetchMatches calls
                // it from its worker thread.
                pageLines = client.get(new RequestParams("bg/user/" + getString(StringIds.versionUser)));
            } catch (IOException ioe) {
                // Toasts are posted to the UI thread because this code runs on the worker thread.
                runOnUiThread(() -> Toast.makeText(activity, "Unable to retrieve manifest data. Please try again.", Toast.LENGTH_LONG).show());
                return false;
            }

            String version = null;
            // The marker is looked for only on lines after the comment header row, so a marker
            // earlier on the page is ignored. For example, a header line followed by a line
            // containing "[DGM 3400]" gives begin just after "[DGM ", end at the "]", and version
            // "3400", which passes because 3400 is not above 3500.
            boolean triggerSeen = false;
            for (Object data : pageLines) {
                String line = (String) data;

                if (triggerSeen) {
                    if (line.contains("[DGM")) {
                        int begin = line.indexOf(versionStart) + versionStart.length();
                        int end = line.indexOf(versionEnd, begin);

                        version = line.substring(begin, end);
                        break;
                    }
                } else {
                    if (line.contains(commentHeader)) {
                        triggerSeen = true;
                    }
                }
            }

            // Null when the header row or the marker line was never found.
            if (version == null)
            {
                final String message = "Unable to verify version. Check your data connection and try again.";

                runOnUiThread(() -> Toast.makeText(activity, message, Toast.LENGTH_LONG).show());

                return false;
            }
            else if (Integer.parseInt(version) > versionCheckMax)
            {
                final String message = "Your DGMobile app is incompatible.\nPlease download the latest version.";

                runOnUiThread(() -> Toast.makeText(activity, message, Toast.LENGTH_LONG).show());

                // Ensure listview state is cleared before showing empty element.
                loggedIn = false;
                runOnUiThread(matchAdapter::clear);
                supportInvalidateOptionsMenu();

                return false;
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    // Set flags for waiting messages and login state, and force menu options refresh
    private void updateStatus(boolean newMessages, boolean isLoggedIn) {
        // refresh menu options
        if (newMessages != hasMessages || isLoggedIn != loggedIn) {
            loggedIn = isLoggedIn;
            hasMessages = newMessages;

            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Putting null for a key in a SharedPreferences editor removes it, so the next loadCredentials
     * finds no credentials and onCreate sends the user to Login.
     */
    private void clearSavedCredentials() {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        final SharedPreferences.Editor editor = preferences.edit();

        username = null;
        password = null;
        editor.putString("username", null);
        editor.putString("password", null);
        editor.apply();
    }

    /**
     * Static and built from the view's context so it can be called with the list view as anchor.
     * Reply opens the reply dialog with the original message for quoting, and closing the dialog
     * redraws the view.
     */
    private static void showPrivateMessageDialog(String author, String authorID, Spanned message, View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
        builder.setMessage(author + " says:\n" + message)
            .setCancelable(false)
            .setPositiveButton("Reply",
                (dialog, which) -> {
                    showReplyDialog(author, authorID, message, view);

                    dialog.dismiss();
                })
            .setNegativeButton("Dismiss",
                (dialog, which) -> dialog.dismiss());

        AlertDialog alert = builder.create();
        alert.setOnDismissListener((dialog) -> view.postInvalidate());

        alert.show();
    }

    /**
     * The reply is posted to bg/sendmsg/<authorID> with the original message quoted ahead of it.
     * For a message "hi" and a reply "ok", the text before encoding is ">hi\n\n ok".
     */
    private static void showReplyDialog(String author, String authorID, Spanned quotedMessage, View view) {
        AlertDialog.Builder builderReply = new AlertDialog.Builder(view.getContext());
        builderReply.setTitle("Reply to " + author + ":");

        final EditText input = new EditText(view.getContext());
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        builderReply.setView(input);

        builderReply.setPositiveButton("Submit",
                (dialog, which) -> {
                    String reply = input.getText().toString();

                    String quote = ">" + quotedMessage + "\n\n ";

                    // bg/sendmsg request
                    final String path = "bg/sendmsg/" + authorID;
                    String text = AppUtils.encode(quote + reply);

                    RequestParams params = new RequestParams(path);
                    // The headers map goes to postForm together with the path, so these entries
                    // carry the submit and text values of the form.
                    params.headers.put("submit", "Sent+Reply");
                    params.headers.put("text", text);

                    // Sent asynchronously; the dialog closes without waiting, and
                    // SendReplyCallback only prints failures.
                    Call call = NetworkService.service.postForm(params.name,
                                                              params.headers);

                    call.enqueue(new SendReplyCallback());

                    dialog.dismiss();
                });

        builderReply.setNegativeButton("Cancel",
                (dialog, which) -> dialog.cancel());

        builderReply.show();
    }

    /**
     * Shown in place of the messages page on the first tap of the envelope; "Got it" closes the
     * dialog and starts a match refresh.
     */
    private void showMessagesHelp() {
        AlertDialog.Builder message_help = new AlertDialog.Builder(this);
        message_help.setMessage(username+",\n\n" +
                        "This is where you can read and reply to private messages and match invitations. The messages envelope will be displayed when you have new messages.")
                .setCancelable(false)
                .setTitle("DG Mobile: Private Messages")
                .setPositiveButton("Got it",
                        (dialog, which) -> dismissAndRefresh(dialog, which));

        AlertDialog helpAlert = message_help.create();

        helpAlert.show();
    }

    /**
     * Cannot be cancelled, so the user must choose Accept or Decline; each choice posts to
     * bg/invite/<matchID> and closes the dialog at once.
     */
    private static void showInvitationDialog(String author, String matchID, Spanned details, View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
        builder.setMessage(author + " invites you to play \n" + details)
                .setCancelable(false)
                .setPositiveButton("Accept",
                        (dialog, which) -> acceptInvitation(matchID, dialog, which))
                .setNegativeButton("Decline",
                        (dialog, which) -> declineInvitation(matchID, dialog, which));

        AlertDialog alert = builder.create();
        alert.setOnDismissListener((dialog) -> view.postInvalidate());

        alert.show();
    }

    /**
     * Shows the announcement text with a single Ok button and redraws the view when it closes.
     */
    private static void showTelegramDialog(Spanned details, View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
        builder.setMessage(details)
                .setCancelable(false)
                .setPositiveButton("Ok",
                        (dialog, which) -> dialog.dismiss());

        AlertDialog alert = builder.create();
        alert.setOnDismissListener((dialog) -> view.postInvalidate());

        alert.show();
    }

    /**
     * Confirming with Ok sets hasMessages, so the envelope appears if the user is also logged in.
     */
    private void showWelcomeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Welcome, " + username + "!\n\n" +
                        "Check out the new action buttons at the top. " +
                        "You have a Messages button to read new private messages, " +
                        "a Refresh button, and Settings and Logout options in the overflow menu. " +
                        "Try tapping the Messages envelope to read your message.")
                .setCancelable(false)
                .setTitle("DG Mobile: What's New")
                .setPositiveButton("Ok",
                        (dialog, which) -> dismissWelcome(dialog, which));

        AlertDialog alert = builder.create();

        alert.show();
    }

    /**
     * Each call starts a new thread, so several refreshes can run at the same time.
     */
    private void refreshMatches() {
        new Thread(this::fetchMatches).start();
    }

    /**
     * triggerWelcome defaults to true, so the dialog shows on the first run and then never again.
     * It also sets firstPM, so the first envelope tap shows the help text.
     */
    private void showWelcomeIfNeeded() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Show the welcome dialog once
        boolean showWelcome = preferences.getBoolean("triggerWelcome", true);
        if (showWelcome) {
            showWelcomeDialog();

            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("triggerWelcome", false);
            editor.putBoolean("firstPM", true);
            editor.apply();
        }
    }

    /**
     * Falls back to the "loginPrefs" file when the default preferences lack a non-empty username
     * or password. Credentials found there are copied into the default preferences and erased from
     * the old file. If neither source holds both values, the fields keep whatever the old file
     * returned, possibly null.
     */
    private void loadCredentials() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        username = preferences.getString("username", null);
        password = preferences.getString("password", null);

        // matches("") is true only for the empty string, so this tests for missing or empty
        // values.
        if (username == null || username.matches("") || password == null || password.matches("")) {
            // If no credentials, check the older login preferences.
            SharedPreferences oldPrefs = getSharedPreferences("loginPrefs", MODE_PRIVATE);
            username = oldPrefs.getString("username", null);
            password = oldPrefs.getString("password", null);

            if (username != null && !username.matches("") && password != null && !password.matches("")) {
                // Move credentials to the default preferences
                SharedPreferences.Editor edit = preferences.edit();
                edit.putString("username", username);
                edit.putString("password", password);
                edit.apply();

                SharedPreferences.Editor edit_def = oldPrefs.edit();
                edit_def.putString("username", null);
                edit_def.putString("password", null);
                edit_def.apply();
            }
        }
    }

    private void dismissAndRefresh(DialogInterface dialog, int which) {
        dialog.dismiss();
        refreshMatches();
    }

    /**
     * Static so it can be called from the static invitation dialog; the post is sent
     * asynchronously and its response is ignored by AcceptInviteCallback.
     */
    private static void acceptInvitation(String matchID, DialogInterface dialog, int which) {
        // bg/invite request
        final String path = "bg/invite/" + matchID;

        RequestParams params = new RequestParams(path);
        params.headers.put("action", "accept");
        params.headers.put("submit", "Accept+Invitation");

        Call call = NetworkService.service.postForm(params.name, params.headers);

        call.enqueue(new AcceptInviteCallback());

        dialog.dismiss();
    }

    /**
     * Same request as acceptInvitation, with the decline action and submit values.
     */
    private static void declineInvitation(String matchID, DialogInterface dialog, int which) {
        // bg/invite request
        final String path = "bg/invite/" + matchID;

        RequestParams params = new RequestParams(path);
        params.headers.put("action", "decline");
        params.headers.put("submit", "Decline+Invitation");

        Call call = NetworkService.service.postForm(params.name, params.headers);

        call.enqueue(new DeclineInviteCallback());

        dialog.dismiss();
    }

    /**
     * Used by the welcome dialog so the envelope appears right after the first welcome.
     */
    private void dismissWelcome(DialogInterface dialog, int which) {
        dialog.dismiss();
        setHasMessages(true);
    }

    private void showUnknownHostError() {
        final String errorMessage = "Unable to resolve host. An internet connection is required.";

        Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
    }

    /**
     * The static clearing helpers exist so listView.post can run them on the UI thread as method
     * references; they differ only in which failure case posts them.
     */
    private static void clearMatchesOnNoHost() {
        matchAdapter.clear();
    }

    private void showMatchDataError() {
        final String errorMessage = "Unable to retrieve match data. Please try again.";

        Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
    }

    private static void clearMatchesOnIoError() {
        matchAdapter.clear();
    }

    private static void clearMatchesOnLoginFail() {
        matchAdapter.clear();
    }

    private void showNoMovableMatches() {
        final String errorMessage = "There are no matches where you can move.";

        Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
    }

    private static void clearMatchesOnNoMatches() {
        matchAdapter.clear();
    }

    /**
     * Run on the UI thread through listView.post; it copies the current matches into the adapter,
     * which triggers the redraw.
     */
    private void updateMatchList() {
        matchAdapter.clear();
        for (Object match : matches) {
            matchAdapter.add(match);
        }
    }

    /**
     * Runs on a worker thread started by refreshMatches, so every view change below is posted to
     * the UI thread.
     */
    private void fetchMatches() {
        try {
            AppUtils.log("matchlist", "doRefresh()");
            ArrayList pageLines;

            try {
                // An existing connected client is reused; a login is sent only when there is no
                // client or it reports being disconnected.
                if (client == null || !client.isConnected()) {
                    // Recreate client
                    if (client == null) {
                        client = new NetworkService();
                    }

                    // Log in if not connected
                    Map<String, String> params = new HashMap<>();
                    params.put("login", username);
                    params.put("password", password);

                    // Login request
                    client.login(params);
                }

                // Top page request
                pageLines = client.get(new RequestParams("bg/top"));
            } catch (UnknownHostException uhe) {
                // UnknownHostException is a subclass of IOException, so this handler has to come
                // first to keep the no-connection case apart from the relogin path below.
                Looper.prepare();

                uhe.printStackTrace();

                // Shows the error and clears the list but keeps the client and does not open the
                // Login screen.
                runOnUiThread(this::showUnknownHostError);
                listView.post(MatchList::clearMatchesOnNoHost);

                supportInvalidateOptionsMenu();

                return;
            } catch (IOException ioe) {
                // Any other I/O failure closes the client and opens Login with loginFailed set;
                // the result comes back to onActivityResult as request code 1.
                Looper.prepare();

                ioe.printStackTrace();

                runOnUiThread(this::showMatchDataError);
                listView.post(MatchList::clearMatchesOnIoError);

                supportInvalidateOptionsMenu();

                if (client != null) { client.close(); }

                Intent intent = new Intent(activity, Login.class);
                intent.putExtra("loginFailed", true);
                startActivityForResult(intent, 1);

                return;
            }

            MatchListParser matchListParser = new MatchListParser(pageLines);

            boolean isLoggedIn = matchListParser.isLoggedIn();

            // Updated before the login check, so a logged-out page also hides the logged-in menu
            // items.
            updateStatus(matchListParser.isMessagesWaiting(), isLoggedIn);

            if (!matchListParser.isLoggedIn()) {
                // A page that does not show a logged-in user takes the same path as an I/O
                // failure: clear the list, close the client and open Login.
                Looper.prepare();

                listView.post(MatchList::clearMatchesOnLoginFail);

                supportInvalidateOptionsMenu();

                if (client != null) { client.close(); }

                Intent intent = new Intent(activity, Login.class);
                intent.putExtra("loginFailed", true);
                startActivityForResult(intent, 1);

                return;
            }

            // No matches where a move is possible
            if (matchListParser.getMatchIndex() == 0) {
                // Only the adapter is cleared here; the matches field keeps the previous entries.
                Looper.prepare();

                runOnUiThread(this::showNoMovableMatches);
                listView.post(MatchList::clearMatchesOnNoMatches);
                return;
            }

            // Check version and add matches to list
            if (isVersionCompatible()) {
                // Written on the worker thread and read by updateMatchList, which is posted after
                // the assignment.
                matches = matchListParser.getMatches();

                listView.post(this::updateMatchList);
            }
        } catch (Exception e) {
            // Any other failure, such as an exception from the parser, is only printed and the
            // list keeps its contents.
            e.printStackTrace();
        }
    }

    /**
     * refreshMatches only starts a thread and returns, so setRefreshing(false) runs right away,
     * without waiting for the fetch to finish.
     */
    private void onRefreshRequested(SwipeRefreshLayout swipeRefreshLayout) {
        // Force, as we are really refreshing
        swipeRefreshLayout.setRefreshing(true);
        refreshMatches();
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Passes the whole match list and the chosen entry as parcelables. Request code 2 makes
     * onActivityResult remove the matches MatchPlayer reports as played.
     */
    private void onMatchSelected(Activity activity, AdapterView parent, View view, int position,
                                 long id) {
        MatchEntry selected_match_info = (MatchEntry) matchAdapter.getItem(position);

        // Intent to start match play screen activity (MatchPlayer)
        Intent intent = new Intent(activity, MatchPlayer.class);
        Bundle extras = new Bundle();

        extras.putParcelableArrayList("matchList", matches);
        extras.putParcelable("selectedMatchInfo", selected_match_info);

        intent.putExtras(extras);

        startActivityForResult(intent, 2);
    }

    /**
     * Closes and replaces the client, erases stored credentials, empties the adapter and list,
     * then opens Login as request code 1 so a new sign-in follows.
     */
    private void logout() {
        loggedIn = false;

        if (client != null) {
            client.close();
        }

        client = new NetworkService();

        clearSavedCredentials();

        matchAdapter.clear();
        matches.clear();

        startActivityForResult(new Intent(this, Login.class), 1);
    }

    /**
     * Splits the messages page on a separator taken from a string resource, then walks the pieces
     * as a small state machine for three kinds of page: an invitation, an announcement telegram,
     * or a quick message. Flags record which kind was found and which part is being read. The
     * dialog is then chosen with the quick message checked first, then the invitation, then the
     * telegram, and a match refresh follows in every case.
     */
    private void processMessagesPage(String data) {
        StringBuilder builder = new StringBuilder();
        final String split = getString(StringIds.messageSeparator);
        final String[] splitData = data.split(split);

        boolean isInvite = false;
        String matchInvitationID = null;
        boolean isTelegram = false;
        boolean isMessage = false;
        boolean receivingMessage = false;
        boolean receivingComment = false;
        String quickSender = null;
        String quickSenderID = null;
        Spanned quickMessage = null;

        for (String line : splitData) {

            // Invitation mode starts at the title line, and the lines after it are handled by the
            // branch below.
            if (line.contains("TITLE>DrateBex Invitation</TITLE>")) {
                isInvite = true;

                continue;
            }

            if (isInvite) {
                // Set after a <pre> line, so only the single line following it is taken as the
                // invitation comment.
                if (receivingComment) {
                    builder.append("\nwith comment: ");
                    builder.append(line);

                    receivingComment = false;

                    continue;
                }

                final String inviteForm = "<FORM METHOD=GET ACTION=/bg/invite/";
                // The invite form ends the scan. For "<FORM METHOD=GET ACTION=/bg/invite/123>",
                // idStart is just past "invite/" (its length is 7) and idEnd is at ">", which
                // gives the id "123".
                if (line.startsWith(inviteForm)) {
                    int idStart = line.indexOf("invite/") + 7;
                    int idEnd = line.indexOf(">", idStart);

                    matchInvitationID = line.substring(idStart, idEnd);

                    break;
                }

                final String senderLink = "<H3><A HREF=/bg/user/";
                // Gives the sender's id and name. For "<H3><A HREF=/bg/user/42>player1</A></H3>",
                // the id runs from after "/user/" to ">", giving "42", and the name runs from
                // there to "</", giving "player1".
                if (line.startsWith(senderLink)) {
                    int idStart = line.indexOf("/user/") + 6;
                    int idEnd = line.indexOf(">", idStart);

                    int authorStart = idEnd + 1;
                    int authorEnd = line.indexOf("</", authorStart);

                    quickSenderID = line.substring(idStart, idEnd);
                    quickSender = line.substring(authorStart, authorEnd);

                    receivingMessage = true;

                    continue;
                }

                if (receivingMessage && line.contains("<pre>")) {
                    receivingComment = true;

                    continue;
                }

                // Message is nested in set of HTML tags
                if (receivingMessage) {
                    // Lines between the sender link and the <pre> line become the invitation
                    // details shown in the dialog.
                    builder.append(line);
                }
            } else if (line.contains("TITLE>DrateBex Telegram</TITLE>")) {
                builder.append("DrateBex Telegram:");

                AppUtils.log("matchlist", "Found DG telegram announcement");

                isTelegram = true;
            } else if (isTelegram) {
                if (line.contains("<PRE>")) {
                    receivingMessage = true;

                    continue;
                }

                // At the closing tag the collected text becomes the telegram shown in the dialog.
                if (receivingMessage && line.contains("</PRE>")) {
                    quickMessage = Html.fromHtml(builder.toString());

                    continue;
                }

                // Message is nested in set of HTML tags
                if (receivingMessage) {
                    builder.append("\n").append(line);
                }
            } else if (line.contains("<H3>You have received the following quick message")) {
                // Sender id and name come from the header line itself; the name ends at a
                // lowercase "</a>", unlike the invitation link.
                int idStart = line.indexOf("/user/") + 6;
                int idEnd = line.indexOf(">", idStart);

                int authorStart = idEnd + 1;
                int authorEnd = line.indexOf("</a>", idEnd);

                quickSenderID = line.substring(idStart, idEnd);
                quickSender = line.substring(authorStart, authorEnd);

                isMessage = true;
            } else if (isMessage) {
                final String replyForm = "<HR><FORM action=/bg/sendmsg/";

                // The reply form marks the end of the message body, which is converted from HTML
                // and ends the scan.
                if (line.contains(replyForm)) {
                    quickMessage = Html.fromHtml(builder.toString());

                    break;
                }

                // Every line before the reply form is part of the message body.
                builder.append(line).append("\n");
            }
        }

        // If the page held an invitation without a sender link, quickSender is still null when the
        // dialog is built.
        if (isMessage) {
            // Show quick message
            showPrivateMessageDialog(quickSender, quickSenderID, quickMessage, listView);
        } else if (isInvite) {
            // Show invitation
            showInvitationDialog(quickSender, matchInvitationID, Html.fromHtml(builder.toString()),
                                 listView);
        } else if (isTelegram) {
            // Show telegram
            showTelegramDialog(quickMessage, listView);
        }

        refreshMatches();
    }

    /**
     * Stored in the default preferences as "app_running": onResume sets it to true and onPause
     * sets it to false.
     */
    private void setAppRunning(boolean value) {
        SharedPreferences.Editor edit =
                PreferenceManager.getDefaultSharedPreferences(this).edit();

        edit.putBoolean("app_running", value);

        edit.apply();
    }

    /**
     * Rebuilds the menu only when the value changes, like updateStatus.
     */
    private void setHasMessages(boolean value) {
        if (hasMessages != value) {
            hasMessages = value;
            AppUtils.log("matchlist", "setHasMessages");
            supportInvalidateOptionsMenu();
        }
    }

    // Handle results of launched activities
    @Override
    public void onActivityResult(int rqst_code, int rslt_code, Intent data) {
        super.onActivityResult(rqst_code, rslt_code, data);

        AppUtils.log("matchlist", "OnActivityResult rqst_code: " + rqst_code + ", rslt_code: " + rslt_code);

        // Request code 2 comes from onMatchSelected, after MatchPlayer closes.
        if (rqst_code == 2) {
            if (rslt_code == RESULT_OK) {
                ArrayList<Integer> playedList = new ArrayList<>();

                if (data != null)
                    playedList = data.getIntegerArrayListExtra("playedMatchIDList");

                // When any of the lists is empty there is nothing to match, so nothing is removed.
                if (matches == null || matchAdapter == null || playedList.isEmpty() ||
                    matchAdapter.isEmpty() || matches.isEmpty()) {
                } else {
                    // Avoid concurrent modification on list of matches
                    Iterator<MatchEntry> iter = matches.iterator();

                    while (iter.hasNext()) {
                        MatchEntry match = iter.next();

                        if (!playedList.isEmpty()) {
                            if (playedList.contains(match.matchId)) {
                                // Remove match from the list
                                iter.remove();
                                // The entry is removed from the adapter as well because the
                                // adapter may be backed by a different list from matches. Passing
                                // Integer.valueOf below selects remove(Object); a bare int would
                                // call remove(int) and remove by index.
                                matchAdapter.remove(match);

                                // Remove match from the played matches list
                                playedList.remove(Integer.valueOf(match.matchId));
                            }
                        }
                    }
                }
            }
        } else if (rqst_code == 1 || rqst_code == 3) {
            // Request codes 1 and 3 are handled the same: after an OK result, credentials are
            // reloaded, a new client is created and a login is sent. The match list itself is
            // refreshed by onResume, which the platform calls after onActivityResult.
            if (rslt_code == RESULT_OK) {
                // Reload stored credentials
                loadCredentials();

                client = new NetworkService();

                showWelcomeIfNeeded();

                try {
                    Map<String, String> params = new HashMap<>();
                    params.put("login", username);
                    params.put("password", password);

                    client.login(params);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.log("matchlist", "onCreate()");

        // Close when asked to exit
        if (getIntent().getBooleanExtra("EXIT", false)) {
            finish();

            return;
        }

        setContentView(MenuIds.activityMatchList);

        // Empty list for match info
        matches = new ArrayList();

        // Set up list adapter
        matchAdapter = new ArrayAdapter<>(this, MenuIds.matchListItem, matches);

        listView = findViewById(android.R.id.list);

        SwipeRefreshLayout swipeRefreshLayout = findViewById(ViewIds.swipeRefresh);

        swipeRefreshLayout.setOnRefreshListener(() -> onRefreshRequested(swipeRefreshLayout));

        listView.setAdapter(matchAdapter);
        listView.setTextFilterEnabled(true);

        // OnClick listener to view individual item from match list
        listView.setOnItemClickListener((parent, view, position, id) -> onMatchSelected(this,
                parent, view, position, id));

        // Restore credentials before continuing
        loadCredentials();

        // Show welcome screen if credentials exist, else launch login screen
        try {
            // Login is launched when either credential is missing or empty. Otherwise only the
            // welcome check runs here, because onResume, which follows onCreate, starts the first
            // refresh.
            if (username == null || password == null || username.matches("") || password.matches("")) {
                startActivityForResult(new Intent(this, Login.class), 1);
            } else {
                showWelcomeIfNeeded();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Menu defined in XML
        getMenuInflater().inflate(AnimIds.matchListMenu, menu);

        // Rebuilt after each supportInvalidateOptionsMenu call. Messages needs both flags, while
        // Refresh and Logout depend only on the login state.
        menu.findItem(ViewIds.actionMessages).setVisible(loggedIn && hasMessages);
        menu.findItem(ViewIds.actionRefresh).setEnabled(loggedIn);
        menu.findItem(ViewIds.actionLogout).setVisible(loggedIn);

        return super.onCreateOptionsMenu(menu);
    }

    // Menu item responses
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        if (id == ViewIds.actionMessages) {
            // Read new messages
            if (loggedIn && hasMessages) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                // firstPM defaults to true and is set again by showWelcomeIfNeeded, so the first
                // tap shows the help dialog instead of loading messages.
                boolean firstPrivateMessage = preferences.getBoolean("firstPM", true);

                if (firstPrivateMessage) {
                    SharedPreferences.Editor edit = preferences.edit();
                    edit.putBoolean("firstPM", false);
                    edit.apply();

                    showMessagesHelp();
                } else {
                    // Messages request
                    NetworkService.service.fetchNextGame().enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, Throwable t) {
                            t.printStackTrace();
                        }

                        @Override
                        public void onResponse(Call call, Response response) {
                            // The page body is read as a string and parsed by processMessagesPage,
                            // which picks the dialog to show.
                            final String data = (String) response.body();

                            processMessagesPage(data);
                        }
                    });
                }
            }

            return true;
        } else if (id == ViewIds.actionLogout) {
            // Remove credentials and return to login to require sign in
            logout();
            return true;
        } else if (id == ViewIds.actionRefresh) {
            // Refresh match list screen only on refresh selected
            refreshMatches();
            return true;
        } else if (id == ViewIds.actionSettings) {
            // Started without a request code, so onActivityResult is not involved when it closes.
            Intent i = new Intent(this, SettingsActivity.class);
            startActivity(i);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    // Clean up
    @Override
    protected void onPause() {
        setAppRunning(false);
        super.onPause();
    }

    // Restore settings and re-init screen settings
    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.log("matchlist", "onResume()");
        // Clears any fixed orientation, so this screen follows the device's rotation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        setAppRunning(true);

        // Credentials are read again on each resume, so changes saved by Login or Settings take
        // effect. A refresh starts when the username is non-empty; the password is not checked
        // here.
        loadCredentials();

        if (username == null || username.matches("")) {
            loggedIn = false;
        } else {
            refreshMatches();
        }
    }
}
