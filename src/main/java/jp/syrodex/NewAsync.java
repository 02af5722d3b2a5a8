/*
 * Fetches one ad description as JSON off the UI thread and hands its creative URL, landing link,
 * rotation interval and image width to FormulaView.showAd on the UI thread. A missing or
 * non-numeric interval or width falls back to 10 seconds or 640. Any other failure is swallowed,
 * so the fields keep their initial values.
 */
package jp.syrodex;

import android.os.AsyncTask;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class NewAsync extends AsyncTask<String, Void, String> {
	private FormulaView formulaView;
	private String mediaKey;
	private String adSpotsID;
	private String uid;
	private String userAgentStringEncoded;
	private final int ACCESS_INTERVAL = 10;
	private final int IMAGE_WIDTH = 640;
	private int i_rotation_interval = ACCESS_INTERVAL;
	private int i_image_width = IMAGE_WIDTH;
	private String creative_url;
	private String landing_url;
	private String landing;

	public NewAsync(FormulaView formulaView, String mediaKey, String adSpotsID, String uid, String userAgentStringEncoded) {
		this.formulaView = formulaView;
		this.mediaKey = mediaKey;
		this.adSpotsID = adSpotsID;
		this.uid = uid;
		this.userAgentStringEncoded = userAgentStringEncoded;
	}

	@Override
	protected String doInBackground(String... params) {
		// Only the user agent arrives URL-encoded; the other values go into the query exactly as
		// given.
		final String JSON_URL = "http://api.adserver.example/sv1/apimps.php?sak="+ mediaKey +"&asid="+ adSpotsID +"&tsid=1&atid=1&uid=" + uid + "&ua=" + userAgentStringEncoded;
		String url = "";
		HttpURLConnection http = null;
		InputStream in = null;
		try {
			URL json_url = new URL(JSON_URL);

			//HttpURLConnectionでJSONデータを取得します
			http = (HttpURLConnection)json_url.openConnection();
			http.setRequestMethod("GET");
			http.connect();

			//ファイルの取得
			in = http.getInputStream();
			
			Reader reader = new InputStreamReader(in, "UTF-8");
			String src = "";
			char[] line = new char[1024];
			int size;
			
			// Reads up to 1024 chars at a time until read signals end of stream, joining them into
			// one string.
			while ((size = reader.read(line)) > 0) {
				String srcline = new String(line, 0, size);
				src +=srcline;
			}
			JSONObject json = new JSONObject(src);
			creative_url = json.getString("creative_url");
			landing_url = json.getString("landing_url");
			landing = "http://" + landing_url;

			try {
				 // A missing key or a non-numeric value throws here, so the default applies.
				 i_rotation_interval = Integer.valueOf(json.getString("rotation_interval"));
			} catch (Exception e) {
				i_rotation_interval  = ACCESS_INTERVAL;
			}

			try {
				 i_image_width = Integer.valueOf(json.getString("width"));
			} catch (Exception e) {
				i_image_width  = IMAGE_WIDTH;
			}
			
		} catch (Exception e) {
		} finally {
			try {
				if (http != null) http.disconnect();
				if (in != null) in.close();
			}catch (Exception e) {}
		}
		url = "http://" + creative_url;
		return url;
	}

	@Override	
	protected void onPostExecute(String result){
		formulaView.showAd(result, i_image_width, i_rotation_interval, landing);
	}
}
