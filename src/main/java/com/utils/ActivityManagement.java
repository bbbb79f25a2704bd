/*
 * Holds the activities passed to addActivity and drops those already finishing on each add.
 * finishAll calls finish on every activity still held, then empties the list.
 */
package com.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps every screen that registers itself, so the exit dialogs can close them all at once.
 */
public class ActivityManagement {
	private List<Activity> activityList = new ArrayList<Activity>();

	public void addActivity(Activity activity) {
		// Screens that have finished since are dropped, so the list holds none.
		for (Iterator<Activity> it = activityList.iterator(); it.hasNext();) {
			if (it.next().isFinishing())
				it.remove();
		}
		activityList.add(activity);
	}

	public void finishAll() {
		for (Activity activity : activityList) {
			activity.finish();
		}
		// Cleared so that finished activities are no longer referenced.
		activityList.clear();
	}
}
