/*
 * Contract for publishing one event of type T, returning nothing.
 */
package com.tellario.kafkautils;

public interface EventPublisher<T> {
    void publish(T event);
}
