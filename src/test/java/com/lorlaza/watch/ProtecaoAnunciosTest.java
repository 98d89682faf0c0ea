/*
 * Checks how ProtecaoAnuncios reads its host list from the lorlaza_bloqueio_anuncios.txt asset and
 * matches hostnames against it. comLista writes a one-entry zip to a temporary folder, loads it as
 * an asset path, and returns a context whose getAssets gives only those assets, so the list being
 * tested is exactly the text passed in.
 */
package com.lorlaza.watch;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ProtecaoAnunciosTest {

    /**
     * Cleared after each test, so reusing the name lista.apk never clashes.
     */
    @Rule public TemporaryFolder pasta = new TemporaryFolder();

    /** Um contexto cujos assets só têm a lista dada (ou nenhuma, se null). */
    private Context comLista(String lista) throws Exception {
        File apk = pasta.newFile("lista.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            // With null the zip holds an unrelated asset, so the list file is missing rather than
            // empty.
            zip.putNextEntry(new ZipEntry(lista == null ? "assets/vazio" : "assets/lorlaza_bloqueio_anuncios.txt"));
            zip.write((lista == null ? "" : lista).getBytes(StandardCharsets.UTF_8));
        }
        AssetManager assets = new AssetManager();
        assets.addAssetPath(apk.getPath());
        // Only getAssets is overridden; every other call goes to the application context.
        return new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };
    }

    @Test
    public void regrasDaLista() throws Exception {
        // The list has a comment line, a blank line and one entry with spaces and capitals, which
        // has to be trimmed and lower-cased to match.
        ProtecaoAnuncios protecao = new ProtecaoAnuncios(comLista("# comentário\n\n  ADS.Example \n"));
        assertTrue(protecao.bloqueado("ads.example"));
        assertTrue(protecao.bloqueado("Cdn.ADS.example"));
        // Subdomains are blocked regardless of case, but notads.example shows that matching works
        // on whole labels, not on a plain string suffix.
        assertFalse(protecao.bloqueado("notads.example"));
        // A parent of a listed host, the comment text, the empty string and null are all left
        // unblocked.
        assertFalse(protecao.bloqueado("example"));
        assertFalse(protecao.bloqueado("# comentário"));
        assertFalse(protecao.bloqueado(""));
        assertFalse(protecao.bloqueado(null));
    }

    @Test
    public void semListaNadaEBloqueado() throws Exception {
        // A missing list file blocks nothing rather than making the constructor fail.
        assertFalse(new ProtecaoAnuncios(comLista(null)).bloqueado("ads.example"));
    }
}
