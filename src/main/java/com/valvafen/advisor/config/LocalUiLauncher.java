/*
 * Opens the user's browser on the UI once the embedded web server has bound its port. It skips
 * this when the UI open-browser property is off or the session is headless. The URL is built from
 * the port the server reports, not from a constant.
 */
package com.valvafen.advisor.config;

import com.valvafen.advisor.support.DesktopBrowser;

import java.awt.GraphicsEnvironment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.web.context.WebServerInitializedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
public class LocalUiLauncher {

    private static final Logger log = LoggerFactory.getLogger(LocalUiLauncher.class);

    private final ValvaFenProperties properties;

    public LocalUiLauncher(ValvaFenProperties properties) {
        this.properties = properties;
    }

    @EventListener
    public void onWebServerReady(WebServerInitializedEvent event) {
        if (!properties.getUi().isOpenBrowser()) {
            return;
        }
        // The headless flag comes from the real display, because the application class copies
        // GraphicsEnvironment.isHeadless() into Spring's setting instead of letting Spring force
        // it on.
        if (GraphicsEnvironment.isHeadless()) {
            log.info("UI is ready, but this session is headless — not opening a browser.");
            return;
        }

        // The bound port is read from the event, so a port changed by configuration is still
        // opened correctly.
        var port = event.getWebServer().getPort();
        String url = "http://127.0.0.1:" + port + "/";
        log.info("Opening ValvaFen Advisor at {}", url);
        DesktopBrowser.open(url);
    }
}
