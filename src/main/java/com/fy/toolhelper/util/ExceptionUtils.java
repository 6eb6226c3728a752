/*
 * Lists a throwable's stack frames as "Class.method(File:line)" strings, innermost frame first,
 * optionally keeping only classes under a name prefix.
 */
package com.fy.toolhelper.util;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class ExceptionUtils {
	/**
	 * 获取异常出现的代码行号信息，多个以list形式返回
	 * 
	 * @param ex ex		异常
	 * @param specPackage pk	为null则不做限制
	 * @return
	 */
	public static List<String> getExceptionCodeLineNumberMsg(Throwable ex, String specPackage) {
		if(ex==null){
			// Null input gives an immutable empty list; any other input gives a new LinkedList.
			return Collections.emptyList();
		}
		
		StackTraceElement[] stackTraces = ex.getStackTrace();
		List<String> result = new LinkedList<>();
		for(StackTraceElement stackTrace : stackTraces){
			if(specPackage!=null){
				// A plain prefix test on the fully qualified class name.
				if(!stackTrace.getClassName().startsWith(specPackage)){
					continue;
				}
			}
			
			result.add(new StringBuilder(stackTrace.getClassName()).append(".").append(stackTrace.getMethodName())
					.append("(").append(stackTrace.getFileName()).append(":").append(stackTrace.getLineNumber()).append(")").toString());
		}
		return result;
	}
	
	private ExceptionUtils(){}
}
