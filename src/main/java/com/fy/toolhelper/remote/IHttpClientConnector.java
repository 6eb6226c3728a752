package com.fy.toolhelper.remote;

import java.io.File;
import java.util.Map;

/**
 * Contract for HTTP calls. In HttpClientConnector, process may be null, in which case no URL,
 * context or response hooks run. result must not be null. rests fill {?} placeholders in url in
 * order, and extra rests throw. For GET, PUT and DELETE, params become the query string. For POST
 * they become the body, and entries with a null key or value are dropped.
 */
public interface IHttpClientConnector {
	/**
	 * 发起GET请求
	 * @param process 请求处理器
	 * @param result 结果处理器
	 * @param url 请求url
	 * @param <T> 期望的结果类型
	 * @return 请求返回的结果
	 */
	<T> T doGet(IHttpProcessResolver process, IHttpResultResolver<T> result, String url, String... rests) throws Exception;

	/**
	 * 发起GET请求
	 * @param process 请求处理器
	 * @param result 结果处理器
	 * @param url 请求url
	 * @param params 请求参数
	 * @param <T> 期望的结果类型
	 * @return 请求返回的结果
	 */
	<T> T doGet(IHttpProcessResolver process, IHttpResultResolver<T> result, String url, Map<String, Object> params, String... rests) throws Exception;

	/**
	 * 发起POST请求
	 * @param process 请求处理器
	 * @param result 结果处理器
	 * @param url 请求url
	 * @param params 请求参数
	 * @param rests	restful地址
	 * @param <T> 期望的结果类型
	 * @return 请求返回的结果
	 */
	<T> T doPost(IHttpProcessResolver process, IHttpResultResolver<T> result, String url, Map<String, Object> params, String... rests) throws Exception;

	/**
	 * 上传文件
	 * @param process	请求处理器
	 * @param result	结果处理器
	 * @param url		请求地址
	 * @param fileKey	文件KEY
	 * @param file		文件内容
	 * @param params	附带参数内容
	 * @param rests		restful地址
	 * @param <T>		期望的结果类型
	 * @return			请求返回的结果
	 */
	<T> T doPost(IHttpProcessResolver process, IHttpResultResolver<T> result, String url, String fileKey, File file, Map<String, Object> params, String... rests) throws Exception;

	/**
	 * 上传多个文件
	 * @param process 请求处理器
	 * @param result 结果处理器
	 * @param url 请求地址
	 * @param files 文件集合
	 * @param params 附带参数内容
	 * @param rests	restful位置的参数集合
	 * @param <T> 期望的结果类型
	 * @return 请求返回的结果
	 * @throws Exception
	 */
	<T> T doPost(IHttpProcessResolver process, IHttpResultResolver<T> result, String url, Map<String, File> files, Map<String, Object> params, String... rests) throws Exception;

	/**
	 * 发起PUT请求
	 * @param process 请求处理器
	 * @param result 结果处理器
	 * @param url 请求url
	 * @param params 请求参数
	 * @param rests	restful地址
	 * @param <T> 期望的结果类型
	 * @return 请求返回的结果
	 */
	<T> T doPut(IHttpProcessResolver process, IHttpResultResolver<T> result, String url, Map<String, Object> params, String... rests) throws Exception;

	/**
	 * 发起DELETE请求
	 * @param process 请求处理器
	 * @param result 结果处理器
	 * @param url 请求url
	 * @param <T> 期望的结果类型
	 * @return 请求返回的结果
	 */
	<T> T doDelete(IHttpProcessResolver process, IHttpResultResolver<T> result, String url, String... rests) throws Exception;

	/**
	 * 发起DELETE请求
	 * @param process 请求处理器
	 * @param result 结果处理器
	 * @param url 请求url
	 * @param params 请求参数
	 * @param <T> 期望的结果类型
	 * @return 请求返回的结果
	 */
	<T> T doDelete(IHttpProcessResolver process, IHttpResultResolver<T> result, String url, Map<String, Object> params, String... rests) throws Exception;
}
