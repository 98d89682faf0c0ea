/*
 * Drives MainActivity under Robolectric and checks what the running app does: which clients and
 * settings its WebView gets, how requests are blocked or served, which navigations and pop-ups are
 * vetoed or sent to the device browser, and how fullscreen video and the back button behave. Each
 * test calls iniciar first, which builds a fresh activity after @Before has registered an
 * installed WebView package. The helpers read the WebView's current clients through its shadow, so
 * they only work after iniciar. Outside launches are seen by taking the next started activity from
 * the application shadow, so each check uses that launch up.
 */
package com.lorlaza.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Os trabalhos do app, pelo MainActivity como o Robolectric (o host) o inicia. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Replaced on every iniciar call; a test that calls iniciar twice checks only the second
     * activity.
     */
    private MainActivity app;
    /**
     * The bridge's WebView for app; clients, settings and evaluated scripts are all read back
     * through its shadow.
     */
    private WebView web;

    /** A parte do host: um WebView instalado com versão acima do mínimo do Capacitor. */
    @Before
    public void webViewInstalado() {
        PackageInfo pacote = new PackageInfo();
        pacote.packageName = "com.google.android.webview";
        pacote.versionName = "120.0.6099.230";
        // Must be set before any activity is built, because the activity's startup reads this
        // package.
        ShadowWebView.setCurrentWebViewPackage(pacote);
    }

    private void iniciar() {
        // setup() runs create, start and resume, so the bridge and its WebView exist by the time
        // getBridge is called.
        app = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = app.getBridge().getWebView();
    }

    private WebViewClient cliente() {
        // Returns the client installed at call time, so after a second iniciar it reflects the new
        // activity.
        return shadowOf(web).getWebViewClient();
    }

    private WebChromeClient chrome() {
        return shadowOf(web).getWebChromeClient();
    }

    /**
     * Request stub that is always GET, never a redirect and has no headers, so the code under test
     * can only decide on URL, main frame and gesture.
     */
    private static WebResourceRequest pedido(String url, boolean quadroPrincipal, boolean gesto) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return quadroPrincipal; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return gesto; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * Reads the stream to its end and decodes it as UTF-8; the stream is left open.
     */
    private static String texto(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8.name());
    }

    /** O navegador do aparelho foi aberto com o link (ACTION_VIEW, NEW_TASK). */
    private void abriuNoNavegador(String url) {
        // getNextStartedActivity removes the intent it returns, so a later nadaAberto only sees
        // launches made after this one.
        Intent ir = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("nada foi aberto", ir);
        assertEquals(Intent.ACTION_VIEW, ir.getAction());
        assertEquals(Uri.parse(url), ir.getData());
        assertTrue((ir.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    private void nadaAberto() {
        // Null means nothing was started since the last launch was taken, which is how a vetoed
        // link shows it was dropped rather than opened.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void iniciaOAppDaPonteComSeusClientes() {
        iniciar();
        assertEquals("https://localhost", shadowOf(web).getLastLoadedUrl());
        assertTrue(cliente() instanceof ProtecaoAnuncios.Cliente);
        assertEquals("FullscreenChromeClient", chrome().getClass().getSimpleName());
        assertFalse(web.getSettings().getMediaPlaybackRequiresUserGesture());
        // Multiple windows must be on for the WebView to call onCreateWindow, which the pop-up
        // tests rely on.
        assertTrue(web.getSettings().supportMultipleWindows());
        assertEquals(Color.TRANSPARENT, app.getWindow().getStatusBarColor());
        assertEquals("Lorlaza Watch", app.getString(R.string.app_name));
    }

    @Test
    public void viewportLargoSoNaTv() {
        iniciar();
        // In the default, non-TV mode, wide viewport and overview mode both stay off.
        assertFalse(web.getSettings().getUseWideViewPort());
        assertFalse(web.getSettings().getLoadWithOverviewMode());

        UiModeManager modo = (UiModeManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.UI_MODE_SERVICE);
        shadowOf(modo).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        // The mode change only affects activities built after it, so a second activity is needed
        // to see the TV settings.
        iniciar();
        WebSettings tv = web.getSettings();
        assertTrue(tv.getUseWideViewPort());
        assertTrue(tv.getLoadWithOverviewMode());
    }

    @Test
    public void ponteDoPlayerSemDocumentStartScriptSoAvisa() throws Exception {
        iniciar();
        assertFalse(texto(app.getAssets().open("lorlaza_ponte_player.js")).isEmpty());
        // The test expects that without DOCUMENT_START_SCRIPT the app still starts and only logs a
        // WARN under the LorlazaWatch tag.
        assertTrue(ShadowLog.getLogsForTag("LorlazaWatch").stream().anyMatch(
                l -> l.type == Log.WARN && l.msg.contains("DOCUMENT_START_SCRIPT")));
    }

    @Test
    public void bloqueiaAnunciosEServeOApp() throws Exception {
        iniciar();
        // The second URL checks that matching ignores case and covers subdomains of a listed host.
        for (String url : new String[] {"https://doubleclick.net/x.js", "https://ad.g.DoubleClick.net/x.js"}) {
            WebResourceResponse vazia = cliente().shouldInterceptRequest(web, pedido(url, false, false));
            assertEquals(url, "text/plain", vazia.getMimeType());
            // An empty body: the first read already returns -1, end of stream.
            assertEquals(url, -1, vazia.getData().read());
        }
        WebResourceResponse pagina =
                cliente().shouldInterceptRequest(web, pedido("https://localhost/", true, false));
        assertTrue(texto(pagina.getData()).contains("<h1>Lorlaza Watch</h1>"));
        // Null leaves a host that is not listed for the WebView to load itself.
        assertNull(cliente().shouldInterceptRequest(web, pedido("https://example.org/v.mp4", false, false)));
    }

    @Test
    public void guardaDeNavegacao() {
        iniciar();
        WebViewClient c = cliente();
        // data:, blob: and about: URLs and the app's own origin stay in the WebView (false), while
        // the intent: URL is consumed (true) even with a gesture; none of them starts an activity.
        assertFalse(c.shouldOverrideUrlLoading(web, pedido("data:text/html,oi", true, false)));
        assertFalse(c.shouldOverrideUrlLoading(web, pedido("blob:https://localhost/1", true, false)));
        assertFalse(c.shouldOverrideUrlLoading(web, pedido("about:blank", false, false)));
        assertTrue(c.shouldOverrideUrlLoading(web, pedido("intent://x#Intent;end", false, true)));
        assertFalse(c.shouldOverrideUrlLoading(web, pedido("https://localhost/filmes", true, false)));
        nadaAberto();

        // A main-frame link with a gesture to an allowed outside host is consumed and handed to
        // the device browser.
        assertTrue(c.shouldOverrideUrlLoading(web, pedido("https://www.themoviedb.org/movie/1", true, true)));
        abriuNoNavegador("https://www.themoviedb.org/movie/1");
    }

    @Test
    public void guardaVetaLinkSemGestoOuForaDaLista() {
        iniciar();
        // Both are vetoed without opening anything: the first has no gesture, and the second has
        // one but comes from a different subdomain of the same site, which is not on the allowed
        // list.
        assertTrue(cliente().shouldOverrideUrlLoading(web, pedido("https://www.themoviedb.org/", true, false)));
        assertTrue(cliente().shouldOverrideUrlLoading(web, pedido("https://m.themoviedb.org/", true, true)));
        nadaAberto();
    }

    /** Pede uma janela nova; devolve o WebView temporário entregue pelo transporte, ou null se recusada. */
    private WebView popUp(boolean gesto) {
        // web.new is needed because WebViewTransport is an inner class of WebView.
        WebView.WebViewTransport transporte = web.new WebViewTransport();
        // The message's obj is the transport; the app puts its temporary WebView into it, and
        // getWebView reads it back.
        Message msg = Message.obtain(new Handler(Looper.getMainLooper()), 1, transporte);
        // The result must match the gesture flag: true when the window is accepted, false when it
        // is refused.
        assertEquals(gesto, chrome().onCreateWindow(web, false, gesto, msg));
        return transporte.getWebView();
    }

    @Test
    public void popUpSemGestoRecusado() {
        iniciar();
        assertNull(popUp(false));
    }

    @Test
    public void popUpComGestoAbreLinkPermitidoNoNavegador() {
        iniciar();
        WebView temporario = popUp(true);
        WebViewClient c = shadowOf(temporario).getWebViewClient();
        // The temporary WebView's client sends an allowed first navigation to the browser and then
        // destroys itself on the main looper, which the idle below runs.
        assertTrue(c.shouldOverrideUrlLoading(temporario, pedido("https://my.telegram.org/auth", true, true)));
        abriuNoNavegador("https://my.telegram.org/auth");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(temporario).wasDestroyCalled());

        WebView outro = popUp(true);
        // A host that is not allowed is still consumed, but nothing is opened.
        assertTrue(shadowOf(outro).getWebViewClient()
                .shouldOverrideUrlLoading(outro, pedido("https://popads.net/p", true, true)));
        nadaAberto();
    }

    @Test
    public void popUpQueNaoNavegaDescartadoEm5s() {
        iniciar();
        WebView temporario = popUp(true);
        // At 4.9 s the unused pop-up is still alive; the next 100 ms reach the 5 s limit and
        // destroy it.
        ShadowLooper.idleMainLooper(4900, TimeUnit.MILLISECONDS);
        assertFalse(shadowOf(temporario).wasDestroyCalled());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertTrue(shadowOf(temporario).wasDestroyCalled());
    }

    /**
     * Mask of the status and navigation bars, which fullscreen hides and exiting restores.
     */
    private static final int BARRAS = WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars();

    private static int barrasVisiveis(View decor) {
        // Reads which types the app asked to keep visible, keeping only the two bar bits.
        return decor.getWindowInsetsController().getRequestedVisibleTypes() & BARRAS;
    }

    @Test
    public void videoEmTelaCheia() {
        iniciar();
        ViewGroup decor = (ViewGroup) app.getWindow().getDecorView();
        View video = new View(app);
        // avisos[0] counts hide callbacks for the first video and avisos[1] for the second.
        int[] avisos = new int[2];
        // The custom view goes straight onto the decor view, takes focus and hides both bar types.
        chrome().onShowCustomView(video, () -> avisos[0]++);
        assertSame(decor, video.getParent());
        assertTrue(video.isFocused());
        assertEquals(0, barrasVisiveis(decor));

        // While one video is showing, a second one is rejected at once through its own callback,
        // and the first stays untouched.
        chrome().onShowCustomView(new View(app), () -> avisos[1]++);
        assertEquals(1, avisos[1]);
        assertEquals(0, avisos[0]);

        chrome().onHideCustomView();
        // A second hide with nothing showing does nothing: the first callback still ran exactly
        // once.
        chrome().onHideCustomView();
        assertNull(video.getParent());
        assertEquals(1, avisos[0]);
        assertEquals(BARRAS, barrasVisiveis(decor));
    }

    @Test
    public void voltarSaiDaTelaCheiaPrimeiro() {
        iniciar();
        View video = new View(app);
        chrome().onShowCustomView(video, () -> { });
        // Back while fullscreen only closes the video; the activity does not finish.
        app.getOnBackPressedDispatcher().onBackPressed();
        assertNull(video.getParent());
        assertFalse(app.isFinishing());
    }

    @Test
    public void voltarPerguntaAPagina() {
        iniciar();
        app.getOnBackPressedDispatcher().onBackPressed();
        // With no video, back asks the page by running a script that calls __lorlazaHandleBack,
        // and the answer comes back through the evaluation callback.
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("__lorlazaHandleBack"));
        // The answer "true" means the page handled back, so the activity stays open.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(app.isFinishing());

        app.getOnBackPressedDispatcher().onBackPressed();
        // A "null" answer means the page did not handle it, so the activity finishes.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertTrue(app.isFinishing());
    }
}
