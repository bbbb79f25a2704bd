/*
 * Lets the user pick one of twelve constellations from a grid and stores the choice in the shared
 * application object. The grid is filled from the application's constellation data by 1-based
 * index, and a tap maps the 0-based grid position back to that index and closes the screen.
 */
package com.renbera;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;

import com.adapter.ViewHolderAdapter;
import com.calvonia.R;
import com.dordevo.constellation;
import com.dordevo.myInfo;

public class ConstellationShow extends Activity {
	myInfo myself;
	
	

	@Override
	public void onCreate(Bundle savedInstanceState){
			super.onCreate(savedInstanceState);
	        setContentView(R.layout.constellation_show); 
	        GridView gridview = (GridView) findViewById(R.id.constellation_gridview);
	        myself=(myInfo)getApplicationContext();
			ViewHolderAdapter adapter = new ViewHolderAdapter(this,R.layout.constellation_show_item, R.id.ConstellationImage, R.id.ConstellationText, myself);
			gridview.setAdapter(adapter);
	        myself.Am.addActivity(this);
			constellation cons = myself.getCI();
			// i runs 0 to 11, so constellations 1 to 12 are added in order and grid position i
			// holds constellation i+1.
			for (int i=0;i<12;i++){
				adapter.addItem(cons.getOneConstellationImageURL(i+1),cons.getOneConstellationName(i+1));
			}
			gridview.setOnItemClickListener(new OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View v,int position, long id) {
					// Example: tapping the first cell, position 0, stores constellation 1.
					myself.setConstellation(position+1);
					finish();
				}
			});
	}
}
