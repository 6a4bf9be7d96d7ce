/*
 * Shows the player's games in a grid, fetched from the server on creation, on pull-to-refresh and
 * after a successful re-login. loadGames parses the response into active and finished games, moves
 * games whose player id differs from APP.PLAYER_ID ahead of the others among the active ones,
 * appends the finished ones, and binds the result to ScoreListAdapter. The adapter draws each
 * row's status from the game status and player id, and shows a chat button when the matching chat
 * was updated after it was last active. checkForNewMessages and onActivityResult feed the chat
 * list from the host's chatListFragment into the adapter so those buttons stay current.
 */
package com.zalsalor.jwquiz;

import com.zalsalor.jwquiz.utilities.URLS;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zalsalor.jwquiz.database.TableChat;
import com.zalsalor.jwquiz.database.TableGame;
import com.zalsalor.jwquiz.database.TableLanguage;
import com.zalsalor.jwquiz.utilities.APP;
import com.zalsalor.jwquiz.utilities.CONST;
import com.zalsalor.jwquiz.utilities.CustomRequest2;
import com.zalsalor.jwquiz.utilities.CustomRequest2Listener;
import com.zalsalor.jwquiz.utilities.FontManager;
import com.zalsalor.jwquiz.utilities.MediaManager;
import com.zalsalor.jwquiz.utilities.MyDateUtils;
import com.zalsalor.jwquiz.utilities.ValidationAsyncLogin;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link GameListFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class GameListFragment extends Fragment implements ValidationAsyncLogin.ValidationAsyncLoginDelegate {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    /**
     * newInstance never stores a value under this key, so mParam2 stays null for fragments built
     * by that factory.
     */
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    /**
     * Host activity, set in onAttach and cleared in onDetach; onButtonPressed does nothing while
     * it is null.
     */
    private OnFragmentInteractionListener mListener;

    SwipeRefreshLayout swipeRefresh;
    GridView list;

    TextView btnNewGame;
    TextView btnFavorites;
    ProgressBar pBar;

    /**
     * Null until the first load that returns at least one game; checkForNewMessages returns early
     * while it is null.
     */
    ScoreListAdapter _adapter;

    /**
     * After a successful load, gameList holds the active games first and then the finished ones,
     * and backs both the adapter and the grid's click handler.
     */
    ArrayList<TableGame> gameList, gameCompletedList;


    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @return A new instance of fragment GameListFragment.
     */
    public static GameListFragment newInstance(String param1) {
        // Only param1 is put in the arguments bundle.
        GameListFragment fragment = new GameListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        fragment.setArguments(args);
        return fragment;
    }

    public GameListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent when the fragment is made with the public constructor instead of
        // newInstance.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view =  inflater.inflate(R.layout.fragment_game_list, container, false);

        // Views are looked up before initializeListeners, setupFonts and loadGames, because all
        // three dereference these fields.
        list = view.findViewById(R.id.gridView1);
        swipeRefresh = view.findViewById(R.id.swiperefresh);
        btnNewGame = view.findViewById(R.id.btnNewGame);
        btnFavorites = view.findViewById(R.id.btnFavorites);
        pBar = view.findViewById(R.id.progressBar1);

        initializeListeners();
        setupFonts();

        loadGames();

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the one the row chat button passes to startActivityForResult.
        if (requestCode == 1) {

            if (resultCode == Activity.RESULT_OK) {
                if (data.hasExtra("chat_id")) {
                    // With no chat list fragment on the host, the returned chat id is ignored.
                    if (((MainActivity) getActivity()).chatListFragment != null) {
                        ((MainActivity) getActivity()).chatListFragment.updateLastActiveToNow(data.getLongExtra("chat_id", 0));
                        // The chat just left is marked active now and the indicators are redrawn,
                        // so its button is hidden when its update time is no longer after the new
                        // last-active time.
                        checkForNewMessages(((MainActivity) getActivity()).chatListFragment.getChatList());
                    }
                }
            }
        }
    }

    private void initializeListeners() {
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                // Clicks past the end of the current list are ignored.
                if (position < gameList.size())
                    gotoGameScore(gameList.get(position));
            }
        });

        btnNewGame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaManager.getInstance().playButton1();
                Intent intent = new Intent(getActivity(), PlayWithActivity.class);
                // FLAG_ACTIVITY_CLEAR_TOP brings an existing PlayWithActivity forward and closes
                // activities above it in the task, instead of stacking a new copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_right_in, R.anim.stable);
            }
        });

        btnFavorites.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaManager.getInstance().playButton1();
                Intent intent = new Intent(getActivity(), FavoriteListActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_right_in, R.anim.stable);
            }
        });

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The refresh spinner is stopped by loadGames' response or error callback, not
                // here.
                loadGames();
            }
        });
    }

    private void setupFonts() {
        FontManager.setTypefaceBold(btnNewGame);
        FontManager.setTypefaceBold(btnFavorites);
    }

    public void loadGames() {
        // Both the progress bar and the swipe spinner are hidden in either callback, whatever the
        // outcome.
        pBar.setVisibility(View.VISIBLE);

        new CustomRequest2(URLS.PLAYER_GAMES_URL, null, new CustomRequest2Listener() {
            @Override
            public void onResponse(JSONObject response) {
                pBar.setVisibility(View.GONE);
                swipeRefresh.setRefreshing(false);

                // Starting at 0 means a response without a readable "success" field takes the
                // re-login branch below.
                int success = 0;
                JSONArray games = null;

                try {
                    success = response.getInt("success");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (success > 0) {
                    // The lists are replaced only once games arrive, so the grid is rebuilt from
                    // this response alone and a failed refresh keeps the games shown.
                    gameList = new ArrayList<>();
                    gameCompletedList = new ArrayList<>();
                    try {
                        games = response.getJSONArray("games");

                        // A missing or mistyped field in any game throws JSONException, which ends
                        // the parse before the adapter is replaced.
                        for (int i = 0; i < games.length(); i++) {
                            JSONObject json_game = games.getJSONObject(i);
                            Long game_id = json_game.getLong("game_id");
                            Long player_id = json_game.getLong("player_id");
                            int status = json_game.getInt("status");
                            String username = json_game.getString("username");
                            int imageIndex = json_game.getInt("image_index");

                            String language_name = json_game.getString("language");
                            int language_id = json_game.getInt("language_id");

                            TableGame game = new TableGame(game_id, player_id, status, username, imageIndex);
                            game.setLanguage(new TableLanguage(language_id, language_name));

                            // Completed, canceled and equal games are finished; every other status
                            // is treated as active.
                            if (game.getStatus() == CONST.GAME_COMPLETED || game.getStatus() == CONST.GAME_CANCELED || game.getStatus() == CONST.GAME_EQUAL) {
                                gameCompletedList.add(game);
                            } else {
                                gameList.add(game);
                            }
                        }

                        // Only active games are reordered; finished ones keep the server order and
                        // always follow them.
                        orderGameList();
                        gameList.addAll(gameCompletedList);

                        if (!gameList.isEmpty()) {
                            _adapter = new ScoreListAdapter((MainActivity) getActivity(), gameList);
                            list.setAdapter(_adapter);

                            // The new adapter has no chat list yet, so the host's chat list is
                            // passed in to show unread buttons.
                            checkForNewMessages(((MainActivity) getActivity()).chatListFragment.getChatList());
                        } else {
                            // With no games at all, the user is sent to start one and the host
                            // activity is finished, so back does not return to an empty grid.
                            Intent intent = new Intent(getActivity(), PlayWithActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            getActivity().finish();
                            getActivity().overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (success == 0) {
                    // Zero is read as an invalid session; the fragment's onSuccess reloads the
                    // games after validation succeeds. Negative values only hide the progress UI.
                    new ValidationAsyncLogin(getActivity(), (MainActivity) getActivity());
                }

            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();

                swipeRefresh.setRefreshing(false);
                pBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Moves games whose player id differs from APP.PLAYER_ID ahead of those equal to it by
     * swapping each such game with the first earlier one that matches. Example with M for a match
     * and O for other: [M1, M2, O3] becomes [O3, M2, M1] at i = 2, so the matching games do not
     * keep their relative order.
     */
    private void orderGameList() {
        // Lists of zero or one game are already ordered.
        if (gameList.size() > 1) {
            int player_turn_pos = -1;

            for (int i=0; i<gameList.size(); ++i) {
                if (gameList.get(i).getPlayerId() == APP.PLAYER_ID) { //player turn
                    // Only the first matching position in the current run is kept as the swap
                    // target.
                    if (player_turn_pos == -1)
                        player_turn_pos = i;
                } else {
                    if (player_turn_pos > -1) {
                        //  save
                        TableGame game = gameList.get(player_turn_pos);
                        //  set guest turn
                        gameList.set(player_turn_pos, gameList.get(i));
                        // Removing at i and inserting at i gives the same result as set(i, game).
                        gameList.remove(i);
                        gameList.add(i, game);

                        //  i goes back to the 1st occurrence of player turn
                        i = player_turn_pos;
                        // Setting i to the swap target makes the loop resume at the next index,
                        // rescanning the game that was just moved behind.
                        player_turn_pos = -1;
                    }
                }
            }
        }
    }

    /**
     * Pushes a chat list into the adapter and redraws the rows; nothing happens before the adapter
     * exists or when the list is null. The update runs on the UI thread, since it touches views.
     */
    public void checkForNewMessages(final ArrayList<TableChat> chatList) {
        if (_adapter == null || chatList == null) return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _adapter.setChatList(chatList);
                _adapter.notifyDataSetChanged();
                list.invalidateViews();
            }
        });
    }

    // region ValidationAsyncLoginDelegate
    @Override
    public void onSuccess() {
        // Called after login validation succeeds, so the request that returned success 0 is
        // retried.
        loadGames();
    }
    // endregion

    private void gotoGameScore(TableGame game) {
        // The game score screen receives the game id and the row's player id as extras.
        Intent intent = new Intent(getActivity(), GameScoreActivity.class);
        intent.putExtra("game_id", game.getId());
        intent.putExtra("player_id", game.getPlayerId());

        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_right_in, R.anim.stable);
    }

    public void onButtonPressed(Uri uri) {
        // Forwarding is skipped between onDetach and the next onAttach.
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            // Hosts that do not implement OnFragmentInteractionListener fail at attach time with
            // this exception.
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
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Caches a row's child views in the row's tag so recycled rows skip findViewById; position
     * records the row it was first inflated for.
     */
    class ViewHolder {
        TextView username, language, status;
        ImageView image, chat_button;
        View game_bar;
        int position;
    }

    /**
     * Binds each TableGame to a list_item_game row and, once a chat list is set, shows a chat
     * button for games with a newer chat message.
     */
    private class ScoreListAdapter extends BaseAdapter {
        private MainActivity activity;
        private ArrayList<TableGame> data;
        private LayoutInflater inflater = null;
        private ArrayList<TableChat> chatList;
        /**
         * Reset whenever a chat list is set; getView only shows chat buttons while it is positive.
         */
        long current_date_millis;

        public ScoreListAdapter(MainActivity a, ArrayList<TableGame> d) {
            activity = a;
            data = d;
            inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            current_date_millis = Calendar.getInstance().getTimeInMillis();
        }

        @Override
        public int getCount() {
            // A null list is shown as an empty grid.
            if(data!=null)
                return data.size();
            return 0;
        }

        @Override
        public TableGame getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The game id is used as the row id.
            return data.get(position).getId();
        }

        public void setChatList(ArrayList<TableChat> list) {
            // The timestamp is taken again with each new chat list.
            current_date_millis = Calendar.getInstance().getTimeInMillis();

            chatList = list;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View vi=convertView;
            ViewHolder holder;
            TableGame game = data.get(position);

            // Only newly inflated rows build a holder; recycled rows reuse the one stored in their
            // tag.
            if(convertView==null){
                vi = inflater.inflate(R.layout.list_item_game, null);
                holder = new ViewHolder();
                holder.username = vi.findViewById(R.id.tvUsername);
                holder.language = vi.findViewById(R.id.tvLanguage);
                holder.status = vi.findViewById(R.id.tvStatus);
                holder.image = vi.findViewById(R.id.imgPlayer);
                holder.game_bar = vi.findViewById(R.id.layoutGameBar);
                holder.chat_button = vi.findViewById(R.id.imgMessage);
                holder.position = position;
                vi.setTag(holder);
            }
            else {
                holder = (ViewHolder) vi.getTag();
            }

            holder.username.setText(game.getOpponentUsername());
            holder.language.setText(game.getLanguage().getName());

            // The profile image index selects an entry of the profile_images array; recycle
            // releases the TypedArray once the resource id is read, and an index with no resource
            // gives 0.
            TypedArray temp_profile_images = getResources().obtainTypedArray(R.array.profile_images);
            holder.image.setImageResource(temp_profile_images.getResourceId(game.getImageIndex(), 0));
            temp_profile_images.recycle();

            // Used as is only when a pending request's player id equals APP.PLAYER_ID; every other
            // branch sets its own text.
            int stringResource = R.string.game_your_turn;
            // a recycled row may come dimmed or with a bar from a finished or green game
            vi.setAlpha(1f);
            holder.game_bar.setBackgroundResource(0);
            // Pending and your-turn games show a green bar and the playing image background on one
            // side of the player id test, the active background on the other. Finished games are
            // dimmed to half opacity, and unknown statuses show the pending text.
            switch (game.getStatus()) {
                case CONST.GAME_REQUEST_PENDING:
                    // For pending requests a match with APP.PLAYER_ID gets the green bar, the
                    // opposite of the your-turn case below.
                    if (game.getPlayerId() == APP.PLAYER_ID) {
                        holder.game_bar.setBackgroundResource(R.drawable.background_game_list_item_player_turn_green);
                        holder.image.setBackgroundResource(R.drawable.img_player_background_playing);
                    } else {
                        holder.image.setBackgroundResource(R.drawable.img_player_background_active);
                        stringResource = R.string.game_request_pending;
                    }
                    break;
                case CONST.GAME_YOUR_TURN:
                    if (game.getPlayerId() != APP.PLAYER_ID) {
                        stringResource = R.string.game_your_turn;
                        holder.game_bar.setBackgroundResource(R.drawable.background_game_list_item_player_turn_green);
                        holder.image.setBackgroundResource(R.drawable.img_player_background_playing);
                    } else {
                        stringResource = R.string.wait;
                        holder.image.setBackgroundResource(R.drawable.img_player_background_active);
                    }
                    break;
                case CONST.GAME_COMPLETED:
                    stringResource = R.string.game_completed;
                    vi.setAlpha(0.5f);
                    holder.image.setBackgroundResource(R.drawable.img_player_background_inactive);
                    holder.game_bar.setBackgroundResource(R.drawable.background_game_list_item_player_turn_completed);
                    break;
                case CONST.GAME_CANCELED:
                    stringResource = R.string.game_canceled;
                    vi.setAlpha(0.5f);
                    holder.image.setBackgroundResource(R.drawable.img_player_background_inactive);
                    holder.game_bar.setBackgroundResource(R.drawable.background_game_list_item_player_turn_completed);
                    break;
                case CONST.GAME_EQUAL:
                    stringResource = R.string.game_equal;
                    vi.setAlpha(0.5f);
                    holder.image.setBackgroundResource(R.drawable.img_player_background_inactive);
                    holder.game_bar.setBackgroundResource(R.drawable.background_game_list_item_player_turn_completed);
                    break;
                default:
                    holder.image.setBackgroundResource(R.drawable.img_player_background_active);
                    stringResource = R.string.game_request_pending;
                    break;
            }

            holder.status.setText(stringResource);

            // The button is hidden first so a recycled row does not keep the previous game's
            // button; with no chat list set the row's button state is left unchanged.
            if (chatList != null) {
                //  init visibility
                holder.chat_button.setVisibility(View.GONE);

                for (TableChat chat : chatList) {
                    // A chat matches when its title equals the opponent's username, and never when
                    // that username is the user's own.
                    if (game.getOpponentUsername().equals(chat.getTitle()) && !game.getOpponentUsername().equals(APP.USERNAME)) {
                        if (chat.getDateUpdated() != null && current_date_millis > 0L) {
                            // Empty update dates are skipped before parsing. A chat counts as new
                            // only when its update time is strictly after its last-active time.
                            if (chat.getDateUpdated().length() > 0 && MyDateUtils.toDate(chat.getDateUpdated()).after(MyDateUtils.toDate(chat.getLastActive()))) {
                                // The ids go in the button's tags rather than being captured, so
                                // the listener reads whatever the row was last bound to.
                                holder.chat_button.setTag(R.integer.tag_game_chat_id, chat.getId());
                                holder.chat_button.setTag(R.integer.tag_game_player_id, game.getPlayerId());
                                holder.chat_button.setTag(R.integer.tag_game_player_username, game.getOpponentUsername());

                                holder.chat_button.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(getActivity(), ChatActivity.class);
                                        // Converting through String.valueOf lets the tag values be
                                        // read as Long whatever boxed type they were stored with.
                                        intent.putExtra("chat_id", Long.valueOf(String.valueOf(v.getTag(R.integer.tag_game_chat_id))));
                                        intent.putExtra("player_id", Long.valueOf(String.valueOf(v.getTag(R.integer.tag_game_player_id))));
                                        intent.putExtra("title", String.valueOf(v.getTag(R.integer.tag_game_player_username)));

                                        // Request code 1 routes the result to onActivityResult,
                                        // which marks the chat active and redraws the buttons.
                                        startActivityForResult(intent, 1);

                                        getActivity().overridePendingTransition(R.anim.stable, R.anim.slide_right_out);
                                    }
                                });

                                // Only the first matching chat with a newer update sets the
                                // button; the loop stops right after.
                                holder.chat_button.setVisibility(View.VISIBLE);

                                //  break
                                break;
                            }
                        }
                    }
                }
            }

            return vi;
        }
    }

}
