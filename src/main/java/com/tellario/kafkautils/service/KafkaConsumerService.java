/*
 * Contract for a Kafka consumer that manages value callbacks, its topics and shutdown.
 */
package com.tellario.kafkautils.service;

import java.util.function.Consumer;

public interface KafkaConsumerService<T> {
    void subscribe(Consumer<T> listener);
    void unsubscribe(Consumer<T> listener);
    void destroy() throws Exception;
    void addTopic(String topic);
    void removeTopic(String topic);
}
