/*
 * Builds a fixed table of thirteen entries, a blank placeholder at position 0 followed by twelve
 * named entries with icons, and hands out names and icons by list position.
 */
package com.dordevo;

import java.util.ArrayList;

public class constellation {

	/**
	 * Pairs a display name with its icon; constellationIndex is stored, but the getters look
	 * entries up by list position instead.
	 */
	class constellationInfo
	{
		public String constellationName="";
		int constellationIndex;
		public ImageStyle constellIcon;
		
		public constellationInfo(int idx, String name, ImageStyle ci)
		{
			this.constellationIndex = idx;
			this.constellationName = name;
			this.constellIcon = ci;
		}	
	}
	
	private ArrayList<constellationInfo> constellationList;
	
	public constellation()
	{
		constellationList = new ArrayList<constellation.constellationInfo>();
		buildConstellationCollection();
	}
	
	/**
	 * Accepts 0 to 12, the list's full range; index 0 yields the placeholder's empty name, and 13
	 * or -1 yields null.
	 */
	public String getOneConstellationName(int index)
	{
		if( index>=0 && index<=12 )
			return this.constellationList.get(index).constellationName;
		else
			return null;
	}
	
	/**
	 * Has the same bounds as the name getter; index 0 returns the placeholder's null icon, so a
	 * null result alone does not mean an out-of-range index.
	 */
	public ImageStyle getOneConstellationImageURL(int index)
	{
		if( index>=0 && index<=12 )
			return this.constellationList.get(index).constellIcon;
		else
			return null;
	}
	
	private void buildConstellationCollection()
	{
		// The placeholder keeps each list position equal to the entry's idx, so entry 1 sits at
		// position 1 and the getters can index the list directly.
		constellationInfo ci = new constellationInfo(0, "", null);
		this.constellationList.add(ci);
		
		
		ci = new constellationInfo(1, "白羊座", new ImageStyle(0, "http://img4.3lian.com/sucai/img7/236/2.jpg") );
		this.constellationList.add(ci);
		
		ci = new constellationInfo(2, "金牛座", new ImageStyle(0, "http://img4.3lian.com/sucai/img7/236/4.jpg") );
		this.constellationList.add(ci);
		
		ci = new constellationInfo(3, "双子座", new ImageStyle(0, "http://img4.3lian.com/sucai/img7/236/9.jpg") );
		this.constellationList.add(ci);
		
		ci = new constellationInfo(4, "巨蟹座", new ImageStyle(0, "http://img4.3lian.com/sucai/img7/236/5.jpg") );
		this.constellationList.add(ci);
		
		ci = new constellationInfo(5, "狮子座", new ImageStyle(0, "http://img4.3lian.com/sucai/img7/236/8.jpg") );
		this.constellationList.add(ci);
		
		ci = new constellationInfo(6, "处女座", new ImageStyle(0, "http://img4.3lian.com/sucai/img7/236/3.jpg") );
		this.constellationList.add(ci);
		
		ci = new constellationInfo(7, "天秤座", new ImageStyle(0, "http://img4.3lian.com/sucai/img7/236/11.jpg") );
		this.constellationList.add(ci);
		
		ci = new constellationInfo(8, "天蝎座", new ImageStyle(0, "http://img4.3lian.com/sucai/img7/236/12.jpg") );
		this.constellationList.add(ci);
		
		ci = new constellationInfo(9, "射手座", new ImageStyle(0, "http://img4.3lian.com/sucai/img7/236/7.jpg") );
		this.constellationList.add(ci);
		
		ci = new constellationInfo(10, "摩羯座", new ImageStyle(0, "http://img4.3lian.com/sucai/img7/236/6.jpg") );
		this.constellationList.add(ci);
		
		ci = new constellationInfo(11, "水瓶座", new ImageStyle(0, "http://img4.3lian.com/sucai/img7/236/10.jpg") );
		this.constellationList.add(ci);
		
		ci = new constellationInfo(12, "双鱼座", new ImageStyle(0, "http://img4.3lian.com/sucai/img7/236/1.jpg") );
		this.constellationList.add(ci);
		
		
	}
}
