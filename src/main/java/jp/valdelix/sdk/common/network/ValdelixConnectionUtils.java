/*
 * Builds the query pairs that describe the OS, device model, app version and SDK, and appends
 * query pairs to a URL. makeURL joins pairs with &, and starts with ? or, when the URL already has
 * a query, with &. It encodes names and values as UTF-8 form data unless told not to.
 */
package jp.valdelix.sdk.common.network;

import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import jp.valdelix.sdk.common.ValdelixSettings;

import org.apache.http.message.BasicNameValuePair;

public class ValdelixConnectionUtils {

	/**
	 * 要求に付与する端末・OS・アプリ・SDKの情報を生成する。
	 *
	 * @param forGet GET用（POSTと同様に format=json を含める）
	 */
	public static List<BasicNameValuePair> getUserAgentParameters(boolean forGet) {
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// The order here is the order the pairs appear in a URL built by makeURL.
		params.add(new BasicNameValuePair("os", "android"));
		params.add(new BasicNameValuePair("os_version", Build.VERSION.RELEASE));
		params.add(new BasicNameValuePair("device", Build.MODEL));
		params.add(new BasicNameValuePair("app_version", ValdelixSettings.getAppVersion()));
		params.add(new BasicNameValuePair("sdk_name", ValdelixSettings.getSDKName()));
		params.add(new BasicNameValuePair("sdk_version", ValdelixSettings.getSDKVersion()));
		if (forGet) {
			params.add(new BasicNameValuePair("format", "json"));
		}
		return params;
	}

	/**
	 * URLにクエリを付与する。
	 *
	 * @param encode パラメータをURLエンコードするか（WebView用のrturlはエンコード済みのため false）
	 * @param params null可
	 */
	public static StringBuilder makeURL(String url, boolean encode, List<BasicNameValuePair> params) {
		StringBuilder sb = new StringBuilder(url);
		if (params == null || params.isEmpty()) {
			return sb;
		}
		sb.append(url.indexOf('?') >= 0 ? "&" : "?");
		for (int i = 0; i < params.size(); i++) {
			BasicNameValuePair p = params.get(i);
			if (i > 0) {
				sb.append("&");
			}
			// A null value yields an empty one, for example a= with nothing after it.
			String value = (p.getValue() == null) ? "" : p.getValue();
			if (encode) {
				try {
					// Form encoding turns a space into + and & into %26, so an encoded value
					// cannot split into extra pairs.
					sb.append(URLEncoder.encode(p.getName(), "UTF-8")).append("=").append(URLEncoder.encode(value, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					// UTF-8 は常に使用可能
				}
			} else {
				// Appended unencoded, so a value holding & or = is read as extra pairs by whoever
				// parses the URL.
				sb.append(p.getName()).append("=").append(value);
			}
		}
		return sb;
	}
}
