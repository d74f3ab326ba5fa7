package brasaria.tools.android.http;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Principal;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import brasaria.tools.android.logs.Logs;

/**
 * 进行https连接处理类
 * 
 */
public class Brasaria_SSLClientProxy_ex extends Brasaria_Client {

	private SSLSocket socket;
	private Hashtable<String, String> responseHeaders;
	private String Host, path, proxy;
	private boolean isProxy;
	private Hashtable<String, String> headers;
	private String Type = "GET";
	private byte[] postData = null;
	private int TimeOut = 30000, port;
	public static final String TAG = "brasaria_https";

	public Brasaria_SSLClientProxy_ex(Context con) {

	}

	/**
	 * 用来更新连接地址动作
	 * 
	 * @param url
	 *            新的连接地址
	 */
	@Override
	public void update(String url) {

		init(url);
	}

	/***
	 * 初始化连接地址url时，对该url进行解析
	 * 
	 * @param url
	 *            请求的连接地址
	 */
	@SuppressLint("DefaultLocale")
	private void init(String url) {
		Logs.i(TAG, "Brasaria_ClientProxy, url == " + url);
		url = url.replaceAll("&amp;", "&");
		if (url.toUpperCase().startsWith("HTTPS://")) {
			url = url.substring(8);
		}

		// A slash at position 0 or none at all means the whole string is the host and the path is
		// "/"; for example "a.com:8443/x" gives Host "a.com:8443", port 8443 and path "/x".
		int index = url.indexOf("/");
		if (index <= 0)
			index = url.length();
		Host = url.substring(0, index);
		// Once setProxy has run, a new url changes only Host and path, and the connection target
		// stays at the proxy.
		if (!isProxy) {
			proxy = Host;
			port = 443;

			if (Host.indexOf(":") > -1) {
				proxy = Host.substring(0, Host.indexOf(":"));
				port = Integer.parseInt(Host.substring(Host.indexOf(":") + 1));
			}
		}
		path = url.substring(index);
		if (path.equals(""))
			path = "/";
		if (headers == null)
			headers = new Hashtable<String, String>();
		headers.put("Host", Host);
	}

	/**
	 * 以POST方式请求消息并传递参数
	 */
	@Override
	public void setPostValue(byte[] bs) {
		postData = bs;
		Type = "POST";
	}

	/**
	 * 以GET方式请求消息
	 */
	@Override
	public void SetGet() {
		postData = null;
		Type = "GET";
	}

	/**
	 * 文件下载
	 * 
	 * @param file
	 *            保存对象文件
	 * @param mr
	 *            进度显示Handler
	 * 
	 */
	@Override
	public void call(File file, Handler mr) throws Exception {
		Vector<String> v = send();
		InputStream is = socket.getInputStream();
		OutputStream os = socket.getOutputStream();
		if (getCode(v) != 301 && getCode(v) != 302) {
			save(is, responseHeaders, file, mr);
		} else {
			Logs.i(TAG, "302 moved");
			init(new java.net.URL(new java.net.URL("https://" + Host + path), responseHeaders.get("LOCATION")).toString());
			call(file, mr);
		}
		os.close();
		is.close();
		isClose();
	}

	/**
	 * 设置进行用户发送请求时的超时范围，如果不设定此项参数，默认的超时时间为30000ms
	 * 
	 * @param i 超时时间 ms
	 * 
	 */
	@Override
	public void SetTimeOut(int i) {
		TimeOut = i;
	}

	/**
	 * 如果是代理商用户，进行设置其代理商所设置的代理地址
	 * 
	 * @param proxys
	 *            代理地址
	 * @param port
	 *            代理端口
	 */
	@Override
	public void setProxy(String proxys, int port) {
		// These values override the target parsed by init, and later init calls keep them.
		this.port = port;
		proxy = proxys;
		isProxy = true;
	}

	/**
	 * 当前连接中所需要的消息头参数设置
	 * 
	 * @param key
	 *            "key = value"格式，key参数
	 * @param value
	 *            "key = value"格式，value参数
	 */
	@Override
	public void setHeader(String key, String value) {
		// headers exists only after update has run; keys set here are sent in Hashtable order.
		headers.put(key, value);
	}

	/***
	 * 获取当前连接中的所有消息头参数
	 * 
	 * @return String 消息头文件内容
	 */
	private String getHeader() {
		// Through a proxy, the real host goes in X-Online-Host, since the socket connects to the
		// proxy.
		if (isProxy)
			setHeader("X-Online-Host", Host);

		// The request line uses HTTP/1.0, so the body is read until the server closes the stream
		// rather than by length or chunking.
		StringBuffer command = new StringBuffer(Type).append(" ").append(path).append(
				" HTTP/1.0").append("\r\n");
		for (Enumeration<String> elements = headers.keys(); elements.hasMoreElements();) {
			String key = elements.nextElement();
			String value = headers.get(key);
			command.append(key).append(": ").append(value).append("\r\n");
		}

		// Content-Length is always sent, as 0 for GET, so the server never waits for a body that
		// will not come.
		if (postData != null)
			command.append("Content-Length").append(": ").append(
					postData.length).append("\r\n");
		else
			command.append("Content-Length").append(": ").append(0).append("\r\n");
		command.append("\r\n");

		String str = command.toString();
		Logs.i(TAG, "//////////////////set header start///////////////////");
		Logs.i(TAG, str);
		Logs.i(TAG, "//////////////////set header end///////////////////");
		return str;
	}

	/***
	 * 进行资源关闭
	 */
	@Override
	public void isClose() {
		if (socket != null && !socket.isClosed()) {
			try {
				socket.close();
			} catch (IOException e) {
				Logs.i(TAG, "Close Socket is error, ex == " + e);
			}
		}
	}

	/**
	 * 连接URL所设置的地址后用来返回结果信息
	 * 
	 * @return byte[] 返回结果信息
	 */
	@Override
	public byte[] call() throws UnknownHostException, IOException,
			SocketTimeoutException, Exception {

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		Vector<String> v = send();
		InputStream is = socket.getInputStream();
		OutputStream os = socket.getOutputStream();
		byte[] b = null;

		// A 301 or 302 is followed by re-parsing LOCATION, taken relative to the URL just asked
		// for, and calling again on this same object, so Host, path and the Host header change for
		// later calls. There is no limit on the redirect depth.
		if (getCode(v) != 301 && getCode(v) != 302) {
			int l = -1;
			byte[] tmp = new byte[128];
			while ((l = is.read(tmp)) > -1) {
				bos.write(tmp, 0, l);
			}
		} else {
			Logs.i(TAG, "302 moved");
			init(new java.net.URL(new java.net.URL("https://" + Host + path), responseHeaders.get("LOCATION")).toString());
			b = call();
		}
		os.close();
		is.close();
		isClose();
		// After a redirect, b keeps its result; otherwise b is the body, empty when there was none.
		if (b == null)
			b = bos.toByteArray();

		Logs.i(TAG, "http call() bytes len == " + b.length);

		bos.close();
		return b;
	}

	/**
	 * Opens the SSL socket, checks the host name, sends the request and reads the response
	 * header; the body is left on the socket for the caller.
	 * 
	 * @return Vector<String> 消息头各行
	 */
	@SuppressLint("TrulyRandom")
	private Vector<String> send() throws Exception {
		Vector<String> v = new Vector<String>();

		Logs.i(TAG, "create new socket");

		// The socket factory comes from a fresh context on every call, using PlatformTrustManager,
		// whose server check delegates to the platform default trust store.
		SSLContext context = SSLContext.getInstance("SSL");
		context.init(null, new TrustManager[] { new PlatformTrustManager() },
				new SecureRandom());
		SSLSocketFactory factory = context.getSocketFactory();

		socket = (SSLSocket) factory.createSocket(proxy, port);
		socket.setTcpNoDelay(true);
		socket.setSoTimeout(TimeOut);
		socket.startHandshake();
		// The handshake proves the chain but not the name; this check rejects a certificate issued
		// for another host. With a proxy set, the name checked is the proxy address, not Host.
		if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(proxy,
				socket.getSession())) {
			isClose();
			throw new SSLPeerUnverifiedException("Hostname " + proxy
					+ " not verified");
		}
		InputStream is = socket.getInputStream();
		OutputStream os = socket.getOutputStream();
		byte[] cmd = getHeader().getBytes();
		os.write(cmd, 0, cmd.length);

		if (postData != null)
			os.write(postData, 0, postData.length);
		os.flush();

		int ch = 0;
		StringBuffer line = new StringBuffer();
		boolean isHeader = true;
		// Header lines are split on '\n' with '\r' dropped, and each byte is taken as one char, so
		// header text is read as Latin-1. The first empty line ends the header and stores the
		// response headers.
		while (isHeader && (ch = is.read()) > -1) {
			if (ch == '\r')
				continue;

			if (ch == '\n') {

				if (line.toString().equals("")) {
					isHeader = false;
					setRepHeader(v);
				} else {
					isHeader = true;
					v.addElement(line.toString());
					line = new StringBuffer();
				}
			} else
				line.append((char) ch);
		}
		return v;
	}

	/**
	 * 返回当前消息内容的状态
	 * 
	 * @return int 状态码，200为正常，404为未找到等
	 * 
	 */
	private int getCode(Vector<String> v) {
		// No status line is treated as 404, so the body is still read.
		if (v == null || v.size() < 1) {
			return 404;
		}
		String[] st = v.elementAt(0).split(" ");
		// Expects "HTTP/x.y CODE ..."; a line without a second field throws.
		return Integer.parseInt(st[1]);
	}

	/***
	 * 进行对返回的Header消息内容进行封装
	 * 
	 * @param v
	 *            header栈对象
	 */
	@SuppressLint("DefaultLocale")
	private void setRepHeader(Vector<String> v) {

		responseHeaders = new Hashtable<String, String>();
		Logs.i(TAG, "////////////////////setRepHeader is start///////////////");
		Logs.i(TAG, v.elementAt(0));
		for (int i = 1; i < v.size(); i++) {
			String line = v.elementAt(i);
			Logs.i(TAG, line);
			int index = line.indexOf(": ");
			if (index > -1) {
				// Keys are upper-cased so LOCATION matches any case; a repeated header keeps its
				// last value.
				String key = line.substring(0, index).toUpperCase();
				String value = line.substring(index + 2);
				responseHeaders.put(key, value);
			}
		}
		Logs.i(TAG, "///////////////////setRepHeader is end//////////////////");
	}

	/**
	 * Client chains are only logged; server trust comes from the platform default manager.
	 */
	class PlatformTrustManager implements X509TrustManager {
		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType)
				throws CertificateException {
			Logs.i(TAG, " checkClientTrusted");
			if (chain != null) {
				for (int k = 0; k < chain.length; k++) {
					X509Certificate cer = chain[k];
					print(cer);
				}
			} else {
				return;
			}

		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType)
				throws CertificateException {
			defaultTrustManager().checkServerTrusted(chain, authType);
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			Logs.i(TAG, "get acceptedissuer");
			return null;
		}

		// 系统默认的证书校验器，用于校验服务端证书链
		private X509TrustManager defaultTrustManager() throws CertificateException {
			try {
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmf.init((KeyStore) null);
				for (TrustManager manager : tmf.getTrustManagers()) {
					if (manager instanceof X509TrustManager)
						return (X509TrustManager) manager;
				}
			} catch (GeneralSecurityException e) {
				throw new CertificateException(e);
			}
			throw new CertificateException("No default X509TrustManager");
		}

	}

	private void print(X509Certificate cer) {
		int version = cer.getVersion();
		String sinname = cer.getSigAlgName();
		String type = cer.getType();
		String algorname = cer.getPublicKey().getAlgorithm();
		BigInteger serialnum = cer.getSerialNumber();
		Principal principal = cer.getIssuerDN();
		String principalname = principal.getName();
		Logs.i(TAG, "version=" + version + ", sinname=" + sinname + ", type="
				+ type + ", algorname=" + algorname + ", serialnum="
				+ serialnum + ", principalname=" + principalname);
	}
}
