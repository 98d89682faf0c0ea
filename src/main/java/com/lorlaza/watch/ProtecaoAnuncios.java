package com.lorlaza.watch;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Bloqueio de anúncio nível WebView.
 *
 * Host na lista de domínios (assets/lorlaza_bloqueio_anuncios.txt), ou
 * subdomínio dele, nunca é buscado; navegações fora do app são vetadas,
 * exceto links externos permitidos abertos por gesto do usuário.
 */
final class ProtecaoAnuncios {
    private static final String TAG = "LorlazaWatch";

    /** Hosts externos que podem ser abertos no navegador do aparelho. */
    static final Set<String> LINKS_EXTERNOS_PERMITIDOS = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList(
                    "www.themoviedb.org",
                    "themoviedb.org",
                    "my.telegram.org",
                    "console.cloud.google.com")));

    private final Set<String> bloqueados = new HashSet<>();

    ProtecaoAnuncios(Context contexto) {
        try (InputStream in = contexto.getAssets().open("lorlaza_bloqueio_anuncios.txt");
             BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String linha;
            while ((linha = r.readLine()) != null) {
                // Entries are lowercased with Locale.ROOT to match hosts lowercased the same way.
                // Blank lines and lines starting with # are skipped.
                String dominio = linha.trim().toLowerCase(Locale.ROOT);
                if (!dominio.isEmpty() && !dominio.startsWith("#")) {
                    bloqueados.add(dominio);
                }
            }
        } catch (IOException erro) {
            // When the list is missing, the set stays empty and nothing is blocked.
            Log.w(TAG, "Lista de bloqueio de anúncios indisponível", erro);
        }
        Log.i(TAG, "Bloqueio de anúncios: " + bloqueados.size() + " domínios");
    }

    /** true se o host é o domínio da lista ou um subdomínio dele. */
    boolean bloqueado(String host) {
        if (host == null || bloqueados.isEmpty()) return false;
        String h = host.toLowerCase(Locale.ROOT);
        // Suffixes are tried by dropping one label at a time. For example, "a.ads.example.com"
        // checks itself, then "ads.example.com", "example.com" and "com".
        while (true) {
            if (bloqueados.contains(h)) return true;
            int primeiroPonto = h.indexOf('.');
            // The loop stops when no dot remains or the dot is last, so an empty suffix is never
            // looked up.
            if (primeiroPonto < 0 || primeiroPonto == h.length() - 1) return false;
            h = h.substring(primeiroPonto + 1);
        }
    }

    static boolean linkExternoPermitido(Uri destino) {
        String scheme = destino.getScheme();
        // This is an exact host match, so "m.themoviedb.org" is not allowed. A null scheme or host
        // gives false.
        return ("https".equals(scheme) || "http".equals(scheme))
                && LINKS_EXTERNOS_PERMITIDOS.contains(destino.getHost());
    }

    /**
     * Abre o link no navegador do aparelho. Falha ao abrir (nenhum app
     * capaz) é só registrada no log.
     */
    static void abrirNoNavegador(Context contexto, Uri destino) {
        try {
            Intent ir = new Intent(Intent.ACTION_VIEW, destino);
            // NEW_TASK is needed because the context may not be an Activity.
            ir.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            contexto.startActivity(ir);
        } catch (RuntimeException erro) {
            Log.w(TAG, "Não foi possível abrir " + destino.getHost(), erro);
        }
    }

    static final class Cliente extends BridgeWebViewClient {

        private final ProtecaoAnuncios protecao;
        private final Bridge bridge;

        Cliente(Bridge bridge, ProtecaoAnuncios protecao) {
            super(bridge);
            this.bridge = bridge;
            this.protecao = protecao;
        }

        /** Requisição para domínio bloqueado recebe resposta vazia. */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            Uri url = request.getUrl();
            if (protecao.bloqueado(url.getHost())) {
                // A blocked request receives an empty body instead of a network error.
                return new WebResourceResponse(
                        "text/plain", "utf-8", new ByteArrayInputStream(new byte[0]));
            }
            // Unblocked requests go through the bridge, which serves the app's own files.
            return super.shouldInterceptRequest(view, request);
        }

        /**
         * Subquadros só navegam por http/https. No quadro principal, só a
         * origem do app segue; link externo permitido com gesto do usuário
         * abre no navegador do aparelho; o resto é vetado.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri destino = request.getUrl();
            String scheme = destino.getScheme() == null ? "" : destino.getScheme();
            // Returning false lets the WebView load these schemes itself. A null scheme becomes ""
            // and is treated like any other non-http scheme.
            if ("data".equals(scheme) || "blob".equals(scheme) || "about".equals(scheme)) {
                // recursos internos: não interceptar
                return false;
            }
            if (!request.isForMainFrame()) {
                if (!"http".equals(scheme) && !"https".equals(scheme)) {
                    // iframe tentando abrir app via scheme (market://, intent://...)
                    Log.i(TAG, "Bloqueado (iframe): " + scheme + "://");
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, request);
            }
            if (mesmoApp(destino)) {
                return super.shouldOverrideUrlLoading(view, request);
            }
            // Both conditions must hold. An allowed link without a user gesture is still vetoed.
            if (request.hasGesture() && linkExternoPermitido(destino)) {
                abrirNoNavegador(view.getContext(), destino);
                return true;
            }
            Log.i(TAG, "Navegação bloqueada: " + destino.getHost());
            return true;
        }

        /** true se a URL tem o mesmo host e scheme do app servido pela ponte. */
        private boolean mesmoApp(Uri destino) {
            try {
                // Any parsing failure, including a null app scheme, makes the URL count as
                // external.
                Uri app = Uri.parse(bridge.getAppUrl());
                return app.getHost() != null && app.getHost().equals(destino.getHost())
                        && app.getScheme().equals(destino.getScheme());
            } catch (RuntimeException erro) {
                return false;
            }
        }

    }
}
