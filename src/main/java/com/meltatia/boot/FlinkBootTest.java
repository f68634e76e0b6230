/*
 * Checks end to end that a job started through FlinkBootstrap writes integers to a Kafka topic.
 * The runner starts the job on its own thread while a consumer condition reads the topic until
 * enough distinct values have arrived, and then the runner cancels the cluster's jobs.
 * StreamingModule builds the job from the global job parameters, and IntSerializationSchema
 * encodes each integer as four bytes, which the consumer decodes back. The mock cloud config is
 * shut down whatever the outcome.
 */
package com.meltatia.boot;

import com.google.common.primitives.Ints;
import com.meltatia.cfg.ApplicationConfig;
import com.meltatia.cfg.ApplicationProperties;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.flink.api.common.serialization.SerializationSchema;
import org.apache.flink.api.java.utils.ParameterTool;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.streaming.api.datastream.DataStreamSource;
import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment;
import org.apache.flink.streaming.connectors.kafka.FlinkKafkaProducer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.junit.jupiter.api.Disabled;
import org.junit.jupiter.api.Test;

@Disabled
public class FlinkBootTest extends AbstractBaseKafkaTest {

    @Test
    public void works() throws Throwable {
        // A random alphabetic name as long as the class's simple name (13 letters) gives each run
        // a fresh topic.
        final String topic = RandomStringUtils.randomAlphabetic(getClass().getSimpleName().length());
        final StreamExecutionEnvironment env = StreamExecutionEnvironment.getExecutionEnvironment();
        final Map<String, String> params = new HashMap<>();

        params.put("k1", "1");
        params.put("k2", "2");
        // This replaces the value 2 under k2, so params holds two entries and the consumer stops
        // after two distinct values.
        params.put("k2", "3");

        final ParameterTool parameterTool = ParameterTool.fromMap(params); // fake command-line params
        final MockCloud cloud = MockCloud.newMock();
        final ApplicationConfig cfg = cloud.build();

        FlinkBootstrap.setCmdLineParams(cfg, parameterTool);

        try {
            // runJob blocks in awaitTermination until the job ends, which the runner brings about
            // by cancelling it once the condition is met.
            BaseFlinkScenarioRunner runner = new BaseFlinkScenarioRunner(flink.getClusterClient()) {
                @Override
                protected void runJob() throws Throwable {
                    StreamingModule module = new StreamingModule(topic);
                    FlinkBootstrap app = new FlinkBootstrap(FlinkBootTest.class, new ApplicationProperties(cfg), env, module);
                    app.run(new String[] {});
                    app.awaitTermination();
                }
            };
            runner.addCondition(new OutputCondition() {

                @Override
                public CompletableFuture<Void> await() {
                    // Runs on the common pool. An exception from the consumer completes the future
                    // exceptionally, which makes runner.await throw.
                    return CompletableFuture.runAsync(new Runnable() {

                        @SuppressWarnings("unchecked")
                        @Override
                        public void run() {
                            Map<String, Object> properties = new HashMap<>();
                            properties.put("bootstrap.servers", kafkaServer.getBrokerConnectionString());
                            // The earliest reset lets the consumer read records written before it
                            // subscribed, and the random group id keeps offsets committed by other
                            // groups out of play.
                            properties.put("auto.offset.reset", "earliest");
                            properties.put("group.id", "junit" + RandomStringUtils.randomAlphanumeric(4));

                            ByteArrayDeserializer deserializer = new ByteArrayDeserializer();
                            Set<Integer> values = new HashSet<>();

                            try ( KafkaConsumer<byte[], byte[]> consumer = new KafkaConsumer<>(properties, deserializer, deserializer) ) {
                                consumer.subscribe(Collections.singleton(topic));

                                // values is a set, so a repeated integer counts once. With no
                                // overall timeout, this loops until enough distinct values arrive.
                                while ( values.size() < params.size() ) {
                                    ConsumerRecords<byte[], byte[]> consumerRecords = consumer.poll(Duration.ofMillis(100L));
                                    Iterator<ConsumerRecord<byte[], byte[]>> it = consumerRecords.iterator();
                                    while ( it.hasNext() ) {
                                        ConsumerRecord<byte[], byte[]> record = it.next();
                                        byte[] data = record.value();
                                        // Ints.fromByteArray reads the first four bytes
                                        // big-endian, the same layout Ints.toByteArray writes in
                                        // IntSerializationSchema. A shorter value throws
                                        // IllegalArgumentException.
                                        values.add(Ints.fromByteArray(data));
                                    }
                                } // end of while
                            } // end of try
                        }
                    });
                }
            });
            runner.await();
        }
        finally {
            cfg.shutdown();
        }
    }

    public static class StreamingModule implements FlinkModule {
        private final String topic;

        public StreamingModule(String topic) {
            this.topic = Objects.requireNonNull(topic);
        }
        @Override
        public void configure(Bootstrap boot, StreamExecutionEnvironment env) throws Exception {
            // The cast throws ClassCastException unless the global job parameters are a
            // Configuration, and keys missing from it read as 0.
            Configuration cfg = (Configuration) env.getConfig().getGlobalJobParameters();
            int k1 = cfg.getInteger("k1", 0);
            int k2 = cfg.getInteger("k2", 0);
            int k3 = cfg.getInteger("k3", 0);

            // fromElements gives a bounded three-element stream, so the job can finish on its own
            // after writing k1, k2 and k3.
            DataStreamSource<Integer> in = env.fromElements(k1, k2, k3);
            Properties properties = new Properties();
            properties.put("bootstrap.servers", kafkaServer.getBrokerConnectionString());

            in.addSink(new FlinkKafkaProducer<>(topic, new IntSerializationSchema(), properties));
        }
    }
    public static class IntSerializationSchema implements SerializationSchema<Integer> {
        @Override
        public byte[] serialize(Integer element) {
            // A null element throws NullPointerException on unboxing.
            return Ints.toByteArray(element);
        }
    }
}
