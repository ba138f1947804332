/*
 * Runs a one-broker, one-partition embedded KRaft Kafka in process, starts a consumer on the
 * events topic, then sends each command-line argument through the producer and waits for them.
 * Producer wraps a KafkaTemplate with String serializers for key and value, and publish goes
 * through publishEvent to the same topic. Consumer registers its listen method on a listener
 * container, and listen passes each record value to the registered payload consumers. Here one
 * consumer prints each payload and counts down a latch sized to the argument count, so main can
 * stop once every argument has arrived.
 */
package com.tellario.kafkautils.example;

import com.tellario.kafkautils.EventListener;
import com.tellario.kafkautils.EventPublisher;
import com.tellario.kafkautils.service.AbstractKafkaConsumerService;
import com.tellario.kafkautils.service.AbstractKafkaProducerService;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.springframework.kafka.core.DefaultKafkaConsumerFactory;
import org.springframework.kafka.core.DefaultKafkaProducerFactory;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.listener.ContainerProperties;
import org.springframework.kafka.listener.KafkaMessageListenerContainer;
import org.springframework.kafka.listener.MessageListener;
import org.springframework.kafka.test.EmbeddedKafkaKraftBroker;

/**
 * Publishes each argument as one event through an embedded broker and prints each payload received.
 */
public class Example {

    public static final String TOPIC = "events";

    public static class Producer extends AbstractKafkaProducerService<String> implements EventPublisher<String> {

        public Producer(String bootstrapServers) {
            super(new KafkaTemplate<>(new DefaultKafkaProducerFactory<>(Map.of("bootstrap.servers", bootstrapServers),
                    new StringSerializer(), new StringSerializer())));
        }

        @Override
        public CompletableFuture<Void> publishEvent(String event) {
            // Only the value is passed, so records go out with no key.
            return sendMessage(TOPIC, event);
        }

        @Override
        public void publish(String event) {
            // The future is dropped, so a caller of publish never sees a failed send.
            publishEvent(event);
        }
    }

    public static class Consumer extends AbstractKafkaConsumerService<String> implements EventListener {

        private final KafkaMessageListenerContainer<String, String> container;

        public Consumer(String bootstrapServers, Set<java.util.function.Consumer<String>> consumers) {
            super(4, 4, consumers);
            ContainerProperties properties = new ContainerProperties(TOPIC);
            // setMessageListener takes an Object, so the cast picks the single-record listener
            // type for the method reference.
            properties.setMessageListener((MessageListener<String, String>) this::listen);
            // The group id enables group subscription, and earliest makes the consumer read
            // records written before it was assigned the partition, since the group has no
            // committed offset yet.
            container = new KafkaMessageListenerContainer<>(new DefaultKafkaConsumerFactory<>(
                    Map.of("bootstrap.servers", bootstrapServers, "group.id", "example", "auto.offset.reset", "earliest"),
                    new StringDeserializer(), new StringDeserializer()), properties);
        }

        @Override
        protected void listen(ConsumerRecord<String, String> record) {
            notifyListeners(record.value());
        }

        @Override
        public void startListening() {
            container.start();
        }

        @Override
        public void stopListening() {
            container.stop();
        }
    }

    public static void main(String[] args) throws Exception {
        // Arguments are one broker and one partition for the topic; afterPropertiesSet starts it
        // and must run before getBrokersAsString.
        EmbeddedKafkaKraftBroker broker = new EmbeddedKafkaKraftBroker(1, 1, TOPIC);
        broker.afterPropertiesSet();
        // One count per argument; with no arguments the wait below returns at once.
        CountDownLatch arrived = new CountDownLatch(args.length);
        Consumer consumer = new Consumer(broker.getBrokersAsString(), Set.of(payload -> {
            System.out.println("received: " + payload);
            arrived.countDown();
        }));
        consumer.startListening();
        Producer producer = new Producer(broker.getBrokersAsString());
        for (String argument : args) {
            producer.publish(argument);
        }
        // The result is not checked, so shutdown follows whether all payloads came or 30 seconds
        // passed.
        arrived.await(30, TimeUnit.SECONDS);
        consumer.stopListening();
        consumer.destroy();
        broker.destroy();
    }
}
