/*
 * Shows a grid of chats fetched page by page from the server. onCreate binds the views, wires the
 * back button, long press and pull-to-refresh, then requests the first page. Each successful
 * response appends its entries to chatList, builds a new ChatListAdapter over that shared list and
 * moves _page_no forward. The adapter draws each TableChat as a profile image chosen from a
 * resource array, plus its update time formatted against the moment the adapter was built. Resume
 * and pause are also passed to APP.
 */
package com.zalsalor.jwquiz;

import com.zalsalor.jwquiz.utilities.URLS;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zalsalor.jwquiz.database.TableChat;
import com.zalsalor.jwquiz.utilities.APP;
import com.zalsalor.jwquiz.utilities.CustomRequest2;
import com.zalsalor.jwquiz.utilities.CustomRequest2Listener;
import com.zalsalor.jwquiz.utilities.FontManager;
import com.zalsalor.jwquiz.utilities.MyDateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatListActivity extends AppCompatActivity {
    ProgressBar pBar;
    SwipeRefreshLayout swipeRefresh;
    private GridView list;

    /**
     * Holds every chat loaded since the last reset, across pages; each adapter reads this same
     * list.
     */
    private ArrayList<TableChat> chatList;
    private ChatListAdapter _adapter;

    /**
     * Next page to request, starting at 1; it rises only after a page parses without error, and a
     * refresh sets it back to 1.
     */
    private int _page_no;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_list);
        // Starting at page 1 makes the first loadChatList create a fresh list.
        _page_no = 1;

        list = findViewById(R.id.gridView1);
        swipeRefresh = findViewById(R.id.swiperefresh);
        pBar = findViewById(R.id.progressBar1);

        initializeListeners();
        setupFonts();
        loadChatList();
    }

    // initialize listeners
    private void initializeListeners() {
        ImageButton imgBack = findViewById(R.id.imgBack);
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(
                    AdapterView<?> parent,
                    View convertView,
                    int position,
                    long id) {

                ChatListAdapter adapter = (ChatListAdapter) list.getAdapter();
                TableChat chat = adapter.getItem(position);
                long chat_id = chat.getId();
                // Returning true marks the long press as handled.
                return true;
            }
        });
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // a refresh reloads from the first page
                _page_no = 1;
                loadChatList();
            }
        });
    }

    private void setupFonts() {
        FontManager.setTypeface(findViewById(R.id.tvActivityTitle));
    }

    private void loadChatList() {
        pBar.setVisibility(View.VISIBLE);

        // Page 1, or a first call, starts a new list so a refresh drops earlier pages; later pages
        // append to the existing one.
        if (_page_no == 1 || chatList == null)
            chatList = new ArrayList<>();

        Map<String, String> params = new HashMap<>();
        params.put("action", "list");
        params.put("page_no", String.valueOf(_page_no));
        // The request body carries the page number as a string, for example
        // {"action":"list","page_no":"2"}.
        JSONObject json = new JSONObject(params);
        new CustomRequest2(
                URLS.PLAYER_CHAT_URL, json, new CustomRequest2Listener() {
            @Override
            public void onResponse(JSONObject response) {
                pBar.setVisibility(View.GONE);
                swipeRefresh.setRefreshing(false);
                // success stays 0 when the field is missing or not an int, so such a response
                // leaves the list and page number unchanged.
                int success = 0;
                try {
                    success = response.getInt("success");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (success > 0) {
                    try {
                        JSONArray chatArray = response.getJSONArray("chat");
                        ArrayList<TableChat> page = new ArrayList<>();
                        for (int i = 0; i < chatArray.length(); i++) {
                            JSONObject object = chatArray.getJSONObject(i);
                            // A missing or mistyped field in any entry throws and ends the loop.
                            // The page is then left out of chatList, and the adapter and page
                            // number are not updated for this response.
                            Long chat_id = object.getLong("chat_id");
                            String date_updated = object.getString("date_updated");
                            String last_active = object.getString("last_active");
                            int player_image = object.getInt("image_index");
                            TableChat chat = new TableChat(chat_id, player_image,
                                    date_updated, last_active);
                            page.add(chat);
                        }
                        // The page is added only after all its entries have parsed, so chatList
                        // never holds part of a page.
                        chatList.addAll(page);
                        // A fresh adapter also takes a fresh current time, so dates are formatted
                        // relative to when this response arrived.
                        _adapter = new ChatListAdapter(ChatListActivity.this, chatList);
                        list.setAdapter(_adapter);
                        // For example, after page 1 loads, _page_no becomes 2 and the next call
                        // asks for page 2.
                        _page_no += 1;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }

            @Override
            public void onError(Exception e) {
                // The page number is not advanced on error, so the next load asks for the same
                // page again.
                e.printStackTrace();
                pBar.setVisibility(View.GONE);
                swipeRefresh.setRefreshing(false);
            }
        });
    }

    /**
     * Caches the views of one row in its tag, so a reused row skips the findViewById lookups.
     */
    class ViewHolder {
        ImageView image;
        TextView date_updated;
        int position;
    }

    private class ChatListAdapter extends BaseAdapter {
        private ChatListActivity activity;
        private ArrayList<TableChat> data;
        private LayoutInflater inflater = null;
        /**
         * Set once when the adapter is built; getView shows a date only while this is above 0.
         */
        private long current_date_millis = 0;

        public ChatListAdapter(
                ChatListActivity activity,
                ArrayList<TableChat> data) {

            this.activity = activity;
            this.data = data;
            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            current_date_millis = Calendar.getInstance().getTimeInMillis();
        }

        public int getCount() {
            if (data != null) {
                return data.size();
            }
            return 0;
        }

        public TableChat getItem(int position) {
            return data.get(position);
        }

        public long getItemId(int position) {
            return data.get(position).getId();
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = new ViewHolder();
            // A row is inflated only when no view can be reused; a reused view brings its holder
            // from its tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_player, null);
                // init views
                holder.image = convertView.findViewById(R.id.imgProfile);
                holder.date_updated = convertView.findViewById(R.id.tvMessage);
                holder.position = position;
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // profile image for the chat's image index
            TypedArray arr = getResources()
                    .obtainTypedArray(R.array.profile_images);

            // The chat's image index selects an entry of profile_images; if that entry has no
            // resource, img_player_man is used.
            int resImage = arr.getResourceId(
                    data.get(position).getImageIndex(),
                    R.drawable.img_player_man);
            // The TypedArray must be recycled after use, so the resource ID is read before this
            // call.
            arr.recycle();

            TableChat chat = data.get(position);

            holder.image.setImageResource(resImage);
            holder.date_updated.setTag(chat.getId());
            // A null or empty date clears the text, so a reused row does not keep the previous
            // chat's time.
            if (chat.getDateUpdated() != null
                    && current_date_millis > 0) {
                if (chat.getDateUpdated().length() > 0) {
                    String date_posted = "";
                    // The stored date string is parsed to milliseconds, then formatted by
                    // comparing it with the adapter's current time.
                    long date_millis = MyDateUtils.toDate(
                            chat.getDateUpdated()).getTime();
                    date_posted = MyDateUtils.formatSameDayTime(
                            date_millis, current_date_millis);
                    holder.date_updated.setText(date_posted);
                } else {
                    holder.date_updated.setText("");
                }
            } else {
                holder.date_updated.setText("");
            }

            return convertView;
        }
    }

    @Override
    protected void onResume() {
        // APP is notified before the framework's own resume handling.
        APP.onResume(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        APP.onPause(this);
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The activity is closed and then plays the slide-right exit animation, with the screen
        // underneath held still.
        finish();
        overridePendingTransition(R.anim.stable, R.anim.slide_right_out);
    }
}
