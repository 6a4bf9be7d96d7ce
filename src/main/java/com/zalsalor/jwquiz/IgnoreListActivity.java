/*
 * Shows the player's ignore list in a grid and lets the user add or remove entries through a
 * server endpoint. onCreate wires the views, then loadIgnoreList posts a "list" action and builds
 * a new adapter from the "players" array. Swipe-to-refresh repeats that call. The add button sends
 * the search box text to the player search endpoint, and a long press on a row asks to remove it.
 * Both confirmations end in actionPlayerToList, which posts "add" or "remove" with a player id,
 * while the player and action fields carry the latest choice from one callback to the next.
 */
package com.zalsalor.jwquiz;

import com.zalsalor.jwquiz.utilities.URLS;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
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

public class IgnoreListActivity extends AppCompatActivity {
	SwipeRefreshLayout swipeRefresh;
	ProgressBar pBar;
	private GridView list;
	private PlayerListAdapter _adapter;
	/**
	 * Last player picked by a long press or found by a search; the dialog buttons read it when
	 * tapped, so a later pick replaces the target of an open dialog.
	 */
	private TablePlayer player;
	private ArrayList<TablePlayer> playerList;
	/**
	 * Action of the latest actionPlayerToList call, read back in its response to choose the toast.
	 */
	private String action;
	ImageButton btnAdd;
	EditText txtSearch;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ignore_list);

		list = findViewById(R.id.gridView1);
		swipeRefresh = findViewById(R.id.swiperefresh);
		pBar = findViewById(R.id.progressBar1);
		btnAdd = findViewById(R.id.btnAdd);
		txtSearch = findViewById(R.id.txtSearch);

		initializeListeners();
		setupFonts();
		loadIgnoreList();
	}

	private void initializeListeners() {
		ImageButton imgBack = findViewById(R.id.imgBack);
		imgBack.setOnClickListener(new ImageButton.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position,	long id) {
				// The item comes from the adapter currently attached to the grid, so it matches
				// the rows the user sees.
				player = ((PlayerListAdapter)list.getAdapter()).getItem(position);

				// Rows with an id of zero or less get no dialog, but the long press is still
				// reported as handled.
				if (player.getId() > 0) {
					ContextThemeWrapper ctw = new ContextThemeWrapper(IgnoreListActivity.this, R.style.MyAlertDialogStyle);

					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctw);
					// set title
					alertDialogBuilder.setTitle(player.getUsername())
							.setMessage(R.string.question_remove_player_from_list)
							.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int id) {
									// The row's getId value is sent as player_id with the "remove"
									// action.
									actionPlayerToList(player.getId(), "remove");
								}
							})
							.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int id) {
									dialog.dismiss();
								}
							})
							.create();


					alertDialogBuilder.show();
				}
				// Returning true consumes the long press so no click event follows it.
				return true;
			}
		});

		btnAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MediaManager.getInstance().playButton1();
				// search player
				findPlayer(IgnoreListActivity.this.txtSearch.getText().toString());
			}
		});

		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				loadIgnoreList();
			}
		});
	}

	private void setupFonts() {
		FontManager.setTypeface(findViewById(R.id.tvActivityTitle));
	}

	/**
	 * Shows the progress bar and starts a fresh list, then posts action "list" to the ignores
	 * endpoint. On a positive "success" each element of "players" becomes a TablePlayer from its
	 * ignore_id, username and language, and a new adapter replaces the grid's. A missing or
	 * unreadable "success" counts as 0 and leaves the old rows in place.
	 */
	private void loadIgnoreList(){
		pBar.setVisibility(View.VISIBLE);
		playerList = new ArrayList<TablePlayer>();

		Map<String, String> jsonParams = new HashMap<>();
		jsonParams.put("action", "list");
		JSONObject json = new JSONObject(jsonParams);

		new CustomRequest2(URLS.PLAYER_IGNORES_URL, json, new CustomRequest2Listener() {
			@Override
			public void onResponse(JSONObject response) {
				pBar.setVisibility(View.GONE);
				// Ends the swipe spinner whether the load came from a pull or from onCreate.
				swipeRefresh.setRefreshing(false);

				int success = 0;
				try {
					success = response.getInt("success");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// If any element lacks one of the three keys, the JSONException aborts the loop
				// before an adapter is set, so the grid keeps its previous rows and none of the
				// parsed ones appear.
				if (success > 0) {
					try {
						JSONArray arr = response.getJSONArray("players");
						for(int i=0; i<arr.length(); i++) {
							JSONObject obj = arr.getJSONObject(i);
							Long ignoreId = obj.getLong("ignore_id");
							String username = obj.getString("username");
							String language = obj.getString("language");
							TablePlayer player = new TablePlayer(ignoreId, username, language);
							playerList.add(player);
						}

						// adding loaded records to list
						_adapter = new PlayerListAdapter(IgnoreListActivity.this, playerList);
						list.setAdapter(_adapter);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onError(Exception error) {
				error.printStackTrace();
				pBar.setVisibility(View.GONE);
				swipeRefresh.setRefreshing(false);
			}
		});
	}

	/**
	 * Posts the username to the search endpoint. A positive "success" with a "player_id" opens a
	 * confirmation, and a player_id of zero or less shows the not-found toast instead. Any other
	 * answer only hides the progress bar.
	 */
	private void findPlayer(String username) {
		pBar.setVisibility(View.VISIBLE);

		Map<String, String> jsonParams = new HashMap<>();
		jsonParams.put("username", username);
		JSONObject json = new JSONObject(jsonParams);

		new CustomRequest2(URLS.PLAYER_SEARCH_URL, json, new CustomRequest2Listener() {
			@Override
			public void onResponse(JSONObject response) {
				pBar.setVisibility(View.GONE);
				int success = 0;
				try {
					success = response.getInt("success");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					if (success > 0 && response.has("player_id")) {
						// username found... ask to ignore this player
						player = new TablePlayer();
						player.setPlayerId(response.getLong("player_id"));
						// The username and dialog title are read from the search box as it is when
						// the response arrives, not from the username that was sent.
						player.setUsername(txtSearch.getText().toString());

						if (player.getPlayerId() > 0) {
							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(IgnoreListActivity.this, R.style.MyAlertDialogStyle));
							// set title
							alertDialogBuilder.setTitle(txtSearch.getText())
								.setMessage(R.string.question_add_player_to_this_list)
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,int id) {
										actionPlayerToList(player.getPlayerId(), "add");
									}
								})
								.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,int id) {
										dialog.dismiss();
									}
								})
								.create();


							alertDialogBuilder.show();
						} else {
							// Show "user is not found message"
							APP.ToastShow(IgnoreListActivity.this, R.string.message_player_not_found);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(Exception error) {
				error.printStackTrace();
				pBar.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Posts the action and the id as a string, e.g. player 42 with "add" sends
	 * {"action":"add","player_id":"42"}. On success a toast matching the stored action is shown;
	 * the grid keeps its rows until loadIgnoreList runs again.
	 */
	private void actionPlayerToList(Long playerId, String action) {
		IgnoreListActivity.this.action = action;
		pBar.setVisibility(View.VISIBLE);

		Map<String, String> jsonParams = new HashMap<>();
		jsonParams.put("action", action);
		jsonParams.put("player_id", String.valueOf(playerId));
		JSONObject json = new JSONObject(jsonParams);

		new CustomRequest2(URLS.PLAYER_IGNORES_URL, json, new CustomRequest2Listener() {
			@Override
			public void onResponse(JSONObject response) {
				pBar.setVisibility(View.GONE);
				int success = 0;
				try {
					success = response.getInt("success");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (success > 0) {
					// Any stored action other than "add" or "remove" shows nothing.
					switch (IgnoreListActivity.this.action) {
						case "add" : APP.ToastShow(IgnoreListActivity.this, R.string.message_player_added); break;
						case "remove" : APP.ToastShow(IgnoreListActivity.this, R.string.message_player_removed); break;
					}
				}
			}

			@Override
			public void onError(Exception error) {
				error.printStackTrace();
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
		super.onBackPressed();
		// finish is called so the slide-out transition below applies to this activity closing.
		finish();
		overridePendingTransition(R.anim.stable, R.anim.slide_right_out);
	}

	/**
	 * Adapter over the ignore list; getItemId returns each player's getId, and getCount returns 0
	 * for a null list.
	 */
	private class PlayerListAdapter extends BaseAdapter {

		private IgnoreListActivity activity;
		private ArrayList<TablePlayer> data;
		private LayoutInflater inflater=null;

		public PlayerListAdapter(IgnoreListActivity a, ArrayList<TablePlayer> d) {
			activity = a;
			data = d;
			inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			if (data != null) {
				return data.size();
			}
			return 0;
		}

		public TablePlayer getItem(int position) {
			return data.get(position);
		}

		public long getItemId(int position) {
			return data.get(position).getId();
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ViewHolder holder = new ViewHolder();

			// Only a freshly inflated row gets a holder stored as its tag; a recycled row reads
			// its holder from the tag, and the one created above is dropped.
			if(convertView==null) {
				v = inflater.inflate(R.layout.list_item_player, null);

				holder.username = v.findViewById(R.id.tvUsername);
				holder.language = v.findViewById(R.id.tvLanguage);

				holder.position = position;

				v.setTag(holder);
			} else {
				holder = (ViewHolder)v.getTag();
			}

			TablePlayer player = data.get(position);

			holder.username.setText(player.getUsername());
			holder.username.setTag(player.getId());
			holder.language.setText(player.getLanguage());

			return v;
		}
	}

	/**
	 * Caches a row's views so recycled rows skip the findViewById lookups.
	 */
	class ViewHolder {
		TextView username;
		TextView language;
		int position;
	}
}
