package com.fy.toolhelper.util;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * 提供从request中获取各类型参数的方法
 *
 */
public final class RequestUtils {

	/****************************************************操作request*********************************************************************/
		
	/**
	 * 	从请求中获取字符串格式参数
	 * 
	 * @param request
	 * @param name		字符串格式参数名
	 * @return
	 */
	public static String getStringParameter(HttpServletRequest request, String name){
		return getStringParameter(request, name, null);
	}
	
	/**
	 * 	从请求中获取字符串格式参数
	 * 
	 * @param request
	 * @param name				字符串格式参数名
	 * @param defaultString		当对应属性为null或空字符串时则返回此默认值
	 * @return
	 */
	public static String getStringParameter(HttpServletRequest request, String name, String defaultString) {
		// A whitespace-only value counts as absent. A non-blank value is returned untrimmed, so "
		// 5 " reaches the number getters as is and Integer.valueOf throws on it.
		String temp = request.getParameter(name);
		if(temp == null || temp.trim().isEmpty()){
			return defaultString;
		}
		
		return temp;
	}
	
	/**
	 * 	从请求中获取有效字符串格式参数
	 * 
	 * @param request
	 * @param name		字符串格式参数名
	 * @return
	 */
	public static String getValidStringParameter(HttpServletRequest request, String name){
		return getValidStringParameter(request, name, null);
	}
	
	/**
	 * 	从请求中获取有效字符串格式参数
	 * 
	 * @param request
	 * @param name				字符串格式参数名
	 * @param defaultString		当对应属性为null或空字符串时则返回此默认值
	 * @return
	 */
	public static String getValidStringParameter(HttpServletRequest request, String name, String defaultString) {
		// Blank input already comes back as null here. So defaultString covers absent, blank, and
		// the literal text "undefined" or "null". That match is case-sensitive, unlike
		// ValidateUtils.validateString.
		String temp = getStringParameter(request, name);
		if(temp != null){
			if("undefined".equals(temp) || "null".equals(temp)){
				return defaultString;
			}
			
			return temp;
		}else{
			return defaultString;
		}
	}
	
	/**
	 * 	从请求中获取Base64编码之后的字符串格式参数
	 * 
	 * @param request
	 * @param name					Base64编码之后的字符串格式参数名
	 * @return
	 */
	public static String getBase64EncodingStringParameter(HttpServletRequest request, String name){
		String temp = getStringParameter(request, name);
		// Blank input gives null. Invalid Base64 throws IllegalArgumentException. The decoded
		// bytes become text in the platform default charset.
		return temp==null?null:new String(Base64.getDecoder().decode(temp));
	}
	
	/**
	 * 	从请求中获取布尔值格式属性
	 * 
	 * @param request
	 * @param name					布尔值格式参数名
	 * @return
	 */
	public static Boolean getBooleanParameter(HttpServletRequest request, String name){
		return getBooleanParameter(request, name, null);
	}
	
	/**
	 * 	从请求中获取布尔值格式参数
	 * 
	 * @param request
	 * @param name					布尔值格式参数名
	 * @param defaultValue			当对应属性为null时则返回此默认值
	 * @return
	 */
	public static Boolean getBooleanParameter(HttpServletRequest request, String name, Boolean defaultValue){
		String temp = getValidStringParameter(request, name);
		// Any present text other than "true", in any case, becomes false rather than the default.
		return temp!=null?Boolean.valueOf(temp):defaultValue;
	}
	
	/**
	 * 	从请求中获取双精度浮点数格式参数
	 * 
	 * @param request
	 * @param name					双精度浮点数格式参数名
	 * @return
	 */
	public static Double getDoubleParameter(HttpServletRequest request, String name){
		return getDoubleParameter(request, name, null);
	}
	
	/**
	 * 	从请求中获取双精度浮点数格式参数
	 * 
	 * @param request
	 * @param name					双精度浮点数格式参数名
	 * @param defaultNum			当对应属性为null时则返回此默认值
	 * @return
	 */
	public static Double getDoubleParameter(HttpServletRequest request, String name, Double defaultNum){
		String temp = getValidStringParameter(request, name);
		// Non-numeric text throws NumberFormatException instead of falling back to the default.
		// The other number getters behave the same way.
		return temp!=null?Double.valueOf(temp):defaultNum;
	}
	
	/**
	 * 	从请求中获取浮点数格式参数
	 * 
	 * @param request
	 * @param name					浮点数格式参数名
	 * @return
	 */
	public static Float getFloatParameter(HttpServletRequest request, String name){
		return getFloatParameter(request, name, null);
	}
	
	/**
	 * 	从请求中获取浮点数格式参数
	 * 
	 * @param request
	 * @param name					浮点数格式参数名
	 * @param defaultNum			当对应属性为null时则返回此默认值
	 * @return
	 */
	public static Float getFloatParameter(HttpServletRequest request, String name, Float defaultNum){
		String temp = getValidStringParameter(request, name);
		return temp!=null?Float.parseFloat(temp):defaultNum;
	}
	
	/**
	 * 	从请求中获取整型格式参数
	 * 
	 * @param request
	 * @param name					整型格式参数名
	 * @return
	 */
	public static Integer getIntegerParameter(HttpServletRequest request, String name){
		return getIntegerParameter(request, name, null);
	}
	
	/**
	 * 	从请求中获取整型格式参数
	 * 
	 * @param request
	 * @param name					整型格式参数名
	 * @param defaultNum			当对应属性为null时则返回此默认值
	 * @return
	 */
	public static Integer getIntegerParameter(HttpServletRequest request, String name, Integer defaultNum){
		String temp = getValidStringParameter(request, name);
		return temp!=null?Integer.valueOf(temp):defaultNum;
	}
	
	/**
	 * 	从请求中获取整型格式参数,获取第一个获取到的值
	 * 
	 * @param request
	 * @param names					整型格式参数名列表
	 * @return
	 */
	public static Integer getIntegerParameter(HttpServletRequest request, String... names){
		// Names are tried in order, and the first present value wins. An empty names array gives
		// null. A present but non-numeric value throws rather than moving on to the next name.
		for(String name : names){
			Integer result = getIntegerParameter(request, name);
			if(result!=null){
				return result;
			}
		}
		
		return null;
	}
	
	/**
	 * 	从请求中获取长整型格式参数
	 * 
	 * @param request
	 * @param name					长整型格式参数名
	 * @return
	 */
	public static Long getLongParameter(HttpServletRequest request, String name){
		return getLongParameter(request, name, null);
	}
	
	/**
	 * 	从请求中获取长整型格式参数
	 * 
	 * @param request
	 * @param name					长整型格式参数名
	 * @param defaultNum			当对应属性为null时则返回此默认值
	 * @return
	 */
	public static Long getLongParameter(HttpServletRequest request, String name, Long defaultNum){
		String temp = getValidStringParameter(request, name);
		return temp!=null?Long.valueOf(temp):defaultNum;
	}
	
	/**
	 * 	从请求中获取高精度数值格式参数
	 * 
	 * @param request
	 * @param name					高精度数值格式参数名
	 * @return
	 */
	public static BigDecimal getBigDemicalParameter(HttpServletRequest request, String name){
		return getBigDemicalParameter(request, name, null);
	}
	
	/**
	 * 	从请求中获取高精度数值格式参数
	 * 
	 * @param request
	 * @param name					高精度数值格式参数名
	 * @param defaultNum			当对应属性为null时则返回此默认值
	 * @return
	 */
	public static BigDecimal getBigDemicalParameter(HttpServletRequest request, String name, BigDecimal defaultNum){
		// The text is read as is, so every digit is kept: "12345678901234567890" stays exact.
		String temp = getValidStringParameter(request, name);
		return temp!=null?new BigDecimal(temp.trim()):defaultNum;
	}
	
	/**
	 * 	从请求中获取枚举量格式参数
	 * 
	 * @param request
	 * @param name			枚举量名
	 * @param enumClass		枚举量格式参数的枚举类
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Enum<?>> T getEnumParameter(HttpServletRequest request, String name, Class<T> enumClass){
		String temp = getValidStringParameter(request, name);
		// A null enum class gives null rather than an exception.
		return temp!=null&&enumClass!=null?(T) FormatUtils.enumStrToEnum(temp, enumClass):null;
	}
	
	/**
	 * 	从请求中获取日期格式参数(参数名称)
	 * 
	 * @param request
	 * @param name				日期格式参数名
	 * @return
	 */
	public static Date getDateParameter(HttpServletRequest request, String name){
		return getDateParameter(request, name, "yyyy-MM-dd HH:mm:ss");
	}
	
	/**
	 * 	从请求中获取日期格式参数(参数名称,日期格式)
	 * 
	 * @param request
	 * @param name				日期格式参数名
	 * @param simpleDateFormat	日期格式
	 * @return
	 */
	public static Date getDateParameter(HttpServletRequest request, String name, String simpleDateFormat){
		String temp = getValidStringParameter(request, name);
		if(temp!=null){
			// A new formatter is built on each call, since SimpleDateFormat instances must not be
			// shared between threads.
			SimpleDateFormat sdf = new SimpleDateFormat(simpleDateFormat);
			try {
				// Parsing starts at the beginning of the text and may ignore trailing text that
				// does not fit the pattern.
				return sdf.parse(temp);
			} catch (ParseException e) {
				// An unparsable date returns null just like an absent one, so callers cannot tell
				// the two apart.
				e.printStackTrace();
				return null;
			}
		}else{
			return null;
		}
	}
	
	/**
	 * 	从请求中获取数组格式参数
	 * 
	 * @param request
	 * @param name				数组格式参数名
	 * @return
	 */
	public static List<String> getJsonArrayParameter(HttpServletRequest request, String name){
		String temp = getValidStringParameter(request, name);
		// An absent parameter yields an immutable empty list, so callers must not add to the
		// result.
		return temp!=null?FormatUtils.arrayStr2List(temp, false):Collections.emptyList();
	}
	
	/**
	 * 	从请求中获取数组格式参数,数组中数据不允许重复
	 * 
	 * @param request
	 * @param name				数组格式参数名
	 * @return
	 */
	public static List<String> getJsonArrayParameterWithoutRepeat(HttpServletRequest request, String name){
		String temp = getValidStringParameter(request, name);
		return temp!=null?FormatUtils.arrayStr2List(temp, true):Collections.emptyList();
	}
	
	/**
	 * 	从请求中获取长整型数字数组格式参数
	 * 
	 * @param request
	 * @param name				数组格式参数名
	 * @return
	 */
	public static List<Long> getLongJsonArrayParameter(HttpServletRequest request, String name){
		String temp = getValidStringParameter(request, name);
		return temp!=null?FormatUtils.arrayStr2LongList(temp, false):Collections.emptyList();
	}
	
	/**
	 * 	从请求中获取长整型数字数组格式参数,数组中数据不允许重复
	 * 
	 * @param request
	 * @param name				数组格式参数名
	 * @return
	 */
	public static List<Long> getLongJsonArrayParameterWithoutRepeat(HttpServletRequest request, String name){
		String temp = getValidStringParameter(request, name);
		return temp!=null?FormatUtils.arrayStr2LongList(temp, true):Collections.emptyList();
	}
	
	/****************************************************操作Map*********************************************************************/
	
	/**
	 * 	从请求中获取字符串格式参数
	 * 
	 * @param paramMap
	 * @param name		字符串格式参数名
	 * @return
	 */
	public static String getStringParameter(Map<String,Object> paramMap, String name){
		return getStringParameter(paramMap, name, null);
	}
	
	/**
	 * 	从请求中获取字符串格式参数
	 * 
	 * @param paramMap
	 * @param name				字符串格式参数名
	 * @param defaultString		当对应属性为null或空字符串时则返回此默认值
	 * @return
	 */
	public static String getStringParameter(Map<String,Object> paramMap, String name, String defaultString) {
		// paramMap must not be null.
		Object temp = paramMap.get(name);
		// Non-String values are read through toString, so an Integer 5 in the map is handled as
		// "5".
		if(temp == null || temp.toString().trim().isEmpty()){
			return defaultString;
		}
		
		return temp.toString();
	}
	
	/**
	 * 	从请求中获取有效字符串格式参数
	 * 
	 * @param paramMap
	 * @param name		字符串格式参数名
	 * @return
	 */
	public static String getValidStringParameter(Map<String,Object> paramMap, String name){
		return getValidStringParameter(paramMap, name, null);
	}
	
	/**
	 * 	从请求中获取有效字符串格式参数
	 * 
	 * @param paramMap
	 * @param name				字符串格式参数名
	 * @param defaultString		当对应属性为null或空字符串时则返回此默认值
	 * @return
	 */
	public static String getValidStringParameter(Map<String,Object> paramMap, String name, String defaultString) {
		String temp = getStringParameter(paramMap, name);
		if(temp != null){
			if("undefined".equals(temp) || "null".equals(temp)){
				return defaultString;
			}
			
			return temp;
		}else{
			return defaultString;
		}
	}
	
	/**
	 * 	从请求中获取Base64编码之后的字符串格式参数
	 * 
	 * @param paramMap
	 * @param name					Base64编码之后的字符串格式参数名
	 * @return
	 */
	public static String getBase64EncodingStringParameter(Map<String,Object> paramMap, String name){
		String temp = getStringParameter(paramMap, name);
		return temp==null?null:new String(Base64.getDecoder().decode(temp));
	}
	
	/**
	 * 	从请求中获取布尔值格式属性
	 * 
	 * @param paramMap
	 * @param name					布尔值格式参数名
	 * @return
	 */
	public static Boolean getBooleanParameter(Map<String,Object> paramMap, String name){
		return getBooleanParameter(paramMap, name, null);
	}
	
	/**
	 * 	从请求中获取布尔值格式参数
	 * 
	 * @param paramMap
	 * @param name					布尔值格式参数名
	 * @param defaultValue			当对应属性为null时则返回此默认值
	 * @return
	 */
	public static Boolean getBooleanParameter(Map<String,Object> paramMap, String name, Boolean defaultValue){
		String temp = getValidStringParameter(paramMap, name);
		return temp!=null?Boolean.valueOf(temp):defaultValue;
	}
	
	/**
	 * 	从请求中获取双精度浮点数格式参数
	 * 
	 * @param paramMap
	 * @param name					双精度浮点数格式参数名
	 * @return
	 */
	public static Double getDoubleParameter(Map<String,Object> paramMap, String name){
		return getDoubleParameter(paramMap, name, null);
	}
	
	/**
	 * 	从请求中获取双精度浮点数格式参数
	 * 
	 * @param paramMap
	 * @param name					双精度浮点数格式参数名
	 * @param defaultNum			当对应属性为null时则返回此默认值
	 * @return
	 */
	public static Double getDoubleParameter(Map<String,Object> paramMap, String name, Double defaultNum){
		String temp = getValidStringParameter(paramMap, name);
		return temp!=null?Double.valueOf(temp):defaultNum;
	}
	
	/**
	 * 	从请求中获取浮点数格式参数
	 * 
	 * @param paramMap
	 * @param name					浮点数格式参数名
	 * @return
	 */
	public static Float getFloatParameter(Map<String,Object> paramMap, String name){
		return getFloatParameter(paramMap, name, null);
	}
	
	/**
	 * 	从请求中获取浮点数格式参数
	 * 
	 * @param paramMap
	 * @param name					浮点数格式参数名
	 * @param defaultNum			当对应属性为null时则返回此默认值
	 * @return
	 */
	public static Float getFloatParameter(Map<String,Object> paramMap, String name, Float defaultNum){
		String temp = getValidStringParameter(paramMap, name);
		// The map version uses Float.valueOf and the request version uses Float.parseFloat. Both
		// throw NumberFormatException on non-numeric text.
		return temp!=null?Float.valueOf(temp):defaultNum;
	}
	
	/**
	 * 	从请求中获取整型格式参数
	 * 
	 * @param paramMap
	 * @param name					整型格式参数名
	 * @return
	 */
	public static Integer getIntegerParameter(Map<String,Object> paramMap, String name){
		return getIntegerParameter(paramMap, name, null);
	}
	
	/**
	 * 	从请求中获取整型格式参数
	 * 
	 * @param paramMap
	 * @param name					整型格式参数名
	 * @param defaultNum			当对应属性为null时则返回此默认值
	 * @return
	 */
	public static Integer getIntegerParameter(Map<String,Object> paramMap, String name, Integer defaultNum){
		String temp = getValidStringParameter(paramMap, name);
		return temp!=null?Integer.valueOf(temp):defaultNum;
	}
	
	/**
	 * 	从请求中获取长整型格式参数
	 * 
	 * @param paramMap
	 * @param name					长整型格式参数名
	 * @return
	 */
	public static Long getLongParameter(Map<String,Object> paramMap, String name){
		return getLongParameter(paramMap, name, null);
	}
	
	/**
	 * 	从请求中获取长整型格式参数
	 * 
	 * @param paramMap
	 * @param name					长整型格式参数名
	 * @param defaultNum			当对应属性为null时则返回此默认值
	 * @return
	 */
	public static Long getLongParameter(Map<String,Object> paramMap, String name, Long defaultNum){
		String temp = getValidStringParameter(paramMap, name);
		return temp!=null?Long.valueOf(temp):defaultNum;
	}
	
	/**
	 * 	从请求中获取高精度数值格式参数
	 * 
	 * @param paramMap
	 * @param name					高精度数值格式参数名
	 * @return
	 */
	public static BigDecimal getBigDemicalParameter(Map<String,Object> paramMap, String name){
		return getBigDemicalParameter(paramMap, name, null);
	}
	
	/**
	 * 	从请求中获取高精度数值格式参数
	 * 
	 * @param paramMap
	 * @param name					高精度数值格式参数名
	 * @param defaultNum			当对应属性为null时则返回此默认值
	 * @return
	 */
	public static BigDecimal getBigDemicalParameter(Map<String,Object> paramMap, String name, BigDecimal defaultNum){
		// As in the request version, the text is read as is, so long digit strings stay exact.
		String temp = getValidStringParameter(paramMap, name);
		return temp!=null?new BigDecimal(temp.trim()):defaultNum;
	}
	
	/**
	 * 	从请求中获取枚举量格式参数
	 * 
	 * @param paramMap
	 * @param name			枚举量名
	 * @param enumClass		枚举量格式参数的枚举类
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Enum<?>> T getEnumParameter(Map<String,Object> paramMap, String name, Class<T> enumClass){
		String temp = getValidStringParameter(paramMap, name);
		return temp!=null&&enumClass!=null?(T) FormatUtils.enumStrToEnum(temp, enumClass):null;
	}
	
	/**
	 * 	从请求中获取日期格式参数(参数名称)
	 * 
	 * @param paramMap
	 * @param name				日期格式参数名
	 * @return
	 */
	public static Date getDateParameter(Map<String,Object> paramMap, String name){
		return getDateParameter(paramMap, name, "yyyy-MM-dd HH:mm:ss");
	}
	
	/**
	 * 	从请求中获取日期格式参数(参数名称,日期格式)
	 * 
	 * @param paramMap
	 * @param name				日期格式参数名
	 * @param simpleDateFormat	日期格式
	 * @return
	 */
	public static Date getDateParameter(Map<String,Object> paramMap, String name, String simpleDateFormat){
		// This reads the raw string, unlike the request version. So "null" or "undefined" reach
		// the parser and end in the null return of the catch block.
		String temp = getStringParameter(paramMap, name);
		if(temp!=null){
			SimpleDateFormat sdf = new SimpleDateFormat(simpleDateFormat);
			try {
				return sdf.parse(temp);
			} catch (ParseException e) {
				e.printStackTrace();
				return null;
			}
		}else{
			return null;
		}
	}
	
	/**
	 * 	从请求中获取数组格式参数
	 * 
	 * @param paramMap
	 * @param name				数组格式参数名
	 * @return
	 */
	public static List<String> getJsonArrayParameter(Map<String,Object> paramMap, String name){
		String temp = getValidStringParameter(paramMap, name);
		return temp!=null&&!temp.trim().isEmpty()?FormatUtils.arrayStr2List(temp, false):Collections.emptyList();
	}
	
	/**
	 * 	从请求中获取数组格式参数,数组中数据不允许重复
	 * 
	 * @param paramMap
	 * @param name				数组格式参数名
	 * @return
	 */
	public static List<String> getJsonArrayParameterWithoutRepeat(Map<String,Object> paramMap, String name){
		String temp = getValidStringParameter(paramMap, name);
		return temp!=null&&!temp.trim().isEmpty()?FormatUtils.arrayStr2List(temp, true):Collections.emptyList();
	}
	
	/**
	 * 	从请求中获取长整型数字数组格式参数
	 * 
	 * @param paramMap
	 * @param name				数组格式参数名
	 * @return
	 */
	public static List<Long> getLongJsonArrayParameter(Map<String,Object> paramMap, String name){
		String temp = getValidStringParameter(paramMap, name);
		return temp!=null&&!temp.trim().isEmpty()?FormatUtils.arrayStr2LongList(temp, false):Collections.emptyList();
	}
	
	/**
	 * 	从请求中获取长整型数字数组格式参数,数组中数据不允许重复
	 * 
	 * @param paramMap
	 * @param name				数组格式参数名
	 * @return
	 */
	public static List<Long> getLongJsonArrayParameterWithoutRepeat(Map<String,Object> paramMap, String name){
		String temp = getValidStringParameter(paramMap, name);
		return temp!=null&&!temp.trim().isEmpty()?FormatUtils.arrayStr2LongList(temp, true):Collections.emptyList();
	}
	
	/********************************************与request相关的操作****************************************************************/
	
	/**
	 * 	获取合并多余斜杠后的servletPath,存在查询字符串时以"?"拼接在后
	 * 
	 * @param request
	 * @return
	 */
	public static String getRequestUriWithQueryStr(HttpServletRequest request){
		// Runs of slashes collapse to one, so "//a///b" becomes "/a/b". The path comes from
		// getServletPath, so the context path is not part of the result.
		String requestUri = request.getServletPath().replaceAll("\\/+", "/");
		String queryString = request.getQueryString();
		if(queryString==null||queryString.isEmpty()){
			return requestUri;
		}else{
			// The query string is appended as received, without decoding.
			return StringUtils.concatAsStr(requestUri,"?",queryString);
		}
	}
	
	private RequestUtils(){}
}
