/*
 * Runs one HTTP request on an AsyncTask background thread and hands the outcome back on the UI
 * thread. A caller sets up the request with the constructors and the add, remove and set methods,
 * then starts it with execute(requestId). doInBackground turns the parameters into a query string,
 * a form body or multipart parts, sends them, and fills a KaonHttpResult. onPostExecute then
 * passes that result to the HttpProcessor's handleResponse or handleError. Cookies are shared with
 * the WebView CookieManager, and the static trustAllHosts call changes HTTPS defaults for every
 * later HttpsURLConnection in the process.
 */
package com.velravo.fsmobileticket.common;

import android.content.Context;
import android.os.AsyncTask;
import android.webkit.CookieManager;

import com.velravo.fsmobileticket.AppWidgetProvider;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

public class HTTPConnectionHelper extends AsyncTask<Integer, Void, KaonHttpResult> {

	/**
	 * Hostname check installed by trustAllHosts. A name goes to the platform's default verifier
	 * only when it equals one of three fixed values, ignoring case; every other name is rejected,
	 * so an HTTPS request to it fails with an IOException that doInBackground reports as
	 * Result_UnknownError.
	 */
	static class TrustAllHostName implements HostnameVerifier {
		
		/**
		 * Captured when this nested class is first initialized, which happens while trustAllHosts
		 * builds its argument and before the default is replaced, so delegation reaches the
		 * platform verifier rather than this class.
		 */
		private static final HostnameVerifier DEFAULT_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

		@Override
		public boolean verify(String hostname, SSLSession session) {
			
			if (hostname.equalsIgnoreCase("") 
					|| hostname.equalsIgnoreCase("ticket-api.example")
					|| hostname.equalsIgnoreCase("pos-gateway.example")) {
				return DEFAULT_VERIFIER.verify(hostname, session);
			}
			
			return false;
		}

	}
	
	public static final String METHOD_POST = "POST";

	public static final String METHOD_GET = "GET";

	public static final String METHOD_PUT = "PUT";

	public static final String METHOD_DELETE = "DELETE";

	/**
	 * Values stored in KaonHttpResult.resultCode; only Result_Success routes to handleResponse in
	 * onPostExecute.
	 */
	public static final int Result_Success = 0;

	public static final int Result_HttpReponseCodeError = 1;

	public static final int Result_NetworkError = 2;

	public static final int Result_BadRequest = 3;

	public static final int Result_UnknownError = 4;

	/**
	 * Request identifiers are not interpreted here; doInBackground only copies the first execute
	 * argument into requestID so the processor can tell requests apart.
	 */
	public static final int Request_CheckVersion = 0;
	
	public static final int Request_Login = 1;

	public static final int Request_UploadCameraFile = 2;

	public static final int Request_RegisterToAstMDM = 3;

	public static final int Request_RegisterToMeeruePortal = 4;

	public static final int Request_GetMeeruePushMessage = 5;
	
	public static final int Reqeust_GetAstMDMPushMessage = 6;

	public static final int Request_B2C_Login = 7;
	
	public static final int Reqeust_GetTBRPushMessage = 8;
	
	public static final int Request_A1_DATA = 9;
	
	/**
	 * One file part of a multipart upload; the text after the last '/' of path becomes the
	 * filename, and a null content_type is sent as application/octet-stream.
	 */
	public class UploadFile {

		public String path;

		public String content_type;
	}

	/**
	 * Set only by the widget constructor, which leaves mContext null.
	 */
	private AppWidgetProvider mAppWidgetProvider;

	/**
	 * Separator between multipart parts; it is announced in the Content-Type header and must not
	 * occur inside any part's content.
	 */
	private static final String MultipartBoundary = "----FsMobileTicketBoundary7d93a1c2e5";

	/**
	 * Milliseconds, used only as the connect timeout; no read timeout is set.
	 */
	private static final int DEFAULT_TIMEOUT = 10000;

	public interface HttpProcessor {

		public void handleResponse(KaonHttpResult result);

		public void handleError(KaonHttpResult result);
	}

	private Context mContext;

	private HttpProcessor mProcessor;

	/**
	 * Created lazily by addHeader; a repeated key keeps the last value.
	 */
	private HashMap<String, String> mHeaders;

	/**
	 * Created lazily by addParameter; sent as a query string, a form body or multipart parts
	 * depending on the method and on whether files were added.
	 */
	private HashMap<String, String> mParameters;

	private ArrayList<UploadFile> mFiles;

	private String mMethod;

	private String mURL;

	/**
	 * Never sent with the request; only reported as the result's contentType when the response
	 * carries no Content-Type.
	 */
	private String mContentType;

	private int mTimeout;

	public HTTPConnectionHelper(Context context, String url,
			HttpProcessor processor) {
		this.mContext = context;
		mURL = url;
		mProcessor = processor;
		mMethod = METHOD_GET;
		mTimeout = DEFAULT_TIMEOUT;
		mContentType = "text/plain";
	}

	public HTTPConnectionHelper(Context context, String url,
			HttpProcessor processor, String method) {
		this.mContext = context;
		mURL = url;
		mProcessor = processor;
		mMethod = method;
		mTimeout = DEFAULT_TIMEOUT;
		mContentType = "text/plain";
	}

	public HTTPConnectionHelper(Context context, String url,
			HttpProcessor processor, String method, int timeout) {
		this.mContext = context;
		mURL = url;
		mProcessor = processor;
		mMethod = method;
		mTimeout = timeout;
		mContentType = "text/plain";
	}

	/**
	 * mTimeout is left at 0 unless setTimeout is called, and HttpURLConnection treats 0 as no
	 * connect timeout.
	 */
	public HTTPConnectionHelper(AppWidgetProvider appWidgetProvider, String url, HttpProcessor processor){
		this.mAppWidgetProvider = appWidgetProvider;
		mURL = url;
		mProcessor = processor;
		mMethod = METHOD_GET;
		mContentType = "text/plain";
	}
	
	/**
	 * Reads the whole stream as UTF-8 in 1024-char chunks into one string. A null stream gives
	 * null, which matters because getErrorStream can return null when there is no error body. Read
	 * failures are rethrown, and the stream is not closed here.
	 */
	public static String getCompleteStringFromInputStream(InputStream inputStream) throws IOException {

		int charReaded = 0;
		char[] buffer = new char[1024];
		String responseString = null;

		if (inputStream == null)
			return null;

		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					inputStream, "utf-8"));
			StringBuilder builder = new StringBuilder();

			while ((charReaded = reader.read(buffer)) > 0) {
				builder.append(buffer, 0, charReaded);
			}

			responseString = builder.toString();

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}

		MeerueLog.d("MeerueHTTP", "response : " + responseString);

		return responseString;
	}

	/**
	 * Runs after Content-Type and the cookie are set, and setRequestProperty replaces earlier
	 * values, so a header added under the same name overrides them.
	 */
	private void setHeadersToConnection(HttpURLConnection connection) {

		if ((mHeaders == null) || (mHeaders.isEmpty()))
			return;

		for (Map.Entry<String, String> entry : mHeaders.entrySet()) {
			connection.setRequestProperty(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * Builds key=value pairs joined by '&', with each value URL-encoded as UTF-8 and each key sent
	 * as is; for example a -> "x y" gives "a=x+y". Pair order follows HashMap iteration. An absent
	 * or empty map yields null, meaning no query string or body.
	 */
	private String toStringParameter() {

		if ((mParameters == null) || (mParameters.isEmpty()))
			return null;

		StringBuilder builder = new StringBuilder();
		for (Map.Entry<String, String> entry : mParameters.entrySet()) {
			try {
				builder.append(entry.getKey()
						+ "="
						+ URLEncoder.encode(entry.getValue(),
								"utf-8") + "&");
			} catch (UnsupportedEncodingException e) {
				builder.append(entry.getKey()
						+ "="
						+ URLEncoder.encode(entry.getValue()) + "&");
				e.printStackTrace();
			}
		}

		// Drops the trailing '&' after the last pair; the map is non-empty here, so the builder is
		// never empty.
		builder.deleteCharAt(builder.length() - 1);

		return builder.toString();
	}

	/**
	 * Sets process-wide defaults for HttpsURLConnection: a TLS socket factory initialized with the
	 * default key and trust managers, plus the TrustAllHostName check. Only connections opened
	 * afterwards are affected. Any failure is printed and ignored, which leaves the old defaults
	 * in place.
	 */
	public static void trustAllHosts() {
		try {
			SSLContext sc = null;
			if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.FROYO) {
				sc = SSLContext.getInstance("TLS");
			} else {
				sc = SSLContext.getInstance("TLS");
			}

			sc.init(null, null, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

			HttpsURLConnection.setDefaultHostnameVerifier(new TrustAllHostName());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes one form-data part per parameter, then one part named "file" per upload carrying the
	 * raw file bytes, then the closing boundary. Part headers and parameter values use the
	 * platform default charset. A missing file throws FileNotFoundException, which doInBackground
	 * reports as Result_UnknownError.
	 */
	private void writeMultipartData(OutputStream out) throws IOException {

		if ((mParameters != null) && (mParameters.size() > 0)) {

			for (Map.Entry<String, String> entry : mParameters.entrySet()) {

				StringBuilder hb = new StringBuilder("");
				hb.append("--" + MultipartBoundary + "\r\nContent-Disposition: form-data; name=\"");
				hb.append(entry.getKey()); // param name
				hb.append("\"\r\n\r\n");
				hb.append(entry.getValue()); // param value
				hb.append("\r\n");

				out.write(hb.toString().getBytes());
			}
		}

		// Without files the body still ends with the closing boundary, although doInBackground
		// only calls this method when files exist.
		if ((mFiles == null) || (mFiles.size() <= 0)) {
			out.write(("--" + MultipartBoundary + "--\r\n").getBytes());
			return;
		}

		for (UploadFile fileInfo : mFiles) {

			StringBuilder hb = new StringBuilder("");

			hb.append("--" + MultipartBoundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"");

			String file_path = fileInfo.path;
			// For example "/sdcard/a/b.jpg" gives "b.jpg"; a path with no '/' gives lastIndexOf
			// -1, so the whole path is used.
			String file_name = file_path.substring(file_path.lastIndexOf("/") + 1);

			hb.append(file_name); // file name
			hb.append("\"\r\nContent-Type: " + (fileInfo.content_type != null ? fileInfo.content_type : "application/octet-stream") + "\r\n\r\n");

			out.write(hb.toString().getBytes());

			hb.setLength(0);

			File src = new File(file_path);
			FileInputStream fin = new FileInputStream(src);

			try {
				int read = 0;
				byte[] bytes = new byte[2048];
				// Copies in 2048-byte chunks so a file is never held whole in memory.
				while ((read = fin.read(bytes, 0, 2048)) > 0) {
					out.write(bytes, 0, read);
				}
			} finally {
				fin.close();
			}
			// CRLF ends the part's content before the next boundary line.
			out.write("\r\n".getBytes());
		}

		out.write(("--" + MultipartBoundary + "--\r\n").getBytes());
	}

	/**
	 * params[0] is the request id. Every exception is turned into a result code instead of
	 * escaping, so a result object is always returned.
	 */
	@Override
	protected KaonHttpResult doInBackground(Integer... params) {

		String data = toStringParameter();

		KaonHttpResult ret = new KaonHttpResult();
		ret.requestID = params[0];

		try {

			String url = mURL;
			String contentType = null;

			// Files force a POST with a multipart body. mMethod is overwritten on this instance,
			// so it stays POST unless setMethod is called.
			if ((mFiles != null) && (mFiles.size() > 0)) {
				contentType = "multipart/form-data; boundary=" + MultipartBoundary;
				mMethod = METHOD_POST;
			}

			boolean isGet = mMethod.equals(METHOD_GET);

			// A GET appends the parameters to the URL, as in base?a=1&b=2. Other methods without
			// files send them as a form body, and with files they become multipart parts.
			if (data != null) {
				if (isGet) {
					url = mURL + "?" + data;
				} else {
					if ((mFiles == null) || (mFiles.size() == 0)) {
						contentType = "application/x-www-form-urlencoded;charset=utf-8";
					}
				}
			}

			MeerueLog.d("MeerueHTTP", "url: " + url);

			MeerueLog.d("MeerueHTTP", "parameter: " + data);

			URL connectURL = new URL(url);
			HttpURLConnection connection = (HttpURLConnection) connectURL
					.openConnection();

			connection.setRequestMethod(mMethod);

			if (contentType != null)
				connection.setRequestProperty("Content-Type", contentType);

			// Looks up the WebView cookie store for the final URL, query string included, so these
			// requests share a session with web content.
			CookieManager manager = CookieManager.getInstance();
			String cookie = manager.getCookie(url);

			if (cookie != null && cookie.length() > 0) {
				MeerueLog.d("KempHTTP", "request cookie attached");
				connection.addRequestProperty("COOKIE", cookie);
			}

			connection.setDoInput(true);
			connection.setConnectTimeout(mTimeout);

			setHeadersToConnection(connection);

			// setDoOutput must come before getOutputStream, which itself opens the connection; the
			// later connect() then has no further effect.
			if ((mFiles != null) && (mFiles.size() > 0)) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Connection", "keep-alive");

				BufferedOutputStream bos = new BufferedOutputStream(connection
						.getOutputStream());

				writeMultipartData(bos);

				bos.flush();
			} else if ((data != null) && (isGet == false)) {
				connection.setDoOutput(true);
				BufferedOutputStream bos = new BufferedOutputStream(connection
						.getOutputStream());
				bos.write(data.getBytes("UTF-8"));
				bos.flush();
			}

			connection.connect();

			int statusCode = connection.getResponseCode();

			ret.statusCode = statusCode;
			ret.contentType = connection.getContentType() == null ? mContentType
					: connection.getContentType().toLowerCase();

			// Only 200 counts as success; other 2xx codes such as 201 are reported as
			// Result_HttpReponseCodeError.
			if (statusCode == HttpURLConnection.HTTP_OK) {
				ret.resultCode = Result_Success;
				ret.resultData = getCompleteStringFromInputStream(connection
						.getInputStream());

				// Response cookies are stored only on success, each Set-Cookie value separately,
				// under the same URL used for the request.
				Map<String, List<String>> header = connection.getHeaderFields();
				List<String> cookies = header.get("Set-Cookie");
				if (cookies != null && cookies.size() > 0) {
					for (int i = 0; i < cookies.size(); i++) {
						CookieManager.getInstance().setCookie(url, cookies.get(i));
						MeerueLog.d("KempHTTP", "response set-cookie received");
					}
				}
			} else {
				ret.resultCode = Result_HttpReponseCodeError;
				ret.errorMessage = "HTTP Reponse Error.\nStatus Code : " + statusCode;
				// The error body may be absent, which leaves resultData null.
				ret.resultData = getCompleteStringFromInputStream(connection.getErrorStream());
			}
		} catch (MalformedURLException e) {
			ret.resultCode = Result_BadRequest;
			ret.errorMessage = "" + e.getMessage();
			e.printStackTrace();
		} catch (ConnectException e) {
			ret.resultCode = Result_NetworkError;
			ret.errorMessage = "" + e.getMessage();
			e.printStackTrace();
		} catch (IOException e) {
			ret.resultCode = Result_UnknownError;
			ret.errorMessage = "" + e.getMessage();
			e.printStackTrace();
		}
		catch (Exception e) {
			ret.resultCode = Result_UnknownError;
			ret.errorMessage = "" + e.getMessage();
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * Each call adds an entry, so the same path added twice is uploaded twice; any file switches
	 * the request to a multipart POST.
	 */
	public void addFile(String file_path, String content_type) {

		if (mFiles == null)
			mFiles = new ArrayList<HTTPConnectionHelper.UploadFile>();

		UploadFile f = new UploadFile();
		f.path = file_path;
		f.content_type = content_type;

		mFiles.add(f);
	}

	public void addHeader(String key, String value) {
		if (mHeaders == null)
			mHeaders = new HashMap<String, String>();

		mHeaders.put(key, value);
	}

	/**
	 * A null value is stored as "" so encoding and multipart writing always get a string; a
	 * repeated key replaces the earlier value.
	 */
	public void addParameter(String key, String value) {
		if (mParameters == null)
			mParameters = new HashMap<String, String>();

		if (value == null)
			value = "";

		mParameters.put(key, value);
	}

	/**
	 * Runs on the UI thread; mProcessor must be set or this throws.
	 */
	@Override
	protected void onPostExecute(KaonHttpResult result) {

		if (result == null)
			return;

		if (result.resultCode == Result_Success)
			mProcessor.handleResponse(result);
		else
			mProcessor.handleError(result);

		super.onPostExecute(result);
	}

	/**
	 * Removes every entry whose path equals the given one; an entry with a null path would throw
	 * here.
	 */
	public void removeFile(String path) {

		if (mFiles == null)
			return;

		// remove through the iterator so the list can be changed while iterating
		Iterator<UploadFile> iterator = mFiles.iterator();
		while (iterator.hasNext()) {
			UploadFile f = iterator.next();
			if (f.path.equals(path))
				iterator.remove();
		}
	}

	public void removeFileAll() {

		if (mFiles == null)
			return;

		mFiles.clear();
	}

	public void removeHeader(String key) {
		if (mHeaders == null)
			return;

		mHeaders.remove(key);
	}

	public void removeHeaderAll() {
		if (mHeaders == null)
			return;

		mHeaders.clear();
	}

	public void removeParameter(String key) {

		if (mParameters == null)
			return;

		mParameters.remove(key);
	}

	public void removeParameterAll() {

		if (mParameters == null)
			return;

		mParameters.clear();
	}

	public void setContentType(String content_type) {
		mContentType = content_type;
	}

	/**
	 * Like the other setters, this must be called before execute, because doInBackground reads the
	 * fields when it runs. A method set here is replaced by POST when files are attached.
	 */
	public void setMethod(String method) {
		mMethod = method;
	}

	public void setProcessor(HttpProcessor processor) {
		mProcessor = processor;
	}

	public void setTimeout(int timeout) {
		mTimeout = timeout;
	}

	public void setUrl(String url) {
		mURL = url;
	}
}
