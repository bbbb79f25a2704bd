/*
 * Fills an AdapterView with one cell per added item, each cell inflated from the caller's layout
 * and given a picture and a text. addItem appends to two parallel lists and notifies observers.
 * getView reads both lists at the same position and hands the picture to an AsyncImageLoader,
 * which may set it later on the main thread.
 */
package com.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dralafen.AsyncImageLoader;
import com.dordevo.ImageStyle;
import com.dordevo.myInfo;

import java.util.ArrayList;

/**
 * Grid adapter whose cells show one picture and one name, laid out by the caller's item layout.
 * Cells are reused through a ViewHolder kept in the view's tag.
 */
public class ViewHolderAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private int itemLayout;
	private int imageViewId;
	private int textViewId;
	private AsyncImageLoader asyncImageLoader;
	/**
	 * Kept the same length as names, because addItem is the only writer and it adds to both;
	 * getView reads both at one index.
	 */
	private ArrayList<ImageStyle> images = new ArrayList<ImageStyle>();
	private ArrayList<String> names = new ArrayList<String>();

	static class ViewHolder {
		ImageView image;
		TextView text;
	}

	public ViewHolderAdapter(Context context, int itemLayout, int imageViewId, int textViewId, myInfo myself) {
		mInflater = LayoutInflater.from(context);
		this.itemLayout = itemLayout;
		this.imageViewId = imageViewId;
		this.textViewId = textViewId;
		// One loader per adapter; the myInfo it gets holds the image cache that server pictures go
		// through.
		asyncImageLoader = new AsyncImageLoader(myself);
	}

	public void addItem(ImageStyle image, String name) {
		images.add(image);
		names.add(name);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return names.size();
	}

	@Override
	public Object getItem(int position) {
		return names.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// attachToRoot is false: the row gets the parent's layout params, and the AdapterView
			// attaches it itself.
			convertView = mInflater.inflate(itemLayout, parent, false);
			holder = new ViewHolder();
			holder.image = (ImageView) convertView.findViewById(imageViewId);
			holder.text = (TextView) convertView.findViewById(textViewId);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Both views are set on every call, because a reused view still shows the row it was built
		// for.
		asyncImageLoader.setImageViewResource(holder.image, images.get(position));
		holder.text.setText(names.get(position));
		return convertView;
	}
}
