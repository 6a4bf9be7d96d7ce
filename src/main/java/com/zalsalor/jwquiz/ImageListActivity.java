/*
 * Lets the user pick a profile picture from a grid and returns the choice to the calling activity.
 * The drawable ids come from the profile_images resource array, and a tap finishes with RESULT_OK
 * and the tapped position as the "image_index" extra.
 */
package com.zalsalor.jwquiz;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Arrays;

public class ImageListActivity extends AppCompatActivity {
	/**
	 * Request code under which callers can start this activity for a result.
	 */
	public static final int REQUEST_CODE_IMAGE_PROFILE = 1;
	private GridView gridView;
	ArrayList<Integer> profileImages;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_list);

		gridView = findViewById(R.id.gridView1);

		initializeProfileImages();
		initializeListeners();
		
		gridView.setAdapter(new ImageAdapter(this, profileImages));
	}
	
	/**
	 * Resolves each entry of profile_images to a drawable id, with img_player_man for an entry
	 * that is not a resource. The list keeps the array order, so a grid position is also an index
	 * into profile_images.
	 */
	private void initializeProfileImages() {
		profileImages = new ArrayList<Integer>();
		
		Integer[] imagesArray = new Integer[getResources().getIntArray(R.array.profile_images).length];
		TypedArray images = getResources().obtainTypedArray(R.array.profile_images);
		for (int i=0; i<imagesArray.length; i++) {
			imagesArray[i] = images.getResourceId(i, R.drawable.img_player_man);
		}
		// The TypedArray must be recycled once the ids are read.
		images.recycle();
		
		profileImages.addAll(Arrays.asList(imagesArray));
	}
	
	private void initializeListeners() {
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Intent i = new Intent();
				// The id is the row position (see getItemId), e.g. tapping the third image returns
				// image_index 2.
				i.putExtra("image_index", (int) id);
				setResult(RESULT_OK, i);
			    finish();
			}
		});
	}
	
	private class ImageAdapter extends BaseAdapter {
		private ArrayList<Integer> data;
		private LayoutInflater inflater;

		public ImageAdapter(ImageListActivity activity, ArrayList<Integer> d) {
			this.data = d;
			inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			if (data != null) {
				return data.size();
			}
			return 0;
		}

		@Override
		public Integer getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			if (v == null) {
				v = inflater.inflate(R.layout.list_item_image, null);
			}

			ImageView image = v.findViewById(R.id.image);
			image.setImageResource(data.get(position));
			
	        image.setTag(data.get(position));

			return v;
		}
	}
}
