/*
 * Switches on property binding for ValvaFenProperties and supplies one shared JDK HttpClient bean
 * with default settings for the rest of the application.
 */
package com.valvafen.advisor.config;

import java.net.http.HttpClient;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties(ValvaFenProperties.class)
public class AdvisorConfiguration {

    @Bean
    public HttpClient httpClient() {
        return HttpClient.newHttpClient();
    }
}
