/*
 * Hosts an Android WebView as a runtime object and maps numbered actions, conditions and
 * expressions onto it through action(), condition() and expression(). WebView callbacks and the
 * download task set bits in webStatus and push events, and each condition method tests and clears
 * its own bit, so it fires once per occurrence. Expressions that need data from the page load a
 * javascript: URL that calls back into the HTMLOUT bridge object. The calling thread spins on
 * webWait until that callback or a WebWaiter timer clears it. createRunView must run before
 * anything else because it builds the WebView that the other routines use.
 */
package Extensions;

import Actions.CActExtension;

import Conditions.CCndExtension;

import Expressions.CValue;

import RunLoop.CCreateObjectInfo;

import Runtime.MMFRuntime;

import Services.CBinaryFile;
import Services.CFontInfo;
import Services.CRect;

import Sprites.CMask;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.drawable.PictureDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

@SuppressLint("NewApi")
public class CRunWebView2 extends CRunViewExtension {
	
	//ACTIONS
	public static final int BLOCKHTML=1;
	
	/**
	 * Action numbers matched in action(); each value selects one private routine, so these must
	 * stay in step with the numbers the runtime sends.
	 */
	public static final int DOWNURLFILE = 26;
    public static final int INLINEHTML5 = 16;
    public static final int CALLSCRIPTFUNCTION = 8; 
    public static final int EXECUTESNIPPET = 6; 
	
	public static final int LOADURL = 0;   
	public static final int GOFORWARDWEB = 2; 
	public static final int GOBACKWEB = 3;   
	public static final int STOPWEB = 4;   
	public static final int REFRESHWEB = 5; 
	public static final int PUSHARGUMENT = 7; 
	public static final int HIDEWEBWINDOW = 9; 
	public static final int SHOWWEBWINDOW = 10; 
	public static final int SETWEBXPOSITION = 11; 
	public static final int SETWEBYPOSITION = 12; 
	public static final int SETWEBWSIZE = 13; 
	public static final int SETWEBHSIZE = 14; 
	public static final int RESIZETOFIT = 15; 
	public static final int LOADDOCDOCUMENT = 17;    
	public static final int SCROLLWEBTOP = 18; 
	public static final int SCROLLWEBEND = 19; 
	public static final int SCROLLWEBXY = 20; 
	public static final int SETZOOMWEB = 21; 
	public static final int GRABWEBIMAGE = 22; 
	public static final int INSERTHTML = 23; 
	public static final int SETNAVMODE = 24; 
	public static final int SETUSERAGENT = 25; 
	
	//CONDITION
	public static final int CND_LAST=7;
	/**
	 * Condition numbers matched in condition(); they run from 0 to 6, which is why CND_LAST,
	 * reported as the condition count, is 7.
	 */
	public static final int ONLOADCOMPLETE=0;
	public static final int ONSTATUSCHANGE=1;
	public static final int STARTEDLOADING=2;
	public static final int ONNAVIGATE=3;
	public static final int ONWEBCLICK=4;
    public static final int ONERROR=5;
	public static final int ONPROGRESS=6;

	//EXPRESSION
	public static final int GETEXECUTESNIPPET=6; 
	/**
	 * Expression numbers matched in expression(); values 0 to 18 are in use, and GETWEBPROG is
	 * answered inline from webProgress.
	 */
	public static final int GETCALLFUNCTIONINT=7; 
	public static final int GETCALLFUNCTIONFLOAT=8; 
	public static final int GETCALLFUNCTIONSTR=9; 
	public static final int GETWEBPAGEWIDTH=10; 
	public static final int GETWEBPAGEHEIGHT=11; 
	public static final int GETWEBOPTICALZOOM=12;
	public static final int GETFORMITEM=13; 
	public static final int GETTAGID=14; 
	public static final int GETTEXTID=15; 
	public static final int GETTEXTCLS=16; 
	public static final int GETWEBPROG=17; 
	public static final int GETUSERAGENT=18;
	public static final int GETSTATUSSTR=1;
	public static final int GETCURRENTURL=2;
	public static final int GETNAVIGATEDURL=3;
	public static final int GETLASTCLICKED=4;
	public static final int GETHTMLSOURCE=5;
	public static final int GETERRORVAL=0;
	
    /**
     * Created in createRunView; every action and most expressions dereference it, so they rely on
     * createRunView having run first.
     */
    private WebView myWebView = null; 
    /**
     * Last page capture taken by GrabWebImage.
     */
    private Picture picture = null;
    private String ImgName=null ;
    private String webStatStr=null ;
    private String webSource=null ;
    private String webSnippet=null ;
    /**
     * Result slots filled by the result methods below when the page answers through HTMLOUT; the
     * string expressions reset their slot before asking, so a query that gets no answer reads as
     * empty.
     */
    private String webStrRes=null ;
    /**
     * Cache directory path, set in createRunView and reused both as the geolocation database path
     * and as the HTML5 app cache path.
     */
    private String webAppData=null ;
    public String OverrideUserAgent="Mozilla/5.0 (Linux; Android 2.2.0; Malata SMB-1002A)AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.133 MobileSafari/535.19";
    private String webLastClick=null ;
    /**
     * Used only by BlockHTML; because encoding stays null rather than "base64", loadData does not
     * base64-decode the block.
     */
    private String mimetype = "text/html; charset=UTF-8";
    private String encoding = null;
    /**
     * Third value read from the stored object data in createRunView.
     */
    private int webFlags=0 ;
    /**
     * Set by SetNavMode; any nonzero value makes shouldOverrideUrlLoading keep links out of the
     * WebView.
     */
    private int webNavMode=0 ;
    /**
     * Zoom in percent, where 100 means a scale of 1.0; SetZoomWeb writes it and onPageFinished
     * applies it as the initial scale.
     */
    private int webZoom=100 ;
    /**
     * Bit set of pending events built from the WEB* masks; callbacks OR a bit in, and the matching
     * condition clears it.
     */
    private int webStatus=0 ;
    /**
     * Incremented in onPageStarted, decremented by a redirected finish and reset to 0 by a
     * completed finish; GetFormItem, GetTagId and GetTextId only query the page while it is 0.
     */
    private int webCount=0 ;
    /**
     * Holds one of the PAGE_* states; most page queries run only when it equals PAGE_FINISHED.
     */
    private int webViewPreviousState=0;
    private int webIntRes=0 ;
    private int webWidth=0 ;
    private int webHeight=0 ;
    private int webProgress=0 ;
    private float webFloatRes=0 ;
    /**
     * Set when a link arrives before the previous page finished, so the next onPageFinished is
     * treated as a redirect rather than a completed load.
     */
    private boolean webRedirect=false;
    /**
     * Makes the blank-page warm-up in createRunView run only once per instance.
     */
    private boolean webFirstTime=true;
    
	//THE PAGE PARAMETERS 
    public  volatile boolean webWait=false;
    public  boolean webHTML=false;
    public  int webError=0;
    /**
     * SDK level captured in the constructor and compared against Build.VERSION_CODES to choose
     * between API variants.
     */
    public  int androidapi=0;

	//FOR CONSTANTS CALCULATION
    private final int  PAGE_STARTED=1;
    private final int  PAGE_REDIRECTED=2;
    private final int  PAGE_FINISHED=3;
    private final int  PAGE_STATUS=4;
    /**
     * Masks for webStatus, each a distinct power of two so several events can be pending at once;
     * a completed load followed by a progress change gives 4|64 = 68.
     */
    private final int  WEBCLICK=1;
    private final int  WEBSTATS=2;
    private final int  WEBLOADED=4;
    private final int  WEBSTARTS=8;
    private final int  WEBISNAV=16;
    private final int  WEBERROR=32;
    private final int  WEBPROGRESS=64;
    /**
     * Timeout in milliseconds that WebWaiter allows a page query before releasing the spin.
     */
    private final int  WEBDELAY=300;
    
    public CRunWebView2() {
    	androidapi=Build.VERSION.SDK_INT;
    }
    
    /**
     * Reports CND_LAST (7) conditions to the runtime.
     */
    public int getNumberOfConditions() {
		return CND_LAST;
		
	}
    

    /**
     * Called from the HTMLOUT bridge with the page's answer; a null answer keeps the previous
     * value but still clears webWait, so the waiting caller resumes before the timer fires.
     */
    private void StrResult(String strResult) {
  	  if (strResult != null) {
  		webStrRes=strResult;
  	  }
  	  webWait=false;
    }

    /**
     * Parses the answer with Integer.parseInt, so the script must yield an integer string such as
     * "42"; a null answer leaves webIntRes unchanged.
     */
    private void IntResult(String strResult) {
  	  if (strResult != null) {
  		webIntRes=Integer.parseInt(strResult);
  	  }
  	  webWait=false;
    }
    /**
     * Parses the answer with Float.valueOf, so "2.5" stores 2.5f; a null answer leaves webFloatRes
     * unchanged.
     */
    private void FloatResult(String strResult) {
  	  if (strResult != null) {
  		webFloatRes=Float.valueOf(strResult);
  	  }
    }

    private void SourceResult(String strResult) {
  	  if (strResult != null) {
  		webSource=strResult;
  	  }
  	  webWait=false;
    }

    /**
     * Only a non-null status sets WEBSTATS, raises ONSTATUSCHANGE and clears webWait; after a null
     * answer the spin ends when the WebWaiter timer fires.
     */
    private void StatusResult(String strResult) {
  	  if (strResult != null) {
  		webStatStr=strResult;
  		webStatus=webStatus|WEBSTATS;
  		ho.pushEvent(ONSTATUSCHANGE, 0);
    	  webWait=false;
  	  }
    }

    /**
     * Stores document.body.clientWidth, which onPageFinished requests after each completed load.
     */
    private void WidthResult(String strResult) {
      if (strResult != null) {
        webWidth=Integer.parseInt(strResult);
      }
      webWait=false;
    }

    /**
     * Reached when page script calls window.HTMLOUT.Execute; GetExecuteSnippet returns the stored
     * text.
     */
    private void SnippetResult(String strResult) {
  	  if (strResult != null) {
    		webSnippet=strResult;
    	  }
    	  webWait=false;
    }
    
 /**
  * Builds and configures the WebView: it installs chrome and page clients, applies settings and
  * the HTMLOUT bridge, hands the view to the base class, and on first use loads a blank page
  * before reloading.
  */
 @Override
 public void createRunView(CBinaryFile file, CCreateObjectInfo cob, int version) {
        // The three reads must keep this order: width and height as shorts, then the flags int,
        // matching the layout of the stored object data.
        ho.hoImgWidth = file.readShort();
        ho.hoImgHeight = file.readShort();
        webFlags=file.readInt();
        
 		myWebView = new WebView(ho.getControlsContext());
 		// The sync manager is created and started before cookies are enabled, and expired cookies
 		// are dropped at startup.
 		CookieSyncManager.createInstance(ho.getControlsContext());
 		CookieSyncManager.getInstance().startSync();
 		CookieManager.getInstance().setAcceptCookie(true);
 		CookieManager.getInstance().removeExpiredCookie();
        myWebView.setWebChromeClient(new WebChromeClient() {
 			// Progress arrives as a percentage from 0 to 100; every change sets WEBPROGRESS and
 			// raises ONPROGRESS.
 			public void onProgressChanged(WebView view, int progress) {
        	  webStatus=webStatus | WEBPROGRESS;
        	  webProgress=progress;
        	  Log.d("WebView2","Progres: " + progress);
        	  ho.pushEvent(ONPROGRESS, 0);      	  
          }
        	
            // Shows a script alert as a native dialog titled with the app title; returning true
            // tells the WebView the alert is handled. The script stays paused until
            // result.confirm() runs in the OK handler, and the dialog is not cancelable, so OK is
            // the only way to close it.
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
              new AlertDialog.Builder(ho.getControlsContext())
                      .setTitle(MMFRuntime.inst.getTitle())
                      .setMessage(message)
                      .setIcon(android.R.drawable.ic_dialog_info) 
                      .setPositiveButton(android.R.string.ok,
                              new DialogInterface.OnClickListener() {
                                  public void onClick(DialogInterface dialog, int which) {
                                          result.confirm();
                                  }
                              })
                      .setCancelable(false)
                      .create()
                      .show();
              return true;
            }
            
        	// Sends page console output to logcat under the WebView2 tag; returning true marks
        	// each message as handled.
        	public boolean onConsoleMessage(ConsoleMessage cm) {
        	  Log.d("WebView2", cm.message() + " -- From line "
        	                     + cm.lineNumber() + " of "
        	                     + cm.sourceId() );
        	     return true;
                }
        });    
        
        myWebView.setWebViewClient(new WebViewClient() {
    		
        // Every link first records its URL, sets WEBCLICK and raises ONWEBCLICK. A true return
        // keeps the WebView from loading the URL; a false return lets it load.
        public boolean shouldOverrideUrlLoading(WebView myWebView, String url) {
          boolean stopdown=true;
          webLastClick=url;
          webStatus=webStatus | WEBCLICK;
          ho.pushEvent(ONWEBCLICK, 0);
          // A link that arrives before the previous page finished flags the coming finish as a
          // redirect.
          if (webViewPreviousState != PAGE_FINISHED){
            webRedirect=true;
          }       	   
          webViewPreviousState = PAGE_REDIRECTED;
          if (webNavMode!=0 && !url.equalsIgnoreCase("about:blank")) {
        	if (url.startsWith("tel:")) {
        	    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
        	    MMFRuntime.inst.startActivity(intent);
        	}
        	if (url.startsWith("mailto:")) {
        	    final String mail = url.replaceFirst("mailto:", "");

        	    final Intent intent = new Intent(Intent.ACTION_SEND);
        	    intent.setType("text/plain");
        	    intent.putExtra(Intent.EXTRA_EMAIL, new String[] {mail});
        	    MMFRuntime.inst.startActivity(Intent.createChooser(intent, "Send Email"));
        	}
          } else {
            // With nav mode 0, or for about:blank, the WebView loads the URL and ONNAVIGATE fires;
            // WEBISNAV stays set until the condition reads it or the load completes.
            webStatus=webStatus|WEBISNAV;
            ho.pushEvent(ONNAVIGATE, 0);
	        stopdown=false;
          }
          return stopdown;         
        }
        	
      	public void onPageFinished(WebView myWebView, String url) {
      		if (url != null && myWebView != null){
      			// Reapplies the zoom as webZoom times the current scale; with webZoom 150 and a
      			// scale of 1.0 the initial scale becomes 150.
      			myWebView.setInitialScale((int)(webZoom * myWebView.getScale()));
      			// Without a pending redirect, this finish completes the load.
      			if (webRedirect==false){
      				webViewPreviousState = PAGE_FINISHED;
      			}
      			if (webViewPreviousState == PAGE_FINISHED && webRedirect==false) {
              // On API 8 and above, asks the page for its body width through HTMLOUT.GetPageWidth
              // and spins until WidthResult or the 350 ms timer clears webWait.
              if (androidapi > Build.VERSION_CODES.ECLAIR_MR1) {
	      				webWait=true;
	    					new WebWaiter(350);
	      				myWebView.loadUrl("javascript:window.HTMLOUT.GetPageWidth(document.body.clientWidth);");
	      				while (webWait) {}
              }
      				// Content height is measured before ONLOADCOMPLETE fires, so GetWebPageHeight
      				// already holds the new value when the condition runs.
      				webHeight=myWebView.getContentHeight();
      				webViewPreviousState = PAGE_FINISHED;  
      				webStatus=webStatus|WEBLOADED;
      				// A completed load clears any pending navigate flag and resets webCount to 0
      				// before the event is pushed.
      				webStatus=webStatus&~WEBISNAV;
      				webCount=0;
      				ho.pushEvent(ONLOADCOMPLETE, 0);
      				// On API 12 and above, plugins are switched from on-demand to fully on after
      				// the first completed load.
      				if (androidapi > Build.VERSION_CODES.HONEYCOMB) {
      				  myWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
      				}
      			} else {
      			  // A redirected finish consumes the redirect flag and undoes the count added by
      			  // its own onPageStarted.
      			  webRedirect=false;
      			  webCount--;
      			} 
         }
      	}
      	      	
		public void onPageStarted(WebView view,String url, Bitmap favicon)
        {
		  // Each start adds one to webCount and marks the page as not yet finished, which blocks
		  // the page queries until the load completes.
		  webCount++;
		  webViewPreviousState=PAGE_STARTED;
	      webStatus=webStatus|WEBSTARTS;
	      ho.pushEvent(STARTEDLOADING, 0);      	   
		}
			
      	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)	
        {
          // Stores the WebView error code, one of WebViewClient's negative ERROR_* values;
          // GetErrorVal returns it.
          webError=errorCode;
          webStatus=webStatus|WEBERROR;
          ho.pushEvent(ONERROR, 0);
        }
      		
        });     
        // Before API 14, a touch down or up gives the WebView focus so page inputs can receive the
        // keyboard; returning false leaves the touch handling itself to the WebView.
        if (androidapi < Build.VERSION_CODES.ICE_CREAM_SANDWICH){
	        myWebView.setOnTouchListener(new View.OnTouchListener() {			
				public boolean onTouch(View v, MotionEvent event) {
			        switch (event.getAction()) { 
			        case MotionEvent.ACTION_DOWN: 
			        case MotionEvent.ACTION_UP: 
			            if (!v.hasFocus()) { 
			                v.requestFocus(); 
			            } 
			        } 
			        return false; 
				}
			});
         }

		// SET UP POSSIBLES PLUGINS AND OPTIONS
        myWebView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
        // Pages that declare no charset are read as ISO-8859-1, which matches the Accept-Charset
        // header that LoadUrl sends.
        myWebView.getSettings().setDefaultTextEncodingName("ISO-8859-1");
        myWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        myWebView.getSettings().setSupportZoom(true);
        // JavaScript must be enabled because every page query and script action runs through a
        // javascript: URL.
        myWebView.getSettings().setJavaScriptEnabled(true);
        webAppData = MMFRuntime.inst.getCacheDir().getAbsolutePath();  
        myWebView.getSettings().setAllowFileAccess(true);
        myWebView.getSettings().setGeolocationEnabled(true);
        myWebView.getSettings().setGeolocationDatabasePath(webAppData);
        myWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH); 
        // Exposes MyJavaScriptInterface to page script as window.HTMLOUT; every query URL built
        // below calls back through this object.
        myWebView.addJavascriptInterface(new MyJavaScriptInterface(), "HTMLOUT");
		this.setView(myWebView);
		myWebView.setInitialScale(100);
	    myWebView.getSettings().setNeedInitialFocus(true);
        
        
        // Load a blank page first, then reload
        if (webFirstTime) {
    	    // On first creation, loads about:blank, waits WEBDELAY ms on the timer, and then
    	    // reloads.
    	    myWebView.loadUrl("about:blank");
    	    webWait=true;
			new WebWaiter(WEBDELAY);
			while (webWait) {}    	    
        	myWebView.reload();
        	webFirstTime=false;
        }

  }
    
    /**
     * Hides the view, stops loading, clears history, form data and cache, and then detaches it
     * through setView(null).
     */
    public void destroyRunObject(boolean bFast) {
	  myWebView.setVisibility(View.GONE);
	  myWebView.stopLoading();
	  myWebView.goBack();
	  myWebView.clearHistory();
	  myWebView.clearFormData();
	  myWebView.clearCache(true);
	  myWebView.clearCache(true);
	  myWebView.removeView(myWebView);
	  this.setView(null);
    
    }
  
   /**
    * Asks for REFLAG_DISPLAY only while no view is attached and returns 0 otherwise.
    */
   public int handleRunObject() {
		super.handleRunObject();
		if (view == null) {
			return REFLAG_DISPLAY;
		}
		return 0;
	}
	
  public void pauseRunObject() {

  }

   public void continueRunObject() {
  	// Forces a redraw when the runtime resumes.
  	myWebView.invalidate();
   }
  
	public void displayRunObject() {

	}
	
	/**
	 * The object has no font, text colour, collision mask or drawing surface, so these return null
	 * or 0 or do nothing.
	 */
	public CFontInfo getRunObjectFont() {
		return null;
	}

	public void setRunObjectFont(CFontInfo fi, CRect rc) {

	}

	public int getRunObjectTextColor() {
		return 0;
	}

	public void setRunObjectTextColor(int rgb) {
	}

	public CMask getRunObjectCollisionMask(int flags) {
		return null;
	}

	public Bitmap getRunObjectSurface() {
		return null;
	}

	@Override
	public void getZoneInfos() {

	}


	/**
	 * Each case consumes one webStatus bit, so a condition is true once per occurrence; an unknown
	 * number returns false.
	 */
	public boolean condition(int num, CCndExtension cnd) {
	    boolean bReturn=false;
		switch (num) {
		case ONLOADCOMPLETE:
			bReturn = OnLoadComplete(cnd);
			break;
		case ONSTATUSCHANGE:
			bReturn = OnStatusChange(cnd);
			break;
		case STARTEDLOADING:
			bReturn = StartedLoading(cnd);
			break;
		case ONNAVIGATE:
			bReturn = OnNavigate(cnd);
			break;
		case ONWEBCLICK:
			bReturn = OnWebClick(cnd);
			break;
		case ONERROR:
			bReturn = OnError(cnd);
			break;
		case ONPROGRESS:
			bReturn = OnProgress(cnd);
			break;
			}
		return bReturn;
	}

	/**
	 * Runs the routine for the given action number; a number with no case does nothing.
	 */
	public void action(int num, CActExtension act) {
		switch (num) {
		case LOADURL:
			LoadUrl(act);
			break;
		case BLOCKHTML:
			BlockHTML(act);
			break;
  	  	case GOFORWARDWEB:
  	  	    GoForwardWeb(act);
  	  	  break;     
  	  	case GOBACKWEB:
  	  	    GoBackWeb(act);
  	  	  break;     
  	  	case STOPWEB:
  	  	    StopWeb(act);
		  break;     
  	  	case REFRESHWEB:
  	  	    RefreshWeb(act);
  	  	  break;   
  	  	case EXECUTESNIPPET:
  	  	    ExecuteSnippet(act);
    	  break;     
  	  	case HIDEWEBWINDOW:
  	  	    HideWebWindow(act);
    	  break;     
  	  	case SHOWWEBWINDOW:
  	  	    ShowWebWindow(act);
    	  break;     
  	  	case SETWEBXPOSITION:
  	  	    SetWebXPosition(act);
    	  break;     
  	  	case SETWEBYPOSITION:
  	  	    SetWebYPosition(act);
    	  break;     
  	  	case SETWEBWSIZE:
  	  	    SetWebWSize(act);
    	  break;     
  	  	case SETWEBHSIZE:
  	  	    SetWebHSize(act);
    	  break;     
  	  	case RESIZETOFIT:
  	  	    ResizeToFit(act);
    	  break;     
  	    case INLINEHTML5:
  	    	InlineHTML5(act);
    	  break;  	    
	  	case LOADDOCDOCUMENT:
  	  	    LoadDocDocument(act);
	  	  break;     
  	  	case SCROLLWEBTOP:
  	  	    ScrollWebTop(act);
    	  break;     
  	  	case SCROLLWEBEND:
  	  	    ScrollWebEnd(act);
    	  break;     
  	  	case SCROLLWEBXY:
  	  	    ScrollWebXY(act);
    	  break;     
  	  	case SETZOOMWEB:
  	  	    SetZoomWeb(act);
    	  break;     
  	  	case GRABWEBIMAGE:
  	  	    GrabWebImage(act);
    	  break;     
  	    case INSERTHTML:
  	    	InsertHTML(act);
    	  break;  	      
  	    case SETNAVMODE:
  	    	SetNavMode(act);
    	  break;  	
  	  	case SETUSERAGENT:
  	  	    SetUserAgent(act);
    	  break; 
  	  	case DOWNURLFILE:
  	  	    DownloadURL(act);
    	  break;     
		}

	}

	/**
	 * Returns null for any number that has no case.
	 */
	public CValue expression(int num) {
		CValue ret = null;
		switch (num) {
		case GETSTATUSSTR:
			ret=GetStatusStr();
			break;
		case GETCURRENTURL:
			ret=GetCurrentURL();
			break;
		case GETNAVIGATEDURL:
			ret=GetNavigatedURL();
			break;
		case GETLASTCLICKED:
			ret=GetLastClicked();
			break;
		case GETHTMLSOURCE:
			ret=GetHTMLSource();
			break;
  	    case GETERRORVAL:
  	    	ret=GetErrorVal();
  	      break;			
  	  	case GETEXECUTESNIPPET:
  	  	  ret=GetExecuteSnippet();
  	  	  break;     
  	  	case GETCALLFUNCTIONINT:
  	  	  ret=GetCallFunctionInt();
  	  	  break;     
  	  	case GETCALLFUNCTIONFLOAT:
  	  	  ret=GetCallFunctionFloat();
	  	  break;     
  	  	case GETCALLFUNCTIONSTR:
  	  	  ret=GetCallFunctionStr();
  	  	  break;   
  	  	case GETWEBPAGEWIDTH:
  	  	  ret=GetWebPageWidth();
  	  	  break;     
  	  	case GETWEBPAGEHEIGHT:
  	  	  ret=GetWebPageHeight();
  	  	  break;     
  	  	case GETWEBOPTICALZOOM:
  	  	  ret=GetWebOpticalZoom();
  	  	  break;
	    case GETFORMITEM:
	    	ret=GetFormItem();
	      break;  	      
  	    case GETTAGID:
  	    	ret=GetTagId();
    	  break;  	    
  	    case GETTEXTID:
  	    	ret=GetTextId();
    	  break;  	      
  	    case GETTEXTCLS:
  	    	ret=GetTextClass();
    	  break;
	  	case GETWEBPROG:
	  	    // Last progress percentage, written either by the WebView or by DownloadFile.
	  	    ret=new CValue(webProgress);
	  	  break;     
	  	case GETUSERAGENT:
	  	  ret=GetUserAgent();
  	  	  break;
		}		
		return ret;
	}
	
	
	// ACTIONS ROUTINES
	// ----------------
	// Conditions
   private boolean OnLoadComplete(CCndExtension cnd) {
	// All seven condition methods follow this pattern: test the bit, clear it and return true.
	// With webStatus at 68, OnLoadComplete returns true and leaves 64 pending for OnProgress.
	boolean bReturn=false;
    if ((webStatus&WEBLOADED)!=0) {
		webStatus=(webStatus&~WEBLOADED);
		bReturn=true;
	}
	return bReturn;
  } 

  private boolean OnStatusChange(CCndExtension cnd) {
	boolean bReturn=false;
    if ((webStatus&WEBSTATS)!=0) {
		webStatus=(webStatus&~WEBSTATS);
		bReturn=true;
	}
	return bReturn;
  }     
  private boolean StartedLoading(CCndExtension cnd) {		
	boolean bReturn=false;
    if ((webStatus&WEBSTARTS)!=0) {
			webStatus=(webStatus&~WEBSTARTS);
			bReturn=true;
	}
	return bReturn;
  }     
  private boolean OnNavigate(CCndExtension cnd) {
	boolean bReturn=false;
    if ((webStatus&WEBISNAV)!=0) {
			webStatus=(webStatus&~WEBISNAV);
			bReturn=true;
	}
	return bReturn;
  }     
  private boolean OnWebClick(CCndExtension cnd) {		
	boolean bReturn=false;
    if ((webStatus&WEBCLICK)!=0) {
			webStatus=(webStatus&~WEBCLICK);
			bReturn=true;
	}
	return bReturn;
  }     
  private boolean OnError(CCndExtension cnd) {		
	boolean bReturn=false;
    if ((webStatus&WEBERROR)!=0) {
			webStatus=(webStatus&~WEBERROR);
			bReturn=true;
	}
	return bReturn;
  }     
  private boolean OnProgress(CCndExtension cnd) {		
	boolean bReturn=false;
    if ((webStatus&WEBPROGRESS)!=0) {
			webStatus=(webStatus&~WEBPROGRESS);
			bReturn=true;
	}
	return bReturn;
  }   

  // Actions
  private void LoadUrl(CActExtension act) {
	String url=act.getParamExpString(rh, 0);
    // Each load resets the zoom density and the initial scale to 100 percent.
    myWebView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
	myWebView.setInitialScale(100);

	// The Accept-Charset header is sent with this request only.
	Map<String, String> extraHeaders = new HashMap<String, String>();
	extraHeaders.put("Accept-Charset", "ISO-8859-1,utf-8;q=0.7,*;q=0.3");
	myWebView.loadUrl(url, extraHeaders);
	 
  } 
	  
  private void BlockHTML(CActExtension act) {
	String html=act.getParamExpString(rh, 0);
    // Loads about:blank first, then the HTML block, using mimetype and the null encoding.
    myWebView.loadUrl("about:blank");
    myWebView.loadData(html, mimetype, encoding);
  } 
 
  private void GoForwardWeb(CActExtension act) {
   // The current load is stopped only when forward history exists.
   if (myWebView.canGoForward()) {
         myWebView.stopLoading();
   }        
   myWebView.goForward();
  }

  private void GoBackWeb(CActExtension act) {
    if (myWebView.canGoBack()) {
       myWebView.stopLoading();
    } 
    myWebView.goBack();
  }
 
  private void StopWeb(CActExtension act) {
    myWebView.stopLoading();        	 
  }
 
  private void RefreshWeb(CActExtension act) {
	if (myWebView != null) {
	  myWebView.stopLoading(); 	
	}
	// Reloads through script with reload(true) instead of WebView.reload.
	myWebView.loadUrl("javascript:window.location.reload( true )");
  }
  
  private void ExecuteSnippet(CActExtension act)  {
  	String xfunction;
  	String snippet=act.getParamExpString(rh, 0);
  	String xvalue=act.getParamExpString(rh, 1);
    // Runs only after a completed load and with a non-empty function name; nothing is returned to
    // the caller.
    if (webViewPreviousState == PAGE_FINISHED) {
  	  if (snippet.length() > 0) {
        if  (xvalue.length() > 0) {
        	// Given the name "alert" and the arguments "'hi'", this builds javascript:alert('hi');
        	// with empty arguments the name is used as written.
        	xfunction="javascript:" +snippet+"("+xvalue+")";
        } else {
          xfunction="javascript:" +snippet;
        }
  	    myWebView.loadUrl(xfunction);
  	  }
    }
  }
  
  private void HideWebWindow(CActExtension act)  {
	myWebView.setVisibility(View.INVISIBLE);  
  }
  
  private void ShowWebWindow(CActExtension act)  {
    myWebView.setVisibility(View.VISIBLE);
  }
  
  private void SetWebXPosition(CActExtension act)  {
	// Stores the new coordinate on the runtime object; the view itself is not moved here.
	ho.hoX=act.getParamExpression(rh, 0);
  }  
  
  private void SetWebYPosition(CActExtension act)  {
	ho.hoY=act.getParamExpression(rh, 0);
  }  
  
  private void SetWebWSize(CActExtension act)  {
    // After the size change, the page is reloaded through script so it lays out again at the new
    // size.
    ho.setWidth(act.getParamExpression(rh, 0));
    if (myWebView != null) {
  	  myWebView.loadUrl("javascript:window.location.reload( true )");
    }
  }
  
  private void SetWebHSize(CActExtension act)  {
    ho.setHeight(act.getParamExpression(rh, 0));
    if (myWebView != null) {
   	  myWebView.loadUrl("javascript:window.location.reload( true )");
    }
  }
  
  
  private void ResizeToFit(CActExtension act)  {
    int xvalue=act.getParamExpression(rh, 0);
    // A positive value turns on the wide viewport with overview mode; 0 or less turns both off,
    // because the last overview call overrides the first.
    if (xvalue>0) {
      myWebView.getSettings().setLoadWithOverviewMode(true);
      myWebView.getSettings().setUseWideViewPort(true);
      myWebView.getSettings().setLoadWithOverviewMode(true);
    } else {
      // DEFAULT SETTINGS
      myWebView.getSettings().setLoadWithOverviewMode(true);
      myWebView.getSettings().setUseWideViewPort(false);
      myWebView.getSettings().setLoadWithOverviewMode(false);
    }
  }
  
  private void InlineHTML5(CActExtension act)  {
    int xvalue=act.getParamExpression(rh, 0);
    // Only a positive value changes anything: it enables the app cache in webAppData, database
    // storage and DOM storage. A value of 0 or less does not turn them off.
    if (xvalue>0) {
  	  myWebView.getSettings().setAppCacheEnabled(true);
  	  myWebView.getSettings().setAppCachePath(webAppData);
  	  myWebView.getSettings().setAppCacheMaxSize(8*1024*1024); // 8MB HTML5 OFFLINE CAPACITY
  	  myWebView.getSettings().setDatabaseEnabled(true);
  	  myWebView.getSettings().setDomStorageEnabled(true);
  	}
  }
    
  private void LoadDocDocument(CActExtension act) {
	String sdocument=act.getParamExpString(rh, 0);  
	String xmime=act.getParamExpString(rh, 1);  
	String xbase=act.getParamExpString(rh, 2);  
	// The document is always loaded as utf-8; an empty base URL is passed as null, and an empty
	// document loads nothing.
	String xencoding="utf-8";
    if (sdocument.length() > 0) {
        if (xbase.length() > 0) {
     	    myWebView.loadDataWithBaseURL(xbase, sdocument, xmime, xencoding, null);
        } else {
     	    myWebView.loadDataWithBaseURL(null, sdocument, xmime, xencoding, null);
        }
    }
  } 
    
  private void ScrollWebTop(CActExtension act)  {
 	myWebView.setScrollContainer(true);
 	// API 14 and above set the scroll offsets directly, while older versions use scrollTo.
 	if (androidapi > Build.VERSION_CODES.HONEYCOMB_MR2) {			
 	  myWebView.setScrollX(0);	
 	  myWebView.setScrollY(0);	
 	} else {
 	  myWebView.scrollTo(0, 0);
 	}	
  }
    
  private void ScrollWebEnd(CActExtension act)  {
   	myWebView.setScrollContainer(true);
	if (androidapi > Build.VERSION_CODES.HONEYCOMB_MR2) {			
 	  myWebView.setScrollX(0);	
 	  // The content height is in page units and is scaled to pixels, so a height of 2000 at a
 	  // scale of 1.5 scrolls to 3000.
 	  myWebView.setScrollY((int) (myWebView.getContentHeight() * myWebView.getScale()));
 	  myWebView.flingScroll(1, 1);
 	} else {
 	  // Before API 14, the view jumps to the top and then flings with the scaled content height as
 	  // the vertical velocity.
 	  myWebView.scrollTo(0, 0);
 	  myWebView.flingScroll(0, (int) (myWebView.getContentHeight() * myWebView.getScale()));
 	}  	
  }

  private void ScrollWebXY(CActExtension act)  {
    int xvalue=act.getParamExpression(rh, 0);
    int yvalue=act.getParamExpression(rh, 1);
    // A negative coordinate cancels the whole scroll.
    if (xvalue >= 0 && yvalue >= 0) {
     	  myWebView.setScrollContainer(true);
     	  if (androidapi > Build.VERSION_CODES.HONEYCOMB_MR2) {			
    		myWebView.setScrollX(xvalue);	
    		myWebView.setScrollY(yvalue);
    		myWebView.flingScroll(1, 1);
    	  } else {
    	    myWebView.scrollTo(0, 0);
    	    // The older path flings with a velocity equal to the scaled target; x 100 at a scale
    	    // of 2.0 gives 200.
    	    myWebView.flingScroll((int) (xvalue * myWebView.getScale()), (int) (yvalue * myWebView.getScale()));
    	  }
  	}
  }
  
  private void SetZoomWeb(CActExtension act)  {
    float xvalue=act.getParamExpFloat(rh, 0);
    // Accepts factors from 0 up to just over 4, so 1.5 stores webZoom 150; the reload lets
    // onPageFinished apply it.
    if (xvalue >= 0 && xvalue<4.01) {
  	  webZoom=(int)(100*xvalue);
  	  myWebView.reload();
  	}
  }  
  
  
  private void GrabWebImage(CActExtension act)  {
	String sname;	    
    sname=act.getParamExpString(rh, 0);
    // An empty name captures nothing.
    if (sname.length() > 0) {
      ImgName=sname;
      picture = myWebView.capturePicture();
      PictureDrawable pictDraw = new PictureDrawable(picture);
	  // The bitmap takes the picture's intrinsic size, which covers the whole page content rather
	  // than only the visible area.
	  Bitmap dest = Bitmap.createBitmap(pictDraw.getIntrinsicWidth(), pictDraw.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
      Canvas mCanvas = new Canvas(dest);
	  mCanvas.drawPicture(pictDraw.getPicture());
	  
	  if(dest!=null){
	    FileOutputStream mSaveOut;
	    String fileExt;
	    // The extension is the text after the last dot of the lowercased name, so "Shot.JPG" gives
	    // "jpg"; a name without a dot yields the whole name, which selects WEBP.
	    String [] ArrStrFileName = ImgName.toLowerCase().split("\\.");
	    int FileNameLength = ArrStrFileName.length;
	    fileExt = ArrStrFileName[FileNameLength-1];
	    /**The Bitmap is compressed into the ByteArrayOutputStream FIRST,
	    and THEN written to the declared file**/
	    ByteArrayOutputStream mByteArrayOpStream = new ByteArrayOutputStream();
	    /**The file extension selects the compression: "jpg" gives JPEG,
	     "png" gives PNG, anything else gives WEBP**/
	    if(fileExt.equals("jpg"))
	        dest.compress(Bitmap.CompressFormat.JPEG, 90, mByteArrayOpStream);
	    else if(fileExt.equals("png")) //PNG is a lossless format, the compression factor is ignored
	        dest.compress(Bitmap.CompressFormat.PNG, 0, mByteArrayOpStream);
	    else
	    	dest.compress(Bitmap.CompressFormat.WEBP, 0, mByteArrayOpStream);
	    try {
	    	File mImgFile = new File (ImgName);

	    	mImgFile.createNewFile();
	    	mImgFile.mkdir();
	    	boolean filemode = mImgFile.canWrite();
	    	// Bytes are written only if the file is writable; the descriptor is synced before the
	    	// stream is closed in finally.
	    	if(filemode){
	        	mSaveOut = new FileOutputStream (mImgFile);
	        	try {
	        	mSaveOut.write(mByteArrayOpStream.toByteArray());
	        	mSaveOut.getFD().sync();
	        	} finally {
	        	mSaveOut.close();
	        	}
	    	}
	    }
	    	catch (FileNotFoundException ex){
	        	// File errors are only printed, and no ONERROR event is raised.
	        	ex.printStackTrace();
	    	}
	    	catch (IOException f){
	        	f.printStackTrace();
	    	}	    	
	    }
    }
    }
  
  private void InsertHTML(CActExtension act)  {
	String shtml;
	String xfunction;	    
	int ihtml, ielement;
	ielement=act.getParamExpression(rh, 0);
	ihtml=act.getParamExpression(rh, 1);
	shtml=act.getParamExpString(rh, 2);
    // ielement indexes document.all, and ihtml picks beforebegin, afterbegin, beforeend or
    // afterend for 0 to 3. JSONObject.quote turns the HTML into a script string literal, so input
    // like say "hi" becomes "say \"hi\"" and cannot break the generated URL.
    if (shtml.length() > 0 && ielement > -1 && ihtml > -1 && ihtml < 5) {
      xfunction = "javascript:document.all[" + ielement +
           "].insertAdjacentHTML (['beforebegin','afterbegin','beforeend','afterend'][" + ihtml + "]," + JSONObject.quote(shtml) + ");";
      myWebView.loadUrl(xfunction);
    }
  }

  private void SetNavMode(CActExtension act)  {
 	// Any nonzero value switches shouldOverrideUrlLoading into nav mode.
 	webNavMode=act.getParamExpression(rh, 0);
  }

  private void SetUserAgent(CActExtension act) {
	String inputuseragent=act.getParamExpString(rh, 0);  
    // Replaces the user agent for later requests; GetUserAgent reads it back.
    myWebView.getSettings().setUserAgentString(inputuseragent);

  } 
  
  private void DownloadURL(CActExtension act)  {
      String url=act.getParamExpString(rh, 0);
  	  String folder=act.getParamExpString(rh, 1);
  	  String file=act.getParamExpString(rh, 2);
  	  // The folder "/sdcard" and the file "a.zip" give "/sdcard/a.zip". The length test requires
  	  // more than two characters, because the separator alone accounts for one.
  	  String PATH=folder+File.separator+file; 
  	  if(PATH.length() > 2 && url.length() > 0){
  		DownloadFile mDownFile = new DownloadFile(); 
  		// The download runs on an AsyncTask worker, so this action returns right away.
  		mDownFile.execute(url, PATH);
  	  }
  }

  // Expressions
  private CValue GetErrorVal() {
	// Holds a WebView error code, 404 after a failed download, or 0 after a download that
	// completed.
	return new CValue(webError);
  }

  private CValue GetStatusStr() {
	// Reads window.status only after a completed load; it stays empty if the page gives no answer
	// within WEBDELAY ms.
	webStatStr="";
	if (webViewPreviousState == PAGE_FINISHED) {
	  webWait=true;
	  new WebWaiter(WEBDELAY);
      myWebView.loadUrl("javascript:window.HTMLOUT.GetStatus(window.status);");
	  while (webWait) {}
	}
 	return new CValue(webStatStr);
  }
  
  private CValue GetCurrentURL() {
 	// getOriginalUrl gives the URL first requested for the current page, while GetNavigatedURL's
 	// getUrl gives the page's current URL after any redirects.
 	return new CValue(myWebView.getOriginalUrl());
  }
  
  private CValue GetNavigatedURL() {
	return new CValue(myWebView.getUrl());
  }
  
  private CValue GetLastClicked() {
	return (webLastClick==null)?new CValue(""):new CValue(webLastClick);
  }
  
  private CValue GetHTMLSource() {
  	webSource="";
    if (webViewPreviousState == PAGE_FINISHED) {
  	  webWait=true;
  	  new WebWaiter(WEBDELAY);
	  // Returns the innerHTML of the html element, so the html tag itself is not included.
	  myWebView.loadUrl("javascript:window.HTMLOUT.GetHTMLSource(document.getElementsByTagName('html')[0].innerHTML);");
  	  while (webWait) {}
    }
  	return new CValue(webSource);
  }
  
  private CValue GetExecuteSnippet() {
	return (webSnippet==null)?new CValue(""):new CValue(webSnippet);
  }
  
  private CValue GetCallFunctionInt() {
  	String xfunction;
    // Both parameters are read in a fixed order, name first and then arguments, and the reads must
    // happen even when the page is not ready.
    String fname = ho.getExpParam().getString();
    String fvalue = ho.getExpParam().getString();
    CValue ret = null;
    if (webViewPreviousState == PAGE_FINISHED) {
	  if (fname.length() > 0) {
		if  (fvalue.length() > 0) {
		  // For the name "sum" with the arguments "1,2", the bridge receives the result of
		  // sum(1,2) through ExecuteIntValue.
		  xfunction="javascript:window.HTMLOUT.ExecuteIntValue("+fname+"("+fvalue+"));";
		} else {
          xfunction="javascript:window.HTMLOUT.ExecuteIntValue(" +fname+");";
		}
		webWait=true;
	    new WebWaiter(WEBDELAY);
		myWebView.loadUrl(xfunction);
		while (webWait) {}
  	    // webIntRes is not reset before the call, so without an answer this returns the value
  	    // stored by an earlier call.
  	    ret=new CValue(webIntRes);
	  } else {
  	    ret=new CValue(0);
	  }
    } else {
  	  ret=new CValue(0);
    }
    return ret;
  }
  
  private CValue GetCallFunctionFloat() {
  	String xfunction;
    String fname = ho.getExpParam().getString();
    String fvalue = ho.getExpParam().getString();
    CValue ret = null;   
    if (webViewPreviousState == PAGE_FINISHED) {
      if (fname.length() > 0) {
        if  (fvalue.length() > 0) {            
      	  xfunction="javascript:window.HTMLOUT.ExecuteFloatValue("+fname+"("+fvalue+"));";
        } else {
          xfunction="javascript:window.HTMLOUT.ExecuteFloatValue(" +fname+");";
        }
        webWait=true;
        new WebWaiter(WEBDELAY);
        myWebView.loadUrl(xfunction);
        while (webWait) {}
        // As with the integer form, webFloatRes keeps its earlier value if no answer arrives.
        ret=new CValue(webFloatRes);
      } else {
        ret=new CValue(0);
      }            
    } else {
	  ret=new CValue(0);
    }
  	return ret;
  }
  
  private CValue GetCallFunctionStr() {
	// Reset first, so a skipped or unanswered call returns an empty string.
	webStrRes="";
  	String xfunction;
    String fname = ho.getExpParam().getString();
    String fvalue = ho.getExpParam().getString();
   
    if (webViewPreviousState == PAGE_FINISHED) {
      if (fname.length() > 0) {
        if  (fvalue.length() > 0) {            
    	  xfunction="javascript:window.HTMLOUT.ExecuteStrValue("+fname+"("+fvalue+"));";
        } else {
          xfunction="javascript:window.HTMLOUT.ExecuteStrValue(" +fname+");";
        }
        webWait=true;
        new WebWaiter(WEBDELAY);
        myWebView.loadUrl(xfunction);
        while (webWait) {}
      }
    }
  	return new CValue(webStrRes);
  }
 
  private CValue GetWebPageWidth() {
    // Width reported by WidthResult after the last completed load, or 0 before any.
    return new CValue(webWidth);
  } 

  private CValue GetWebPageHeight() {
	// Content height measured in onPageFinished.
	return new CValue(webHeight);
  } 

  private CValue GetWebOpticalZoom() {      
	float res=0;  
	if (myWebView != null) {  
 	  // Current WebView scale factor, or 0 when there is no view.
 	  res=myWebView.getScale();
	}  
	return new CValue(res);
  }
    
  private CValue GetFormItem() {
  String xfunction;  
  String sname = ho.getExpParam().getString();
  webStrRes="";   
  // Runs only when no page start is pending and the load has finished.
  if ((myWebView != null) && (webCount == 0)) {
    if (webViewPreviousState == PAGE_FINISHED) {
	  if (sname.length() > 0) {
        // The name "email" queries the value of the first element named email.
        xfunction="javascript:window.HTMLOUT.GetDOMInfo(document.getElementsByName('" + sname + "')" +"[0].value);";
		webWait=true;
		new WebWaiter(WEBDELAY);
	    myWebView.loadUrl(xfunction);
  	    while (webWait) {}
	  }
    }
  }
  return new CValue(webStrRes);
  }

  private CValue GetTagId() {
	String xfunction;
	String sname;   
	sname = ho.getExpParam().getString();
	webStrRes="";
    if ((myWebView != null) && (webCount == 0)) {
      if ((webViewPreviousState == PAGE_FINISHED)) {
  	    if (sname.length() > 0) {
   	      // Returns the position of the first element with this tag in document.all, or -1 when
   	      // there is none; this index is what InsertHTML expects as ielement.
   	      xfunction="javascript:window.HTMLOUT.GetDOMInfo(Array.prototype.indexOf.call(document.all, document.getElementsByTagName('" + sname +"')[0]));";
  		  webWait=true;
  		  new WebWaiter(WEBDELAY);
	      myWebView.loadUrl(xfunction);
  		  while (webWait) {}
  	    }
      }
    }
    return new CValue(webStrRes);
  }

  private CValue GetTextId() {
	String xfunction;  
	String sname;   
	String szname;   
	sname = ho.getExpParam().getString();
	szname = ho.getExpParam().getString();
	// third parameter is read but not used
	ho.getExpParam().getInt();
	webStrRes="";
    if ((myWebView != null) && (webCount == 0)) {
      if ((webViewPreviousState == PAGE_FINISHED)) {
        // The second string must be non-empty for the query to run, but only the first is used, as
        // the element id.
        if (sname.length() > 0 && szname.length() > 0) {
          xfunction="javascript:window.HTMLOUT.GetDOMInfo(document.getElementById('" + sname +"')" +".textContent);";
 		  webWait=true;
  		  new WebWaiter(WEBDELAY);
	      myWebView.loadUrl(xfunction);
  		  while (webWait) {}
	    }
      }
    }
    return new CValue(webStrRes);
  }

  private CValue GetTextClass() {
	String xfunction;  
	String sname;   
	String szname;   
	sname = ho.getExpParam().getString();
	szname = ho.getExpParam().getString();
	int xposition = ho.getExpParam().getInt();
	webStrRes="";	    
    if ((myWebView != null)) {
      if ((webViewPreviousState == PAGE_FINISHED)) {
        if (sname.length() > 0 && szname.length() > 0) {
          // The class "item" with position 2 reads the text of the third element of that class.
          // Unlike the other DOM queries, this one does not check webCount.
          xfunction="javascript:window.HTMLOUT.GetDOMInfo(document.getElementsByClassName('" + sname +"')" +"[" + xposition +"].textContent);";
 		  webWait=true;
		  new WebWaiter(WEBDELAY);
	      myWebView.loadUrl(xfunction);
 		  while (webWait) {}
	    }
      }
    }
    return new CValue(webStrRes);
  }

  private CValue GetUserAgent() {
	webStrRes="";
	if (myWebView != null) {
      // Read directly from the settings, with no page query.
      webStrRes=myWebView.getSettings().getUserAgentString();
    }
    return new CValue(webStrRes);
  }
  
  /**
   * The WebWaiter created most recently; a new one cancels the previous timer, so only one timeout
   * is pending at a time.
   */
  private WebWaiter lastWaiter = null;

  /**
   * Timeout guard for the busy-wait loops: after the given delay it clears webWait on the timer's
   * thread, so a spin ends even when the page never answers.
   */
  private class WebWaiter{
  	Timer timer = new Timer();

  	public WebWaiter(int milliseconds){
  	    if (lastWaiter != null) lastWaiter.timer.cancel();
  	    lastWaiter = this;
  	    timer.schedule(new WaitTask(), milliseconds);
  	}

  	class WaitTask extends TimerTask{
  		/**
  		 * Clears the flag and then stops this waiter's timer thread.
  		 */
  		public void run(){
  			webWait = false;
  			timer.cancel();
  		    }
  		}
     }

  /**
   * Downloads a URL to a file path on a worker thread and reports progress, completion or failure
   * through webStatus, webProgress and pushed events.
   */
  private class DownloadFile extends AsyncTask<String, Integer, String> {
  	/**
  	 * Opens a separate connection only to read Content-Length, and returns -1 when the length is
  	 * unknown or the request fails.
  	 */
  	public int getFileSizeAtURL(URL url){ 
           int filesize = -1;
           try{  
              HttpURLConnection http = (HttpURLConnection) url.openConnection();
              filesize = http.getContentLength();  
              http.disconnect();  
              } catch (Exception e){  
                // eat it
              }  
           return filesize;
           }
  	
      @Override  
      protected String doInBackground(String... params) {  
          try {  
              URL url = new URL(params[0]); 
              int fileLength = getFileSizeAtURL(url); 
              URLConnection connection = url.openConnection();
              connection.connect();
              // The data is read through url.openStream(), which opens a new stream, and copied in
              // 4 KB chunks.
              InputStream input = new BufferedInputStream(url.openStream());
              OutputStream output = new FileOutputStream(params[1]);
              byte data[] = new byte[4096];
              int count;
              long total = 0;
              try {
              while ((count = input.read(data)) != -1) {
                  total += count;
                  // The percentage is total*100 divided by the length; 2048 bytes of 8192 gives
                  // 25.
                  publishProgress((int) (total * 100 / fileLength));

                  output.write(data, 0, count);
                  
                // Progress events are raised only when the length is known and the chunk was not
                // empty.
                if (count > 0 && fileLength>0) {
                  ho.pushEvent(ONPROGRESS, 0);
                  webStatus=webStatus | WEBPROGRESS;
                  webProgress=(int) (total*100.0f/fileLength);
                }         
              }
              output.flush();
              } finally {
              output.close();
              input.close();
              }
  	          // Success means fewer than 5 bytes remain unread; with an unknown length of -1 the
  	          // test also passes. On success it sets WEBLOADED, resets webError and returns the
  	          // path.
  	          if(fileLength-total<5){
  	            webStatus=webStatus|WEBLOADED;	
  	            webError=0;	
  	    	    ho.pushEvent(ONLOADCOMPLETE, 0);
  	            return params[1];
  	          }
              }  catch (Exception e) {  
                  e.printStackTrace();
                  // Any exception is reported as error 404 and raises ONERROR.
                  webError=404;
                  webStatus=webStatus|WEBERROR;
                  ho.pushEvent(ONERROR, 0);  
              }  
          return null;
  	    }  
     }
  
  /**
   * Methods reachable from page script as window.HTMLOUT.*; each hands its string argument to one
   * result method, which stores it and usually releases the waiting caller.
   */
  final class MyJavaScriptInterface {

	@JavascriptInterface
	public void GetStatus(String htmlStatus) {
	  StatusResult(htmlStatus);
	}
	
	@JavascriptInterface
	public void GetHTMLSource(String htmlResult)  {
	  SourceResult(htmlResult);
	}
	      
	@JavascriptInterface
	public void Execute(String htmlResult)  {
      SnippetResult(htmlResult);
	}
	
	@JavascriptInterface
	public void ExecuteStrValue(String htmlResult)  {
      StrResult(htmlResult);
	}
	
	@JavascriptInterface
	public void ExecuteIntValue(String htmlResult)  {
      IntResult(htmlResult);
	}
	
	@JavascriptInterface
	public void ExecuteFloatValue(String htmlResult)  {
      FloatResult(htmlResult);
	}
		
	/**
	 * Shares StrResult with ExecuteStrValue, so DOM queries and string function calls both fill
	 * webStrRes.
	 */
	@JavascriptInterface
	public void GetDOMInfo(String htmlResult)  {
	  StrResult(htmlResult);
      }
		
	/**
	 * Target of the width query issued in onPageFinished.
	 */
	@JavascriptInterface
	public void GetPageWidth(String htmlResult)  {
	  WidthResult(htmlResult);
	}
  }	
}
