/*
 * Starts the Spring Boot application without an embedded web server, so the process runs only
 * non-web beans such as message listeners and exits once nothing keeps it alive.
 */
package com.melsalor.fusioneta;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class EtaMain {

    private static final Logger LOGGER = LoggerFactory.getLogger(EtaMain.class);

    public static void main(String[] args) {
        LOGGER.info("Eta main java method called!");
        final SpringApplication app = new SpringApplication(EtaMain.class);
        app.setWebApplicationType(WebApplicationType.NONE); // No Web Server needed.
        app.run(args);
    }
}
