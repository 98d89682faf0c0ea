package com.lorlaza.watch;

import android.app.UiModeManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

public class MainActivity extends BridgeActivity {
    private static final String TAG = "LorlazaWatch";

    /** Construídos no onCreate (Bridge só existe após super.onCreate). */
    private ProtecaoAnuncios protecao;
    private FullscreenChromeClient chromeClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Everything below needs the bridge, which exists only once super.onCreate has returned.
        super.onCreate(savedInstanceState);
        // O app desenha por trás das barras do sistema.
        EdgeToEdge.enable(this);

        WebView wv = bridge != null ? bridge.getWebView() : null;

        // Na TV: viewport largo e página ajustada à tela.
        if (wv != null && isTelevision()) {
            WebSettings ws = wv.getSettings();
            ws.setUseWideViewPort(true);
            ws.setLoadWithOverviewMode(true);
        }

        // Permite reprodução de mídia sem gesto do usuário.
        if (wv != null) {
            wv.getSettings().setMediaPlaybackRequiresUserGesture(false);
            instalarPontePlayer(wv);
        }

        // Cliente da ponte (continua atendendo o Capacitor) com bloqueio de
        // anúncio por lista.
        if (wv != null && bridge != null) {
            protecao = new ProtecaoAnuncios(this);
            bridge.setWebViewClient(new ProtecaoAnuncios.Cliente(bridge, protecao));
            // Necessário para que os pop-ups passem pelo onCreateWindow.
            wv.getSettings().setSupportMultipleWindows(true);
        }
        if (wv != null) {
            chromeClient = new FullscreenChromeClient();
            wv.setWebChromeClient(chromeClient);
        }

        // Botão voltar: sai do fullscreen; senão a página decide
        // (window.__lorlazaHandleBack) e, se ela não tratar, o app fecha.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (chromeClient != null && chromeClient.isShowing()) {
                    chromeClient.onHideCustomView();
                    return;
                }
                WebView web = bridge != null ? bridge.getWebView() : null;
                if (web == null) {
                    finish();
                    return;
                }
                web.evaluateJavascript(
                        "(function(){try{return !!(window.__lorlazaHandleBack && window.__lorlazaHandleBack());}catch(e){return false;}})()",
                        value -> {
                            // The callback receives the script result as JSON text. Only a literal
                            // true keeps the app open. false, null, undefined and a thrown error
                            // all close it.
                            if (!"true".equals(value)) finish();
                        });
            }
        });
    }

    /**
     * Instala a ponte do player externo (assets/lorlaza_ponte_player.js) como
     * script de início de documento, em toda origem.
     *
     * Exige DOCUMENT_START_SCRIPT; sem o recurso não instala nada.
     */
    private void instalarPontePlayer(WebView wv) {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            Log.w(TAG, "WebView sem DOCUMENT_START_SCRIPT: ponte do player externo indisponível");
            return;
        }
        try (InputStream in = getAssets().open("lorlaza_ponte_player.js")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int lido; (lido = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, lido);
            }
            String script = out.toString(StandardCharsets.UTF_8.name());
            // The "*" origin rule injects the script into every page and origin the WebView loads,
            // not just the app's own.
            WebViewCompat.addDocumentStartJavaScript(wv, script, Collections.singleton("*"));
        } catch (IOException | RuntimeException erro) {
            Log.w(TAG, "Falha ao instalar a ponte do player externo", erro);
        }
    }

    /**
     * If the service is missing, the device is treated as not a TV.
     */
    private boolean isTelevision() {
        UiModeManager modo = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        return modo != null && modo.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /**
     * WebChromeClient do BRIDGE com o fullscreen do vídeo entregue ao app:
     * as barras do sistema somem e o botão voltar sai do fullscreen.
     */
    private class FullscreenChromeClient extends BridgeWebChromeClient {

        private View customView;
        private CustomViewCallback customViewCallback;

        FullscreenChromeClient() {
            super(bridge);
        }

        boolean isShowing() {
            return customView != null;
        }

        /**
         * Pop-up sem clique do usuário é recusado. Com clique, abre num
         * WebView temporário: a primeira navegação dele vai para o navegador
         * do aparelho se estiver na lista de links externos permitidos, e o
         * WebView temporário é descartado logo depois (ou após um limite de
         * tempo).
         */
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture,
                                      Message resultMsg) {
            if (!isUserGesture) {
                // Pop-up sem clique do usuário: é o site abrindo sozinho.
                Log.i(TAG, "Pop-up bloqueado (sem clique do usuário)");
                return false;
            }
            WebView temporario = new WebView(MainActivity.this);
            Handler handler = new Handler(Looper.getMainLooper());
            // The timeout and the navigation path share one Runnable, so removeCallbacks can
            // cancel the pending 5 s destroy.
            Runnable descartar = temporario::destroy;
            temporario.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest request) {
                    Uri destino = request.getUrl();
                    // Só links da lista de permitidos abrem no navegador do aparelho.
                    if (ProtecaoAnuncios.linkExternoPermitido(destino)) {
                        ProtecaoAnuncios.abrirNoNavegador(MainActivity.this, destino);
                    } else {
                        Log.i(TAG, "Pop-up bloqueado: " + destino.getHost());
                    }
                    handler.removeCallbacks(descartar);
                    // Destruction is posted instead of run here, so the WebView is never destroyed
                    // inside its own callback.
                    handler.post(descartar);
                    // The temporary WebView never loads the page itself. At most it hands the URL
                    // to the browser.
                    return true;
                }
            });
            // Descarta o WebView temporário após 5 s se ele não navegar.
            handler.postDelayed(descartar, 5000);
            // Returning true obliges us to hand over a WebView through the transport and send the
            // message. Otherwise the new window is never completed.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(temporario);
            resultMsg.sendToTarget();
            return true;
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // If a fullscreen view is already showing, the new one is released at once so the
            // WebView does not wait for it.
            if (customView != null) {
                callback.onCustomViewHidden();
                return;
            }
            customView = view;
            customViewCallback = callback;
            // The view is attached to the decor view, so it covers the whole window, including the
            // area behind the system bars.
            ViewGroup decor = (ViewGroup) getWindow().getDecorView();
            decor.addView(view, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Focus lets remote-control and D-pad keys reach the video view.
            view.setFocusable(true);
            view.requestFocus();
            WindowInsetsControllerCompat barras =
                    WindowCompat.getInsetsController(getWindow(), decor);
            barras.hide(WindowInsetsCompat.Type.systemBars());
            barras.setSystemBarsBehavior(
                    WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }

        @Override
        public void onHideCustomView() {
            // This guard makes repeat calls harmless, whether they come from the back button or
            // from the WebView.
            if (customView == null) return;
            ViewGroup decor = (ViewGroup) getWindow().getDecorView();
            decor.removeView(customView);
            customView = null;
            WindowCompat.getInsetsController(getWindow(), decor)
                    .show(WindowInsetsCompat.Type.systemBars());
            // The callback is cleared after use, so the WebView is told only once per fullscreen
            // session.
            if (customViewCallback != null) {
                customViewCallback.onCustomViewHidden();
                customViewCallback = null;
            }
            WebView wv = bridge != null ? bridge.getWebView() : null;
            // Focus goes back to the page so keys work again after leaving fullscreen.
            if (wv != null) wv.requestFocus();
        }
    }
}
