package mio.prova.corcomo2;

import Configs.ConfigsWithDefaults;
import Configs.DeviceInfo;

import GUI.PaperView;
import GUI.VNPWebView;

import GarleNo.User;
import GarleNo.VNPDatabaseCenter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import garriRel.ContentCenter.ContentCenter;
import garriRel.ContentCenter.ContentRequest;
import garriRel.ContentCenter.Listeners.ContentRequestImageCallback;
import garriRel.ContentCenter.Listeners.ContentRequestTextCallback;
import garriRel.ContentCenter.MIME;
import garriRel.Helper.UniversalGetter;
import garriRel.Utils.DeviceUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.URLDecoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.ebookdroid.core.codec.PageLink;
import org.ebookdroid.ui.viewer.ViewerActivity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * View references are looked up once in onCreate. The string fields hold the screen's source (url,
 * template, jsonArticle, html), which is read from the intent and then from saved state, and
 * written back in onSaveInstanceState.
 */
public class MultimediaActivity extends BaseActivity {
    private WebView multimediaView;
    private ImageView logo;
    private VideoView videoView;
    private LinearLayout loadingView;
    /**
     * Set to true by the first onPageFinished. After that, shouldOverrideUrlLoading no longer
     * shows the loading view for later navigations.
     */
    private boolean webviewLoaded = false;
    private String url = "";
    private String template = "";
    private String jsonArticle = null;
    private String html = "";
    /**
     * Set by parseUrl from the link JSON, or to PageLink.VIDEO for a plain url. It is not saved
     * across recreation. onDestroy destroys the WebView only when it equals PageLink.VIDEO.
     */
    private String type = "";

    /**
     * Fullscreen state kept by MyChromeClient. A non-null mCustomViewContainer means a custom view
     * is on screen, and onBackPressed checks that first. mContentView is the original layout that
     * gets restored, and mVideoView is set only when the custom view's focused child is a
     * VideoView.
     */
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    private RelativeLayout mContentView;
    private VideoView mVideoView;
    private FrameLayout mCustomViewContainer;
    private RelativeLayout topBar;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The WebView is destroyed only for video links; in every case the article audio player is
        // released.
        if (type.equals(PageLink.VIDEO)) {
            multimediaView.destroy();
        }
        if (player != null) {
            player.release();
        }
    }

    /**
     * When true, pressing back while the VideoView is visible closes the screen instead of
     * returning to the WebView.
     */
    private boolean fromOverlay = false;
    private long enqueue;
    /**
     * At most one MediaPlayer exists at a time. showArticolo replaces it only while it is not
     * playing, and onDestroy releases it.
     */
    private MediaPlayer player = null;
    /**
     * Flipped by toggle and stopPlayer, and written into the template as $wasPlaying so the page
     * can show the current audio state.
     */
    private boolean isPlaying;

    /**
     * Uses pause plus seekTo(0) rather than stop, so a later toggle can call start again without
     * preparing the player anew. It does nothing when audio is not playing.
     */
    private void stopPlayer() {
        if (isPlaying) {
            player.pause();
            player.seekTo(0);
            isPlaying = !isPlaying;
        }
    }

    /**
     * Returns the article HTML in one of two ways. If a template is given and the VERSIONE setting
     * does not start with "3", every article key fills its "$key" placeholder in that template,
     * and callers load the result. Otherwise the templateArt.html asset is read, a fixed set of
     * fields is filled, titolo and testo are Base64-decoded, and the page is loaded into the
     * WebView here. For example, "<h1>$firma</h1>" with firma "Rossi" becomes "<h1>Rossi</h1>".
     */
    public String showArticolo(String html, JSONObject articolo) {
        String ritorno = html;
        String testo = "";
        if (html != null && !VNPDatabaseCenter.getInstance().getSetting(ConfigsWithDefaults.VERSIONE).toString().startsWith("3")) {
            try {
                // The "Android" interface is registered before any page is loaded, so the
                // template's script can call Android.toggle().
                multimediaView.addJavascriptInterface(new JavaScriptInterface(), "Android");
                // A missing mp3 key throws JSONException. The catch then returns the template with
                // no placeholders replaced.
                if (!articolo.getString("mp3").equals("")) {
                    ritorno = ritorno.replace("$isaudio", "1");
                    ritorno = ritorno.replace("$wasPlaying", "" + isPlaying);
                    Uri audioUri = Uri.parse(articolo.getString("mp3"));
                    // A new player is created only when there is none or the current one is idle.
                    // A track that is already playing keeps going when another article is
                    // rendered.
                    if ((player != null && !player.isPlaying()) || player == null) {
                        if (player != null)
                            player.release();
                        player = MediaPlayer.create(this, audioUri);
                    }
                } else {
                    // With no mp3, the audio source becomes "#" and $isaudio becomes 0.
                    ritorno = ritorno.replace("$isaudio", "0").replace("$srcaudio", "#");
                    ritorno = ritorno.replace("$wasPlaying", "" + isPlaying);
                }
                // The $isaudio and $wasPlaying placeholders are filled before this loop, so
                // article keys cannot override them. Any other key, including mp3 itself, replaces
                // its own "$key" text.
                Iterator<?> keys = articolo.keys();

                while (keys.hasNext()) {
                    String key = (String) keys.next();

                    if (key.equals("occhiello") && articolo.getString(key).length() > 0) {
                        Log.d("OCCHIELLO", articolo.getString(key));
                    }

                    ritorno = ritorno.replace("$" + key, articolo.getString(key));

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            StringBuffer output = new StringBuffer();
            try {
                BufferedReader in = null;
                try {
                    in = new BufferedReader(new InputStreamReader(UniversalGetter.getActivity().getAssets().open("templateArt.html")));
                    String line = "";
                    while ((line = in.readLine()) != null) {
                        // readLine drops line endings, so the platform separator is added back to
                        // keep the asset's line structure.
                        output.append(line).append(System.getProperty("line.separator"));
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // The asset content replaces whatever template was passed in, including a null
                // one.
                ritorno = output.toString();
                multimediaView.addJavascriptInterface(new JavaScriptInterface(), "Android");
                if (!articolo.getString("mp3").equals("")) {
                    ritorno = ritorno.replace("$isaudio", "1");
                    ritorno = ritorno.replace("$wasPlaying", "" + isPlaying);
                    Uri audioUri = Uri.parse(articolo.getString("mp3"));
                    if ((player != null && !player.isPlaying()) || player == null) {
                        if (player != null)
                            player.release();
                        player = MediaPlayer.create(this, audioUri);
                    }
                } else {
                    ritorno = ritorno.replace("$isaudio", "0").replace("$srcaudio", "#");
                    ritorno = ritorno.replace("$wasPlaying", "" + isPlaying);
                }
                byte[] data = null;
                // titolo arrives Base64-encoded and is decoded with the platform default charset,
                // while testo below is decoded explicitly as UTF-8. Empty values are left as empty
                // strings.
                String titolo = articolo.getString("titolo");
                if (!titolo.equals("")) {
                    data = Base64.decode(titolo, Base64.DEFAULT);
                    titolo = new String(data);
                }
                ritorno = ritorno.replace("$titolo", titolo);
                // Unlike the template branch, only these named fields are filled. Each one must
                // exist in the JSON, or JSONException skips the load below.
                ritorno = ritorno.replace("$sottotitolo", articolo.getString("sottotitolo"));
                ritorno = ritorno.replace("$sezione", articolo.getString("sezione"));
                ritorno = ritorno.replace("$firma", articolo.getString("firma"));
                testo = articolo.getString("testo");
                if (!testo.equals("")) {
                    data = Base64.decode(testo, Base64.DEFAULT);
                    try {
                        testo = new String(data, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                ritorno = ritorno.replace("$testo", testo);
                // Sets the column count placeholder from the article column setting for this
                // device context.
                ritorno = ritorno.replace("$numColumns", String.valueOf(VNPDatabaseCenter.getInstance().getNumeroColonneArticoli(this)));
                // In this branch the page is loaded here as well as returned. A null base URL and
                // null MIME type let the WebView treat the data as HTML.
                multimediaView.loadDataWithBaseURL(null, ritorno, null, "UTF-8", null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return ritorno;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The same five keys are read back in onCreate. type, the player and the fullscreen state
        // are not kept.
        outState.putBoolean("fromOverlay", fromOverlay);
        outState.putString("url", url);
        outState.putString("template", template);
        outState.putString("jsonArticle", jsonArticle);
        outState.putString("html", html);
    }

    /**
     * Returns false when there is no active network (null info). It returns true while the network
     * is still connecting, as well as when it is connected.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }


    public String getContentTypeFromUrl(String urlLoading) {
        String contentType = "text/html";
        if (urlLoading.endsWith(".mp4")) {
            contentType = "video/mp4";
        }
        return contentType;
    }

    /**
     * The order matters here. Sources are read first, then the views and logo are set up, then the
     * WebViewClient and settings are installed, and only then is content loaded, so the first
     * navigation already goes through the client.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.multimedia);
        topBar = (RelativeLayout) findViewById(R.id.topbar);
        if (getIntent() != null && getIntent().getExtras() != null) {
            fromOverlay = getIntent().getExtras().getBoolean("fromOverlay", false);
            url = (String) getIntent().getExtras().get("url");
            template = (String) getIntent().getExtras().get("template");
            jsonArticle = (String) getIntent().getExtras().get("jsonArticle");
            html = (String) getIntent().getExtras().get("html");
        }

        // Saved state is read after the extras, so on recreation it overwrites the intent's
        // values.
        if (savedInstanceState != null) {
            fromOverlay = savedInstanceState.getBoolean("fromOverlay", false);
            url = (String) savedInstanceState.get("url");
            template = (String) savedInstanceState.get("template");
            jsonArticle = (String) savedInstanceState.get("jsonArticle");
            html = (String) savedInstanceState.get("html");
        }
        multimediaView = (WebView) findViewById(R.id.webview);
        videoView = (VideoView) findViewById(R.id.videoview);
        loadingView = (LinearLayout) findViewById(R.id.loadingContainer);
        logo = (ImageView) findViewById(R.id.logo);

        // The logo comes from ContentCenter's cache and is used right away as the return value,
        // with no download callback.
        ContentRequest request = new ContentRequest();
        request.url = (String) VNPDatabaseCenter.getInstance().getSetting(ConfigsWithDefaults.LOGO);
        request.mime = MIME.IMAGE;
        request.cache = ContentRequest.CacheStates.CACHE;
        Bitmap logoBmp = (Bitmap) ContentCenter.getInstance().newRequest(request);
        logo.setScaleType(ImageView.ScaleType.FIT_START);
        logo.setImageBitmap(logoBmp);
        TextView loadingText = (TextView) findViewById(R.id.loadingText);
        loadingText.setText((String) VNPDatabaseCenter.getInstance().getSetting("strCaricamento"));

        VNPApplication.getInstance().syncCookies(MultimediaActivity.this);
        // Tells the WebView whether a network is available, based on isOnline at creation time
        // only.
        multimediaView.setNetworkAvailable(isOnline());
        multimediaView.setWebViewClient(new WebViewClient() {


            @Override
            public void onPageFinished(WebView view, String url) {
                // Hides the loading view once any page has finished, and marks the WebView as
                // loaded.
                if (view != null) {
                    webviewLoaded = true;
                    loadingView.setVisibility(View.INVISIBLE);
                    super.onPageFinished(view, url);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean overrideValue = false;

                String decodedUrl;
                try {
                    decodedUrl = URLDecoder.decode(url, "UTF-8");
                } catch (UnsupportedEncodingException e1) {
                    // If decoding fails, a toast with the configured message is shown and the
                    // navigation is consumed.
                    Toast.makeText(UniversalGetter.getContext(), VNPDatabaseCenter.getInstance().getSetting("strPurchaseOkButResponseFailed", "Your purchase is succesfully completed but we can't open the edition at the moment. Please restart the app to download the edition you purchased. Thank you!").toString(), Toast.LENGTH_LONG).show();
                    return true;
                }
                // The video suffix check comes before every scheme check, so a decoded URL ending
                // in .mp4 always goes to the VideoView. overrideValue stays false for this branch.
                if (getContentTypeFromUrl(decodedUrl).startsWith("video")) {
                    multimediaView.setVisibility(View.GONE);
                    videoView.setVisibility(View.VISIBLE);
                    videoView.setMediaController(new MediaController(MultimediaActivity.this));
                    videoView.setVideoURI(Uri.parse(decodedUrl));
                    videoView.start();
                    loadingView.setVisibility(View.INVISIBLE);
                } else  if (decodedUrl.contains("&login=true")){
                    User.getInstance().login();
                } else {
                    if (VNPDatabaseCenter.getInstance().getSetting(ConfigsWithDefaults.VERSIONE).toString().startsWith("3")) {
                        topBar.setVisibility(View.GONE);
                    }
                    // The loading view appears only for navigations that happen before the first
                    // page has finished.
                    if (!webviewLoaded) {
                        loadingView.setVisibility(View.VISIBLE);
                        webviewLoaded = false;
                    }
                    // se ha trovato il pulsante chiudi esco
                    if (decodedUrl.endsWith("chiudi")) {
                        onBackPressed();
                        overrideValue = true;
                    } else if (decodedUrl.startsWith("multimedia://")) {
                        parseUrl(decodedUrl);
                        loadingView.setVisibility(View.INVISIBLE);
                        overrideValue = true;

                    } else if (decodedUrl.startsWith("inappbilling://")) {
                        // The in-app billing and shop callbacks are always consumed. The screen
                        // closes when processCallbackUrl reports true.
                        if (VNPWebView.processCallbackUrl(decodedUrl, multimediaView)) {
                            onBackPressed();
                        }
                        overrideValue = true;

                    } else if (decodedUrl.startsWith("shop://")) {
                        if (VNPWebView.processCallbackUrl(decodedUrl, multimediaView)) {
                            onBackPressed();
                        }
                        overrideValue = true;

                    } else if (decodedUrl.startsWith("inapp://login")) {
                        // For the login callback, processCallbackUrl decides whether the WebView
                        // should still load the URL.
                        overrideValue = VNPWebView.processCallbackUrl(decodedUrl, multimediaView);
                    } else if (decodedUrl.contains("share.app")) {
                        // Sharing happens only while a ViewerActivity instance exists. An article
                        // is shared with its thumbnail and link, and an edition through the
                        // no-argument sharePage.
                        if (ViewerActivity.getInstance() != null) {
                            if (jsonArticle != null) {
                                // Articolo
                                try {
                                    final JSONObject jsonArticleObject = new JSONObject(jsonArticle);
                                    String urlImage = jsonArticleObject.getString("shareThumb");
                                    ContentRequest request = new ContentRequest();
                                    request.url = urlImage;
                                    request.mime = MIME.IMAGE;
                                    request.cache = ContentRequest.CacheStates.CACHE;
                                    request.downloadCallback = new ContentRequestImageCallback() {
                                        @Override
                                        public void onDownloadFinished(Bitmap customObject, ContentRequest finishedRequest) {
                                            try {
                                                // The thumbnail is written as JPEG at quality 90 to
                                                // a GarleNo folder under the app's external files
                                                // directory. For example, shareTitle "Sport" gives
                                                // ".../GarleNo/Sport_thumb.jpg". Failures to write
                                                // are logged and sharing still goes ahead.
                                                String path = getExternalFilesDir(null).getAbsolutePath() + "//GarleNo/";
                                                File dir = new File(path);
                                                dir.mkdirs();
                                                path += jsonArticleObject.getString("shareTitle") + "_thumb.jpg";
                                                File file = new File(path);
                                                OutputStream fOut;
                                                try {
                                                    fOut = new FileOutputStream(file);
                                                    customObject.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
                                                    fOut.flush();
                                                    fOut.close();
                                                } catch (FileNotFoundException e) {
                                                    e.printStackTrace();
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }

                                                loadingView.setVisibility(View.INVISIBLE);
                                                ViewerActivity.getInstance().sharePage(jsonArticleObject.getString("shareTitle"), jsonArticleObject.getString("shareLink"), Uri.fromFile(file));
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    };
                                    loadingView.setVisibility(View.VISIBLE);
                                    // un'immagine gia' in cache o salvata torna subito, senza callback
                                    Bitmap cached = (Bitmap) ContentCenter.getInstance().newRequest(request);
                                    if (cached != null) {
                                        ((ContentRequestImageCallback) request.downloadCallback).onDownloadFinished(cached, request);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // Edizione
                                ViewerActivity.getInstance().sharePage();
                            }
                        }
                        loadingView.setVisibility(View.INVISIBLE);
                        overrideValue = true;
                    } else {
                        // For other URLs with a VERSIONE setting that starts with "3", the top bar
                        // is hidden on paths containing "/apps/3." and shown everywhere else. The
                        // WebView then loads the URL.
                        if (VNPDatabaseCenter.getInstance().getSetting(ConfigsWithDefaults.VERSIONE).toString().startsWith("3")) {
                            if (decodedUrl.contains("/apps/3.")) {
                                topBar.setVisibility(View.GONE);
                            } else {
                                topBar.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
                return overrideValue;
            }

        });
        // Version "3" pages hide the top bar. Other versions use overview mode with a wide
        // viewport, so pages are zoomed out to fit the screen width.
        if (VNPDatabaseCenter.getInstance().getSetting(ConfigsWithDefaults.VERSIONE).toString().startsWith("3")) {
            topBar.setVisibility(View.GONE);
        } else {
            multimediaView.getSettings().setLoadWithOverviewMode(true);
            multimediaView.getSettings().setUseWideViewPort(true);
        }
        multimediaView.getSettings().setAppCacheEnabled(true);
        multimediaView.getSettings().setDomStorageEnabled(true);
        multimediaView.getSettings().setAllowFileAccess(true);
        multimediaView.getSettings().setBuiltInZoomControls(true);
        // JavaScript must be on for the page scripts and for the "Android" interface that
        // showArticolo registers.
        multimediaView.getSettings().setJavaScriptEnabled(true);

        multimediaView.setWebChromeClient(new MyChromeClient());

        // Only one source is used, in this priority: url, then jsonArticle, then html.
        if (url != null) {
            parseUrl(url);
        } else if (jsonArticle != null) {
            try {
                loadingView.setVisibility(View.VISIBLE);
                JSONObject objArticle = new JSONObject(jsonArticle);
                AnalyticsTracker.getInstance().trackEditionAction(AnalyticsTracker.OPEN_ARTICLE, PaperView.getInstance().getLabelPageFlipAction(objArticle.getString("titolo")));
                // A null template sends showArticolo down its asset path, which also loads the
                // page itself.
                String htmlArticle = showArticolo(template, objArticle);
                multimediaView.loadDataWithBaseURL(null, htmlArticle, null, "UTF-8", null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            multimediaView.loadDataWithBaseURL(null, html, null, "UTF-8", null);
        }

    }

    /**
     * Returns the text after the first "=". For example, "id=42" gives "42". With no "=", indexOf
     * returns -1 and the whole string comes back.
     */
    public String getValue(String name) {
        int i = name.indexOf("=");
        return name.substring(i + 1);
    }

    public void parseUrl(String url) {
        if (url.startsWith("multimedia://")) {
            int pos = url.indexOf("multimedia://") + "multimedia://".length();
            String json = url.substring(pos);
            try {
                JSONObject link = new JSONObject(json);
                type = link.getString("type");
                this.url = link.getString("url");
                String title = link.getString("title");
                AnalyticsTracker.getInstance().trackEditionAction(AnalyticsTracker.OPEN_MULTIMEDIA, PaperView.getInstance().getLabelPageFlipAction(title));

                if (type.equals(PageLink.NEWS)) {
                    ContentRequest request = new ContentRequest();
                    request.url = this.url;
                    request.mime = MIME.HTML;
                    request.cache = ContentRequest.CacheStates.CACHE;
                    request.downloadCallback = new ContentRequestTextCallback() {
                        @Override
                        public void onDownloadFinished(String customObject) {
                            try {
                                final JSONObject news = new JSONObject(customObject);
                                // The rendering is posted to the UI thread because showArticolo
                                // and loadDataWithBaseURL act on the WebView.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        String html = showArticolo(template, news);
                                        multimediaView.loadDataWithBaseURL(null, html, null, "UTF-8", null);
                                    }
                                });
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    ContentCenter.getInstance().newRequest(request);
                } else if (type.equals(PageLink.FILE)) {
                    // Only a lowercase ".pdf" suffix goes to PaperView. Every other file opens
                    // through an ACTION_VIEW intent in the browsable category.
                    if (this.url.endsWith(".pdf")) {
                        PaperView.getInstance().openExternalPdf(this.url);
                    } else {
                        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(this.url));
                        myIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                        startActivity(myIntent);
                    }

                } else {
                    // An .mp4 url also starts playing in the VideoView. The WebView below still
                    // gets loadUrl with the same url.
                    if (getContentTypeFromUrl(this.url).startsWith("video")) {
                        multimediaView.setVisibility(View.GONE);
                        videoView.setVisibility(View.VISIBLE);
                        videoView.setMediaController(new MediaController(MultimediaActivity.this));
                        videoView.setVideoURI(Uri.parse(this.url));
                        videoView.start();
                        loadingView.setVisibility(View.INVISIBLE);
                    }
                    if (type.equals(PageLink.VIDEO)) {
                        multimediaView.getSettings().setBuiltInZoomControls(false);
                        // SCREEN_ORIENTATION_SENSOR_LANDSCAPE does not exist on Froyo and earlier,
                        // so those versions get fixed landscape. The orientation is set on the
                        // activity returned by UniversalGetter.
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
                            UniversalGetter.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        } else {
                            UniversalGetter.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                        }
                    } else if (type.equals(PageLink.FOTO)) {
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
                            UniversalGetter.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        } else {
                            UniversalGetter.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                        }
                    }
                    // A single millisecond timestamp is passed to both encryption calls, so userId
                    // and appNoCache are built from the same time value.
                    long time = new Date().getTime();
                    Map<String, String> header = new HashMap<String, String>();
                    header.put("userId", User.getInstance().getEncryptedUserIDWithToken(String.valueOf(time)));
                    header.put("appSerialNumber", DeviceUtils.getDeviceID());
                    header.put("appNoCache", User.getInstance().getEncryptedToken(String.valueOf(time)));
                    header.put("app", "true");
                    header.put("device", DeviceInfo.getDeviceInfo().getTag());
                    multimediaView.loadUrl(this.url, header);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            type = PageLink.VIDEO;
            long time = new Date().getTime();
            Map<String, String> header = new HashMap<String, String>();
            header.put("userId", User.getInstance().getEncryptedUserIDWithToken(String.valueOf(time)));
            header.put("appSerialNumber", DeviceUtils.getDeviceID());
            header.put("appNoCache", User.getInstance().getEncryptedToken(String.valueOf(time)));
            header.put("app", "true");
            header.put("device", DeviceInfo.getDeviceInfo().getTag());
            multimediaView.loadUrl(this.url, header);
        }
    }

    /**
     * Stops the audio before leaving. Because it goes through onBackPressed, it may first leave
     * fullscreen or the VideoView instead of closing the screen.
     */
    public void chiudi(View v) {
        multimediaView.loadUrl(null);
        stopPlayer();
        onBackPressed();
    }

    public class JavaScriptInterface {
        JavaScriptInterface() {
        }

        @JavascriptInterface
        public void toggle() {
            if (isPlaying) {
                player.pause();
                player.seekTo(0);
            } else {
                player.start();
            }
            isPlaying = !isPlaying;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d("TEST", "ChangeOrientation");
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onPause() {
        super.onPause();
        // onPause and onResume are forwarded to the WebView so it pauses and resumes its page
        // processing along with the screen.
        invokeWebViewMethod("onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
    }

    private void invokeWebViewMethod(String name) {
        try {
            // The method is looked up by name through reflection, so a method that is missing or
            // fails to invoke only lands in the catch below.
            Class.forName("android.webkit.WebView").getMethod(name, (Class[]) null).invoke(multimediaView, (Object[]) null);
        } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            // WebView.onPause and onResume are optional here; failures are ignored
        }
    }

    @Override
    public void onBackPressed() {
        if (mCustomViewContainer != null) {
            mCustomViewContainer.setVisibility(View.GONE);

            // With no VideoView, the custom view is HTML5 fullscreen content. The WebView is told
            // it was hidden, and the original layout is put back.
            if (mVideoView == null) {
                mCustomViewContainer.setVisibility(View.GONE);
                mCustomViewCallback.onCustomViewHidden();
                mContentView.setVisibility(View.VISIBLE);
                setContentView(mContentView);
                mCustomViewContainer = null;
            } else {
                // A VideoView found in the custom view is stopped and detached before the original
                // layout is restored. Clearing mCustomViewContainer marks fullscreen as over.
                mVideoView.stopPlayback();
                mVideoView.setVisibility(View.GONE);
                mCustomViewContainer.removeView(mVideoView);
                mVideoView = null;

                mCustomViewContainer.setVisibility(View.GONE);
                mCustomViewCallback.onCustomViewHidden();
                mContentView.setVisibility(View.VISIBLE);
                setContentView(mContentView);
                mCustomViewContainer = null;
            }

        } else if (videoView.getVisibility() == View.VISIBLE && !fromOverlay) {
            videoView.setVisibility(View.GONE);
            multimediaView.setVisibility(View.VISIBLE);
        } else {
            stopPlayer();
            super.onBackPressed();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        try {
            // An IllegalArgumentException thrown while detaching is logged instead of crashing the
            // app.
            super.onDetachedFromWindow();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the WebView's fullscreen requests. It also acts as completion and error listener for
     * a VideoView found inside a fullscreen view.
     */
    private class MyChromeClient extends WebChromeClient implements
            MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
        FrameLayout.LayoutParams COVER_SCREEN_GRAVITY_CENTER = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);

        @Override
        public void onHideCustomView() {
            if (mVideoView != null) {
                mVideoView.setVisibility(View.GONE);
                mCustomViewContainer.removeView(mVideoView);
                mVideoView = null;
            }
            if (mCustomViewContainer != null) {
                mCustomViewContainer.setVisibility(View.GONE);
                // onCustomViewHidden tells the WebView the custom view is gone, so the page can
                // leave its fullscreen state.
                mCustomViewCallback.onCustomViewHidden();
                mContentView.setVisibility(View.VISIBLE);
                setContentView(mContentView);
                mCustomViewContainer = null;
            }
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            if (view instanceof FrameLayout) {
                mCustomViewContainer = (FrameLayout) view;
                mCustomViewCallback = callback;
                mContentView = (RelativeLayout) findViewById(R.id.container);

                // When the focused child is a VideoView, the container becomes the whole screen
                // and playback starts with this client as the completion and error listener.
                if (mCustomViewContainer.getFocusedChild() instanceof VideoView) {
                    mVideoView = (VideoView) mCustomViewContainer
                            .getFocusedChild();
                    mContentView.setVisibility(View.GONE);
                    mCustomViewContainer.setVisibility(View.VISIBLE);
                    setContentView(mCustomViewContainer);

                    mVideoView.setOnCompletionListener(this);
                    mVideoView.setOnErrorListener(this);
                    mVideoView.start();

                } else {
                    // Any other fullscreen content is placed under a hidden bar that holds the app
                    // icon and an exit button. The bar's id lets the BELOW rule put the content
                    // beneath it.
                    mContentView.setVisibility(View.GONE);
                    mCustomViewContainer.setVisibility(View.VISIBLE);

                    final RelativeLayout newContent = new RelativeLayout(
                            UniversalGetter.getContext());

                    final RelativeLayout fullscreenBar = new RelativeLayout(UniversalGetter.getContext());
                    fullscreenBar.setVisibility(View.GONE);
                    fullscreenBar.setId(999);

                    final ImageView appIcon = new ImageView(UniversalGetter.getContext());
                    Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
                    // The icon is scaled by scale density divided by 3. For example, a 144 px icon
                    // at density 2.0 gives 144 / 1.5 = 96 px.
                    float w = b.getWidth() / (3.0f / DeviceInfo.getScaleDensity());
                    float h = b.getHeight() / (3.0f / DeviceInfo.getScaleDensity());
                    appIcon.setImageBitmap(Bitmap.createScaledBitmap(b, (int) w, (int) h, false));
                    appIcon.setId(897);


                    ImageButton buttonFullScreenOff = new ImageButton(UniversalGetter.getContext());
                    // The background is removed so only the fullscreen_off image shows.
                    buttonFullScreenOff.setBackgroundDrawable(null);
                    buttonFullScreenOff.setVisibility(View.VISIBLE);
                    buttonFullScreenOff.setImageResource(R.drawable.fullscreen_off);
                    buttonFullScreenOff.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Exits through onBackPressed, whose first branch dismisses the custom
                            // view.
                            onBackPressed();
                        }
                    });
                    RelativeLayout.LayoutParams buttonFullscreenParams = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    buttonFullscreenParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                    buttonFullscreenParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

                    fullscreenBar.addView(buttonFullScreenOff, buttonFullscreenParams);
                    fullscreenBar.setBackgroundColor(Color.DKGRAY);
                    RelativeLayout.LayoutParams labelIconaParams = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    labelIconaParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                    labelIconaParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

                    fullscreenBar.addView(appIcon, labelIconaParams);

                    RelativeLayout.LayoutParams fullscreenBarParams = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    fullscreenBarParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                    newContent.addView(fullscreenBar, fullscreenBarParams);

                    RelativeLayout.LayoutParams frameLayoutParams = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT);
                    frameLayoutParams.addRule(RelativeLayout.BELOW, fullscreenBar.getId());
                    newContent.addView(mCustomViewContainer, frameLayoutParams);

                    mCustomViewContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // A tap shows the bar only when it is hidden, and hides it again after
                            // 3000 ms. The timer runs on its own thread, so the hide is posted
                            // back to the UI thread. Taps while the bar is visible do nothing.
                            if (fullscreenBar.getVisibility() == View.GONE) {
                                fullscreenBar.setVisibility(View.VISIBLE);

                                Timer hideTime = new Timer();
                                hideTime.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                fullscreenBar.setVisibility(View.GONE);
                                            }
                                        });
                                    }
                                }, 3000);
                            }
                        }
                    });

                    setContentView(newContent);
                }
            }
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            // mCustomViewContainer is hidden before onHideCustomView runs, because that call sets
            // it to null.
            mp.stop();
            mCustomViewContainer.setVisibility(View.GONE);
            onHideCustomView();
            setContentView(mContentView);
        }

        @Override
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
            // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
            // as well. Only the original layout is set back here.
            setContentView(mContentView);
            return true;
        }
    }

}
