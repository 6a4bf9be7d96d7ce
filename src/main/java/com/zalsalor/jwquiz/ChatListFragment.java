/*
 * Shows the signed-in player's chats in a grid, filling it first from the local database and then
 * keeping it in step with the server. onCreateView reads cached chats through QuizDatasource, then
 * asks the server for its latest chat-change date. When that date differs from the one saved on
 * the device, or the cache is empty, loadChatListAsync fetches the full list, writes it to the
 * database and rebuilds the grid. Scrolling to the bottom appends the next database batch, and
 * swipe-to-refresh forces a full fetch; updateNewChatFromGCM and a return from ChatActivity edit
 * entries in place. After each change the new-message icon in MainActivity's gameListFragment is
 * refreshed.
 */
package com.zalsalor.jwquiz;

import com.zalsalor.jwquiz.utilities.URLS;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zalsalor.jwquiz.database.QuizDatasource;
import com.zalsalor.jwquiz.database.TableChat;
import com.zalsalor.jwquiz.utilities.APP;
import com.zalsalor.jwquiz.utilities.CONST;
import com.zalsalor.jwquiz.utilities.CustomRequest2;
import com.zalsalor.jwquiz.utilities.CustomRequest2Listener;
import com.zalsalor.jwquiz.utilities.FontManager;
import com.zalsalor.jwquiz.utilities.MyDateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every loader either replaces or extends the single list chatList. The adapter keeps the list
 * reference it was built with, so code that replaces chatList with a new object must also rebuild
 * the adapter through showChatList for the grid to follow it.
 */
public class ChatListFragment extends Fragment {
    /**
     * Bundle key under which newInstance stores its one argument; onCreate reads it back into
     * mParam1.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;
    ProgressBar pBar;
    private GridView list;
    SwipeRefreshLayout swipeRefresh;
    private ChatListAdapter _adapter;

    private ArrayList<TableChat> chatList;

    /**
     * Next page to show, starting at 1; it is reset to 1 when the list is reloaded from the start
     * and incremented after each batch is appended.
     */
    private int _page_no;
    /**
     * Either the integer quotient of the stored chat count by CONST.CHATS_PER_PAGE or the server's
     * total_pages; the scroll listener keeps loading while _page_no is at most this value.
     */
    private int _total_pages;

    private QuizDatasource datasource;

    /**
     * Static, so it is shared by every instance of this fragment and outlives a recreated view; it
     * is true while a full fetch is in flight, so neither onCreateView nor CheckForChatListChanges
     * starts another.
     */
    private static boolean synchronizing_contacts = false;

    public ChatListFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @return A new instance of fragment ChatListFragment.
     */
    public static ChatListFragment newInstance(String param1) {
        ChatListFragment fragment = new ChatListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent when the fragment is built with the empty constructor instead of
        // newInstance.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView( final LayoutInflater inflater, final ViewGroup container,
                              Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_chat_list, container, false);

        // Every later database read and write in this fragment goes through the instance made
        // here.
        datasource = new QuizDatasource(getActivity());
        _page_no = 1;
        // Integer division drops a partial page; with 10 per page, for example, 25 stored chats
        // give 2.
        _total_pages = datasource.getChatListCount(APP.PLAYER_ID) / CONST.CHATS_PER_PAGE;

        list = rootView.findViewById(R.id.gridView1);
        swipeRefresh = rootView.findViewById(R.id.swiperefresh);
        pBar = rootView.findViewById(R.id.progressBar1);

        // The scroll listener does nothing until an adapter supplies items, so it can be attached
        // before the grid has an adapter.
        initializeListeners();

        setupFonts();

        // Cached chats are shown at once; the server check below may replace them later.
        chatList = datasource.getChats(APP.PLAYER_ID);

        // With an empty cache no adapter is created here, and the grid stays empty until a full
        // fetch returns chats.
        if (chatList.size() > 0)
            showChatList();

        // check for changes in the list
        if (!synchronizing_contacts)
            CheckForChatListChanges();

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 matches the startActivityForResult call in the click listener, so this
        // handles the return from ChatActivity.
        if(requestCode == 1){
            if(resultCode == Activity.RESULT_OK){
                if (data.hasExtra("chat_id")) {
                    // Setting last-active to now makes it later than the chat's update time, so
                    // the adapter then draws the row at half opacity; only the in-memory entry
                    // changes.
                    updateLastActiveToNow(data.getLongExtra("chat_id", 0));

                    _adapter.notifyDataSetChanged();

                    // refreshed the new message UI icon
                    ((MainActivity) getActivity()).gameListFragment.checkForNewMessages(chatList);

                }
            }
        }
    }//onActivityResult

    private void initializeListeners() {
        list.setOnItemClickListener(new GridView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
                // The item comes from the adapter the grid is showing, not from the _adapter
                // field.
                ChatListAdapter chatListAdapter = (ChatListAdapter) list.getAdapter();
                TableChat chat = chatListAdapter.getItem(position);
                // Entries with an id of 0 or less are not opened.
                if(chat.getId() > 0) {
                    Intent intent = new Intent(getActivity(), ChatActivity.class);
                    // onActivityResult later looks for a chat_id extra in the returned intent to
                    // find which chat to mark as active.
                    intent.putExtra("chat_id", chat.getId());
                    intent.putExtra("player_id", chat.getPlayerId());
                    intent.putExtra("title", chat.getTitle());
                    intent.putExtra("image_index", chat.getImageIndex());
                    startActivityForResult(intent, 1);
                    // The slide animation applies to the activity just started because it is set
                    // right after startActivityForResult.
                    getActivity().overridePendingTransition(R.anim.slide_right_in, R.anim.stable);
                }
            }
        });

        list.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if(chatList != null){
                    // Loads more once the last item is visible; for example, first visible 10 plus
                    // 8 visible reaches a total of 18. It waits while a swipe refresh runs and
                    // stops once _page_no passes _total_pages.
                    if ( (( firstVisibleItem + visibleItemCount) >= totalItemCount)
                            && totalItemCount > 0
                            && (!swipeRefresh.isRefreshing())
                            && (_page_no <= _total_pages))
                    {
                        showNextDBChats();
                    }
                }
            }
        });

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull always does a full fetch with inBackground true, which keeps the centre
                // progress bar hidden; the response clears the swipe indicator.
                loadChatListAsync(true);
            }
        });
    }

    // set the fonts and its sizes
    private void setupFonts()
    {
        Activity act = getActivity();

        // The title view is looked up in the host activity, not in this fragment's layout, so it
        // must already exist there when onCreateView runs.
        TextView tv = act.findViewById(R.id.tvActivityTitle);

        FontManager.setTypeface(tv);

    }


    /**
     * Returns the list the fragment keeps editing; callers see later in-place changes but not
     * later replacements of the field.
     */
    public ArrayList<TableChat> getChatList() {
        return chatList;
    }

    /**
     * Fetches one page of chats from the server by page number. Page 1 replaces the list and
     * builds a new adapter; later pages are appended through showNextChats. Either way _page_no
     * then advances and _total_pages takes the server's value. Nothing is written to the database
     * here.
     */
    public void loadChatList(final boolean inBackground){

        if(!inBackground)
            pBar.setVisibility(View.VISIBLE);

        Map<String, String> params = new HashMap<>();

        params.put("action", "list");
        params.put("page_no", String.valueOf(_page_no));

        JSONObject jsonObj = new JSONObject(params);

        new CustomRequest2(URLS.PLAYER_CHAT_URL, jsonObj, new CustomRequest2Listener(){
            @Override
            public void onResponse(JSONObject response) {
                // Both indicators are cleared on every response, whatever inBackground was.
                pBar.setVisibility(View.GONE);

                swipeRefresh.setRefreshing(false);

                // success stays 0 when the key is missing or not a number, so a malformed response
                // only refreshes the icon.
                int success = 0;

                try {
                    success = response.getInt("success");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if(success > 0){
                    try {
                        _total_pages = response.getInt("total_pages");
                        JSONArray jsonArr = response.getJSONArray("chat");

                        // A _page_no of 0 or 1 both count as the first page.
                        if (_page_no < 2) {
                            chatList = new ArrayList<TableChat>();

                            addJSONChatToLocalList(jsonArr);

                            _adapter = new ChatListAdapter((MainActivity) getActivity(), chatList);
                            list.setAdapter(_adapter);
                        } else {
                            showNextChats(jsonArr);
                        }

                        _page_no++;

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // refreshed the new message UI icon
                ((MainActivity) getActivity()).gameListFragment.checkForNewMessages(chatList);
            }

            @Override
            public void onError(Exception error) {
                // Handle error
                error.printStackTrace();

                // On error the indicators are cleared only for a foreground load.
                if(!inBackground){
                    pBar.setVisibility(View.GONE);
                    swipeRefresh.setRefreshing(false);
                }
            }
        });
    }

    /**
     * Fetches every chat of the player in one request and makes the database match it. The parsed
     * list is stored with UpdateChatList and read back, paging restarts at 1, and the server's
     * change date is saved as the device's. That stops CheckForChatListChanges from fetching again
     * until the server date moves.
     */
    public void loadChatListAsync(final boolean inBackground){

        if(!inBackground)
            pBar.setVisibility(View.VISIBLE);

        Map<String, String> params = new HashMap<>();

        params.put("action", "list_full");
        // Set before the request is sent, so a CheckForChatListChanges response that arrives in
        // the meantime does not start a second fetch.
        synchronizing_contacts = true;

        JSONObject jsonObj = new JSONObject(params);

        new CustomRequest2(URLS.PLAYER_CHAT_URL, jsonObj, new CustomRequest2Listener(){
            @Override
            public void onResponse(JSONObject response) {
                // Cleared as soon as any response arrives, before it is parsed.
                synchronizing_contacts = false;
                pBar.setVisibility(View.GONE);

                swipeRefresh.setRefreshing(false);

                int success = 0;

                try {
                    success = response.getInt("success");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if(success > 0){
                    try {
                        JSONArray jsonArr = response.getJSONArray("chat");

                        // This replaces chatList with the server entries, which UpdateChatList
                        // stores in the next step.
                        addJSONChatToLocalList(jsonArr);

                        // update database with list
                        try {
                            // The database write, the reread and the adapter rebuild run on the UI
                            // thread. getActivity() returns null once the fragment is detached,
                            // and the NullPointerException that follows is caught and logged
                            // below.
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    datasource.UpdateChatList(chatList);
                                    // After the reread, chatList holds what the database returns
                                    // for the player, not the parsed objects.
                                    chatList = datasource.getChats(APP.PLAYER_ID);
                                    _page_no = 1;
                                    _total_pages = datasource.getChatListCount(APP.PLAYER_ID) / CONST.CHATS_PER_PAGE;

                                    // LAST_CHAT_UPDATE was set by CheckForChatListChanges; copying
                                    // it into the device value and the session lets the next check
                                    // see the two dates as equal.
                                    APP.DEVICE_LAST_CHAT_UPDATE = APP.LAST_CHAT_UPDATE;
                                    ((MainActivity) getActivity()).session.setDeviceLastChatUpdate(
                                            MyDateUtils.toDateToString(APP.DEVICE_LAST_CHAT_UPDATE));

                                    // An empty result leaves the previous adapter in place.
                                    if(chatList.size() != 0)
                                        showChatList();

                                }
                            });
                        } catch (NullPointerException ex) {
                            ex.printStackTrace();
                        }

                        // notify that synchronise is done.
                        synchronizing_contacts = false;

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // refreshed the new message UI icon
                try {
                    // The other fragment may not exist yet, so it is null-checked; any exception
                    // here, such as from a detached fragment, is only logged.
                    if (((MainActivity) getActivity()).gameListFragment != null)
                        ((MainActivity) getActivity()).gameListFragment.checkForNewMessages(chatList);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onError(Exception error) {
                // Handle error
                error.printStackTrace();
                // Reset on failure so that a later check can start a new full fetch.
                synchronizing_contacts = false;

                if(!inBackground){
                    pBar.setVisibility(View.GONE);
                    swipeRefresh.setRefreshing(false);
                }
            }
        });
    }

    /**
     * Sets the first chat with this id to the current time, formatted by MyDateUtils; later
     * duplicates and the database are left unchanged. The caller notifies the adapter.
     */
    public void updateLastActiveToNow(long chat_id){
        for (TableChat chat : chatList){
            if(chat.getId().equals(chat_id)){
                chat.setLastActive(MyDateUtils.toDateToString(Calendar.getInstance().getTime()));
                break;
            }
        }
    }

    /**
     * Records a new update time for one chat, both in memory and through updateChatDateUpdated,
     * then redraws the grid and refreshes the new-message icon. An id that is not in chatList
     * changes nothing but still triggers both refreshes.
     */
    public void updateNewChatFromGCM(Long chatId, String dateUpdated){
        // An empty list lets the loop run with no match.
        if (chatList == null) {
            chatList = new ArrayList<TableChat>();
        }

        for (TableChat chat : chatList){
            if(chat.getId().equals(chatId)){
                chat.setDateUpdated(dateUpdated);
                datasource.updateChatDateUpdated(APP.PLAYER_ID, chatId, dateUpdated);
                break;
            }
        }

        // Update the list
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                // no chat was shown yet, so there is no adapter to tell
                if (_adapter != null) _adapter.notifyDataSetChanged();
            }
        });

        // check the other fragment for new icon
        ((MainActivity) getActivity()).gameListFragment.checkForNewMessages(chatList);
    }

    /**
     * Replaces chatList with a new list built from the server array; it does not merge with the
     * entries already held. An element with a missing or mistyped field is logged and skipped, so
     * the result can be shorter than the array. Callers that need the old entries must keep their
     * own reference first, as showNextChats does.
     */
    private void addJSONChatToLocalList(JSONArray jsonArr) {
        chatList = new ArrayList<TableChat>();

        for (int i = 0; i < jsonArr.length(); i++) {
            try {
                JSONObject json_obj = jsonArr.getJSONObject(i);

                Long chat_id = json_obj.getLong("chat_id");
                Long player_id = json_obj.getLong("player_id");
                String date_updated = json_obj.getString("date_updated");
                String last_active = json_obj.getString("last_active");
                int my_image_index = json_obj.getInt("image_index");
                int chat_image_index = json_obj.getInt("chat_image_index");
                String title = json_obj.getString("title");
                String username = json_obj.getString("username");
                int image_index = 0;

                // swap when the title is my own name
                if(title.equals(APP.USERNAME)){
                    String tmp = title;
                    title = username;
                    username = tmp;
                }

                // pick which image belongs to the chat and which to the player
                if(chat_image_index == APP.IMAGE_INDEX){
                    image_index = APP.IMAGE_INDEX;
                    chat_image_index = my_image_index;
                }else{
                    image_index = my_image_index;
                }

                // convert date to local date time
                Date newDateUpdated = MyDateUtils.toDate(date_updated);
                // APP.DATETIME_DIFF is subtracted in milliseconds, the unit Date.setTime uses; a
                // difference of 3600000, for example, moves 12:00 back to 11:00.
                newDateUpdated.setTime(newDateUpdated.getTime() - APP.DATETIME_DIFF);
                date_updated = MyDateUtils.toDateToString(newDateUpdated);

                Date newLastActive = MyDateUtils.toDate(last_active);
                newLastActive.setTime(newLastActive.getTime() - APP.DATETIME_DIFF);
                last_active = MyDateUtils.toDateToString(newLastActive);

                TableChat chat = new TableChat(chat_id, player_id, username, image_index, date_updated, last_active);
                chat.setTitle(title);
                chat.setChatImageIndex(chat_image_index);
                // The owner is the current player, the same id the database reads here filter by.
                chat.setOwnerId(APP.PLAYER_ID);

                chatList.add(chat);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Appends a page from the server to the shown list, then moves the grid. The new entries go
     * into the list object the adapter already holds, so a notify is enough. The target row is the
     * first visible position plus the number of added items; for example, 12 plus 10 gives 22.
     */
    private void showNextChats(JSONArray jsonArr){
        // This ensures that we stay in about the same place
        int count = _adapter.getCount();
        int scrollToIndex = 0;
        int topOffset = 0;

        //update the list
        if(jsonArr.length() > 0){
            scrollToIndex = list.getFirstVisiblePosition();
            View v1 = list.getChildAt(0);
            topOffset = (v1 == null) ? 0 : v1.getTop();
            // the next page goes after the chats shown, in the list the adapter holds
            ArrayList<TableChat> shown = chatList;
            // addJSONChatToLocalList replaces chatList, so the page lands in a fresh list that is
            // then added onto the saved one, and chatList points back at the saved list.
            addJSONChatToLocalList(jsonArr);
            shown.addAll(chatList);
            chatList = shown;
        }

        // Update the list
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                _adapter.notifyDataSetChanged();
            }
        });

        // Set the scroll position on a handler
        final int finalScrollToIndex = scrollToIndex + (_adapter.getCount() - count);
        final int finalTopOffset = topOffset;
        // Posting defers the selection until the grid has handled the data change.
        list.post(new Runnable() {
            @Override
            public void run() {
                // An IllegalStateException from setSelection is swallowed, leaving the grid where
                // it was.
                try {
                    // Older devices keep whatever position the grid chooses. A one-column grid in
                    // touch mode has no selected row, from which setSelectionFromTop would fill.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        list.setSelection(finalScrollToIndex);
                }catch (IllegalStateException ex){
                }
            }
        });
    }

    /**
     * Appends the next batch from the database, using the update time of the last shown chat as
     * the cursor for getChats. chatList must not be empty, and _adapter must already be built on
     * it.
     */
    private void showNextDBChats(){
        // This ensures that we stay in about the same place
        int count = _adapter.getCount();
        int scrollToIndex = 0;
        int topOffset = 0;

        ArrayList<TableChat> dbChatList = datasource.getChats(APP.PLAYER_ID, chatList.get(chatList.size() - 1).getDateUpdated());

        //update the list
        if(dbChatList.size() > 0){
            scrollToIndex = list.getFirstVisiblePosition();
            View v1 = list.getChildAt(0);
            topOffset = (v1 == null) ? 0 : v1.getTop();
            // Added in place, so the adapter, which was built on chatList, sees the new entries.
            chatList.addAll(dbChatList);
        }
        // Advanced even when nothing was found, so the scroll listener stops after _total_pages
        // batches.
        _page_no++;

        // Update the list
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                _adapter.notifyDataSetChanged();
            }
        });

        // Set the scroll position on a handler
        final int finalScrollToIndex = scrollToIndex + (_adapter.getCount() - count);
        final int finalTopOffset = topOffset;
        list.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        list.setSelection(finalScrollToIndex);
                }catch (IllegalStateException ex){
                }
            }
        });
    }

    /**
     * Asks the server for the player's chat_date_updated and stores it in APP.LAST_CHAT_UPDATE. An
     * empty local list leads to a background full fetch; a missing or different device date leads
     * to one with the progress bar. Nothing is fetched while a sync is running or when the server
     * date is null.
     */
    private void CheckForChatListChanges(){
        Map<String, String> params = new HashMap<>();

        params.put("action", "get");
        params.put("field", "chat_date_updated");

        JSONObject jsonObj = new JSONObject(params);

        new CustomRequest2(URLS.PLAYER_PLAYER_URL,
                jsonObj, new CustomRequest2Listener() {
            @Override
            public void onResponse(JSONObject response) {
                // Both indicators are cleared when the check answers, before any fetch it starts
                // shows the bar again.
                pBar.setVisibility(View.GONE);
                swipeRefresh.setRefreshing(false);

                int success = 0;
                try {
                    success = response.getInt("success");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (success > 0) {
                    try{
                        APP.LAST_CHAT_UPDATE = MyDateUtils.toDate(response.getString("chat_date_updated"));

                        // The outer test passes when either date is set, but only a non-null
                        // server date leads to a fetch.
                        if(APP.LAST_CHAT_UPDATE != null || APP.DEVICE_LAST_CHAT_UPDATE != null){

                            if(APP.LAST_CHAT_UPDATE != null){

                                if(chatList.size() == 0){
                                    // if chat list is empty, then load it
                                    if(!synchronizing_contacts)
                                        loadChatListAsync(true);
                                } else {
                                    // Date.equals means the same millisecond, so any difference at
                                    // all triggers a foreground fetch.
                                    if(APP.DEVICE_LAST_CHAT_UPDATE == null || !APP.LAST_CHAT_UPDATE.equals(APP.DEVICE_LAST_CHAT_UPDATE)) {
                                        if (!synchronizing_contacts) {
                                            loadChatListAsync(false);
                                        }
                                    }
                                }
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onError(Exception error) {
                // Handle error
                error.printStackTrace();
                pBar.setVisibility(View.GONE);
                swipeRefresh.setRefreshing(false);
            }
        });
    }

    /**
     * Resets paging and reruns the change check; while a sync is running, only the reset happens.
     */
    public void loadFromStart() {
        _page_no = 1;
        if(!synchronizing_contacts)
            CheckForChatListChanges();
    }

    /**
     * Forwards a Uri to the host activity; does nothing after onDetach has cleared the listener.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }


    /**
     * Needed whenever chatList has been replaced by a new list object, since the old adapter keeps
     * the old one.
     */
    public void showChatList(){

        _adapter = new ChatListAdapter((MainActivity) getActivity(), chatList);
        list.setAdapter(_adapter);
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the interface; attaching to any other context throws at
        // once.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

    /**
     * Each row shows the chat's image, title and update time. Dates are formatted against the time
     * taken when the adapter was built, so only a new adapter advances that reference time.
     */
    private class ChatListAdapter extends BaseAdapter {

        private MainActivity activity;
        private LayoutInflater inflater = null;
        private ArrayList<TableChat> data;
        private long current_date_millis = 0;

        public ChatListAdapter(MainActivity a, ArrayList<TableChat> d) {
            activity = a;
            data = d;
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            current_date_millis = Calendar.getInstance().getTimeInMillis();
        }

        /**
         * A null list shows as an empty grid.
         */
        public int getCount() {
            if (data != null)
                return data.size();

            return 0;
        }

        public TableChat getItem(int position) {
            return data.get(position);
        }

        public long getItemId(int position) {
            return data.get(position).getId();
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            // A new holder is made on every call but used only for a new view; a recycled view
            // brings its own holder through its tag.
            ViewHolder holder = new ViewHolder();
            if (convertView == null) {

                // With a null parent, the layout params on the item layout's root are not applied.
                convertView = inflater.inflate(R.layout.list_item_chat, null);
                holder.image = convertView.findViewById(R.id.imgProfile);
                holder.username = convertView.findViewById(R.id.tvUsername);
                holder.date_updated = convertView.findViewById(R.id.tvDate);
                holder.position = position;

                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // load profile
            TypedArray images = ChatListFragment.this.getResources().obtainTypedArray(R.array.profile_images);
            // The chat image index selects an entry of R.array.profile_images; img_player_man is
            // used when the entry holds no resource.
            int imageID = images.getResourceId(data.get(position).getChatImageIndex(), R.drawable.img_player_man);
            // Recycled at once, as a TypedArray from obtainTypedArray must be.
            images.recycle();

            TableChat item = data.get(position);

            holder.image.setImageResource(imageID);
            holder.username.setText(item.getTitle());
            // The chat id is tagged on the date view, so code that holds that view can find its
            // chat.
            holder.date_updated.setTag(item.getId());

            // A missing date, or a captured time of zero or less, shows an empty date.
            if (item.getDateUpdated() == null || current_date_millis <= 0) {
                holder.date_updated.setText("");
            } else if (item.getDateUpdated().length() > 0) {
                String game_date = MyDateUtils.formatSameDayTime(
                        MyDateUtils.toDate(item.getDateUpdated()).getTime(), current_date_millis);
                holder.date_updated.setText(game_date);
                // dim chats that were last active after their latest update
                if(MyDateUtils.toDate(item.getDateUpdated()).before(MyDateUtils.toDate(item.getLastActive()))){
                    // Alpha is set in both branches because a recycled row keeps the alpha of the
                    // chat it showed before.
                    convertView.setAlpha(0.5f);
                }else{
                    convertView.setAlpha(1f);
                }
            } else {
                holder.date_updated.setText("");
            }

            return convertView;
        }//end of getView
    }

    /**
     * Keeps a row's child views on the row through setTag, so getView looks them up only when it
     * inflates a new row.
     */
    class ViewHolder {
        ImageView image;
        TextView username;
        TextView date_updated;
        int position;
    }
}
