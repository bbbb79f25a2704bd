/*
 * Keeps messages by id in two parallel lists. Adding a message whose id is already held removes
 * the old entry first, so the new copy goes to the end. A lookup that misses returns null.
 */
package com.dralafen;

import com.dordevo.WeiBoInfo;

import java.util.ArrayList;
import java.util.List;

public class MessageCache {
	private List<String> MsgId = new ArrayList<String>();
	private List<WeiBoInfo> MsgInfo = new ArrayList<WeiBoInfo>();

	public WeiBoInfo FindMsg(String id){
		WeiBoInfo msg = null;
		if(MsgId.contains(id)){
			msg = MsgInfo.get(MsgId.indexOf(id));
		}
		return msg;
	}
	
	public void AddMsg(WeiBoInfo msg){
		if(MsgId.contains(msg.getId())){
			RemoveMsg(msg.getId());
		}
		MsgId.add(msg.getId());
		MsgInfo.add(msg);
	}
	
	public void RemoveMsg(String id){
		int index = MsgId.indexOf(id);
		if(index!=-1){
			MsgId.remove(index);
			MsgInfo.remove(index);
		}
	}
}
