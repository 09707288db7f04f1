/*
 * Opens a URL in the system browser through AWT Desktop and falls back to a log line instead of
 * failing.
 */
package com.valvafen.advisor.support;

import java.awt.AWTError;
import java.awt.Desktop;
import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DesktopBrowser {

    private static final Logger log = LoggerFactory.getLogger(DesktopBrowser.class);

    private DesktopBrowser() {
    }

    /**
     * Opens the URL in the default browser. Never throws: where no desktop browser can be had,
     * it only logs that.
     */
    public static void open(String url) {
        try {
            // Checked first because getDesktop throws on platforms without desktop support.
            if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                log.info("[Browser] No desktop browser available — open {} by hand.", url);
                return;
            }
            Desktop.getDesktop().browse(URI.create(url));
        } catch (Exception | LinkageError | AWTError ex) {
            // Also catches LinkageError and AWTError, because a headless or incomplete AWT setup
            // fails with errors rather than exceptions.
            log.warn("[Browser] Could not open {}: {}", url, ex.toString());
        }
    }
}
