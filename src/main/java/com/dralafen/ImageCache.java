/*
 * Caches Drawables by string key in two parallel lists, where position i of ImageIndex keys the
 * soft reference at position i of ImageList. Every change must remove or add at the same position
 * in both lists. FindImage also evicts: a cleared reference is dropped when it is looked up, and a
 * miss while more than 3 entries are held drops the oldest one.
 */
package com.dralafen;

import android.graphics.drawable.Drawable;
import android.util.Log;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

public class ImageCache {
	private List<String> ImageIndex = new ArrayList<String>();
	private List<SoftReference<Drawable>> ImageList = new ArrayList<SoftReference<Drawable>>();

	public synchronized Drawable FindImage(String index){
		Drawable draw = null;
		int ind;
		Log.v("FindImage","ImageIndex current size is "+ImageIndex.size());
		Log.v("FindImage","ImageList current size is "+ImageList.size());
		if(ImageIndex.contains(index)){
			ind = ImageIndex.indexOf(index);
			// Soft references can be cleared by the garbage collector, so a key that is still
			// listed can yield null.
			draw = ImageList.get(ind).get();
			if(draw==null){
				// Because ind is an int, List.remove(int) is chosen, which removes by position and
				// not by value.
				ImageIndex.remove(ind);
				ImageList.remove(ind);
				Log.v("FindImage","riririririiriririiriririr");
			}
			Log.v("FindImage",index+ " is already existed!!! at "+ind);
		}
		else if (ImageIndex.size()>3){ 
			ImageIndex.remove(0);
			ImageList.remove(0);
			Log.v("FindImage","@@@@@@@@@@remove !!!@@@@@@@@@@@@");
		}
		return draw;
	}
	
	public synchronized void AddImage(String index,Drawable draw){
		// A key that is already present keeps its first Drawable, and the new one is discarded.
		if(!ImageIndex.contains(index)){
			ImageIndex.add(index);
			ImageList.add(new SoftReference<Drawable>(draw));
		}
	}
	
	public void RemoveImage(String index){
		int ind;
		if(ImageIndex.contains(index)){
			ind = ImageIndex.indexOf(index);
			ImageIndex.remove(ind);
			ImageList.remove(ind);
			Log.v("RemoveImage", index+" existed and remove it");
		}
		else{
			Log.v("RemoveImage", index+" not existed!!!!!!!!!!!!!!!!!");
		}
	}
}
