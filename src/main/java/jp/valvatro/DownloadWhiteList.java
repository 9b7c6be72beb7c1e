/*
 * Fetches a remote whitelist and its last-update time over HTTP GET, parsing each XML response
 * with a pull parser. Both public methods build a fresh client with the same timeout resource and
 * optional basic-auth credentials. They accept only status 200 and buffer the whole body before
 * parsing. They catch every exception and log it, so callers get an empty list or null rather than
 * an error. Each public method hands its parser to one private method that walks the events to the
 * end of the document.
 */
package jp.valvatro;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.valvatro.entity.WhiteListEntity;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * ホワイトリストをダウンロードします。
 */
public class DownloadWhiteList {

	private static final String TAG = "DownloadWhiteList";

	/**
	 * ホワイトリストを取得します。<br>
	 */
	public static List<WhiteListEntity> getWhiteList(Context currentContext) {
		// Starting with an empty list means a non-200 status or any exception still returns an
		// empty, non-null list.
		List<WhiteListEntity> entitys = new ArrayList<WhiteListEntity>();
		try {
			// Get by HTTPClient
			String url = WidgettaConstants.WHITELIST_URL;
			HttpGet get = new HttpGet(url);
			// DefaultHttpClient
			HttpParams httpParams = new BasicHttpParams();
			// One resource value serves as both the connect timeout and the socket read timeout.
			HttpConnectionParams.setConnectionTimeout(httpParams,
					App.getIntegerResource(R.integer.api_timeout_millisec));
			HttpConnectionParams.setSoTimeout(httpParams,
					App.getIntegerResource(R.integer.api_timeout_millisec));
			DefaultHttpClient httpclient = new DefaultHttpClient(httpParams);
			String id = App
					.getStringResource(R.string.webview_basic_auth_id);
			String password = App
					.getStringResource(R.string.webview_basic_auth_pass);
			// Credentials are set only when both the id and the password are non-empty. The scope
			// is tied to the URL's host and port, and a URL with no explicit port gives -1, which
			// AuthScope treats as any port.
			if (!id.equals("") && !password.equals("")) {
				UsernamePasswordCredentials credential = new UsernamePasswordCredentials(
						id,
						password);
				AuthScope scope = new AuthScope(get.getURI().getHost(), get
						.getURI().getPort());
				httpclient.getCredentialsProvider().setCredentials(scope,
						credential);
			} else {
				// do nothing.
			}
			// Get
			HttpResponse response = httpclient.execute(get);
			// Only exactly 200 counts as success; any other status, including other 2xx codes, is
			// logged and leaves the list empty.
			if (response.getStatusLine().getStatusCode() == 200) { // 200 = success
				// Get server response
				byte[] buffer = EntityUtils.toByteArray(response.getEntity());
				// The entire body is read into memory first, then decoded with the platform
				// default charset.
				ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
				// Create XML pull parser
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(new InputStreamReader(bais));
				// Create whitelist entities
				entitys = whiteListXmlParser(parser);
			} else {
				Log.e("Connection.download", "download whitelist failed");
			}
			// Closes the connection, whether its answer was read or not.
			httpclient.getConnectionManager().shutdown();

		} catch (Exception e) {
			// failed
			Log.d(TAG, "getWhiteList exception.", e);
		}
		return entitys;
	}

	/**
	 * ホワイトリストの最終更新日を取得します。<br>
	 */
	public static Date whiteListUpdate(Context currentContext) {
		// Stays null unless a 200 response yields a parsable date.
		Date lastUpdate = null;
		try {
			// Get by HTTPClient
			String url = WidgettaConstants.WHITELIST_UPDATE_URL;
			HttpGet get = new HttpGet(url);
			// DefaultHttpClient
			HttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams,
					App.getIntegerResource(R.integer.api_timeout_millisec));
			HttpConnectionParams.setSoTimeout(httpParams,
					App.getIntegerResource(R.integer.api_timeout_millisec));
			DefaultHttpClient httpclient = new DefaultHttpClient(httpParams);
			String id = App
					.getStringResource(R.string.webview_basic_auth_id);
			String password = App
					.getStringResource(R.string.webview_basic_auth_pass);
			if (!id.equals("") && !password.equals("")) {
				UsernamePasswordCredentials credential = new UsernamePasswordCredentials(
						id,
						password);
				AuthScope scope = new AuthScope(get.getURI().getHost(), get
						.getURI().getPort());
				httpclient.getCredentialsProvider().setCredentials(scope,
						credential);
			} else {
				// do nothing.
			}
			// Get
			HttpResponse response = httpclient.execute(get);
			// Any status other than 200 leaves lastUpdate null.
			if (response.getStatusLine().getStatusCode() == 200) { // 200 = success
				// Get server response
				byte[] buffer = EntityUtils.toByteArray(response.getEntity());
				ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
				// Create XML pull parser
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(new InputStreamReader(bais));
				// Parse last update date
				lastUpdate = whiteListLastUpdateXmlParser(parser);
			} else {
				Log.e("Connection.download", "download whitelist update failed");
			}
			// Closes the connection, whether its answer was read or not.
			httpclient.getConnectionManager().shutdown();

		} catch (Exception e) {
			// failed
			Log.d(TAG, "whiteListUpdate exception.", e);
		}
		return lastUpdate;
	}

	/**
	 * XmlPullParserを使用します。<br>
	 */
	private static List<WhiteListEntity> whiteListXmlParser(
			XmlPullParser parser) {
		List<WhiteListEntity> entitys = new ArrayList<WhiteListEntity>();
		try {
			WhiteListEntity entity = null;
			// Items are assembled by tag events: a start "item" creates a new entity, "url" and
			// "type" fill the current one, and an end "item" appends it. For example, an item
			// whose url is a and type is x gives an entity with url a and type 0.
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
					case XmlPullParser.START_TAG:
						String name = parser.getName();
						if ("item".equals(name)) {
							entity = new WhiteListEntity();
						} else if ("url".equals(name)) {
							entity.setUrl(parser.nextText());
						} else if ("type".equals(name)) {
							// Non-numeric type text falls back to 0.
							int type = 0;
							try {
								type = Integer.parseInt(parser
										.nextText());
							} catch (NumberFormatException e) {
								type = 0;
							}
							entity.setType(type);
						}
						break;
					case XmlPullParser.END_TAG:
						if ("item".equals(parser.getName())) {
							// Each end "item" appends the entity built since the matching start,
							// and the next start "item" replaces it with a new object.
							entitys.add(entity);
						}
						break;
					default:
						break;
				}
				eventType = parser.next();
			}
		} catch (XmlPullParserException e) {
			Log.e(TAG, "XmlPullParserException exception.", e);
		} catch (IOException e) {
			Log.e(TAG, "IOException.", e);
		}
		// If an error occurs mid-document, the items completed before it are still returned.
		return entitys;
	}

	/**
	 * XmlPullParserを使用します。<br>
	 */
	private static Date whiteListLastUpdateXmlParser(
			XmlPullParser parser) {
		Date lastUpdate = null;
		try {
			int eventType = parser.getEventType();
			// Only adopted once the whole document has been read
			Date parsedDate = null;
			// Every "date" element is parsed and the last one wins. A later date that fails to
			// parse resets the result to null even if an earlier one succeeded.
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (XmlPullParser.START_TAG == eventType) {
					String dateString = null;
					String name = parser.getName();
					if ("date".equals(name)) {
						// Moves one event forward; for an empty element the next event is END_TAG
						// rather than TEXT, so dateString stays null and the earlier parsed value
						// is kept.
						parser.next();
						if (parser.getEventType() == XmlPullParser.TEXT) {
							dateString = parser.getText();
						}
					}
					if (dateString != null) {
						// The pattern expects the form year-month-day hour:minute:second, read in
						// the device's default time zone.
						SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						try {
							parsedDate = formatter.parse(dateString);
						} catch (ParseException e) {
							Log.e(TAG, "ParseException. dateString: " + dateString, e);
							parsedDate = null;
						}
					}
				}
				eventType = parser.next();
			}
			// Reached only after END_DOCUMENT, so a parser or I/O exception partway through
			// returns null even if a date was already parsed.
			lastUpdate = parsedDate;
		} catch (XmlPullParserException e) {
			Log.e(TAG, "XmlPullParserException exception.", e);
		} catch (IOException e) {
			Log.e(TAG, "IOException.", e);
		}
		return lastUpdate;
	}
}
