/*
 * Base for Kafka consumers that pass each received value to a set of registered callbacks. Each
 * callback runs as its own task on a thread pool that uses virtual threads. Receiving records is
 * left to subclasses through listen, and notifyListeners is the path by which a value reaches the
 * callbacks. Topic changes are not supported and throw, and destroy shuts the pool down.
 */
package com.tellario.kafkautils.service;

import com.tellario.core.exception.NotImplementedException;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.apache.kafka.clients.consumer.ConsumerRecord;

public abstract class AbstractKafkaConsumerService<T> implements KafkaConsumerService<T> {

    /**
     * Copy-on-write set, so the loop in notifyListeners iterates a snapshot and tolerates
     * subscribe or unsubscribe running at the same time; equal listeners are stored once.
     */
    protected final Set<Consumer<T>> listeners = new CopyOnWriteArraySet<>();
    protected final ExecutorService messageProcessingExecutorService;

    public AbstractKafkaConsumerService(int minimumPoolSize, int maximumPoolSize, Set<Consumer<T>> consumers) {
        // A null consumers set throws NullPointerException here.
        listeners.addAll(consumers);
        messageProcessingExecutorService = generateMessageProcessingExecutor(minimumPoolSize, maximumPoolSize);
    }

    @Override
    public void subscribe(Consumer<T> listener) {
        listeners.add(listener);
    }

    @Override
    public void unsubscribe(Consumer<T> listener) {
        listeners.remove(listener);
    }

    @Override
    public void addTopic(String topic) {
        throw new NotImplementedException();
    }

    @Override
    public void removeTopic(String topic) {
        throw new NotImplementedException();
    }

    @Override
    public void destroy() throws Exception {
        // After shutdown, tasks already queued still run, but new execute calls are rejected and
        // the rejection is printed by the outer catch in notifyListeners.
        messageProcessingExecutorService.shutdown();
    }

    public Set<Consumer<T>> getListeners() {
        // Returns the live set, so changes made by callers affect later notifications.
        return listeners;
    }

    protected void notifyListeners(T record) {
        try {
            for (Consumer<T> listener : listeners) {
                // One task per listener, so a slow listener does not hold up the others, and the
                // order in which listeners run is not fixed.
                messageProcessingExecutorService.execute(() -> {
                    try {
                        listener.accept(record);
                    } catch (Exception e) {
                        // Catching here prints a listener's failure without affecting other
                        // listeners' tasks.
                        e.printStackTrace();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected abstract void listen(ConsumerRecord<String, T> record);

    private ExecutorService generateMessageProcessingExecutor(int corePoolSize, int maximumPoolSize) {
        // With an unbounded queue, extra tasks wait once corePoolSize threads are busy rather than
        // adding threads up to maximumPoolSize; threads above core end after 10 seconds idle.
        return new ThreadPoolExecutor(
                corePoolSize,
                maximumPoolSize,
                10000L,
                TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(),
                Thread.ofVirtual().factory());
    }


}
