/*
 * Starts a single-broker Kafka test environment and a Flink mini cluster once for all tests of a
 * subclass, and stores the broker and its connection settings in the inherited static fields.
 * kafkaServiceInfo turns the broker connection string into a plain service description, so prepare
 * must have run first.
 */
package com.meltatia.boot;

import com.meltatia.ups.PlainServiceInfo;

import java.util.Properties;

import org.apache.flink.metrics.jmx.JMXReporter;
import org.apache.flink.streaming.connectors.kafka.FlinkKafkaProducer;
import org.apache.flink.streaming.connectors.kafka.KafkaTestBase;
import org.apache.flink.streaming.connectors.kafka.KafkaTestEnvironment;
import org.apache.flink.streaming.connectors.kafka.KafkaTestEnvironmentImpl;
import org.junit.jupiter.api.BeforeAll;

public abstract class AbstractBaseKafkaTest extends KafkaTestBase {

    @BeforeAll
    public static void prepare() throws ClassNotFoundException {
        // references the JMXReporter class so that it gets loaded
        JMXReporter.class.toString();

        KafkaTestEnvironmentImpl ktei = new KafkaTestEnvironmentImpl();
        ktei.setProducerSemantic(FlinkKafkaProducer.Semantic.AT_LEAST_ONCE);
        kafkaServer = ktei;

        Properties additionalProps = new Properties();
        // With only one broker, the internal offsets topic cannot reach Kafka's default
        // replication factor, so it is set to 1 here.
        additionalProps.put("offsets.topic.replication.factor", "1");

        KafkaTestEnvironment.Config kcfg = KafkaTestEnvironment.createConfig()
                .setKafkaServersNumber(1)
                .setSecureMode(false)
                .setHideKafkaBehindProxy(false)
                .setKafkaServerProperties(additionalProps);

        kafkaServer.prepare(kcfg);
        standardProps = kafkaServer.getStandardProperties();
        brokerConnectionStrings = kafkaServer.getBrokerConnectionString();
        // The JUnit 4 class rule is ignored by JUnit 5, so the Flink mini cluster is started here;
        // getExecutionEnvironment() then runs jobs on it.
        try {
            flink.before();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static PlainServiceInfo kafkaServiceInfo() throws Exception {
        String brokerConnectionString = kafkaServer.getBrokerConnectionString();
        String[] split = brokerConnectionString.split(":");
        String host = split[0];
        String portAsText = split[1];
        int commaIndex = portAsText.indexOf(',');
        if ( commaIndex > 0 ) {
            portAsText = portAsText.substring(0, commaIndex);
        }
        // A non-numeric port makes parseInt throw NumberFormatException.
        int port = Integer.parseInt(portAsText);
        return new PlainServiceInfo("kafka", String.format("kafka://%s:%s", host, port));
    }
}
