/*
 * Holds the settings bound under the valvafen prefix, in two nested groups: ui with the browser
 * flag, and ollama with base URL, ps endpoint and read timeout. The nested objects are created
 * once and are final, so binding fills them through their setters instead of replacing them. A
 * hand-built instance, as the rule tests use, keeps every value unset.
 */
package com.valvafen.advisor.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "valvafen")
public class ValvaFenProperties {

    private final Ui ui = new Ui();
    private final Ollama ollama = new Ollama();

    public Ui getUi() {
        return ui;
    }

    public Ollama getOllama() {
        return ollama;
    }

    public static class Ui {

        private boolean openBrowser;

        public boolean isOpenBrowser() {
            return openBrowser;
        }

        public void setOpenBrowser(boolean openBrowser) {
            this.openBrowser = openBrowser;
        }
    }

    public static class Ollama {

        private String baseUrl;
        private String psEndpoint;
        /**
         * Stays 0 when nothing is bound, just as baseUrl and psEndpoint stay null and openBrowser
         * stays false.
         */
        private long readTimeoutMs;

        public String getBaseUrl() {
            return baseUrl;
        }

        public void setBaseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
        }

        public String getPsEndpoint() {
            return psEndpoint;
        }

        public void setPsEndpoint(String psEndpoint) {
            this.psEndpoint = psEndpoint;
        }

        public long getReadTimeoutMs() {
            return readTimeoutMs;
        }

        public void setReadTimeoutMs(long readTimeoutMs) {
            this.readTimeoutMs = readTimeoutMs;
        }
    }
}
