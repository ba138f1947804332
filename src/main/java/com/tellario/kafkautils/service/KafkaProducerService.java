/*
 * Contract for sending a value to a named Kafka topic asynchronously.
 */
package com.tellario.kafkautils.service;

import java.util.concurrent.CompletableFuture;

public interface KafkaProducerService<T> {
    CompletableFuture<Void> sendMessage(String topic, T message);
}
