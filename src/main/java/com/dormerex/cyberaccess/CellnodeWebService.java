/*
 * Sends HTTPS requests from a cell node to a server and wraps each reply in a CNResponse whose
 * status the public methods then check. Three private doReq overloads carry the traffic: form or
 * multipart data posted to a path under serverURL, a JSON event body sent to saveEvents, and a
 * bodyless request to an absolute URL. Later requests reuse state that earlier calls store: the
 * auth token from checkAuth, commSerial from getServerClock, the key, lock and challenge bytes
 * from setKnobClock, and the session cookie from the PIN and lock calls. The PIN methods block the
 * caller while a dialog posted through a Handler fills the volatile sentDigits field.
 */
package com.dormerex.cyberaccess;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.SystemClock;
import android.text.InputType;
import android.widget.EditText;

import com.dormerex.common.AppEvent;
import com.dormerex.common.CNResponse;
import com.dormerex.common.LogicalHttpRequest;
import com.dormerex.common.SupportLog;
import com.dormerex.common.data_classes.CawData;
import com.dormerex.common.data_classes.CyberAccessSettings;
import com.dormerex.common.data_classes.IssueResult;
import com.dormerex.common.data_classes.ServerData;
import com.dormerex.common.data_classes.ServerProperties;
import com.dormerex.common.exceptions.CancelException;
import com.dormerex.common.exceptions.ServerHttpEx;
import com.dormerex.common.exceptions.ShowErrorEx;
import com.dormerex.common.should_not_need_edit.HttpUtil;
import com.dormerex.common.should_not_need_edit.I18N;
import com.dormerex.cyberaccess.data_classes.KeyValuePrefs;
import com.dormerex.cyberaccess.data_classes.SQLServer;
import com.dormerex.standalone.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.json.JSONException;
import org.json.JSONObject;

public class CellnodeWebService
{
	/**
	 * Sent both as the cellNodeID form field and as the x-client-id header, and used as
	 * deviceSerial when issuing.
	 */
	public final String cellNodeID;
	/**
	 * Sent as x-auth-token on every request once it is non-null; checkAuth sets it from the stored
	 * server data before contacting the server.
	 */
	public String authToken;
	/**
	 * Starts as an empty string, so x-comm-serial is sent with an empty value until getServerClock
	 * copies cellNodeID into it.
	 */
	public String commSerial = "";
	/**
	 * Sent as a JSESSIONID cookie on form requests once a PIN or lock call has stored it; it stays
	 * set for all later form requests.
	 */
	private String cookie;
	private final String account;
	/**
	 * Always ends in "/CyberAuditWeb/", so request paths are appended without a leading slash.
	 */
	private String serverURL;
	/**
	 * These three arrays stay null until setKnobClock stores them; after that they are
	 * Base64-encoded into headers on every later form request, not just the setKnobClock call.
	 */
	private byte[] knobInfo;
	private byte[] lockInfo;
	private byte[] challenge;
	/**
	 * Handoff slot between the dialog callbacks on the Handler's thread and the thread waiting in
	 * promptForPIN; volatile so that the waiting loop sees the write, and reset to null after each
	 * read.
	 */
	public volatile String sentDigits = null;

	public CellnodeWebService(String account, String address, String cellNodeID)
	{
		this.cellNodeID = cellNodeID;
		this.account = account;
		this.serverURL = "https://" + address;
		this.serverURL += "/CyberAuditWeb/";
	}

	/**
	 * Decides between a multipart and a url-encoded body: a single byte[] value, such as a file
	 * under any key, is enough to return true.
	 */
	private boolean hasByteArrays(Map<String,Object> data)
	{
		for (String key : data.keySet())
		{
			if (data.get(key) instanceof byte[])
				return true;
		}

		return false;
	}

	/**
	 * Keeps only the text after the last colon when at least four characters follow it. For "a:
	 * timeout" the colon is at 1 and 1 + 4 < 10, so "timeout" is returned; for "abc: ok" 3 + 4 is
	 * not below 7, so the whole message stays. A null message is returned as null.
	 */
	private String getFriendlyExceptionMessage(IOException ex)
	{
		String message = ex.getLocalizedMessage();

		//special case for ones that end with "Ex.getName: message"
		//return only the message

		if (message != null)
		{
			int colon = message.lastIndexOf(':');
			if (colon > 0 && colon + 4 < message.length())
				message = message.substring(colon + 1).trim();
		}

		return message;
	}

	/**
	 * Adds cellNodeID, and catalog when the account is not empty, to the caller's map, so the map
	 * passed in is changed. Any HTTP status is returned without checking; only transport failures
	 * throw, as ServerHttpEx.
	 */
	private CNResponse doReq(String url, Map<String,Object> data)
	{
		byte[] contentBuffer;
		String contentType;
		// Fixed multipart boundary, also placed in the Content-Type header so the server can split
		// the parts.
		String boundary = "3vRpsD6Ax8OfXyhXMllt2";
		CNResponse response = new CNResponse();

		response.requestURL = serverURL + url;

		SupportLog.log(response.requestURL + " " + account);

		data.put("cellNodeID", cellNodeID);

		if(!account.isEmpty()) {
			data.put("catalog", account);
		}

		if( hasByteArrays(data) ) {
			contentBuffer = HttpUtil.buildMultipartBody(data, boundary);
			contentType = "multipart/form-data; boundary=" + boundary;
		}
		else {
			contentBuffer = HttpUtil.buildFormDataBody(data);
			contentType = "application/x-www-form-urlencoded";
		}

		// Set to the connect-phase wording before connect() and switched afterwards, so a
		// SocketTimeoutException tells whether the connect or the exchange timed out.
		String exceptionErrorMessage = "Timed out connecting to server";
		try
		{
			HttpsURLConnection connection = (HttpsURLConnection)new URL(serverURL + url).openConnection();
			// Both waits are 2000 ms, so a slow server fails fast with a ServerHttpEx rather than
			// blocking the caller.
			connection.setReadTimeout(2000 /* milliseconds */);
			connection.setConnectTimeout(2000 /* milliseconds */);
			connection.setRequestMethod("GET");

			//Request headers...
			connection.setRequestProperty("User-Agent", "app=CybLnkDroid ver=" + KeyValuePrefs.AppVersion + " cntype=4");

			connection.setDoOutput(contentBuffer != null);
			connection.setDoInput(true);
			connection.setRequestProperty("x-account", account);
			if(this.authToken != null)
			{
				connection.setRequestProperty("x-auth-token", this.authToken);
			}
			if(cellNodeID != null)
			{
				connection.setRequestProperty("x-client-id", cellNodeID);
			}
			if(this.commSerial != null)
			{
				connection.setRequestProperty("x-comm-serial", this.commSerial);
			}

			if (contentBuffer != null)
			{
				int len = contentBuffer.length;
				// Fixed-length streaming requires the body to be exactly len bytes, which holds
				// because the whole contentBuffer is written below.
				connection.setFixedLengthStreamingMode(len);
			}
			if (knobInfo != null) {
				String str = Base64.getEncoder().encodeToString(knobInfo);
				connection.setRequestProperty("X-KnobInfo", str);
			}
			if (lockInfo != null) {
				String str = Base64.getEncoder().encodeToString(lockInfo);
				connection.setRequestProperty("X-LockInfo", str);
			}
			if (challenge != null) {
				String str = Base64.getEncoder().encodeToString(challenge);
				connection.setRequestProperty("X-Challenge", str);
			}
			if (cookie != null) {
				connection.setRequestProperty("Cookie", "JSESSIONID=" + cookie);

			}

			connection.setUseCaches(false);
			// With redirects off, a 3xx reaches the caller as its status code instead of being
			// followed.
			connection.setInstanceFollowRedirects(false);
			connection.setRequestProperty("Content-Type", contentType);
			connection.connect();
			exceptionErrorMessage = "Timed out communicating with server";
			// Send the body
			if (contentBuffer != null)
			{
				try (OutputStream out = connection.getOutputStream())
				{
					out.write(contentBuffer);
					out.flush();
				}
			}
			// Response body
			response.status = connection.getResponseCode();
			response.text = connection.getResponseMessage();
			SupportLog.log("HTTP " + response.status + " " + connection.getResponseMessage());
			int len = connection.getContentLength();
			// A length of 0 gives an empty array without opening a stream; -1 (length unknown)
			// falls to the stream branch with a 4096-byte starting buffer.
			if (len == 0)
				response.bytes = new byte[0];
			else
			{
				InputStream is;
				// Error statuses (400 and up) carry their body on the error stream, so reading
				// getInputStream there would throw instead of returning the server's message.
				if (connection.getResponseCode() >= 400)
					is = connection.getErrorStream();
				else
					is = connection.getInputStream();

				try (ByteArrayOutputStream baos = new ByteArrayOutputStream(len > 0 ? len : 4096))
				{
					Util.copyStream(is,baos);
					response.bytes = baos.toByteArray();
				}
				finally
				{
					is.close();
				}
			}

			String ct = connection.getContentType();
			if (ct == null)
				ct = "";
			response.isJSON = ct.contains("application/json");

			// response.text keeps the HTTP reason phrase from above unless the content type is
			// JSON, plain text or HTML; only then is it replaced by the body decoded as UTF-8.
			if (response.isJSON || ct.contains("text/plain") || ct.contains("text/html"))
				response.text = new String(response.bytes, StandardCharsets.UTF_8);
			// Response headers
			response.headers = new HashMap<>(16);
			Map<String, List<String>> map = connection.getHeaderFields();
			// Only the first value of each header is kept, and the null key, which
			// HttpURLConnection uses for the status line, is skipped.
			for (Map.Entry<String, List<String>> entry : map.entrySet())
			{
				String header = entry.getKey();
				if (header != null)
				{
					String val = entry.getValue().get(0);
					response.headers.put(header, val);
				}
			}
		}
		catch (ConnectException ex)
		{
			throw new ServerHttpEx("Unable to connect to server: " + getFriendlyExceptionMessage(ex));
		}
		catch (SocketTimeoutException ex)
		{
			throw new ServerHttpEx(exceptionErrorMessage);
		}
		catch ( SSLPeerUnverifiedException ex)
		{
			throw new ServerHttpEx("Certificate server name discrepancy.  Please access this server using the same domain name or IP address which it's HTTPS certificate was issued to.");
		}
		catch (IOException ex)
		{
			SupportLog.log(ex.toString());

			String message = ex.getMessage();

			// tweak generic error into something more friendly...
			if (message != null && message.startsWith("Hostname ") && message.contains("was not verified"))
				message = "Certificate server name discrepancy.  Please access this server using the same domain name or IP address which it's HTTPS certificate was issued to.";
			else
			{
				message = ex.getLocalizedMessage();
			}

			throw new ServerHttpEx(message);
		}
		return response;
	}

	/**
	 * Sends one event as a JSON body to the fixed saveEvents path. Unlike the form overload it
	 * sends no x-comm-serial, knob, lock, challenge or cookie headers, and contentBuffer must not
	 * be null.
	 */
	private CNResponse doReq(byte[] contentBuffer)
	{
		CNResponse response = new CNResponse();
		response.requestURL = serverURL + "services/cyberaccess/saveEvents";
		SupportLog.log(response.requestURL + " " + account);
		String exceptionErrorMessage = "Timed out connecting to server";
		try {
			HttpsURLConnection connection = (HttpsURLConnection) new URL(serverURL + "services/cyberaccess/saveEvents").openConnection();
			connection.setReadTimeout(2000 /* milliseconds */);
			connection.setConnectTimeout(2000 /* milliseconds */);
			connection.setRequestMethod("GET");

			//Request headers...
			connection.setRequestProperty("User-Agent", "app=CybLnkDroid ver=" + KeyValuePrefs.AppVersion + " cntype=4");
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setRequestProperty("x-account", account);
			if(this.authToken != null)
			{
				connection.setRequestProperty("x-auth-token", this.authToken);
			}
			if(cellNodeID != null)
			{
				connection.setRequestProperty("x-client-id", cellNodeID);
			}

			int len = contentBuffer.length;
			connection.setFixedLengthStreamingMode(len);
			connection.setUseCaches(false);
			connection.setInstanceFollowRedirects(false);
			connection.setRequestProperty("Content-Type", "application/json");
			connection.connect();
			exceptionErrorMessage = "Timed out communicating with server";
			// Send the body
			try (OutputStream out = connection.getOutputStream()) {
				out.write(contentBuffer);
				out.flush();
			}
			// Response body
			response.status = connection.getResponseCode();
			response.text = connection.getResponseMessage();
			SupportLog.log("HTTP " + response.status + " " + connection.getResponseMessage());
			// len is reused here for the reply length, after its first use as the request body
			// length.
			len = connection.getContentLength();
			if (len == 0)
				response.bytes = new byte[0];
			else {
				InputStream is;
				if (connection.getResponseCode() >= 400)
					is = connection.getErrorStream();
				else
					is = connection.getInputStream();

				try (ByteArrayOutputStream baos = new ByteArrayOutputStream(len > 0 ? len : 4096)) {
					Util.copyStream(is, baos);
					response.bytes = baos.toByteArray();
				} finally {
					is.close();
				}
			}

			String ct = connection.getContentType();
			if (ct == null)
				ct = "";
			response.isJSON = ct.contains("application/json");

			if (response.isJSON || ct.contains("text/plain") || ct.contains("text/html"))
				response.text = new String(response.bytes, StandardCharsets.UTF_8);
			// Response headers
			response.headers = new HashMap<>(16);
			Map<String, List<String>> map = connection.getHeaderFields();
			for (Map.Entry<String, List<String>> entry : map.entrySet()) {
				String header = entry.getKey();
				if (header != null) {
					String val = entry.getValue().get(0);
					response.headers.put(header, val);
				}
			}
		} catch (ConnectException ex) {
			throw new ServerHttpEx("Unable to connect to server: " + getFriendlyExceptionMessage(ex));
		} catch (SocketTimeoutException ex) {
			throw new ServerHttpEx(exceptionErrorMessage);
		} catch (SSLPeerUnverifiedException ex) {
			throw new ServerHttpEx("Certificate server name discrepancy.  Please access this server using the same domain name or IP address which it's HTTPS certificate was issued to.");
		} catch (IOException ex) {
			SupportLog.log(ex.toString());

			String message = ex.getMessage();

			// tweak generic error into something more friendly...
			if (message != null && message.startsWith("Hostname ") && message.contains("was not verified"))
				message = "Certificate server name discrepancy.  Please access this server using the same domain name or IP address which it's HTTPS certificate was issued to.";
			else {
				message = ex.getLocalizedMessage();
			}

			throw new ServerHttpEx(message);
		}
		return response;
	}

	/**
	 * Issues a bodyless request to the absolute URL and method in the request object, so it can
	 * reach paths outside serverURL. response.text is left unset unless the body is JSON, plain
	 * text or HTML.
	 */
	private CNResponse doReq(LogicalHttpRequest request)
	{
		CNResponse response = new CNResponse();

		response.requestURL = request.url;
		
		SupportLog.log(request.method + " " + response.requestURL);

		String exceptionErrorMessage = "Timed out connecting to server";
		try
		{
			HttpsURLConnection connection = (HttpsURLConnection)new URL(request.url).openConnection();

			connection.setReadTimeout(2000 /* milliseconds */);
			connection.setConnectTimeout(2000 /* milliseconds */);
			connection.setRequestMethod(request.method);
			connection.setDoInput(true);
			connection.setUseCaches(false);
			connection.setInstanceFollowRedirects(false);
			connection.setRequestProperty("User-Agent", "app=CybLnkDroid ver=" + KeyValuePrefs.AppVersion + " cntype=4");
			if(this.authToken != null)
			{
				connection.setRequestProperty("x-auth-token", this.authToken);
			}

			if(this.commSerial != null)
			{
				connection.setRequestProperty("x-comm-serial", this.commSerial);
			}
			// The x-account header is added only when account is non-null; the form overloads
			// always send it.
			if(this.account != null)
			{
				connection.setRequestProperty("x-account", this.account);
			}

			connection.connect();
			exceptionErrorMessage = "Timed out communicating with server";

			// Response body
			response.status = connection.getResponseCode();
			SupportLog.log("HTTP " + response.status + " " + connection.getResponseMessage());

			int len = connection.getContentLength();
			if (len == 0)
				response.bytes = new byte[0];
			else
			{
				InputStream is;
				if (connection.getResponseCode() >= 400)
					is = connection.getErrorStream();
				else
					is = connection.getInputStream();

				try (ByteArrayOutputStream baos = new ByteArrayOutputStream(len > 0 ? len : 4096))
				{
					Util.copyStream(is,baos);
					response.bytes = baos.toByteArray();
				}
				finally
				{
					is.close();
				}
			}

			String ct = connection.getContentType();
			if (ct == null)
				ct = "";
			response.isJSON = ct.contains("application/json");

			if (response.isJSON || ct.contains("text/plain") || ct.contains("text/html"))
				response.text = new String(response.bytes, StandardCharsets.UTF_8);
		
			// Response headers
			response.headers = new HashMap<>(16);
			Map<String,List<String>> map = connection.getHeaderFields();
			for (Map.Entry<String,List<String>> entry : map.entrySet())
			{
				String header = entry.getKey();
				if (header != null)
				{
					String val = entry.getValue().get(0);
					response.headers.put(header, val);
				}
			}
		}
		catch (ConnectException ex)
		{
			throw new ServerHttpEx("Unable to connect to server: " + getFriendlyExceptionMessage(ex));
		}
		catch (SocketTimeoutException ex)
		{
			throw new ServerHttpEx(exceptionErrorMessage);
		}
		catch ( SSLPeerUnverifiedException ex)
		{
			throw new ServerHttpEx("Certificate server name discrepancy.  Please access this server using the same domain name or IP address which it's HTTPS certificate was issued to.");
		}
		catch (IOException ex)
		{
			SupportLog.log(ex.toString());

			String message = ex.getMessage();

			// tweak generic error into something more friendly...
			if (message != null && message.startsWith("Hostname ") && message.contains("was not verified"))
				message = "Certificate server name discrepancy.  Please access this server using the same domain name or IP address which it's HTTPS certificate was issued to.";
			else
			{
				message = ex.getLocalizedMessage();
			}

			throw new ServerHttpEx(message);
		}

		return response;
	}

	/**
	 * Returns null when the reply is not the expected JSON; the non-200 case is left to
	 * ThrowIfNot200.
	 */
	public IssueResult issueDevice(int personID, String secret)
	{
		Map<String, Object> data = new HashMap<>();
		IssueResult ret = null;

		data.put("deviceSerial", cellNodeID);
		// doReq overwrites this catalog entry with the same account when the account is not empty.
		data.put("catalog", account);
		data.put("pID", String.valueOf(personID));
		data.put("secret", secret);
		CNResponse response = doReq("services/cellnode/issueCyberAccess.do", data);
		response.ThrowIfNot200();
		//load the secret and auth token
		try
		{
			JSONObject json =  new JSONObject(response.text);
			ret = new IssueResult();
			ret.user = json.getString("user");
			ret.authToken = json.getString("auth-token");
			// The challenge comes as text such as "[1, -2, 3]". Brackets and spaces are stripped
			// to "1,-2,3", which is split and parsed into the bytes {1, -2, 3}; each value must
			// fit the signed byte range -128..127.
			String chal = json.getString("challenge");
			String[] chArray = Arrays.stream(chal.replaceAll("[\\[ \\]]","").split(",")).map((value) -> { return value.trim();	}).toArray(String[]::new);

			byte[] cBuff = new byte[chArray.length];

			for(int i = 0; i < chArray.length; i++)
			{
				cBuff[i] = Byte.parseByte(chArray[i]);
			}
			ret.secret = cBuff;
		}
		catch(JSONException e)
		{
			return null;
		}

		return ret;
	}

	/**
	 * The token must be stored before doReq runs so that it is sent as x-auth-token; updateServer
	 * runs only if the check passes.
	 */
	public void checkAuth(ServerData sd, Context ctx, KeyValuePrefs prefs)
	{
		Map<String,Object> data = new HashMap<>();

		this.authToken = sd.token;

		CNResponse response = doReq("services/cyberaccess/checkAuth", data);
		response.ThrowIfNot200();//dies here if not 200 response from server
		updateServer(sd, ctx, prefs);
	}

	//After setting auth token update the server information with the server we just spoke to.
	private void updateServer(ServerData sd, Context ctx, KeyValuePrefs prefs)
	{
		// All three server queries run before the database is touched, so a failure in any of them
		// throws before the stored record changes.
		LocalDateTime localDate = getServerClock();
		String local = localDate != null ? localDate.toString() : "";
		ServerProperties serverProperties = getServerProperties();
		CyberAccessSettings cyberAccessSettings = getCyberAccessSettings();
		CawData caw;

		SQLServer sqlserver = new SQLServer(ctx);
		caw = sqlserver.getServer(sd.address, sd.accountName, sd.issuedName, ctx);//get Server
		if (caw == null)
		{
			caw = new CawData();
			caw.address = sd.address;
			caw.accountName = sd.accountName;
			caw.issuedName = sd.issuedName;
			caw.last_sync_mono = SystemClock.elapsedRealtimeNanos();//monotonic clock that always goes forward
			caw.last_sync = local;
		}
		else
		{
			caw.last_sync_mono = SystemClock.elapsedRealtimeNanos();//monotonic clock that always goes forward
			caw.last_sync = local;
			if(caw.events == null)
			{
				caw.events = "";
			}
			// Stored events form one string with each entry ending in ';'. For "A;B;" the last
			// character is dropped to give "A;B", which splits into "A" and "B", each sent on its
			// own. Every "null" substring is removed first, including inside an event.
			String evs = caw.events;
			if(!evs.equals(""))//Only send if we have events
			{
				evs = evs.substring(0,evs.length() - 1);//Remove extra ';' on tail of string

				evs = (evs.replace("null", ""));
				String[] allevs = evs.split(";");
				for(String e : allevs)
				{
					sendLockServerReport(e);
				}
			}
		}

		// Events are cleared and saved only after every report has been sent; if
		// sendLockServerReport throws, addOrUpdate is never reached and the events stay stored for
		// the next sync.
		caw.events = "";
		caw.cacheExpiration = cyberAccessSettings.cacheExpiration; //get this from the server
		caw.companyName = cyberAccessSettings.companyName;
		caw.companyLink = cyberAccessSettings.companyLink;
		caw.companyPhone = cyberAccessSettings.companyPhone;
		caw.companyEmail = cyberAccessSettings.companyEmail;
		caw.companyPhoto = cyberAccessSettings.companyPhoto;
		caw.pin_required = cyberAccessSettings.flashPINRequired;
		caw.new_pin_required = cyberAccessSettings.newPINRequired;
		caw.pin_crc = cyberAccessSettings.pinCRC;

		sqlserver.addOrUpdate(caw, ctx);
		prefs.setServerVersion(sd.address, serverProperties.caw_version);
	}

	public LocalDateTime getServerClock()
	{
		// The node ID is also kept as commSerial, so every later request sends it as
		// x-comm-serial.
		commSerial = cellNodeID;
		CNResponse response = doReq(new LogicalHttpRequest(serverURL.replace("CyberAuditWeb/", "") + "endpoint/services/wifi/dormerex_time"));
		response.ThrowIfNot200();
		//unsigned seconds since the device epoch, shifted to the Unix epoch
		long time_uint = (Util.uint32_from_LE(response.bytes, 0) & 0xFFFFFFFFL) + 820454400;

		// Converted to milliseconds for Date: 820454500 seconds gives 820454500000 ms, which is
		// read at UTC offset zero.
		long ms =  1000 * time_uint;
		Date date = new Date(ms);
		LocalDateTime dateTime = null;
		try
		{
			dateTime = Instant.ofEpochMilli(date.getTime())
				.atOffset( ZoneOffset.UTC )
				.toLocalDateTime();
		}
		catch(DateTimeParseException dtpe)
		{
			SupportLog.log(("Could not parse date " + dtpe.getMessage()));
		}
		catch(DateTimeException dte)
		{
			SupportLog.log("Could not parse date: "+dte.getMessage());
		}
		return dateTime;
	}

	//Get the list of approved doors for this Cellnode
	public JSONObject getDoors()
	{
		Map<String, Object> data = new HashMap<>();

		CNResponse response = doReq("services/cyberaccess/getAccessibleDoors", data);
		response.ThrowIfNot200();//return doors...

		try
		{
			// response.text holds the body only for JSON or text content types; otherwise it holds
			// the reason phrase, which fails to parse and yields null.
			return new JSONObject(response.text);
		}
		catch(JSONException je)
		{
			return null;
		}
	}

	//Get the list of locks for this Cellnode
	public JSONObject getLocks()
	{
		Map<String, Object> data = new HashMap<>();

		CNResponse response = doReq("services/cyberaccess/getCyberLocks", data);
		response.ThrowIfNot200();

		try
		{
			return new JSONObject(response.text);
		}
		catch(JSONException je)
		{
			return null;
		}
	}

	//Get the Holidays setting
	public JSONObject getHolidays()
	{
		Map<String, Object> data = new HashMap<>();

		CNResponse response = doReq("services/cyberaccess/globals", data);
		response.ThrowIfNot200();

		try
		{
			return new JSONObject(response.text);
		}
		catch(JSONException je)
		{
			return null;
		}
	}

	//Send key, lock and challenge info as headers and return the server's reply bytes
	public byte[] setKnobClock(byte[] key, byte[] lock, byte[] challenge)
	{
		Map<String, Object> data = new HashMap<>();
		knobInfo = key;
		lockInfo = lock;
		this.challenge = challenge;
		CNResponse response = doReq("services/cyberaccess/setKnobClock", data);
		response.ThrowIfNot200();
		return response.bytes;

	}
	
	public ServerProperties getServerProperties()
	{
		Map<String, Object> data = new HashMap<>();

		CNResponse response = doReq("services/cellnode/getServerProperties.do", data);
		// A 404 is treated like success and built into ServerProperties; other statuses go to
		// ThrowIfNot200, and the final return is reached only if that call does not throw.
		if(response.status == 200 || response.status == 404) {//Don't fault if we don't get an answer...
			return new ServerProperties(response);
		}
		else {
			response.ThrowIfNot200();
		}
		return new ServerProperties(response);
	}

	/**
	 * The event string is sent as UTF-8 bytes with a JSON content type.
	 */
	public void sendLockServerReport(String event)
	{
		CNResponse response = doReq(event.getBytes(StandardCharsets.UTF_8));
		response.ThrowIfNot200();
	}

	public CyberAccessSettings getCyberAccessSettings()
	{
		Map<String, Object> data = new HashMap<>();
		CNResponse response = doReq("services/cyberaccess/getCyberAccessSettings", data);

		// As with server properties, a 404 still yields settings built from whatever text came
		// back.
		if(response.status == 200 || response.status == 404) {//Don't fault if we don't get an answer...
			return new CyberAccessSettings(response.text);
		}
		else {
			response.ThrowIfNot200();
		}
		return new CyberAccessSettings(response.text);
	}

	/**
	 * The cookie is stored in a field, so it is sent on all later form requests; 200 and 404 both
	 * count as accepted.
	 */
	public void setPIN(String input,String cookie){
		this.cookie = cookie;
		Map<String, Object> data = new HashMap<>();
		data.put("pinDigits", input);
		CNResponse response = doReq("services/cyberaccess/createPIN",data);
		if(response.status == 200|| response.status == 404){
			return;
		}
		response.ThrowIfNot200();
	}

	/**
	 * An empty entry prompts again through recursion, so each empty OK adds a stack frame; cancel
	 * and timeout leave through the exceptions promptForPIN throws.
	 */
	public void sendNewPIN(Handler handler, AppEvent appEvent,String cookie){
		String ret = promptForPIN(handler,null,appEvent);
		if(!ret.equals("")) {
			setPIN(ret,cookie);
			return;
		}
		sendNewPIN(handler,appEvent,cookie);
	}
	/**
	 * Allows three attempts; passing the last entry as previousAttempt makes the second and third
	 * dialogs show the wrong-PIN message. After the third failure a ShowErrorEx is thrown.
	 */
	public void sendPIN(Handler handler, AppEvent appEvent,String cookie){
		String ret = null;

		for(int i = 0; i <3; i ++) {
			ret = promptForPIN(handler, ret, appEvent);

			if (verifyPIN(ret,cookie)) {
				SupportLog.log("pin verified");
				return;
			}
		}
		throw new ShowErrorEx(I18N._T(R.string.wrong_pin));
	}
	/**
	 * Only the PIN's CRC-32 is sent, as eight lowercase hex digits; the PIN itself is not sent.
	 */
	public boolean verifyPIN(String pin,String cookie){
		byte[] pinbytes = Util.stringToUTF8(pin);
		long crcval = Util.crc32(pinbytes);
		// Left-pads by prefixing zeros and keeping the last eight characters: a CRC of 0xabc gives
		// "00000000abc", which becomes "00000abc".
		String crcStr = "00000000" + Long.toHexString(crcval);
		crcStr = crcStr.substring(crcStr.length() - 8);
		this.cookie = cookie;
		Map<String, Object> data = new HashMap<>();
		data.put("pinCRCHex", crcStr);
		CNResponse response = doReq("services/cyberaccess/verifyPIN",data);
		if(response.status == 200|| response.status == 404){
			// The raw bytes are decoded here instead of response.text, so the answer is read
			// whatever content type came back. A body without a boolean "Correct" counts as a
			// wrong PIN.
			String reply = new String(response.bytes, StandardCharsets.UTF_8);

			try {
				return (new JSONObject(reply).getBoolean("Correct"));
			}
			catch (JSONException e){SupportLog.log(e.getMessage()); return false;}
		}
		response.ThrowIfNot200();
		return false;
	}
	/**
	 * Must run on a thread other than the Handler's, since it sleeps in a loop until the posted
	 * dialog writes sentDigits; on the Handler's own thread the dialog could not appear and the
	 * call would time out after 120 seconds.
	 */
	private String promptForPIN(Handler handler, String previousAttempt,AppEvent appEvent){
// pin alert
		String message = "";
		if(previousAttempt != null) {
			message = I18N._T(R.string.wrong_pin);
		}
		AlertDialog.Builder alert = new AlertDialog.Builder(appEvent.packageContext, R.style.Theme_MaterialComponents_Light_Dialog_Alert);

		// Arrays let the anonymous Runnable write the dialog reference and read the message while
		// both stay effectively final.
		final AlertDialog[] dialog = new AlertDialog[] {null};

		final String[] passedMessage = {message};
		handler.post(new Runnable()
		{

			@Override
			public void run()
			{
				final EditText digitsInput = new EditText(appEvent.packageContext);
				// Numeric password input shows digits as hidden characters while they are typed.
				digitsInput.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_VARIATION_PASSWORD);

				alert.setTitle(I18N._T(R.string.please_enter_your_pin));
				alert.setCancelable(false);
				alert.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						sentDigits = digitsInput.getText().toString();
					}
				});
				alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// "CANCEL" is the sentinel the waiting loop turns into a CancelException.
						sentDigits = "CANCEL";
					}
				});

				alert.setView(digitsInput);

				if(!passedMessage[0].equals("")) {
					alert.setMessage(passedMessage[0]);
				}
				dialog[0] = alert.show();
			}
		});
		long startTime = System.currentTimeMillis();
		long elapsed = 0;
		// wait on this thread until a button is pressed or 120 seconds pass
		while(sentDigits == null) {
			// Polls once a second; after 120 elapsed seconds with no button pressed, the dialog is
			// dismissed and a timed-out error is thrown.
			elapsed = (System.currentTimeMillis() - startTime) /1000;
			if(elapsed < 120) {
				try {
					System.out.println("wait");
					Thread.sleep(1000);
				} catch (Exception e) {
					SupportLog.log("Caught un labeled exception (program script PIN prompt)");
					SupportLog.log("Unable to keep key awake due to " + e);
					// An interrupt cancels the prompt and stays set for the caller.
					Thread.currentThread().interrupt();
					if(dialog[0] != null) {
						dialog[0].dismiss();
					}
					sentDigits = "CANCEL";
				}
				continue;
			}
			if(dialog[0] != null) {
				dialog[0].dismiss();
			}
			throw new ShowErrorEx(I18N._T(R.string.timed_out));
		}
		System.out.println("done");
		String retStr = sentDigits;
		// Reset so the next prompt waits for a fresh answer instead of returning this one at once.
		sentDigits = null;
		if(retStr.equals("CANCEL")){
			throw new CancelException();
		}
		return retStr;
	}

	/**
	 * Stores the cookie for all later requests. On 200 or 404 the body is Base64-decoded into the
	 * lock reply; a body that is not valid Base64 is logged and null is returned.
	 */
	public byte[] requestLockOpen(String lockID,String cookie,Handler handler,AppEvent appEvent){
		this.cookie = cookie;
		Map<String, Object> data = new HashMap<>();
		byte[] returnBytes = null;

		data.put("serial", lockID);
		CNResponse response = doReq("services/cyberaccess/accessLock",data);
		if(response.status == 200|| response.status == 404){
			// answer is decoded below
		}
		//If we need a new PIN, prompt for one and try again
		else if(response.text.equals("NEEDS_NEW_PIN")){
			sendNewPIN(handler,appEvent,cookie);
			return requestLockOpen(lockID, cookie,handler,appEvent);//Recursive call
		}
		//Or verify the existing PIN and try again
		else if(response.text.equals("VERIFY_PIN")){
			sendPIN(handler,appEvent,cookie);
			return requestLockOpen(lockID, cookie,handler,appEvent);//Recursive call

		}
		else{
			response.ThrowIfNot200();
		}
		try
		{
			returnBytes= Base64.getDecoder().decode(response.bytes);
		}
		catch (IllegalArgumentException e)
		{
			SupportLog.log("Could not decode response: " + e.getMessage());
		}
		return returnBytes;
	}

}
