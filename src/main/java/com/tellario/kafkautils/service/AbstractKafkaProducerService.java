/*
 * Base for Kafka producers that send through a Spring KafkaTemplate, leaving event-specific
 * publishing to subclasses.
 */
package com.tellario.kafkautils.service;

import java.util.concurrent.CompletableFuture;

import org.springframework.kafka.core.KafkaTemplate;

public abstract class AbstractKafkaProducerService<T> implements KafkaProducerService<T> {

    private final KafkaTemplate<String, T> kafkaTemplate;

    public AbstractKafkaProducerService(KafkaTemplate<String, T> kafkaTemplate) {
        this.kafkaTemplate = kafkaTemplate;
    }

    @Override
    public CompletableFuture<Void> sendMessage(String topic, T message) {
        // Maps the send result to null, so callers only learn whether the send completed or failed
        // exceptionally.
        return kafkaTemplate.send(topic, message)
                .thenApply(result -> null);
    }

    public abstract CompletableFuture<Void> publishEvent(T event);
}
