/*
 * Wires RabbitMQ handling. Listener containers decode JSON with the shared ObjectMapper and run
 * each delivery inside a shutdown-aware interceptor that wraps a retry interceptor. Failures that
 * outlast retrying go to RetryExhaustedRecoverer. Only DependencyUnavailableException and
 * ExpiredNotificationException, directly or as a cause, are retried, with a fixed pause between
 * attempts; every other exception goes straight to the recoverer. The RabbitTemplate uses the same
 * converter.
 */
package com.melsalor.fusioneta.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.melsalor.fusioneta.actions.DependencyUnavailableException;
import com.melsalor.fusioneta.actions.ExpiredNotificationException;

import java.util.Map;

import org.aopalliance.aop.Advice;
import org.springframework.amqp.rabbit.config.RetryInterceptorBuilder;
import org.springframework.amqp.rabbit.config.SimpleRabbitListenerContainerFactory;
import org.springframework.amqp.rabbit.connection.ConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.support.converter.Jackson2JsonMessageConverter;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.retry.backoff.FixedBackOffPolicy;
import org.springframework.retry.interceptor.RetryOperationsInterceptor;
import org.springframework.retry.policy.SimpleRetryPolicy;
import org.springframework.retry.support.RetryTemplate;

@Configuration
public class RabbitConfig {

    @Bean
    public SimpleRabbitListenerContainerFactory rabbitListenerContainerFactory(ConnectionFactory connectionFactory,
                                                                               Jackson2JsonMessageConverter jackson2JsonMessageConverter,
                                                                               RetryOperationsInterceptor rabbitRetryInterceptor,
                                                                               ShutdownAwareInterceptor shutdownAwareInterceptor,
                                                                               @Value("${eta.rabbitmq.concurrent-consumers}") int concurrentConsumers,
                                                                               @Value("${eta.rabbitmq.max-concurrent-consumers}") int maxConcurrentConsumers,
                                                                               @Value("${eta.rabbitmq.prefetch-limit}") int prefetchLimit) {
        SimpleRabbitListenerContainerFactory factory = new SimpleRabbitListenerContainerFactory();
        factory.setConnectionFactory(connectionFactory);
        factory.setMessageConverter(jackson2JsonMessageConverter);
        // Containers start with concurrentConsumers and can scale up to maxConcurrentConsumers.
        factory.setConcurrentConsumers(concurrentConsumers);
        factory.setMaxConcurrentConsumers(maxConcurrentConsumers);
        // Caps how many unacknowledged messages each consumer holds at once.
        factory.setPrefetchCount(prefetchLimit);
        // The shutdown-aware interceptor is outermost, so the retry interceptor runs nested inside it.
        factory.setAdviceChain(new Advice[]{shutdownAwareInterceptor, rabbitRetryInterceptor});
        // Listener exceptions reject without requeue by default. The recoverer's
        // ImmediateRequeueAmqpException overrides this and puts the message back.
        factory.setDefaultRequeueRejected(false);
        return factory;
    }

    @Bean
    public RetryOperationsInterceptor rabbitRetryInterceptor(RetryExhaustedRecoverer retryExhaustedRecoverer,
                                                             @Value("${eta.rabbitmq.retry.max-attempts}") int maxAttempts,
                                                             @Value("${eta.rabbitmq.retry.backoff-interval-ms}") long backoffIntervalMs) {
        // One helper acts as both the back-off sleeper and a retry listener, and it is given
        // maxAttempts.
        RetryLoggingSupport retryLogging = new RetryLoggingSupport(maxAttempts);

        FixedBackOffPolicy backOffPolicy = new FixedBackOffPolicy();
        backOffPolicy.setBackOffPeriod(backoffIntervalMs);
        backOffPolicy.setSleeper(retryLogging);

        RetryTemplate retryTemplate = new RetryTemplate();
        // maxAttempts includes the first try: with 3 attempts and a 1000 ms interval, a message
        // runs up to three times with two one-second waits. Causes are traversed, so a wrapped
        // retryable exception still retries, and unlisted exceptions are not retried.
        retryTemplate.setRetryPolicy(new SimpleRetryPolicy(maxAttempts,
                Map.of(DependencyUnavailableException.class, true,
                        ExpiredNotificationException.class, true),
                true, false));
        retryTemplate.setBackOffPolicy(backOffPolicy);
        retryTemplate.registerListener(retryLogging);

        // Stateless retry repeats the call on the same consumer thread, which stays blocked during
        // back-off, rather than redelivering the message.
        return RetryInterceptorBuilder.stateless()
                .retryOperations(retryTemplate)
                .recoverer(retryExhaustedRecoverer)
                .build();
    }

    @Bean
    public Jackson2JsonMessageConverter jackson2JsonMessageConverter(ObjectMapper objectMapper) {
        return new Jackson2JsonMessageConverter(objectMapper);
    }

    @Bean
    public RabbitTemplate rabbitTemplate(ConnectionFactory connectionFactory,
                                         Jackson2JsonMessageConverter converter) {
        RabbitTemplate template = new RabbitTemplate(connectionFactory);
        template.setMessageConverter(converter);
        return template;
    }
}
