/*
 * Supplies rows for a list of WeiBoInfo items and times how long each row takes to build. Each
 * getView call inflates a new row, hands a thumbnail URL to the AsyncImageLoader and stores its
 * own duration in lstTimes. On every tenth call the stored durations are summed, logged together
 * with the runtime's total memory, and cleared. The row count is read from the list on each call,
 * so it always follows the list's current size.
 */
package com.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dralafen.AsyncImageLoader;
import com.calvonia.R;
import com.dordevo.WeiBoInfo;
import com.dordevo.myInfo;

import java.util.ArrayList;
import java.util.List;

public class CacheAdapter extends BaseAdapter{
    private Context mContext;
    LayoutInflater inflater;
    private ArrayList<WeiBoInfo> list;
    private AsyncImageLoader asyncImageLoader;
    public myInfo myself;
    List<Integer> lstPosition = new ArrayList<Integer>();
    List<View> lstView = new ArrayList<View>();
    List<Integer> lstTimes = new ArrayList<Integer>();

    /**
     * Start of the current getView call in nanoseconds, read back at the end of that same call.
     */
    long startTime = 0;
    public CacheAdapter(Context context, ArrayList<WeiBoInfo> list,myInfo myself) {
        this.mContext = context;
        inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        asyncImageLoader = new AsyncImageLoader(myself);
        this.myself = myself;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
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
        startTime = System.nanoTime();

        View view = inflater
                .inflate(R.layout.hotimage_item, null);

        ImageView icon = (ImageView) view.findViewById(R.id.hotimage_itemImage);


        // A forwarded item shows the thumbnail of the forwarded message rather than its own.
        if (list.get(position).tweetedMsg == null)
            asyncImageLoader.setImageViewResource(icon, list.get(position)
                    .getImageThumbURL());
        else
            asyncImageLoader.setImageViewResource(icon,list.get(position)
                    .tweetedMsg.getImageThumbURL());

        // Elapsed nanoseconds for this call, narrowed to int before it is stored.
        int endTime = (int)(System.nanoTime() - startTime);
        this.lstTimes.add(endTime);

        // Ten durations in nanoseconds are summed and divided by 1000 to give microseconds: ten
        // calls of 40,000 ns each give 400,000 ns, logged as 400 μs. Clearing the list starts the
        // next batch of ten.
        if(this.lstTimes.size()==10) {
            int temp = 0;
            for(int i=0;i<this.lstTimes.size();i++){
                temp += this.lstTimes.get(i);
            }
            temp /= 1000;
            Log.e("10个所花的时间：" + temp + " μs","所用内存：" + Runtime.getRuntime().totalMemory()/1024 + " KB");
            this.lstTimes.clear();
        }

        return view;
    }

}
