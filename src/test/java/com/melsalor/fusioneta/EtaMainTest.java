/*
 * Checks on the running context that both listeners hold a consumer on their queues. It also
 * checks that PropertyLogger prints the configuration with every secret property masked.
 */
package com.melsalor.fusioneta;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.amqp.core.AmqpAdmin;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.event.ContextRefreshedEvent;

@ExtendWith(OutputCaptureExtension.class)
class EtaMainTest extends EtaApplicationTest {

    @Autowired
    private AmqpAdmin amqpAdmin;
    @Autowired
    private PropertyLogger propertyLogger;
    @Autowired
    private ConfigurableApplicationContext context;

    @Test
    void startsWithBothListenersConsumingAndLogsTheConfigurationWithSecretsMasked(CapturedOutput output) {
        assertThat(amqpAdmin.getQueueInfo(notificationQueue).getConsumerCount()).isPositive();
        assertThat(amqpAdmin.getQueueInfo(auxiliaryQueue).getConsumerCount()).isPositive();

        // Calling the refresh handler again writes the configuration while this test's output is
        // being captured.
        propertyLogger.handleContextRefresh(new ContextRefreshedEvent(context));

        // Masked keys must show asterisks and neither raw secret may appear anywhere. The queue
        // name shows that non-secret values print in full.
        assertThat(output.getOut())
                .contains("eta.rabbitmq.notification-events.queue=" + notificationQueue)
                .contains("eta.api.shared-secret=******", "eta.webhook.hmac.secret-key=******",
                        "spring.datasource.password=******", "spring.rabbitmq.password=******")
                .doesNotContain(SHARED_SECRET, HMAC_KEY);
    }
}
