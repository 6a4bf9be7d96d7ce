/*
 * Shows a grid of favorite players fetched from the favorites endpoint, and lets the user search a
 * username to add, long-press an entry to remove it, or tap an entry to start a game or open a
 * chat. Each server call sends a JSON body through CustomRequest2, and its listener's onResponse
 * reads an integer "success" field before acting. The fields player and action carry the chosen
 * player and requested action between click listeners, dialogs and requests. A successful add or
 * remove ends in a fresh list load, and a successful is_favorite check opens the chat and finishes
 * the activity.
 */
package com.zalsalor.jwquiz;

import com.zalsalor.jwquiz.utilities.URLS;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zalsalor.jwquiz.database.TablePlayer;
import com.zalsalor.jwquiz.utilities.APP;
import com.zalsalor.jwquiz.utilities.CustomRequest2;
import com.zalsalor.jwquiz.utilities.CustomRequest2Listener;
import com.zalsalor.jwquiz.utilities.FontManager;
import com.zalsalor.jwquiz.utilities.MediaManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteListActivity extends AppCompatActivity {

	private GridView list;
	ProgressBar pBar;
	SwipeRefreshLayout swipeRefresh;

	/**
	 * Replaced by a new list at the start of every load, so the adapter built from an earlier load
	 * keeps its own older list until a new adapter is set.
	 */
	private ArrayList<TablePlayer> playerList;
	private PlayerListAdapter _adapter;

	ImageButton btnAdd;
	EditText txtSearch;

	/**
	 * The player last tapped, long-pressed or found by search; dialog buttons read this field when
	 * pressed, not when the dialog was built.
	 */
	private TablePlayer player;
	/**
	 * Written by actionPlayerToList; each reply switches on its own parameter instead of this
	 * field.
	 */
	private String action;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_favorite_list);

		list = findViewById(R.id.gridView1);
		swipeRefresh = findViewById(R.id.swiperefresh);
        pBar = findViewById(R.id.progressBar1);

		btnAdd = findViewById(R.id.btnAdd);
		txtSearch = findViewById(R.id.txtSearch);

		initializeListeners();
		setupFonts();

		// The grid has no adapter until the first successful reply, so no item clicks can happen
		// before then.
		this.loadMyFavoriteList();
	}
	
	private void initializeListeners() {

		ImageButton btnBack = findViewById(R.id.imgBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MediaManager.getInstance().playButton1();
				onBackPressed();
			}
		});

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

				// The cast holds because the only adapter ever set on the grid is a
				// PlayerListAdapter.
				player = ((PlayerListAdapter)list.getAdapter()).getItem(position);
				showPlayerActionDialog(player);
			}
		});

		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
				
				player = ((PlayerListAdapter)list.getAdapter()).getItem(position);
				// The id here is the favorite_id read by loadMyFavoriteList, and it is the value
				// sent as player_id in the remove request; ids of 0 or below get no dialog.
				if(player.getId() > 0) {
					
					ContextThemeWrapper cw = new ContextThemeWrapper( FavoriteListActivity.this, R.style.MyAlertDialogStyle);
					AlertDialog.Builder builder = new AlertDialog.Builder(cw);

					builder.setTitle(player.getUsername())
							.setMessage(R.string.question_remove_player_from_list)
							.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									actionPlayerToList(player.getId(),"remove");
								}
							})
							.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).create();

					builder.show();
					
					
					
				}
				
				// Returning true consumes the long press, so the normal item click does not also
				// open the action dialog.
				return true;
			}
		});
		
		btnAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MediaManager.getInstance().playButton1();
				// The search text goes to the server as typed, empty or not.
				findPlayer(txtSearch.getText().toString());
			}
		});

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The refreshing spinner is cleared by the load's onResponse or onError, not here.
                loadMyFavoriteList();
            }
        });
		
	}

	private void setupFonts() {

		FontManager.setTypeface(findViewById(R.id.tvActivityTitle));
    }
	
	/**
	 * Position 0 of the dialog's list asks to confirm a new game and position 1 asks the server
	 * whether the player is a favorite; any other position only closes the dialog.
	 */
	private void showPlayerActionDialog(final TablePlayer player) {

		final Dialog dialog = new Dialog(this);
		dialog.setTitle(getString(R.string.action));

		dialog.setContentView(R.layout.dialog_favorite_list_action);

		ListView listActions = dialog.findViewById(R.id.listView1);
		listActions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

				switch (pos) {
					case 0:
						if (player.getId() > 0) {
							AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(FavoriteListActivity.this, R.style.MyAlertDialogStyle));
							builder.setTitle(player.getUsername())
									.setMessage(R.string.question_play_with_player)
									.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {


											// The game screen gets the id, a "new_game" action and
											// the username, and this activity is finished so back
											// does not return to it.
											Intent gameIntent = new Intent(getApplicationContext(),GameQuestionActivity.class);
											gameIntent.putExtra("player_id", player.getId());
											gameIntent.putExtra("action", "new_game");
											gameIntent.putExtra("username", player.getUsername());
											startActivity(gameIntent);
											finish();

											overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);

										}
									})
									.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									}).create();

							builder.show();

						}
						break;

					case 1:

						if (player.getId() > 0) {
							// The chat opens only after the server confirms the favorite status in
							// actionPlayerToList's reply.
							actionPlayerToList(player.getId(),"is_favorite");
						}

						break;

				}

				// Runs for every position, so the action dialog closes even while the confirmation
				// dialog or request is still pending.
				dialog.dismiss();
			}
		});

		//now that the dialog is set up, it's time to show it
		dialog.show();

	}
	
	/**
	 * Shows the progress bar and posts action "list"; on success it rebuilds the player list from
	 * the "players" array and sets a new adapter, while either callback hides the progress bar and
	 * the refresh spinner.
	 */
	private void loadMyFavoriteList() {
		pBar.setVisibility(View.VISIBLE);

		playerList = new ArrayList<>();
		Map params = new HashMap();
		params.put("action", "list");

		JSONObject jsonObject = new JSONObject(params);
		new CustomRequest2(URLS.PLAYER_FAVORITES_URL, jsonObject,
				new CustomRequest2Listener() {

					@Override
					public void onResponse(JSONObject response) {

						pBar.setVisibility(View.GONE);
                        swipeRefresh.setRefreshing(false);

						// Starts at 0 so a missing or non-integer "success" field counts as
						// failure.
						int success=0;

						try {

							success = response.getInt("success");

						} catch (JSONException e1) {

							e1.printStackTrace();
						}


						// On failure the grid keeps whatever adapter it already had, still showing
						// the previous entries.
						if(success>0) {
							try {

								JSONArray players = response.getJSONArray("players");
								for (int i = 0; i < players.length(); i++) {
									JSONObject jsonPlayer = players.getJSONObject(i);
									// The favorite_id, not a player id, becomes the TablePlayer
									// id; for example
									// {"favorite_id":7,"username":"ann","language":"en","image_index":2}
									// gives a row with id 7 and the third profile image.
									Long favoriteID = jsonPlayer.getLong("favorite_id");
									String username = jsonPlayer.getString("username");
									String language = jsonPlayer.getString("language");
									int imageIndex = jsonPlayer.getInt("image_index");

									TablePlayer player = new TablePlayer(favoriteID, username, language);
									player.setImageIndex(imageIndex);
									playerList.add(player);
								}

								// A JSONException inside the loop skips this line, so a partly
								// parsed reply never reaches the grid.
								_adapter = new PlayerListAdapter(FavoriteListActivity.this, playerList);
								list.setAdapter(_adapter);

							} catch (JSONException e) {

								e.printStackTrace();
							}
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
	 * Posts the username to the search endpoint; a reply with success above 0, a "player_id" key
	 * and a positive id leads to an add confirmation, and a positive success with an id of 0 or
	 * below shows a not-found toast.
	 */
	private void findPlayer(String username) {
		pBar.setVisibility(View.VISIBLE);

		Map params = new HashMap();
		params.put("username", username);
		
		JSONObject jsonObject = new JSONObject(params);

		new CustomRequest2(URLS.PLAYER_SEARCH_URL, jsonObject,
				new CustomRequest2Listener(){

					@Override
					public void onResponse(JSONObject response) {

						pBar.setVisibility(View.GONE);

						int success=0;
						
						try {
							
							success = response.getInt("success");
							
						} catch (JSONException e1) {

							e1.printStackTrace();
						}

						try {
							if(success>0) {
								// A successful reply without "player_id" shows nothing at all.
								if(response.has("player_id")) {

									player = new TablePlayer();
									player.setId(response.getLong("player_id"));
									// The username is read from the search box at reply time, so
									// it reflects any edit made while the request was pending.
									player.setUsername(txtSearch.getText().toString());

									if(player.getId() > 0) {

										AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(FavoriteListActivity.this, R.style.MyAlertDialogStyle));
										builder.setTitle(txtSearch.getText())
												.setMessage(R.string.question_add_player_to_this_list)
												.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int which) {
														// Reads the player field at click time; a grid tap
														// in between would change which id is added.
														actionPlayerToList(player.getId(),"add");
													}
												})
												.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int which) {
														dialog.dismiss();
													}
												}).create();

										builder.show();

									}else {
										APP.ToastShow(FavoriteListActivity.this, R.string.message_player_not_found);
									}


								}
							}


						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

					@Override
					public void onError(Exception e) {
						e.printStackTrace();
						pBar.setVisibility(View.GONE);
					}

				});
	}
	
	/**
	 * Posts an action ("add", "remove" or "is_favorite") with the given id to the favorites
	 * endpoint; add and remove end in a toast and a reload, and is_favorite opens the chat.
	 */
	private void actionPlayerToList(Long id, final String action) {
		// Kept in a field too; the reply handles the action and player of its own request.
		this.action = action;
		final TablePlayer player = this.player;

		pBar.setVisibility(View.VISIBLE);
		
		Map params = new HashMap();
		params.put("action", action);
		params.put("player_id", String.valueOf(id));
		
		JSONObject jsonObject = new JSONObject(params);

		new CustomRequest2(URLS.PLAYER_FAVORITES_URL, jsonObject,
				new CustomRequest2Listener(){

					@Override
					public void onResponse(JSONObject response) {
						pBar.setVisibility(View.GONE);

						int success=0;
						
						try {
							
							success = response.getInt("success");
							
						} catch (JSONException e1) {

							e1.printStackTrace();
						}
						
						if(success>0) {

							// A string switch: an action not listed here succeeds silently.
							switch (action) {
								case "add":

									APP.ToastShow(FavoriteListActivity.this, R.string.message_player_added);
									loadMyFavoriteList();

									break;

								case "remove":

									APP.ToastShow(FavoriteListActivity.this, R.string.message_player_removed);
									loadMyFavoriteList();

									break;

								case "is_favorite":

									// Uses the player captured when the request started, so its
									// id, name and image index match the entry that was tapped.
									Intent chatIntent = new Intent(getApplicationContext(),ChatActivity.class);
									chatIntent.putExtra("player_id",player.getId());
									chatIntent.putExtra("title",player.getUsername());
									chatIntent.putExtra("image_index",player.getImageIndex());
									startActivity(chatIntent);
									finish();

									overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);

									break;
							}
							
						}else {

							// Only is_favorite reports failure; a failed add or remove gives no
							// message.
							switch (action){
								case "is_favorite":
									APP.ToastShow(FavoriteListActivity.this,R.string.error_players_not_favorite);
									break;
							}
							
						}
						
					}

					@Override
					public void onError(Exception e) {
						e.printStackTrace();
						pBar.setVisibility(View.GONE);
					}

				});
	}
	
	@Override
	protected void onResume() {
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
		// The extra finish and transition give the screen its slide-out animation when leaving.
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.stable, R.anim.slide_right_out);

	}

	/**
	 * Binds each TablePlayer to a row showing username, language and profile image, reusing
	 * recycled row views through a ViewHolder tag.
	 */
	private class PlayerListAdapter extends BaseAdapter {
		private ArrayList<TablePlayer> data;
		private LayoutInflater inflater=null;

		private FavoriteListActivity activity;

		public PlayerListAdapter(FavoriteListActivity a, ArrayList<TablePlayer> d) {
			activity = a;
			data = d;
			inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		}

		@Override
		public int getCount() {

			// A null list counts as 0 items instead of failing.
			int count=0;
			if(data != null){
				count = data.size();
			}

			return count;
		}

		@Override
		public TablePlayer getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Returns the stored id, which for listed rows is the favorite_id.
			return data.get(position).getId();
		}


		@Override
		public View getView(int position, View view, ViewGroup parent) {
			View vi = view;
			final ViewHolder holder;
			// Only a freshly inflated row looks up its subviews; recycled rows reuse the holder
			// kept in their tag.
			if(view == null) {

				// Inflate with the layout for the rows:
				vi = inflater.inflate(R.layout.list_item_player, null);

				holder = new ViewHolder();
				// Get the sub views:
				holder.username = vi.findViewById(R.id.tvUsername);
				holder.language = vi.findViewById(R.id.tvLanguage);
				holder.image = vi.findViewById(R.id.imgPlayer);


				holder.position = position;

				// And link the view holder object to this new view:
				vi.setTag(holder);

			} else {
				// Just retrieve the holder from the stored tag:
				holder = (ViewHolder) view.getTag();
			}

			TablePlayer player = data.get(position);
			holder.username.setText(player.getUsername());
			// Each row's username view carries the player's id as its tag.
			holder.username.setTag(player.getId());
			holder.language.setText(player.getLanguage());

			int imageIndex = player.getImageIndex();
			// The image index selects an entry of the profile_images array, e.g. index 2 picks its
			// third item; an entry that is not a resource yields id 0, and the array is recycled
			// right after the lookup.
			TypedArray pImages = getResources().obtainTypedArray(R.array.profile_images);
			int resId = pImages.getResourceId(imageIndex, 0);
			pImages.recycle();
			holder.image.setImageResource(resId);

			return vi;
		}

	}

	/**
	 * Caches a row's subviews so getView avoids repeated findViewById calls on recycled rows.
	 */
	class ViewHolder {
		TextView username;
		TextView language;
		ImageView image;
		int position;
	}



}
