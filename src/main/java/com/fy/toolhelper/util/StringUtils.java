/*
 * String helpers: prefixed random IDs, joining of any objects into one string, and URL matching
 * where '*' splits a pattern into pieces that must appear in order.
 */
package com.fy.toolhelper.util;

import java.util.UUID;

public final class StringUtils {
	/**
	 * 生成带前缀的UUID字符串
	 * 
	 * @param prefix	前缀
	 * @return
	 */
	public static String generateUUIDStr(String prefix){
		// 32 uppercase hex characters once the four hyphens are removed.
		String uuidStr = UUID.randomUUID().toString().toUpperCase().replace("-", "");
		return concatAsStr(prefix,uuidStr);
	}
	
	/**
	 * 拼接字符串
	 * 
	 * @param strPiece	多个字符串的数组
	 * @return
	 */
	public static String concatAsStr(Object... strPiece) {
		StringBuilder sb = new StringBuilder();
		for(Object piece : strPiece){
			// A null piece, including a null prefix from generateUUIDStr, throws
			// NullPointerException.
			sb.append(piece.toString());
		}
		return sb.toString();
	}
	
	/**
	 * 比较url是否匹配于指定的模式
	 * 
	 * @param url
	 * @param pattern
	 * @return
	 */
	public static boolean matchesUrlPattern(String url, String pattern) {
		if(pattern.contains("*")){
			String[] ss = pattern.split("\\*");
			boolean result = true;
			int lastIndex = 0;
			for(String s:ss){
				if(s.isEmpty()){
					continue;
				}
				
				int currentIndex = url.indexOf(s, lastIndex);
				if(currentIndex == -1){
					result = false;
					break;
				}
				
				// 下一段须在本段之后匹配
				lastIndex = currentIndex + s.length();
				result = true;
			}
			// 模式不以*结尾时，最后一段须在url末尾，同无*时的后缀匹配
			if(result && !pattern.endsWith("*")){
				result = url.endsWith(ss[ss.length - 1]);
			}
			return result;
		}else{
			return url.endsWith(pattern);
		}
	}
	
	private StringUtils(){};
}
