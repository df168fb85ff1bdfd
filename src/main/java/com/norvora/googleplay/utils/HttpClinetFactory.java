/*
 * Builds Commons HttpClient instances that use a multi-threaded connection manager allowing up to
 * 1000 connections per host and in total. getHttpClient shares one client created on first use,
 * while createHttpClient returns a new one on every call. Both register
 * MySecureProtocolSocketFactory for https on port 443.
 */
package com.norvora.googleplay.utils;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.apache.commons.httpclient.protocol.Protocol;

public class HttpClinetFactory{

	 private static HttpClient httpClient;  //单例模式的单例
	// 通过单一实例的方式获得httpClient对象  多线程处理发送http请求
	public static synchronized HttpClient getHttpClient(){
		if(httpClient == null){
		//HttpClient参数
			HttpClientParams params = new HttpClientParams();
			// Only the first call builds the client; later calls return the same instance.
			httpClient = new HttpClient(params,new MultiThreadedHttpConnectionManager());
		//注册一个协议实例，其中参数1.协议名称必须是小写形式 2.第二个参数是ProtocolSocketFactory实例，
		//本例中是自定义的MySecureProtocolSocketFactory实例 3.使用的端口
			Protocol.registerProtocol("https", new Protocol("https",new MySecureProtocolSocketFactory(), 443));
			//设置连接管理器的相关参数
			MultiThreadedHttpConnectionManager connectionManager = (MultiThreadedHttpConnectionManager)httpClient.getHttpConnectionManager();
			// These values replace the manager's defaults of 2 connections per host and 20 in
			// total.
			connectionManager.setMaxConnectionsPerHost(1000);
			connectionManager.setMaxTotalConnections(1000);
		}
		return httpClient;
	}
	/**
	 * Registering again replaces the process-wide https entry, which also applies to the shared
	 * client.
	 */
	public static HttpClient createHttpClient() {
		HttpClientParams params = new HttpClientParams();
		HttpClient httpClient = new HttpClient(params,new MultiThreadedHttpConnectionManager());
//	注册一个协议实例，其中参数1.协议名称必须是小写形式 2.第二个参数是ProtocolSocketFactory实例，
//	本例中是自定义的MySecureProtocolSocketFactory实例 3.使用的端口
		Protocol.registerProtocol("https", new Protocol("https",new MySecureProtocolSocketFactory(), 443));
//设置连接管理器的相关参数
		MultiThreadedHttpConnectionManager connectionManager = (MultiThreadedHttpConnectionManager)httpClient.getHttpConnectionManager();
		connectionManager.setMaxConnectionsPerHost(1000);
		connectionManager.setMaxTotalConnections(1000);
		return httpClient;
	}
}
