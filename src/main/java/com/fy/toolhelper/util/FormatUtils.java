package com.fy.toolhelper.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import com.alibaba.fastjson.JSONArray;

/**
 * 格式转换类
 * 
 */
public final class FormatUtils {
	
	/**
	 * 将字符串转为枚举量，数字值需要枚举类声明valueOf(Integer)方法，否则按名称转换
	 * 
	 * @param enumStr		枚举量字符串
	 * @param enumClass		枚举类
	 * @return
	 */
	public static Object enumStrToEnum(String enumStr, Class<?> enumClass) {
		String strVal = enumStr.trim();
		try {
			if (strVal.matches("^\\-?\\d+$")) {
				return enumClass.getMethod("valueOf", Integer.class).invoke(null, Integer.valueOf(strVal));
			}
			return enumClass.getMethod("valueOf", String.class).invoke(null, strVal);
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException(StringUtils.concatAsStr("无法转换为枚举", enumClass.getName(), ": ", strVal), e);
		}
	}
	
	/**
	 * 将数组字符串转为字符串列表
	 * 
	 * @param arrayStr		数组字符串
	 * @return
	 */
	public static List<String> arrayStr2List(String arrayStr) {
		return arrayStr2List(arrayStr, false);
	}
	
	/**
	 * 将数组字符串转为字符串列表
	 * 
	 * @param arrayStr		数组字符串
	 * @param withoutRepeat	是否去除重复项
	 * @return
	 */
	public static List<String> arrayStr2List(String arrayStr, boolean withoutRepeat) {
		return arrayStr2List(arrayStr, withoutRepeat, Function.identity());
	}
	
	/**
	 * 将数组字符串转为长整型列表
	 * 
	 * @param arrayStr		数组字符串
	 * @return
	 */
	public static List<Long> arrayStr2LongList(String arrayStr) {
		return arrayStr2LongList(arrayStr, false);
	}
	
	/**
	 * 将数组字符串转为长整型列表
	 * 
	 * @param arrayStr		数组字符串
	 * @param withoutRepeat	是否去除重复项
	 * @return
	 */
	public static List<Long> arrayStr2LongList(String arrayStr, boolean withoutRepeat) {
		return arrayStr2List(arrayStr, withoutRepeat, Long::valueOf);
	}
	
	/**
	 * 将数组字符串转为整型列表
	 * 
	 * @param arrayStr		数组字符串
	 * @return
	 */
	public static List<Integer> arrayStr2IntegerList(String arrayStr) {
		return arrayStr2List(arrayStr, false, Integer::valueOf);
	}
	
	/**
	 * 移除集合中的null元素
	 * 
	 * @param collection	集合
	 */
	public static void removeNullInCollection(Collection<?> collection) {
		collection.removeIf(Objects::isNull);
	}
	
	/**
	 * 拼接两个数组为新数组
	 * 
	 * @param first		在前的数组
	 * @param second	在后的数组
	 * @return
	 */
	public static Object[] concatArrays(Object[] first, Object[] second) {
		Object[] result = Arrays.copyOf(first, first.length + second.length, Object[].class);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}
	
	private static <T> List<T> arrayStr2List(String arrayStr, boolean withoutRepeat, Function<String, T> itemParser) {
		// Reads a JSON array as a request sends it (["a","b"]), or the text BaseDaoImpl binds for a
		// collection parameter (a, b).
		String trimmed = arrayStr.trim();
		List<?> items = trimmed.startsWith("[") ? JSONArray.parseArray(trimmed) : Arrays.asList(trimmed.split(","));
		Collection<T> result = withoutRepeat ? new LinkedHashSet<T>() : new ArrayList<T>();
		for (Object item : items) {
			String itemStr = String.valueOf(item).trim();
			if (!itemStr.isEmpty()) {
				result.add(itemParser.apply(itemStr));
			}
		}
		return new ArrayList<T>(result);
	}
	
	private FormatUtils(){}
}
