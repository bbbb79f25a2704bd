package com.utils;

import java.util.Date;

public class TimeCalculator {
	/**
	 * Picks the coarsest unit first: an earlier year gives year.month.day, over 28 days gives
	 * month.day, over a day gives days, over an hour gives hours, otherwise minutes. Division
	 * truncates, so 3 days 5 hours ago gives "3天前".
	 * A time now or later gives "0分钟前".
	 */
	public static String DateCalc(Date created_date){
		Long curr_ms = System.currentTimeMillis();
		Date curr_time = new Date(curr_ms);
		String res = null;
		
		if(created_date.getYear() < curr_time.getYear()){
			//不是一年内的
			res = (created_date.getYear() + 1900) + "." + (created_date.getMonth() + 1)
					+ "." + created_date.getDate();
		}else if(2419200000L < curr_ms - created_date.getTime()){
			//时间大于28天
			res = (created_date.getMonth() + 1) + "." + created_date.getDate();
		}else if(86400000L < curr_ms - created_date.getTime()){
			//时间大于一天
			res = (curr_ms - created_date.getTime())/86400000L + "天前";
		}else if(created_date.getTime() < curr_ms - 3600000L){
			//一天内
			res = (curr_ms - created_date.getTime())/3600000L + "小时前";
		}else if(curr_ms - created_date.getTime() > 0){
			res = (curr_ms - created_date.getTime())/60000L + "分钟前";
		}else res = "0分钟前";
		
		return res;
	}
	
	public static String MSecCalc(Long ms){
		return DateCalc(new Date(ms));
	}
}
