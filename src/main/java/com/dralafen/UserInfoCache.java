/*
 * Keeps users by id in two parallel lists. AddUser does not check for duplicates; FindUser and
 * RemoveUser act only on the first entry with a matching id, because indexOf finds the first.
 */
package com.dralafen;

import com.dordevo.User;

import java.util.ArrayList;
import java.util.List;

public class UserInfoCache {
	private List<String> UserId = new ArrayList<String>();
	private List<User> UserInfo = new ArrayList<User>();

	public User FindUser(String id){
		User user = null;
		if(UserId.contains(id)){
			user = UserInfo.get(UserId.indexOf(id));
		}
		return user;
	}
	
	public void AddUser(User user){
		UserId.add(user.getUserID() );
		UserInfo.add(user);
	}
	
	public void RemoveUser(String id){
		int index = UserId.indexOf(id);
		if(index!=-1){
			UserId.remove(index);
			UserInfo.remove(index);
		}
	}
}
