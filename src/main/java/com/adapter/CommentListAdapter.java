/*
 * Supplies one comment row per CommentInfo, showing the author's name, a formatted time and the
 * comment text. The row count is a snapshot that notifyDataSetChanged refreshes, so the caller
 * must call it after changing the list. Taps on the name are passed, by row position, to whatever
 * OnUsernameClickListener was registered through SetUserNameClickListener. The listener is looked
 * up when the tap happens, so it may be set after the rows exist.
 */
package com.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calvonia.R;
import com.dordevo.CommentInfo;
import com.dordevo.myInfo;
import com.utils.ConstantUtil;
import com.utils.TimeCalculator;

import java.util.ArrayList;

public class CommentListAdapter extends BaseAdapter{
    private ArrayList<CommentInfo> list;
    // The list is filled on worker threads, so the list view is given its size as of the last
    // notifyDataSetChanged, as ListView requires.
    private int count;
    private LayoutInflater mInflater;
    private OnUsernameClickListener mOnUsernameClickListener;
    public myInfo myself;
    public CommentListAdapter(Context context, ArrayList<CommentInfo> list,myInfo myself){
        mInflater = LayoutInflater.from(context);
        this.list = list;
        count = list.size();
        this.myself = myself;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public void notifyDataSetChanged() {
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
        View view = mInflater.inflate(R.layout.comment_item, null);
        TextView user_name = (TextView)view.findViewById(R.id.user_name);
        // The name is chosen in this order: a non-empty nickname first, then the user's name, then
        // UserID if that name is empty. With no user, or a null user name, a fixed placeholder is
        // shown. The nickname itself must not be null.
        if(!list.get(position).nickname.equals("")){
        	user_name.setText(list.get(position).nickname);
        } else{
        	if(list.get(position).user!=null&&list.get(position).user.getUserName()!=null)
        		user_name.setText(list.get(position).user.getUserName().equals("") == false ? list.get(position).user.getUserName() : list.get(position).UserID);
        	else
        		user_name.setText("网友");
        }
        // Name taps are wired only when the client version is not 1.0.0.
        if(!ConstantUtil.getCilentVersion().equals("1.0.0"))
        	addUsernameListener(user_name, position);
        TextView update_time = (TextView)view.findViewById(R.id.update_time);
        update_time.setText(TimeCalculator.MSecCalc(list.get(position).time));
        TextView user_text_content = (TextView)view.findViewById(R.id.user_text_content);
        user_text_content.setText(list.get(position).CmtText);
        return view;
    }
    
    /**
     * The position is fixed when the row is built, so a tap reports that index. When no listener
     * is set, the tap does nothing.
     */
    public void addUsernameListener(TextView bt, final int position){
        bt.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                if(mOnUsernameClickListener != null){
                    mOnUsernameClickListener.OnUsernameClick(position);
                }
            }
        });
    }
    
    public void SetUserNameClickListener(OnUsernameClickListener op){
    	mOnUsernameClickListener = op;
    }
    
    public interface OnUsernameClickListener{
    	public void OnUsernameClick(int position);
    }
}
