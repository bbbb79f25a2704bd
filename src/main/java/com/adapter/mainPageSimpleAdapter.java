/*
 * Supplies one post row per WeiBoInfo, using a layout chosen by the caller that must contain every
 * view ID looked up in getView. Each row shows the author's icon and name, a time, up to three
 * lines of underlined text and an optional title. Below that it shows either the post's own
 * picture, when it has one, or a box for a forwarded message, then the forward and comment counts.
 * Taps on the icon go to OnUserImageClickListener; taps on the name, the pictures and the content
 * area all go to OnContentClickListener, each by row position. The row count is a snapshot that
 * notifyDataSetChanged refreshes.
 */
package com.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dralafen.AsyncImageLoader;
import com.calvonia.R;
import com.dordevo.WeiBoInfo;
import com.dordevo.myInfo;
import com.utils.ConstantUtil;
import com.utils.TimeCalculator;
import com.view.EllipsizingTextView;

import java.util.ArrayList;

public class mainPageSimpleAdapter extends BaseAdapter{
    private ArrayList<WeiBoInfo> list;
    // The list is filled on worker threads, so the list view is given its size as of the last
    // notifyDataSetChanged, as ListView requires.
    private int count;
    private LayoutInflater mInflater;
    private int layoutID;
    private AsyncImageLoader asyncImageLoader;
    private int[] ItemIDs;
    private OnUserImageClickListener mOnUserImageClickListener;
    private OnCommentClickListener mOnCommentClickListener;
    private OnContentClickListener mOnContentListener;
    public myInfo myself;
    Resources resource;
    DisplayMetrics dm;
    /**
     * DM and res are kept for loading the post's own picture in getView, and myself is also used
     * to build the image loader.
     */
    public mainPageSimpleAdapter(Context context, ArrayList<WeiBoInfo> list, int _layoutID, myInfo myself, DisplayMetrics DM, Resources res){
        mInflater = LayoutInflater.from(context);
        this.list = list;
        count = list.size();
        this.layoutID = _layoutID;
        asyncImageLoader = new AsyncImageLoader(myself);
        this.myself = myself;
        dm = DM;
        resource = res;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public void notifyDataSetChanged() {
        // The size must be taken before super is called, because that call makes the list view ask
        // getCount again.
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
        // A new row is inflated on every call, so every view starts with the visibility the layout
        // gives it, and any view not set below keeps that visibility.
        View view = mInflater.inflate(layoutID, null);
        ImageView weibo_item_icon = (ImageView)view.findViewById(R.id.weibo_item_icon);
        asyncImageLoader.setImageViewResource(weibo_item_icon, list.get(position).user.getUserIcon());
        // Icon taps are wired only when the client version is not 1.0.0.
        if(!ConstantUtil.getCilentVersion().equals("1.0.0"))
        	addUserImageListener(weibo_item_icon, position);
        TextView weibo_item_name = (TextView)view.findViewById(R.id.weibo_item_name);
        // An empty user name falls back to the post's own getUserId. A tap on the name goes to the
        // content listener, not the user-image listener.
        weibo_item_name.setText(list.get(position).user.getUserName().equals("") ? list.get(position).getUserId() : list.get(position).user.getUserName());
        addContentTextListener(weibo_item_name, position);
        TextView weibo_item_createTime = (TextView)view.findViewById(R.id.weibo_item_createTime);
        weibo_item_createTime.setText(TimeCalculator.DateCalc(list.get(position).getTime()));
        EllipsizingTextView weibo_item_content = (EllipsizingTextView)view.findViewById(R.id.weibo_item_content);
        weibo_item_content.setMaxLines(3);
        // Literal \n sequences become real line breaks, then the whole text is underlined,
        // including the final break. setMaxLines(3) caps how much of it the row shows.
        SpannableString spannableString = new SpannableString(rebuildString(list.get(position).getText()));
        spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);
        weibo_item_content.setText(spannableString);
        // A non-empty title is shown. An empty one hides the title view so that it takes no space.
        // getTitle must not be null.
        if(!list.get(position).getTitle().equals("")){
        	TextView weibo_item_title = (TextView)view.findViewById(R.id.weibo_item_title);
        	weibo_item_title.setText(list.get(position).getTitle());
        	weibo_item_title.setVisibility(View.VISIBLE);
        } else{
        	TextView weibo_item_title = (TextView)view.findViewById(R.id.weibo_item_title);
        	weibo_item_title.setVisibility(View.GONE);
        }
        // A post with no forwarded message shows its own picture, which is hidden when the Image
        // string of its URL is empty. A forwarded post instead shows the sub box with the
        // forwarded text and picture, and weibo_item_content_pic keeps the visibility the layout
        // gives it.
        if(list.get(position).tweetedMsg == null){
        	if(list.get(position).getImageURL().Image.toString().equals(""))
        		((ImageView)view.findViewById(R.id.weibo_item_content_pic)).setVisibility(View.GONE);
        	else{
        		ImageView weibo_item_content_pic = (ImageView)view.findViewById(R.id.weibo_item_content_pic);
        		weibo_item_content_pic.setAdjustViewBounds(true);
        		// This overload also receives the resources and the screen width and height in
        		// pixels from the constructor's DisplayMetrics. The forwarded picture below uses
        		// the shorter overload.
        		asyncImageLoader.setImageViewResource(resource, weibo_item_content_pic,list.get(position).getImageURL(), dm.widthPixels,dm.heightPixels);
        		weibo_item_content_pic.setVisibility(View.VISIBLE);
        		addContentImageListener(weibo_item_content_pic, position);
        	}
        } else{
        	LinearLayout weibo_item_sub = (LinearLayout)view.findViewById(R.id.weibo_item_sub);
        	weibo_item_sub.setVisibility(View.VISIBLE);
        	TextView weibo_item_subContent = (TextView)view.findViewById(R.id.weibo_item_subContent);
        	weibo_item_subContent.setText(list.get(position).tweetedMsg.getText());
        	ImageView weibo_item_subPic = (ImageView)view.findViewById(R.id.weibo_item_subPic);
        	asyncImageLoader.setImageViewResource(weibo_item_subPic,list.get(position).tweetedMsg.getImageURL());
        	weibo_item_subPic.setVisibility(View.VISIBLE);
        	addContentImageListener(weibo_item_subPic, position);
        }
        // The bottom bar shows the app name as the source, with the forward and comment counts as
        // text.
        LinearLayout weibo_item_bottom = (LinearLayout)view.findViewById(R.id.weibo_item_bottom);
        weibo_item_bottom.setVisibility(View.VISIBLE);
        TextView weibo_item_source = (TextView)view.findViewById(R.id.weibo_item_source);
        weibo_item_source.setText(R.string.app_name);
        ImageView  weibo_item_redirectPic = (ImageView)view.findViewById(R.id.weibo_item_redirectPic);
        TextView weibo_item_redirectNum = (TextView)view.findViewById(R.id.weibo_item_redirectNum);
        weibo_item_redirectNum.setText(list.get(position).tweetedCount+"");
        ImageView weibo_item_commentPic = (ImageView)view.findViewById(R.id.weibo_item_commentPic);
        TextView weibo_item_commentNum = (TextView)view.findViewById(R.id.weibo_item_commentNum);
        weibo_item_commentNum.setText(list.get(position).getCommentCount()+"");
        // The whole content area reports taps as content clicks, just like the name and the
        // pictures.
        LinearLayout weibo_content = (LinearLayout)view.findViewById(R.id.weibo_content);
        addContentListener(weibo_content, position);
        return view;
    }
    
    // Turns literal "\n" sequences into real line breaks; every part ends with one.
    private String rebuildString(String text){
        // The regex matches a backslash followed by n. For text a\nb written with a literal
        // backslash, split gives [a, b] and the result is a, a line break, b, a line break. split
        // drops trailing empty parts, so a literal \n at the end adds no extra line.
        String[] test = text.split("\\\\n");
        String textTemp = "";
        for(String t : test)
        	textTemp += t + "\n";
        return textTemp;
    }
    
    public void addContentImageListener(ImageView iv, final int position){
        iv.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                if(mOnContentListener != null){
                    mOnContentListener.OnContentClick(position);
                }
            }
        });
    }
    
    public void addContentListener(LinearLayout iv, final int position){
        iv.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                if(mOnContentListener != null){
                    mOnContentListener.OnContentClick(position);
                }
            }
        });
    }
    
    public void addContentTextListener(TextView iv, final int position){
        iv.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                if(mOnContentListener != null){
                    mOnContentListener.OnContentClick(position);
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
    
    /**
     * Reports a tap on the given TextView as a comment click for that position. Nothing happens if
     * no comment listener is set.
     */
    public void addCommentListener(TextView iv, final int position){
        iv.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                if(mOnCommentClickListener != null){
                    mOnCommentClickListener.OnCommentClick(position);
                }
            }
        });
    }
    
    /**
     * Each setter replaces the previous listener. Passing null turns that kind of tap into a
     * no-op, because every click handler checks for null first.
     */
    public void SetOnUserImageClickListener(OnUserImageClickListener op){
    	mOnUserImageClickListener = op;
    }
    
    public void SetCommentClickListener(OnCommentClickListener op){
    	mOnCommentClickListener = op;
    }
    
    public void SetContentClickListener(OnContentClickListener op){
    	mOnContentListener = op;
    }
    
    public interface OnUserImageClickListener{
    	public void OnUserImageClick(int position);
    }
    
    public interface OnCommentClickListener{
    	public void OnCommentClick(int position);
    }
    
    public interface OnContentClickListener{
    	public void OnContentClick(int position);
    }
}
