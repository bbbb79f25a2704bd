/*
 * Shows messages from all users in a grid backed by the application-wide list weiBoListAllUser,
 * which is fetched again on resume before the adapter is told to refresh. Tapping a cell stores
 * that message in myself.wbi and opens SingleMsgView, so the message travels through the shared
 * object and not through the Intent. The back key asks for confirmation before calling finishAll
 * on the shared activity registry.
 */
package com.dordevo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.adapter.CacheAdapter;
import com.calvonia.R;
import com.renbera.SingleMsgView;

public class hotImage extends Activity
{
	public myInfo myself;
	
	CacheAdapter adapter = null;
	@Override
	public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hotimage);
        GridView gridview = (GridView) findViewById(R.id.hotimage_gridview);
        
        // The application object is a myInfo, which holds the message list and the activity
        // registry that other activities use too.
        myself = (myInfo)getApplicationContext();
        myself.fetchWeiBoListAllUser();
        
        // This is the same registry that dialogForExit calls finishAll on.
        myself.Am.addActivity(this);
          
        adapter = new CacheAdapter(this,myself.weiBoListAllUser,myself);
        
        gridview.setAdapter(adapter);

        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
	        @Override
	        public void onItemClick(AdapterView<?> parent, View v, int position, long id)
	        {
	           
	        	Intent SingleMsgView = new Intent( getApplicationContext(), SingleMsgView.class);
	    		// position indexes the same list that was given to the adapter, so the tapped cell
	    		// and the stored message match.
	    		myself.wbi = myself.weiBoListAllUser.get(position);
	    		startActivity( SingleMsgView);
	              
	        }
	    });
    }
	
	//onResume的顺序在oncreate之下! 先执行onCreate再执行onResume
    @Override
    public void onResume()
    {
    	super.onResume();
    	myself.fetchWeiBoListAllUser();
        adapter.notifyDataSetChanged();
    }
    
    protected void dialogForExit()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("确定要退出吗?");
        builder.setTitle("提示");
        
        builder.setPositiveButton("确认", new android.content.DialogInterface.OnClickListener()
        {
	        	@Override
	        	public void onClick(DialogInterface dialog, int which) 
	        	{
	        		dialog.dismiss();
	        		myInfo my = (myInfo) getApplicationContext();
	        		// Calls finishAll on the registry this activity joined in onCreate, rather
	        		// than calling finish() on this activity alone.
	        		my.Am.finishAll();
	        	}
        });
        builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() 
        {
	        	@Override
	        	public void onClick(DialogInterface dialog, int which) 
	        	{
	        		dialog.dismiss();
	        	}
        	});
        builder.create().show();
	}
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
    	Log.v("functionTab","onKeyDown");
    	// Only the first back press opens the dialog and is taken here; other keys and
    	// auto-repeated events get the default handling.
    	if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) 
    	{
    		dialogForExit();
    		return true;
    	}
    	return super.onKeyDown(keyCode, event);
	}
      
}
