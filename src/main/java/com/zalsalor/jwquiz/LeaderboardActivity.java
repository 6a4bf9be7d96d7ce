/*
 * Fetches the leaderboard from the server and lists it, highlighting the current player's row.
 * loadLeaderboard builds scoreList from the "leaderboard" array and puts the player's own entry
 * from "my_score" at its rank. When that rank lies below the listed rows it appends a dots row
 * plus the entry, and showLeaderboard then hands the list to a new adapter. The adapter draws
 * either a dots row or a full row with rank, profile image, username and score.
 */
package com.zalsalor.jwquiz;

import com.zalsalor.jwquiz.utilities.URLS;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zalsalor.jwquiz.database.LeaderboardItem;
import com.zalsalor.jwquiz.utilities.APP;
import com.zalsalor.jwquiz.utilities.CustomRequest2;
import com.zalsalor.jwquiz.utilities.CustomRequest2Listener;
import com.zalsalor.jwquiz.utilities.FontManager;
import com.zalsalor.jwquiz.utilities.MediaManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeaderboardActivity extends AppCompatActivity {
	ProgressBar pBar;
	/**
	 * Rows in display order, rebuilt on each load and passed to the adapter as the same list.
	 */
	ArrayList<LeaderboardItem> scoreList;
	private ListView list;
	private LeaderboardAdapter _adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_leaderboard);

		pBar = findViewById(R.id.progressBar1);
		list = findViewById(android.R.id.list);

		setupFonts();
		initializeListeners();
		loadLeaderboard();
	}

	private void initializeListeners() {
		ImageButton imgBack = findViewById(R.id.imgBack);
		imgBack.setOnClickListener(new ImageButton.OnClickListener() {
			@Override
			public void onClick(View v) {
				MediaManager.getInstance().playButton1();
				onBackPressed();
			}
		});
	}

	private void setupFonts() {
		FontManager.setTypeface(findViewById(R.id.tvActivityTitle));
	}

	/**
	 * Loads the leaderboard and the player's own score from the server
	 * */
	private void loadLeaderboard(){
		scoreList = new ArrayList<LeaderboardItem>();

		// The request is sent with no body; only a positive "success" fills the list.
		new CustomRequest2(URLS.PLAYER_LEADERBOARD_URL, null, new CustomRequest2Listener() {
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
					try {
						JSONArray arr = response.getJSONArray("leaderboard");
						JSONObject myScoreObj = response.getJSONObject("my_score");
						// The player's own row takes the locally held image index and username,
						// with the rank and score from the server.
						LeaderboardItem myScore = new LeaderboardItem(myScoreObj.getInt("position"), APP.IMAGE_INDEX, APP.USERNAME, myScoreObj.getString("score"));

						for (int i=0; i < arr.length(); i++){
							JSONObject obj = arr.getJSONObject(i);
							LeaderboardItem item;

							// Ranks are 1-based: with my_score position 3, row index 2 is replaced
							// by the player's own item, keeping its local username and image.
							if (myScore.getPosition() == (i + 1)) {
								item = myScore;
							} else {
								item = new LeaderboardItem(i + 1, obj.getInt("image_index"), obj.getString("username"), obj.getString("score"));
							}

							scoreList.add(item);
						}

						// With 10 listed rows and position 25, a dots row and then the player's
						// row are appended, giving 12 rows; a rank inside the list adds nothing.
						if (myScore.getPosition() > scoreList.size()) {
							LeaderboardItem li = new LeaderboardItem();
							li.setOnlyDots(true);
							scoreList.add(li);
							scoreList.add(myScore);
						}

						showLeaderboard();
					} catch (JSONException e) {
						// A missing key ends parsing before showLeaderboard, so no adapter is
						// attached and no rows appear.
						e.printStackTrace();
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

	public void showLeaderboard() {
		// adding scores to list
		_adapter = new LeaderboardAdapter(this, scoreList);
		list.setAdapter(_adapter);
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
		finish();
		overridePendingTransition(R.anim.stable, R.anim.slide_right_out);
	}

	private class LeaderboardAdapter extends BaseAdapter {

		private LeaderboardActivity activity;
		private ArrayList<LeaderboardItem> data;
		private LayoutInflater inflater=null;

		public LeaderboardAdapter(LeaderboardActivity a, ArrayList<LeaderboardItem> d) {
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

		public LeaderboardItem getItem(int position) {
			return data.get(position);
		}

		public long getItemId(int position) {
			// The rank serves as the item id.
			return data.get(position).getPosition();
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ViewHolder holder = new ViewHolder();

			// Only a freshly inflated row builds and tags a holder; recycled rows read theirs from
			// the tag.
			if(convertView==null) {
				v = inflater.inflate(R.layout.list_item_leaderboard, null);
				holder.position = v.findViewById(R.id.position);
				holder.image = v.findViewById(R.id.image);
				holder.username = v.findViewById(R.id.username);
				holder.score = v.findViewById(R.id.score);
				holder.dots = v.findViewById(R.id.dots);
				holder.view = v;
				// Fonts are set once per inflated row, since recycled rows keep them.
				FontManager.setTypeface(holder.position);
				FontManager.setTypeface(holder.username);
				FontManager.setTypeface(holder.score);
				v.setTag(holder);
			} else {
				holder = (ViewHolder)v.getTag();
			}

			LeaderboardItem item = data.get(position);

			// A dots row shows only the position text, set to the dots string, and hides the other
			// views.
			if (item.getOnlyDots()) {
				holder.position.setVisibility(View.VISIBLE);
				holder.position.setText(R.string.dots);
				holder.image.setVisibility(View.GONE);
				holder.username.setVisibility(View.GONE);
				holder.score.setVisibility(View.GONE);
				holder.dots.setVisibility(View.GONE);
				// a recycled row may carry the player's highlight
				holder.view.setBackgroundColor(Color.TRANSPARENT);
			} else {
				int pos = item.getPosition();
				holder.position.setText(String.valueOf(pos));
				holder.position.setTag(item.getPosition());
				// If the index has no resource, 0 is used.
				TypedArray images = getResources().obtainTypedArray(R.array.profile_images);
				// The typed array is opened for each bound row and recycled right after the
				// lookup.
				holder.image.setImageResource(images.getResourceId(item.getImageIndex(), 0));
				images.recycle();
				holder.username.setText(item.getUsername());
				holder.score.setText(item.getScore());
				// a recycled dots row may have these hidden
				holder.image.setVisibility(View.VISIBLE);
				holder.username.setVisibility(View.VISIBLE);
				holder.score.setVisibility(View.VISIBLE);
				holder.dots.setVisibility(View.GONE);

				// The player's own item holds APP.USERNAME itself, so this test matches it; every
				// other row is reset to transparent, which clears a highlight left on a recycled
				// view.
				if (item.getUsername() == APP.USERNAME) {
					holder.view.setBackgroundColor(Color.WHITE);
				} else {
					holder.view.setBackgroundColor(Color.TRANSPARENT);
				}
			}

			return v;
		}
	}

	/**
	 * Holds a row's views plus the row itself so its background can be changed when the view is
	 * reused.
	 */
	class ViewHolder {
		TextView position;
		ImageView image;
		TextView username;
		TextView score;
		TextView dots;
		View view;
	}
}
