package com.norvaro.pica;

/**
 * information about SOCKS proxy, support TOR 
 * */
public class TorProxyInfo {
	/**
	 * TOR proxy address
	 */
	public static final String PROXY_HOST="127.0.0.1";   

	/**
	 * TOR proxy port
	 */
	public static final int PROXY_PORT=9050;  
	/**
	 * TOR SOCKS proxy type
	 */
	public static final String PROXY_TYPE="SOCKS5";               
}
