/*
 * Starts the local advisor as a Spring Boot app, unless an instance already answers on port 8080,
 * in which case it only opens the browser at that UI. A listener on startup failure handles the
 * same case when the port is taken during boot. It walks the exception's cause chain for Spring
 * Boot's port-in-use message, opens the browser and exits.
 */
package com.valvafen.advisor;

import com.valvafen.advisor.support.AdvisorAlreadyRunning;
import com.valvafen.advisor.support.DesktopBrowser;

import java.awt.GraphicsEnvironment;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.event.ApplicationFailedEvent;
import org.springframework.context.ApplicationListener;

@SpringBootApplication
public class ValvaFenAdvisorApplication {

    private static final String UI_URL = "http://127.0.0.1:8080/";

    public static void main(String[] args) {
        if (AdvisorAlreadyRunning.isListeningOnDefaultPort()) {
            DesktopBrowser.open(UI_URL);
            return;
        }

        var app = new SpringApplication(ValvaFenAdvisorApplication.class);
        // Spring Boot would force headless; the real display decides instead, for LocalUiLauncher.
        app.setHeadless(GraphicsEnvironment.isHeadless());
        app.addListeners((ApplicationListener<ApplicationFailedEvent>) ValvaFenAdvisorApplication::onStartFailed);
        app.run(args);
    }

    private static void onStartFailed(ApplicationFailedEvent event) {
        // Only the port-in-use case is handled here; any other failure returns, and Spring's
        // normal failure handling goes on.
        if (!isPortAlreadyInUse(event.getException())) {
            return;
        }
        DesktopBrowser.open(UI_URL);
        // Status 0, because reusing the running instance counts as a normal end.
        System.exit(0);
    }

    static boolean isPortAlreadyInUse(Throwable failure) {
        // Wrapped bind errors still match because every cause is checked, down to the innermost.
        for (var current = failure; current != null; current = current.getCause()) {
            var message = current.getMessage();
            if (message != null && message.contains("Port 8080 is already in use")) {
                return true;
            }
        }
        return false;
    }
}
