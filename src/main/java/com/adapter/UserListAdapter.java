/*
 * Supplies one row per User.Relation, showing the user's icon, their name and a follow or unfollow
 * button. The row count is a snapshot that notifyDataSetChanged refreshes. Taps on the icon and on
 * the button are reported, by row position, to the listeners registered through
 * SetOnUserImageClickListener and SetOnFollowButtonClickListener. Each listener is read when the
 * tap happens, so a tap does nothing while its listener is unset. Icons load through an
 * AsyncImageLoader built from the same myInfo that is kept in myself.
 */
package com.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dralafen.AsyncImageLoader;
import com.calvonia.R;
import com.dordevo.User;
import com.dordevo.myInfo;

import java.util.ArrayList;

public class UserListAdapter extends BaseAdapter{
    private ArrayList<User.Relation> list;
    // The list is filled on worker threads, so the list view is given its size as of the last
    // notifyDataSetChanged, as ListView requires.
    private int count;
    private LayoutInflater mInflater;
    private AsyncImageLoader asyncImageLoader;
    private OnFollowButtonClickListener mOnFollowButtonClickListener;
    private OnUserImageClickListener mOnUserImageClickListener;
    public myInfo myself;
    public UserListAdapter(Context context, ArrayList<User.Relation> list,myInfo myself){
        mInflater = LayoutInflater.from(context);
        this.list = list;
        count = list.size();
        asyncImageLoader = new AsyncImageLoader(myself);
        this.myself = myself;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public void notifyDataSetChanged() {
        // The new size is taken before observers are told, so the list view sees it when it asks
        // again.
        count = list.size();
        super.notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        return 0;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Log.v("getView", position + "");
        View view = mInflater.inflate(R.layout.user_list_item, null);
        ImageView useritem_icon = (ImageView)view.findViewById(R.id.useritem_icon);
        // The icon request goes to the loader, which fills the ImageView. Each call inflates a
        // fresh view, so no earlier image carries over from a recycled row.
        asyncImageLoader.setImageViewResource(useritem_icon, list.get(position).u.getUserIcon());
        addUserImageListener(useritem_icon, position);
        TextView useritem_name = (TextView)view.findViewById(R.id.useritem_name);
        // An empty user name falls back to getUserID. The name itself must not be null.
        useritem_name.setText(list.get(position).u.getUserName().equals("") ? list.get(position).u.getUserID() : list.get(position).u.getUserName());
        Button useritem_attention = (Button)view.findViewById(R.id.useritem_attention);
        // The button label comes from myself.isFollowing and is read only when the row is built.
        // After the follow state changes, the list must be refreshed before the label updates.
        useritem_attention.setText(myself.isFollowing(list.get(position).u.getUserID(), myself) ? R.string.unfollow : R.string.follow);
        addFollowButtonListener(useritem_attention, position);
        return view;
    }
    
    /**
     * The position is fixed when the row is built. The tap only reports it and leaves the follow
     * change itself to the registered listener.
     */
    public void addFollowButtonListener(Button bt, final int position){
        bt.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                if(mOnFollowButtonClickListener != null){
                    mOnFollowButtonClickListener.OnFollowButtonClick(position);
                }
            }
        });
    }
    
    public void addUserImageListener(ImageView iv, final int position){
        iv.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                if(mOnUserImageClickListener != null){
                    mOnUserImageClickListener.OnUserImageClick(position);
                }
            }
        });
    }
    
    public void SetOnUserImageClickListener(OnUserImageClickListener op){
    	mOnUserImageClickListener = op;
    }
    
    public void SetOnFollowButtonClickListener(OnFollowButtonClickListener op){
    	mOnFollowButtonClickListener = op;
    }
    
    public interface OnUserImageClickListener{
    	public void OnUserImageClick(int position);
    }

    public interface OnFollowButtonClickListener{
        public void OnFollowButtonClick(int position);
    }
}
