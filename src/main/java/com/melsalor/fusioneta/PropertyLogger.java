/*
 * On every context refresh, logs each property key found in property sources whose name contains
 * ".properties". Keys are deduplicated and sorted, and each value is passed through
 * SensitiveProperties.maskIfSensitive before it is written.
 */
package com.melsalor.fusioneta;

import com.melsalor.fusion.common.SensitiveProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.stereotype.Component;

@Component
public class PropertyLogger {

    private static final Logger LOGGER = LoggerFactory.getLogger(PropertyLogger.class);

    @EventListener
    public void handleContextRefresh(final ContextRefreshedEvent event) {
        final ConfigurableEnvironment env = (ConfigurableEnvironment) event.getApplicationContext().getEnvironment();
        LOGGER.info("====== Environment and configuration ======");
        // distinct() keeps a key that appears in several matching files from being logged more
        // than once.
        env.getPropertySources().stream()
                .filter(ps -> ps instanceof MapPropertySource && ps.getName().contains(".properties"))
                .map(ps -> (MapPropertySource) ps)
                .flatMap(ps -> ps.getSource().keySet().stream())
                .distinct()
                .sorted()
                .forEach(key -> {
                    // The value is resolved against the whole environment, not the file the key
                    // came from, so a higher-precedence source such as a system property decides
                    // what is printed.
                    String value = env.getProperty(key);
                    LOGGER.info("{}={}", key, SensitiveProperties.maskIfSensitive(key, value));
                });
        LOGGER.info("===========================================");
    }

}
