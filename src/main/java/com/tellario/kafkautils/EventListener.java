/*
 * Contract for a component whose listening can be started and stopped.
 */
package com.tellario.kafkautils;

public interface EventListener {
    void startListening();

    void stopListening();
}
