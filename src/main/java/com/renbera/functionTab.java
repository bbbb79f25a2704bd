/*
 * Hosts the main tabbed screen. onCreate drops the window title, loads the func_tab layout, adds
 * four tabs that each run their own activity, and ties a radio group to them. Checking a radio
 * button switches the TabHost by tag for the list, hot and personal-page tabs. The photo button
 * instead launches takePhoto as a separate activity. The tag constants are the keys shared between
 * addTab and setCurrentTabByTag.
 */
package com.renbera;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.RadioGroup;
import android.widget.TabHost;

import com.calvonia.R;
import com.dordevo.hotImage;
import com.dordevo.myInfo;

public class functionTab extends TabActivity{ 
	
	@Override 
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before setContentView, because requesting a window feature after the
        // content is set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.func_tab);
        myInfo myself= (myInfo) getApplicationContext();
        myself.Am.addActivity(this);
        
        group =(RadioGroup)findViewById(R.id.main_radio);     
        tabHost = getTabHost();          
        // TAB_HOME is added first, so it is the tab shown when the screen opens, before any radio
        // button is checked.
        tabHost.addTab(tabHost.newTabSpec(TAB_HOME).setIndicator(TAB_HOME)
                .setContent(new Intent(this, mylist.class))); 
        tabHost.addTab(tabHost.newTabSpec(TAB_HOT).setIndicator(TAB_HOT)
                .setContent(new Intent(this, hotImage.class))); 
        tabHost.addTab(tabHost.newTabSpec(TAB_MYPAGE).setIndicator(TAB_MYPAGE)
                .setContent(new Intent(this, myPage.class)));
        tabHost.addTab(tabHost.newTabSpec(TAB_TAKEPHOTO).setIndicator(TAB_TAKEPHOTO)
                .setContent(new Intent(this, takePhoto.class)));
        
       
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){ 

            @Override 
            public void onCheckedChanged(RadioGroup group, int checkedId) { 
                
                switch (checkedId) { 
                case R.id.radio_button0: 
                    tabHost.setCurrentTabByTag(TAB_HOME);
                    
                    break; 
                case R.id.radio_button1: 
                    tabHost.setCurrentTabByTag(TAB_HOT); 
                    break; 

                case R.id.radio_button4: 
                    tabHost.setCurrentTabByTag(TAB_MYPAGE);
                    break;
                // The photo button starts a new takePhoto activity on top each time it is checked,
                // rather than showing the TAB_TAKEPHOTO tab, so the previously shown tab stays
                // current underneath.
                case R.id.radio_button2: 
                	Intent intent = new Intent(getApplicationContext(),takePhoto.class);
                	startActivity(intent); 
                	break;
                default: 
                    break; 
                } 
            } 
        });
    }
	private RadioGroup group;
    private TabHost tabHost;
    public static final String TAB_HOME = "tabHome";
    public static final String TAB_HOT = "tabHot";
    public static final String TAB_TAKEPHOTO="tab_takephoto";
    public static final String TAB_MYPAGE = "tab_mypage";
}
