/*
 * Robolectric test of the page host. The activity loads Driver.PAGE at start and serves files only
 * from the app's asset folder under the asset host, with a content security policy that allows
 * scripts from the page's own origin. Other hosts get 403, and missing files or paths that climb
 * out of assets get 404. The back button is passed to the page as a script call.
 */
package com.branono.codex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.WebResourceResponse;

import host.Driver;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PageTest {
    @Test public void startsAndServesOnlyBundledAssets() throws Exception {
        Driver driver = new Driver(event -> { });
        assertEquals(Driver.PAGE, driver.shadow().getLastLoadedUrl());
        WebResourceResponse page = driver.serve(Driver.PAGE);
        assertEquals(200, page.getStatusCode());
        assertTrue(page.getResponseHeaders().get("Content-Security-Policy").contains("script-src 'self'"));
        try (InputStream asset = driver.activity.getAssets().open("index.html")) {
            assertArrayEquals(asset.readAllBytes(), page.getData().readAllBytes());
        }
        assertEquals("application/javascript", driver.serve("https://appassets.androidplatform.net/assets/app.js").getMimeType());
        assertEquals(403, driver.serve("https://api.service.example/assets/index.html").getStatusCode());
        assertEquals(404, driver.serve("https://appassets.androidplatform.net/assets/missing.js").getStatusCode());
        assertEquals(404, driver.serve("https://appassets.androidplatform.net/assets/../AndroidManifest.xml").getStatusCode());
        driver.back();
        assertEquals("window.mobileBack()", driver.events.get(driver.events.size() - 1).script);
    }
}
