/*
 * Shows a rotating ad inside this WebView. Construction reads a stored uid and the default user
 * agent. start() runs a thread that fires a NewAsync fetch every rotation interval, and each fetch
 * calls back into showAd. showAd loads the creative, takes the server's interval and landing link,
 * and installs the tap handler that opens that link. The volatile shutdownRequested flag and the
 * loop thread are shared between start(), stop() and the running thread.
 */
package jp.syrodex;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class FormulaView extends WebView  {
	private int i_rotation_interval = 10;
	private NewAsync asyncTask;
	private String uid;
	private Context context;
	private String mediaKey;
	private String adSpotsID;
	private String userAgentString;
	private String userAgentStringEncoded;
	public volatile boolean shutdownRequested = false;
	private volatile Thread loop;
	private String landing;
	FormulaView self = this;
	
	public FormulaView( Context context, AttributeSet attrs ) {
  		super(context, attrs);
		this.context = context;
  		// Attributes are read with no namespace, so the layout must declare them unprefixed.
  		mediaKey = attrs.getAttributeValue(null, "mediaKey");
  		adSpotsID = attrs.getAttributeValue(null, "adSpotsID");
  		main();
  	}

	
  	public FormulaView(Context context, String mediaKey, int adSpotsID) {
  		super(context);
		this.context = context;
  		this.mediaKey = mediaKey;
  		this.adSpotsID = "" + adSpotsID;
  		main();
  	}
  	
  	private void main() {
  		//依存ファイル読み込み
  		DatabaseHelper helper = new DatabaseHelper(context);
		SQLiteDatabase db = helper.getReadableDatabase();
  		Cursor c = db.query("data",new String[] {helper.getUidName() },null,null,null,null,null);
  		c.moveToFirst();
  		uid = c.getString(0);
  		c.close();
  		db.close();
  		
		// A separate WebView is created only to read the default user agent, which is URL-encoded
		// for the query string; if encoding fails the raw string is sent instead.
		WebView webView = new WebView(context);
		WebSettings webSettings = webView.getSettings();
		userAgentString = webSettings.getUserAgentString();
		userAgentStringEncoded = userAgentString;
		try {
			userAgentStringEncoded = URLEncoder.encode(userAgentString, "UTF-8");
		} catch (UnsupportedEncodingException ee) {
			ee.printStackTrace();
		}
		
		
		this.setBackgroundColor(Color.TRANSPARENT);
		
  		asyncTask = new NewAsync(this, mediaKey, adSpotsID, uid, userAgentStringEncoded);
  	}
  	

  	public void start() {
  		// Refuses a second loop while one is flagged as running, and any start while the interval
  		// is non-positive.
  		if (shutdownRequested || 0 >= i_rotation_interval) return;
		shutdownRequested = true;
		loop = new Thread( new Runnable() {
			@Override
			public void run() {
				// 停止されるまで一定間隔で広告を再取得
				while( shutdownRequested && loop == Thread.currentThread() ) {
			  		asyncTask = new NewAsync(self, mediaKey, adSpotsID, uid, userAgentStringEncoded);
			  		asyncTask.execute();
					try {
						if (0 < i_rotation_interval){
							// The interval, in seconds, comes from the last showAd call; stop()
							// takes effect only after this sleep ends.
							Thread.sleep(i_rotation_interval * 1000);
						}else {
							shutdownRequested = false;
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		});
		loop.start();
	}

  	public void stop() {
		shutdownRequested = false;
	}

	public void showAd(String result, int i_image_width, int i_rotation_interval, String landing_p) {
		    float scale = 1;
            if (i_image_width > 0) {
            	// Fits the ad's width to the view as an integer percent, e.g. a 1080-pixel view
            	// and a 640-wide image give 108000 / 640 = 168.
            	scale = this.getWidth() * 100 / i_image_width;
            }
    		setInitialScale((int)scale);
    		
    		// A failed fetch leaves the creative URL null, which NewAsync turns into this string,
    		// so the current page is kept.
    		if (!result.equals("http://null")) {
    			loadUrl(result);
    		}
    		
            this.i_rotation_interval=i_rotation_interval;
            landing = landing_p;
			
			// ズームを有効に
			getSettings().setBuiltInZoomControls(true);
			// ワイドビューポートを有効に
			getSettings().setUseWideViewPort(true);
			setVerticalScrollbarOverlay(true);
			setHorizontalScrollbarOverlay(true);
			setVerticalScrollBarEnabled(false);
			setHorizontalScrollBarEnabled(false);
			setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		
			setOnTouchListener(
		    	    new OnTouchListener() {

					    public boolean onTouch(View v, MotionEvent event) {
					        // Opens the landing link on a release inside the view's bounds;
					        // returning true for every other action consumes it, so the WebView
					        // itself only sees releases.
					        if (event.getAction() == MotionEvent.ACTION_UP) {
					        	if (0 < event.getX() && event.getX() < self.getWidth()
					        			&& 0 < event.getY() && event.getY() < self.getHeight()) {
					        		try {
						        		Uri uri = Uri.parse(landing);
						        		Intent i = new Intent(Intent.ACTION_VIEW, uri);
						        		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						        		context.startActivity(i);
					        		}	catch (Exception e) {}
					        	}
					        	return false;
					        }
							return true;
					    }
		    	    }
		    );		
	}
}
