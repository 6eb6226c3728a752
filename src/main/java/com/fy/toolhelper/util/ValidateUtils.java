/*
 * Null-safe membership tests, plus string checks that reject null, empty, "null" and "undefined"
 * text, the last two in any letter case.
 */
package com.fy.toolhelper.util;

/**
 * 字段验证类
 * 
 *
 */
public final class ValidateUtils {
	
	/**
	 * 某个对象是否在某个对象组中
	 * @param obj
	 * @param objs
	 * @return
	 */
	public static boolean isObjIn(Object obj, Object... objs){
		if(obj==null||objs==null){
			return false;
		}
		for(Object cobj : objs){
			// Uses obj's equals, so null entries in objs never match.
			if(obj.equals(cobj)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 判断是否在字符串数组内，忽略大小写
	 * @param str
	 * @param strs
	 * @return
	 */
	public static boolean isStringIn(String str, String... strs){
		if(str ==null || strs == null){
			return false;
		}
		
		for(String cstr : strs){
			if(str.equalsIgnoreCase(cstr)){
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * 验证字符串合法性，忽略大小写
	 * @param str
	 * @return
	 */
	public static boolean validateString(String str){
		// Whitespace-only text such as " " still passes.
		if(str != null 
				&& !str.isEmpty() 
				&& !str.equalsIgnoreCase("null") 
				&& !str.equalsIgnoreCase("undefined")){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * 验证字符串是否为合法的纯数字ID形式
	 * @param idStr
	 * @return
	 */
	public static boolean validateIDString(String idStr){
		if(idStr != null 
				&& !idStr.isEmpty() 
				&& !idStr.equalsIgnoreCase("null") 
				&& !idStr.equalsIgnoreCase("undefined")
				&& idStr.matches("\\d+")){
			return true;
		}else{
			return false;
		}
	}
	
	private ValidateUtils(){}
}
