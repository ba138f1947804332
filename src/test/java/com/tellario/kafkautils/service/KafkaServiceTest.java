/*
 * Tests the example producer and consumer against embedded KRaft brokers. One test checks that
 * published events reach subscribed listeners and skip an unsubscribed one, another that a send
 * the broker refuses fails the returned future, and a third that listener exceptions and destroy
 * reach no caller. Each test gets a fresh instance, so the received list and latch start empty.
 */
package com.tellario.kafkautils.service;

import static org.junit.jupiter.api.Assertions.*;

import com.tellario.core.exception.NotImplementedException;
import com.tellario.kafkautils.example.Example;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.springframework.kafka.core.KafkaProducerException;
import org.springframework.kafka.test.EmbeddedKafkaBroker;
import org.springframework.kafka.test.EmbeddedKafkaKraftBroker;
import org.springframework.kafka.test.context.EmbeddedKafka;

@EmbeddedKafka(kraft = true, topics = Example.TOPIC)
class KafkaServiceTest {

    /**
     * Listeners may run on threads other than the test thread, so the list must allow concurrent
     * adds.
     */
    private final List<String> received = new CopyOnWriteArrayList<>();
    /**
     * Four arrivals: two messages times the two subscribed listeners, first and second.
     */
    private final CountDownLatch arrived = new CountDownLatch(4);

    private Consumer<String> listener(String name) {
        return payload -> {
            // The name prefix lets the expected set show which listener got which payload.
            received.add(name + " " + payload);
            arrived.countDown();
        };
    }

    @Test
    void publishedEventsReachEverySubscribedListenerButNoUnsubscribedOne(EmbeddedKafkaBroker broker) throws Exception {
        // The same instance is kept so unsubscribe can match it; a second listener call would make
        // a different lambda.
        Consumer<String> unsubscribed = listener("unsubscribed");
        Example.Consumer consumer = new Example.Consumer(broker.getBrokersAsString(), Set.of(unsubscribed, listener("first")));
        consumer.subscribe(listener("second"));
        consumer.unsubscribe(unsubscribed);
        consumer.startListening();
        Example.Producer producer = new Example.Producer(broker.getBrokersAsString());
        producer.publish("one");
        producer.publish("two");
        assertTrue(arrived.await(30, TimeUnit.SECONDS));
        consumer.stopListening();
        // Arrival order across listeners is not fixed, so the check compares sets.
        assertEquals(Set.of("first one", "first two", "second one", "second two"), Set.copyOf(received));
    }

    @Test
    void sendRefusedByTheBrokerFailsTheFuture() {
        // A limit of 200 bytes makes the broker refuse the 1000-byte payload below.
        EmbeddedKafkaBroker broker = new EmbeddedKafkaKraftBroker(1, 1, Example.TOPIC)
                .brokerProperty("message.max.bytes", "200");
        broker.afterPropertiesSet();
        try {
            Example.Producer producer = new Example.Producer(broker.getBrokersAsString());
            ExecutionException failure = assertThrows(ExecutionException.class,
                    () -> producer.publishEvent("x".repeat(1000)).get(30, TimeUnit.SECONDS));
            // Spring reports the refused send as a KafkaProducerException cause.
            assertInstanceOf(KafkaProducerException.class, failure.getCause());
        } finally {
            broker.destroy();
        }
    }

    @Test
    void failingListenersAndDestroyThrowNothingToTheCaller() throws Exception {
        // The container is never started, so the address is never contacted; the second listener
        // throws on every payload.
        Example.Consumer consumer = new Example.Consumer("localhost:0", Set.of(received::add, payload -> {
            throw new IllegalStateException();
        }));
        consumer.notifyListeners("before destroy");
        consumer.destroy();
        consumer.notifyListeners("after destroy");
        // Waiting for the executor ensures queued work has run before the list is checked.
        assertTrue(consumer.messageProcessingExecutorService.awaitTermination(10, TimeUnit.SECONDS));
        // Only the payload sent before destroy arrived, and the throwing listener did not stop the
        // other one.
        assertEquals(List.of("before destroy"), received);
        assertThrows(NotImplementedException.class, () -> consumer.addTopic("other"));
        assertThrows(NotImplementedException.class, () -> consumer.removeTopic("other"));
    }
}
