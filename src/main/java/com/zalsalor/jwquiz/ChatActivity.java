/*
 * Shows one chat between the current player and another player, keeping a local database copy in
 * step with a chat server over one request URL. On start, the intent picks the chat. A known chat
 * is drawn from the database, a "get date_updated" request decides whether a full "load_full" sync
 * is needed, and stored unsent messages are posted again. A sent message is added to the list as
 * unsent, stored, posted, and marked sent once the server replies with its id. The field
 * messageList is shared state: the inner adapter reads it directly, so any method that replaces or
 * edits it must then notify the adapter.
 */
package com.zalsalor.jwquiz;

import com.zalsalor.jwquiz.utilities.URLS;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zalsalor.jwquiz.database.QuizDatasource;
import com.zalsalor.jwquiz.database.TableChatMessage;
import com.zalsalor.jwquiz.database.TablePlayer;
import com.zalsalor.jwquiz.utilities.APP;
import com.zalsalor.jwquiz.utilities.CONST;
import com.zalsalor.jwquiz.utilities.CustomRequest2;
import com.zalsalor.jwquiz.utilities.CustomRequest2Listener;
import com.zalsalor.jwquiz.utilities.FontManager;
import com.zalsalor.jwquiz.utilities.MediaManager;
import com.zalsalor.jwquiz.utilities.MyDateUtils;
import com.zalsalor.jwquiz.utilities.SessionManager;
import com.zalsalor.jwquiz.utilities.ValidationAsyncLogin;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the login-validation delegate, so that onSuccess can rerun the change check after a
 * request has reported success 0.
 */
public class ChatActivity extends AppCompatActivity implements ValidationAsyncLogin.ValidationAsyncLoginDelegate {
    /**
     * Stays 0 until an intent extra, a lookup by username or a server response supplies it;
     * requests send chat_id only when it is above 0.
     */
    private Long _chat_id;
    private TablePlayer _player;

    /**
     * One-based page number sent with "load". Page numbers below 2 replace the list and later
     * pages are put above it; each successful load adds one, and onSuccess resets it to 1.
     */
    private Integer _page_no;
    /**
     * Ordered oldest first, because older pages are inserted at index 0. The adapter reads this
     * field itself, so assigning a new list changes what is shown once the adapter is notified.
     */
    private ArrayList<TableChatMessage> messageList;
    private QuizDatasource datasource;
    private SessionManager session;

    private ListView list;
    EditText txtMessage;
    ProgressBar pBar;
    ImageButton btnSend;
    SwipeRefreshLayout swipeRefresh;

    private ChatAdapter _adapter;
    /**
     * The message last built by "add" or picked by a long press; "add" and "remove" read it, while
     * their callbacks work on a captured copy.
     */
    private TableChatMessage _message;
    /**
     * Last update time of the chat as reported by the server, in server time.
     */
    private Date _last_chat_date;
    /**
     * The server update time moved into device time by subtracting APP.DATETIME_DIFF, or the
     * chat's stored last-active time. The adapter compares message dates against it to mark the
     * first new message.
     */
    private Date _device_last_chat_date;
    /**
     * True from the moment a "load_full" request is built until its response or error arrives; the
     * change check and onSuccess do not start another sync while it is set.
     */
    private boolean synchronizing_messages;

    /**
     * Stays null when the showInterstitialAd resource is false; onBackPressed tests for that.
     */
    InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the views below are looked up.
        setContentView(R.layout.activity_chat);

        session = new SessionManager(getApplicationContext());
        datasource = new QuizDatasource(this);
        _page_no = 1;

        list = findViewById(R.id.listView);
        swipeRefresh = findViewById(R.id.swiperefresh);
        btnSend = findViewById(R.id.btnSend);
        txtMessage = findViewById(R.id.txtMessage);
        pBar = findViewById(R.id.progressBar1);

        // Listeners are wired before handleIntent fills the list; they read _adapter and _message
        // only when they fire.
        initializeListeners();
        setupFonts();

        APP.setupGlobalVarsWithoutCookieReset();

        // Picks the chat from the launching intent and starts loading; onNewIntent reuses the same
        // path.
        handleIntent(getIntent());

        if(getResources().getBoolean(R.bool.showInterstitialAd)) {
            mInterstitialAd = new InterstitialAd(this);
            mInterstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id_no_video));
            // Closing the ad preloads the next one and then leaves, so a back press with a loaded
            // ad shows the ad first and exits afterwards.
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    requestNewInterstitial();
                    gotoMainActivity();
                }
            });
            requestNewInterstitial();
        }
    }

    /**
     * Builds a request with the listed devices registered for test ads and loads it into
     * mInterstitialAd. It is called only when ads are enabled, since mInterstitialAd is null
     * otherwise.
     */
    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("FBA60CE63FE452D3CCA32569325BC9AE")
                .addTestDevice("6CAA5D54940E3992B319A6456C13FFA3")
                .addTestDevice("645107C839B476A08F5CD6B3E9A050DC")
                .addTestDevice("CC46501E1C97211F22BC56B73FDF51F3")
                .build();
        mInterstitialAd.loadAd(adRequest);
    }

    private void initializeListeners() {

        ImageButton btnBack = findViewById(R.id.imgBack);
        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The on-screen back button shares the hardware back path, including the ad.
                onBackPressed();
            }
        });

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping any row hides the soft keyboard that was opened for txtMessage.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(txtMessage.getWindowToken(), 0);
            }
        });

        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The delete dialog opens only for messages with a server id above 0; a freshly
                // sent message keeps id 0 until the server answers. Returning true consumes the
                // long press so no item click follows.
                ChatAdapter adapter = (ChatAdapter)list.getAdapter();
                _message = adapter.getItem(position);
                if(_message.getId() > 0){
                    showMessageDialog();
                }
                return true;
            }
        });

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh pages older messages out of the local database, not from the
                // server.
                showNextDBMessages();
            }
        });

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blank or whitespace-only input is ignored. The send reads txtMessage before it
                // is cleared, so the clear must come after the call.
                if (!txtMessage.getText().toString().trim().equals("")) {
                    actionForChatAsync("add", false);
                    txtMessage.setText("");
                }
            }
        });
    }

    private void setupFonts(){
        TextView activity_title = findViewById(R.id.tvActivityTitle);
        FontManager.setTypeface(activity_title);
    }

    /**
     * Sends "load", "add" or "remove" for this chat and applies a reply whose success is above 0
     * to the list. A success of 0 starts a login validation, and a negative success is ignored. It
     * has no "load_full" or "update_date" handling, and after "add" it does not write the server
     * id back to the database.
     */
    public void actionForChat(String action, final boolean progress_bar) {
        // The progress bar is shown, and later hidden, only when the caller asks for it.
        if (progress_bar) pBar.setVisibility(View.VISIBLE);
        Map<String, String> params_map = new HashMap<String, String>();
        params_map.put("action", action);

        // The chat and player ids are sent only when they are known, that is, above 0.
        if(_chat_id > 0) params_map.put("chat_id", String.valueOf((_chat_id)));
        if(_player.getPlayerId() > 0) params_map.put("player_id", String.valueOf(_player.getPlayerId()));

        switch (action) {
            case "load":
                params_map.put("page_no", String.valueOf(_page_no));
                break;
            case "add":
                // The text has every <u> and </u> tag removed, so "a<u>b</u>" is sent as "ab". The
                // message starts with id 0 and unsent status, and addLocalMessage shows and stores
                // it before the request goes out.
                _message = new TableChatMessage(0L, APP.PLAYER_ID, txtMessage.getText().toString().replaceAll("<\\/?u>", ""), MyDateUtils.toDateToString(new Date()));
                params_map.put("message", _message.getMessage());
                params_map.put("reference_id", _message.getReferenceId());
                _message.setChatId(_chat_id);
                _message.setOwnerId(APP.PLAYER_ID);
                _message.setStatus(CONST.STATUS_MESSAGE_UNSENT);
                addLocalMessage(_message);
                break;
            case "remove":
                params_map.put("cm_id", String.valueOf((_message.getId())));
                break;
        }

        final JSONObject jsonBody = new JSONObject(params_map);
        // the message this request is for: a long press or another send may replace _message meanwhile
        final TableChatMessage _message = this._message;

        new CustomRequest2(URLS.PLAYER_CHAT_URL, jsonBody,
                new CustomRequest2Listener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // This clears only the progress state that this call showed.
                        if (progress_bar){
                            pBar.setVisibility(View.GONE);
                            swipeRefresh.setRefreshing(false);
                        }
                        // A reply without a readable success field counts as 0 and so triggers
                        // login validation.
                        int success = 0;
                        try {
                            success = response.getInt("success");
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }

                        if (success > 0) {
                            JSONArray resp_messages = null;
                            try {
                                // Any other action does nothing.
                                switch (action) {
                                    case "load": // Load chat;
                                        _chat_id = response.getLong("chat_id");
                                        _last_chat_date = MyDateUtils.toDate(response.getString("date_updated"));

                                        resp_messages = response.getJSONArray("chat_messages");
                                        // The first page replaces the list and installs a new
                                        // adapter scrolled to the bottom; later pages go above the
                                        // messages already shown.
                                        if (_page_no < 2) {
                                            messageList = new ArrayList<>();
                                            addJSONMessagesToLocalList(resp_messages);

                                            _adapter = new ChatAdapter(ChatActivity.this);
                                            list.setAdapter(_adapter);
                                            setListToBottom();
                                        } else {
                                            showNextMessages(resp_messages);
                                        }
                                        // The page counter moves on after either branch, so the
                                        // next pull asks for the following page.
                                        _page_no++;
                                        break;
                                    case "add": // Add message ;
                                        Long cm_id = response.getLong("cm_id");
                                        _message.setId(cm_id);
                                        _message.setReferenceId(response.getString("reference_id"));

                                        // The list entry is found by reference id because it was
                                        // created before the server id existed.
                                        updateMessageListItemStatus(_message.getReferenceId(), CONST.STATUS_MESSAGE_SENT);
                                        refreshMessageList(true);

                                        MediaManager.getInstance().playChatMessageSent();

                                        break;
                                    case "remove":
                                        // Deletes the database row by id and then drops the object
                                        // from both the list and the adapter.
                                        datasource.deleteMessage(_message.getId());
                                        messageList.remove(_message);

                                        _adapter.remove(_message.getId());
                                        refreshMessageList(false);

                                        APP.ToastShow(ChatActivity.this, R.string.message_deleted);

                                        break;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else if (success == 0) {
                            // Success 0 is handled as a lost session: a login validation starts
                            // with this activity as its delegate.
                            new ValidationAsyncLogin(ChatActivity.this, ChatActivity.this);
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        e.printStackTrace();
                        if (progress_bar){
                            pBar.setVisibility(View.GONE);
                            swipeRefresh.setRefreshing(false);
                        }
                    }
                }
        );
    }

    /**
     * The main request path for this chat, used by the sends, deletes and syncs in this activity.
     * Besides the three actions above it handles "load_full", which syncs the whole chat, and
     * "update_date", which has no request setup of its own and stores the server's update time
     * when the reply comes back.
     */
    public void actionForChatAsync(String action, final boolean progress_bar) {
        if (progress_bar) pBar.setVisibility(View.VISIBLE);
        Map<String, String> params_map = new HashMap<String, String>();
        params_map.put("action", action);

        if(_chat_id > 0) params_map.put("chat_id", String.valueOf((_chat_id)));
        if(_player.getPlayerId() > 0) params_map.put("player_id", String.valueOf(_player.getPlayerId()));

        switch (action) {
            case "load_full":
                // With messages listed, the creation date of the first (oldest) one is sent; with
                // an empty list no date is sent.
                if(!messageList.isEmpty()){
                    String last_date_created = messageList.get(0).getDateCreated();
                    params_map.put("date_created", last_date_created);
                }
                // Set before the request so that a change check arriving meanwhile does not start
                // a second sync.
                synchronizing_messages = true;
                break;
            case "load":
                params_map.put("page_no", String.valueOf(_page_no));
                break;
            case "add":
                // <u> tags are removed as in actionForChat. The message is shown dimmed and stored
                // as unsent right away, and it is marked sent in the reply handler.
                _message = new TableChatMessage(0L, APP.PLAYER_ID, txtMessage.getText().toString().replaceAll("<\\/?u>", ""), MyDateUtils.toDateToString(new Date()));
                params_map.put("message", _message.getMessage());
                params_map.put("reference_id", _message.getReferenceId());
                _message.setChatId(_chat_id);
                _message.setStatus(CONST.STATUS_MESSAGE_UNSENT);
                _message.setOwnerId(APP.PLAYER_ID);
                addLocalMessage(_message);
                break;
            case "remove":
                params_map.put("cm_id", String.valueOf(_message.getId()));
                break;
        }

        final JSONObject jsonBody = new JSONObject(params_map);
        // the message this request is for: a long press or another send may replace _message meanwhile
        final TableChatMessage _message = this._message;

        new CustomRequest2(URLS.PLAYER_CHAT_URL, jsonBody,
                new CustomRequest2Listener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The flag is cleared before success is checked, so a failed or rejected
                        // sync does not block later ones.
                        if (action.equals("load_full")) synchronizing_messages = false;
                        if (progress_bar){
                            pBar.setVisibility(View.GONE);
                            swipeRefresh.setRefreshing(false);
                        }
                        int success = 0;
                        try {
                            success = response.getInt("success");
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }

                        if (success > 0) {
                            JSONArray resp_messages = null;
                            try {
                                switch (action) {
                                    case "load_full":
                                        // The server's message list replaces messageList. The
                                        // UI-thread block then writes that list to the database
                                        // and reads the whole chat back from it, so the view shows
                                        // local and server messages merged.
                                        _chat_id = response.getLong("chat_id");
                                        resp_messages = response.getJSONArray("chat_messages");

                                        addJSONMessagesToLocalList(resp_messages);

                                        try{
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    datasource.UpdateMessageList(messageList);

                                                    //get all chat messages
                                                    long owner_id = APP.PLAYER_ID;
                                                    // Rereads every stored message of this chat for the
                                                    // current player, replacing the server-only list.
                                                    messageList = datasource.getMessages(owner_id, _chat_id);
                                                    try {
                                                        _last_chat_date = MyDateUtils.toDate(response.getString("date_updated"));
                                                        _adapter.notifyDataSetChanged();
                                                        // Server time converted into device time; for
                                                        // example, date_updated at 12:00:10 with
                                                        // APP.DATETIME_DIFF at 10000 ms gives 12:00:00.
                                                        _device_last_chat_date = new Date(_last_chat_date.getTime() - APP.DATETIME_DIFF);
                                                    } catch (JSONException e1) {
                                                        e1.printStackTrace();
                                                    }
                                                    //update chat date updated
                                                    updateChatLastChatDate(_device_last_chat_date);

                                                    // The adapter is set again only when the merged list
                                                    // has messages.
                                                    if(messageList.size() != 0) showMessageList();
                                                }
                                            });
                                        }catch (NullPointerException ne){
                                            ne.printStackTrace();
                                        }

                                        //set finished
                                        synchronizing_messages = false;

                                        break;
                                    case "load":
                                        _chat_id = response.getLong("chat_id");
                                        _last_chat_date = MyDateUtils.toDate(response.getString("date_updated"));

                                        resp_messages = response.getJSONArray("chat_messages");
                                        if (_page_no < 2) {
                                            messageList = new ArrayList<>();
                                            addJSONMessagesToLocalList(resp_messages);

                                            _adapter = new ChatAdapter(ChatActivity.this);
                                            list.setAdapter(_adapter);
                                            setListToBottom();
                                        } else {
                                            showNextMessages(resp_messages);
                                        }
                                        _page_no++;
                                        break;
                                    case "add":
                                        Long cm_id = response.getLong("cm_id");
                                        _message.setId(cm_id);
                                        _message.setReferenceId(response.getString("reference_id"));

                                        // Stores the server id on the database row that carries
                                        // this reference id, so the stored copy matches the list.
                                        datasource.updateMessageIdByReferenceId(_message.getId(), _message.getReferenceId());

                                        updateMessageListItemStatus(_message.getReferenceId(), CONST.STATUS_MESSAGE_SENT);
                                        refreshMessageList(true);

                                        MediaManager.getInstance().playChatMessageSent();

                                        break;
                                    case "remove":
                                        // Deletes the row using the whole message object, then
                                        // removes the message from the list and the adapter.
                                        datasource.deleteMessage(_message);
                                        messageList.remove(_message);

                                        _adapter.remove(_message.getId());
                                        refreshMessageList(false);

                                        APP.ToastShow(ChatActivity.this, R.string.message_deleted);

                                        break;
                                    case "update_date":
                                        // Stores the server's update time, moved into device time,
                                        // as the chat's date in the database.
                                        _last_chat_date = MyDateUtils.toDate(response.getString("date_updated"));
                                        _device_last_chat_date = new Date(_last_chat_date.getTime() - APP.DATETIME_DIFF);

                                        datasource.updateChatDateUpdated(APP.PLAYER_ID, _chat_id, MyDateUtils.toDateToString(_device_last_chat_date));
                                        break;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else if (success == 0) {
                            new ValidationAsyncLogin(ChatActivity.this, ChatActivity.this);
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        e.printStackTrace();
                        // An error also clears the sync flag, so a later change check can retry.
                        if (action.equals("load_full")) synchronizing_messages = false;
                        if (progress_bar){
                            pBar.setVisibility(View.GONE);
                            swipeRefresh.setRefreshing(false);
                        }
                    }
                }
        );
    }

    /**
     * Replaces messageList with a new list built from the JSON array. A caller that must keep the
     * current messages has to hold the old reference first, as showNextMessages does. An entry
     * that fails to parse is skipped, and the remaining entries are still added.
     */
    private void addJSONMessagesToLocalList(JSONArray resp_messages){
        messageList = new ArrayList<>();
        for(int i = 0; i < resp_messages.length(); i++){
            try {
                JSONObject resp_message = resp_messages.getJSONObject(i);
                long cm_id = resp_message.getLong("cm_id");
                long player_id = resp_message.getLong("player_id");
                String reference_id = resp_message.getString("reference_id");
                String message = resp_message.getString("message");
                // The server creation time is moved into device time by subtracting
                // APP.DATETIME_DIFF and formatted back into a string.
                String date_created = MyDateUtils.getDate(MyDateUtils.toDate(resp_message.getString("date_created")).getTime() - APP.DATETIME_DIFF);
                TableChatMessage message_from_server = new TableChatMessage(cm_id, player_id, message, date_created);
                message_from_server.setChatId(_chat_id);
                // Every received message is filed under the current player as owner and under the
                // current _chat_id.
                message_from_server.setOwnerId(APP.PLAYER_ID);
                message_from_server.setReferenceId(reference_id);

                messageList.add(message_from_server);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Inserts each message at index 0, which reverses the input order: [a, b, c] ends up as c, b,
     * a ahead of the existing entries.
     */
    private void addDBMessagesToLocalList(ArrayList<TableChatMessage> loaded_messages){
        for(int i = 0; i < loaded_messages.size(); i++){
            TableChatMessage message = loaded_messages.get(i);
            messageList.add(0, message);
        }
    }

    /**
     * Public entry point for a message arriving by push; it stores and shows the message and plays
     * the sent sound.
     */
    public void insertMessageFromGCM(TableChatMessage message){
        // a push delivered twice is shown and stored once
        if (_adapter.exists(message.getId())) return;
        addLocalMessage(message);
        // addLocalMessage has already appended the message, so this id check finds it and does not
        // add a second copy.
        _adapter.add(message);
        refreshMessageListForced();

        MediaManager.getInstance().playChatMessageSent();
    }

    /**
     * Appends the message to the list, inserts it into the database and sets the first new-message
     * id to 0 before refreshing. The notify inside that refresh runs the new-message scan again.
     */
    private void addLocalMessage(TableChatMessage message){
        messageList.add(message);
        datasource.createMessage(message);
        _adapter.resetNewMessageId();
        refreshMessageListForced();
    }

    /**
     * Always scrolls to the last row. The scroll waits 100 ms after the notify so the list can lay
     * out the new item count first.
     */
    private void refreshMessageListForced(){
        runOnUiThread(new Runnable() {
            public void run() {
                _adapter.notifyDataSetChanged();

                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        list.setSelection(_adapter.getCount() - 1);
                    }
                }, 100);
            }
        });
    }

    /**
     * Notifies the adapter and redraws the rows on the UI thread. The view scrolls only when asked
     * and when the user is already near the bottom: with 20 rows, a last visible position of 18
     * scrolls, while 15 stays put.
     */
    public void refreshMessageList(boolean scroll_to_bottom){
        runOnUiThread(new Runnable() {
            public void run() {
                _adapter.notifyDataSetChanged();
                list.invalidateViews();
            }
        });
        if (scroll_to_bottom) if (list.getLastVisiblePosition() >= _adapter.getCount() - 2) setListToBottom();
    }

    private void setListToBottom(){
        // Posting delays the jump until the list has laid out the current count.
        list.post(new Runnable() {
            @Override
            public void run() {
                list.setSelection(_adapter.getCount() - 1);
            }
        });
    }

    /**
     * Puts a server page of older messages above the current ones without moving what the user
     * sees. It saves the first visible index and its pixel offset, then moves the index down by
     * the number of rows added. For example, row 3 at offset -12 with a 20-message page becomes
     * row 23 at -12.
     */
    private void showNextMessages(final JSONArray message_list) {
        int currentPosition = _adapter.getCount();
        int scrollToIndex = 0;
        int scrollToTop = 0;

        if(message_list.length() > 0){
            //save the position of the first visible item
            scrollToIndex = list.getFirstVisiblePosition();
            View v = list.getChildAt(0);
            // A list with no child views yet restores to offset 0.
            scrollToTop = (v == null) ? 0 : v.getTop();

            //load new content - update list data set
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // the older page goes above the messages shown, which stay
                    ArrayList<TableChatMessage> shown = messageList;
                    addJSONMessagesToLocalList(message_list);
                    shown.addAll(0, messageList);
                    messageList = shown;
                    _adapter.notifyDataSetChanged();
                }
            });
        }

        // The shift is the change in adapter count; with an empty page it is 0 and the view stays
        // where it was.
        scrollToIndex += _adapter.getCount() - currentPosition;
        final int finalScrollToIndex = scrollToIndex;
        final int finalScrollToTop = scrollToTop;
        list.post(new Runnable() {
            @Override
            public void run() {
                try {
                    list.setSelectionFromTop(finalScrollToIndex, finalScrollToTop);
                } catch (IllegalStateException ex) {  }
            }
        });
    }

    /**
     * Pull-to-refresh handler. It asks the database for messages before the first listed one,
     * using that message's reference id and creation date, and keeps the viewport in place as
     * showNextMessages does.
     */
    private void showNextDBMessages() {
        // no loaded message to page back from
        if (_adapter.getCount() == 0) {
            swipeRefresh.setRefreshing(false);
            return;
        }

        final int currentPosition = _adapter.getCount();
        int scrollToIndex = 0;
        int scrollToTop = 0;

        String date_created = _adapter.getMessageDateCreated(0);
        String reference_id = _adapter.getReferenceId(0);
        final ArrayList<TableChatMessage> message_list = datasource.getMessages(APP.PLAYER_ID, _chat_id, reference_id, date_created);

        if(message_list.size() > 0){
            //save the position of the first visible item
            scrollToIndex = list.getFirstVisiblePosition();
            View v = list.getChildAt(0);
            scrollToTop = (v == null) ? 0 : v.getTop();

            //load new content - update list data set
            int finalScrollToIndex1 = scrollToIndex;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    messageList.addAll(finalScrollToIndex1, message_list);
                    _adapter.notifyDataSetChanged();
                }
            });
        }

        // Counted after the insert, so the saved row is moved down by the number of messages
        // loaded.
        scrollToIndex += _adapter.getCount() - currentPosition;
        final int finalScrollToIndex = scrollToIndex;
        final int finalScrollToTop = scrollToTop;
        list.post(new Runnable() {
            @Override
            public void run() {
                try {
                    list.setSelectionFromTop(finalScrollToIndex, finalScrollToTop);
                    // The refresh spinner stops only after the scroll position has been restored.
                    swipeRefresh.setRefreshing(false);
                } catch (IllegalStateException ex) {  }
            }
        });
    }

    /**
     * Asks the server only for the chat's date_updated and decides from the answer whether to run
     * a full sync. An empty list syncs with the progress bar shown. A non-empty list syncs quietly
     * when no device date is known or the two dates differ, and in both cases only if no sync is
     * already running.
     */
    private void CheckForChatChanges() {
        Map<String, String> params_map = new HashMap<String, String>();
        params_map.put("chat_id", String.valueOf((_chat_id)));
        params_map.put("action", "get");
        params_map.put("field", "date_updated");
        final JSONObject jsonBody = new JSONObject(params_map);

        new CustomRequest2(URLS.PLAYER_CHAT_URL, jsonBody,
                new CustomRequest2Listener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        pBar.setVisibility(View.GONE);
                        swipeRefresh.setRefreshing(false);
                        int success = 0;
                        try {
                            success = response.getInt("success");
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }

                        if (success > 0) {
                            try {
                                _last_chat_date = MyDateUtils.toDate(response.getString("date_updated"));
                                // When the server date cannot be parsed into a date, nothing is
                                // synced.
                                if((_last_chat_date == null && _device_last_chat_date == null) || _last_chat_date == null) return;

                                if(messageList.size() == 0){
                                    if(!synchronizing_messages) actionForChatAsync("load_full", true);
                                } else if((_device_last_chat_date == null || !_last_chat_date.equals(_device_last_chat_date)) && !synchronizing_messages) {
                                    actionForChatAsync("load_full", false);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        e.printStackTrace();
                        pBar.setVisibility(View.GONE);
                        swipeRefresh.setRefreshing(false);
                    }
                }
        );
    }

    /**
     * Opens an option list for the long-pressed message; only position 0 acts, and any choice
     * closes the dialog. Another player's message is deleted only on this device, while the
     * player's own message is deleted on the server first and then locally when the reply arrives.
     */
    private void showMessageDialog(){
        // custom dialog
        final Dialog dialog = new Dialog(this);
        dialog.setTitle(getString(R.string.message));
        dialog.setContentView(R.layout.dialog_message_edit);

        ListView list = dialog.findViewById(R.id.listView1);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(position == 0){
                    if(_message.getPlayerId() != APP.PLAYER_ID){
                        //remove locally
                        datasource.deleteMessage(_message);
                        messageList.remove(_message);
                        refreshMessageList(false);
                    }else{
                        //remove from server
                        actionForChatAsync("remove", false);
                    }
                }
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Returns the chat id to the caller with RESULT_OK, then finishes with a slide-out animation.
     */
    private void gotoMainActivity(){
        Intent in = new Intent(ChatActivity.this, MainActivity.class);
        in.putExtra("chat_id", _chat_id);
        setResult(RESULT_OK, in);

        finish();
        overridePendingTransition(R.anim.stable, R.anim.slide_right_out);
    }

    /**
     * Used for a chat with no local history: it installs an empty list and a new adapter before
     * the first full sync.
     */
    private void initializeMessageList(){
        messageList = new ArrayList<>();

        _adapter = new ChatAdapter(this);
        list.setAdapter(_adapter);

        if(!messageList.isEmpty()){
            _adapter.notifyDataSetChanged();
            setListToBottom();
        }
    }

    /**
     * Loads the stored chat, and the chat's last active time, before the adapter is built. The
     * adapter's constructor runs the new-message scan against that time.
     */
    private void initializeMessageListFromDB(){
        //get all chat messages
        messageList = datasource.getMessages(APP.PLAYER_ID, _chat_id);

        // onPause stores this time, so the messages created since the last visit get the "new"
        // marker.
        _device_last_chat_date = MyDateUtils.toDate(datasource.getChatLastActive(_chat_id));

        _adapter = new ChatAdapter(this);
        list.setAdapter(_adapter);

        if(!messageList.isEmpty()){
            _adapter.notifyDataSetChanged();
            setListToBottom();
        }
    }

    /**
     * A null reference id is ignored. Otherwise the status is written to the database first and
     * then to the matching list entry, followed by a redraw without scrolling.
     */
    public void updateMessageListItemStatus(String reference_id, int status){
        if(reference_id == null) return;
        datasource.updateMessageStatus(reference_id, status);
        _adapter.updateItemStatus(reference_id, status);

        refreshMessageList(false);
    }

    /**
     * Formats the date as the database string and stores it as this chat's update date for the
     * current player.
     */
    private void updateChatLastChatDate(Date date){
        String sql_date = MyDateUtils.toDateToString(date);
        datasource.updateChatDateUpdated(APP.PLAYER_ID, _chat_id, sql_date);
    }

    /**
     * Public so other code can store the last seen message text for this chat.
     */
    public void updateChatLastSeenMessage(String message){
        datasource.updateChatLastSeenMessage(APP.PLAYER_ID, _chat_id, message);
    }

    /**
     * Inserts the database messages that come before the given row at that position; positions at
     * or beyond the count are ignored.
     */
    private void loadMoreMessages(int position) {
        if(position < _adapter.getCount()){
            String date_created = _adapter.getMessageDateCreated(position);
            String reference_id = _adapter.getReferenceId(position);

            messageList.addAll(position, datasource.getMessages(APP.PLAYER_ID, _chat_id, reference_id, date_created));
        }
    }

    /**
     * Reads the chat id, player id, image index and title from the intent; the title also serves
     * as the username. With chat id 0, it looks up an existing chat by username. A chat that is
     * found follows the same path as a known id; otherwise the list starts empty and a full sync
     * runs with the progress bar shown.
     */
    private void handleIntent(Intent resp) {
        _chat_id = resp.getLongExtra("chat_id", 0);
        _player = new TablePlayer();
        _player.setPlayerId(resp.getLongExtra("player_id", 0));
        _player.setImageIndex(resp.getIntExtra("image_index", 0));
        _player.setUsername(resp.getStringExtra("title"));

        TextView title = findViewById(R.id.tvActivityTitle);
        title.setText(resp.getStringExtra("title"));

        if(_chat_id == 0){
            if(datasource.existsChatWithPlayerUsername(APP.PLAYER_ID, _player.getUsername())){
                _chat_id = datasource.getChatWithPlayerUsername(APP.PLAYER_ID, _player.getUsername()).getId();

                //get chat history from db
                initializeMessageListFromDB();
                if(messageList.size() > 0){
                    //show message list from local db
                    showMessageList();
                }
                //get last chat changes from server
                if(!synchronizing_messages) CheckForChatChanges();

                // Posts again every stored message still marked unsent.
                startCheckAndSent();
            }else{
                initializeMessageList();

                actionForChatAsync("load_full", true);
            }
        }else{
            //get chat history from db
            initializeMessageListFromDB();
            if(messageList.size() > 0){
                //show message list from local db
                showMessageList();
            }
            //get last chat changes from server
            if(!synchronizing_messages) CheckForChatChanges();

            startCheckAndSent();
        }
    }

    /**
     * Sets the adapter on the list again and notifies it, which redraws every row.
     */
    public void showMessageList(){
        list.setAdapter(_adapter);
        _adapter.notifyDataSetChanged();
    }

    /**
     * Reads the unsent messages of this chat from the database and posts each one whose status is
     * still unsent.
     */
    private void startCheckAndSent(){
        //get chat unsent messages from db
        ArrayList<TableChatMessage> message_list = datasource.getUnsentMessages(APP.PLAYER_ID, _chat_id);

        for(int i = 0; i < message_list.size(); i++){
            TableChatMessage message = message_list.get(i);
            if(message.getStatus() == CONST.STATUS_MESSAGE_UNSENT){
                //resend chat message
                resendChatMessage(message);
            }
        }
    }

    /**
     * Sends a stored message again as "add", keeping its stored reference id. On success the row
     * gets its server id and is marked sent. On success 0 the global values are set up again
     * before login validation. On an error the message stays unsent in the database for the next
     * start.
     */
    private void resendChatMessage(final TableChatMessage message){
        Map<String, String> params_map = new HashMap<String, String>();
        params_map.put("action", "add");

        if (_chat_id > 0) params_map.put("chat_id", String.valueOf(_chat_id));
        if (_player.getPlayerId() > 0) params_map.put("player_id", String.valueOf(_player.getPlayerId()));
        params_map.put("message", message.getMessage());
        params_map.put("reference_id", message.getReferenceId());

        final JSONObject jsonBody = new JSONObject(params_map);

        new CustomRequest2(URLS.PLAYER_CHAT_URL, jsonBody,
                new CustomRequest2Listener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        int success = 0;
                        try {
                            success = response.getInt("success");
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }

                        if (success > 0) {
                            try {
                                Long cm_id = response.getLong("cm_id");
                                message.setId(cm_id);
                                message.setReferenceId(response.getString("reference_id"));
                                datasource.updateMessageIdByReferenceId(message.getId(), message.getReferenceId());

                                updateMessageListItemStatus(message.getReferenceId(), CONST.STATUS_MESSAGE_SENT);
                                refreshMessageList(true);

                                MediaManager.getInstance().playChatMessageSent();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else if (success == 0) {
                            APP.setupGlobalVars();
                            new ValidationAsyncLogin(ChatActivity.this, ChatActivity.this);
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        e.printStackTrace();
                    }
                }
        );
    }

    @Override
    protected void onNewIntent(Intent resp) {
        super.onNewIntent(resp);
        handleIntent(resp);
    }

    @Override
    public void onSuccess() {
        _page_no = 1;
        if (!synchronizing_messages) CheckForChatChanges();
    }

    @Override
    public void onResume() {
        super.onResume();
        // APP.ACTIVE_ACTIVITY points at this activity only between onResume and onPause.
        APP.ACTIVE_ACTIVITY = this;
        APP.onResume(ChatActivity.this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Records when the chat was last open; the next visit reads it back to mark the messages
        // that are new.
        datasource.updateChatLastActive(APP.PLAYER_ID, _chat_id, MyDateUtils.toDateToString(new Date()));

        APP.ACTIVE_ACTIVITY = null;
        APP.onPause(ChatActivity.this);
    }

    @Override
    public void onDestroy() {
        // Leaving the chat sets both the global unread count and this chat's stored count to 0,
        // then calls deleteOldMessages for this chat.
        APP.UNREAD_MESSAGES = 0;
        datasource.updateUnreadMessageCount(APP.PLAYER_ID, _chat_id, 0);
        datasource.deleteOldMessages(APP.PLAYER_ID, _chat_id);

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if( mInterstitialAd!=null ) {
            if (mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
            } else {
                gotoMainActivity();
            }
        }
        else gotoMainActivity();
    }

    /**
     * List adapter over the outer messageList with no copy of its own. It draws rows per sender,
     * groups them by date and marks the first message that is new since the device's last chat
     * date.
     */
    private class ChatAdapter extends BaseAdapter {

        private LayoutInflater inflater=null;
        private ChatActivity activity;
        /**
         * Id of the row that gets the "new" header; new_message, once true, stays true for this
         * adapter.
         */
        private Long first_new_message_id;
        private boolean new_message;

        public ChatAdapter(ChatActivity a) {
            activity = a;
            inflater = (LayoutInflater)a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            new_message = false;

            // Scans at construction, so _device_last_chat_date must already be set when the
            // adapter is built.
            checkForNewMessageId();
        }

        @Override
        public int getCount() {
            // A null list counts as empty.
            if(messageList != null) return messageList.size();
            return 0;
        }

        @Override
        public TableChatMessage getItem(int position) {
            return messageList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return messageList.get(position).getId();
        }

        public Long getMessageId(int position) {
            return messageList.get(position).getId();
        }

        public String getReferenceId(int position) {
            return messageList.get(position).getReferenceId();
        }

        /**
         * Sets the status on the first entry with this reference id and stops there.
         */
        public void updateItemStatus(String reference_id, int status) {
            TableChatMessage obj;
            ListIterator<TableChatMessage> iter = messageList.listIterator();
            while(iter.hasNext()){
                obj = iter.next();
                if(reference_id.equals(obj.getReferenceId())){
                    obj.setStatus(status);
                    iter.set(obj);
                    break;
                }
            }
        }

        public String getMessageDateCreated(int position) {
            return messageList.get(position).getDateCreated();
        }

        /**
         * Adds the message only if no listed message has the same id.
         */
        public void add(TableChatMessage message){
            if(!exists(message.getId())){
                messageList.add(message);
            }
        }

        /**
         * Removes the first entry whose id equals message_id, using Long.equals rather than
         * reference comparison.
         */
        public void remove(Long message_id){
            TableChatMessage obj;
            ListIterator<TableChatMessage> iter = messageList.listIterator();
            while(iter.hasNext()){
                obj = iter.next();
                if(message_id.equals(obj.getId())){
                    iter.remove();
                    break;
                }
            }
        }

        /**
         * Linear scan over the list; true when any message has an id equal to test_id.
         */
        private boolean exists(Long test_id){
            for (TableChatMessage message : messageList) {
                if(test_id.equals(message.getId())) return true;
            }
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup container) {
            // convertView is not reused: each call inflates a fresh row, using the right-side
            // layout for the player's own messages and the _left layout for others.
            ViewHolder holder=new ViewHolder();
            View rowView;
            TableChatMessage current_message = messageList.get(position);

            if(current_message.getPlayerId().equals(APP.PLAYER_ID)){
                rowView = inflater.inflate(R.layout.list_item_chat_message, null);
            }else{
                rowView = inflater.inflate(R.layout.list_item_chat_message_left, null);
            }

            holder.pin=rowView.findViewById(R.id.imgPin);
            holder.pinShadow=rowView.findViewById(R.id.imgPinShadow);
            holder.message=rowView.findViewById(R.id.tvMessage);
            holder.time_text=rowView.findViewById(R.id.tvTime);
            holder.date_text=rowView.findViewById(R.id.tvDate);
            holder.position = position;
            rowView.setTag(holder);

            //new message
            if((!current_message.getPlayerId().equals(APP.PLAYER_ID)) && (position>0) && new_message){
                if(messageList.get(position).getId().equals(first_new_message_id)){
                    // top level container
                    LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.list_item_chat_message_layout, null);
                    View item = inflater.inflate(R.layout.list_item_message_new, null);
                    ll.addView(item);

                    ll.addView(rowView);
                    // The wrapper takes the row's tag so that it carries the same holder.
                    ll.setTag(rowView.getTag());

                    rowView = ll;
                }
            }

            holder.message.setText(current_message.getMessage());
            holder.message.setTag(current_message.getId());
            holder.time_text.setText(current_message.getTimeOnly());

            // The sender pin shows only where the sender differs from the previous row; at
            // position 0 the layout's own visibility stands.
            if(position>0){
                TableChatMessage previous_message = messageList.get(position-1);
                if(current_message.getPlayerId().equals(previous_message.getPlayerId())){
                    holder.pin.setVisibility(View.INVISIBLE);
                    holder.pinShadow.setVisibility(View.INVISIBLE);
                }else{
                    holder.pin.setVisibility(View.VISIBLE);
                    holder.pinShadow.setVisibility(View.VISIBLE);
                }
            }

            // The date line shows on the first row and wherever the date changes from the previous
            // row.
            if(position>0){
                TableChatMessage previous_message = messageList.get(position-1);
                if(current_message.getDateOnly().equals(previous_message.getDateOnly())){
                    holder.date_text.setVisibility(View.GONE);
                }else{
                    holder.date_text.setVisibility(View.VISIBLE);
                    holder.date_text.setText(current_message.getDateOnly());
                }
            }else{
                holder.date_text.setVisibility(View.VISIBLE);
                holder.date_text.setText(current_message.getDateOnly());
            }

            // Any status other than sent draws the row at half opacity until the server reply
            // marks it sent.
            if(current_message.getStatus() == CONST.STATUS_MESSAGE_SENT) {
                rowView.setAlpha(1f);
            } else{
                rowView.setAlpha(0.5f);
            }

            return rowView;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();

            checkForNewMessageId();
        }

        /**
         * Sets the marker id to 0 and leaves the new_message flag as it is.
         */
        public void resetNewMessageId() {
            first_new_message_id = 0L;
        }

        /**
         * Finds the first position p from 1 on where message p is after the device date and
         * message p-1 is not. For example, with messages at 10:00, 10:05 and 10:10 and a device
         * date of 10:03, index 1 is marked. Without a device date, or when no such position
         * exists, nothing changes.
         */
        public void checkForNewMessageId() {
            if(_device_last_chat_date == null) return;

            for(int position=1; position<messageList.size(); position++){
                if(MyDateUtils.toDate(messageList.get(position).getDateCreated()).after(_device_last_chat_date)){
                    if(!MyDateUtils.toDate(messageList.get(position-1).getDateCreated()).after(_device_last_chat_date)) {
                        first_new_message_id = messageList.get(position).getId();
                        new_message = true;
                        return;
                    }
                }
            }
        }
    }

    /**
     * Row view references stored as the row's tag, together with the row's position.
     */
    class ViewHolder {
        TextView message;
        TextView time_text;
        TextView date_text;
        ImageView image;
        ImageView pin;
        ImageView pinShadow;
        int position;
    }
}
