/*
 * Checks how FlinkBootstrap layers command-line parameters, which checkpoint settings a module
 * applies from ApplicationProperties, and how FlinkClusterClientPlugin gets its job manager. The
 * plugin tests run a FlinkBootstrap over a nested main class with no pipeline, then read the
 * StandaloneClusterClient that Spring autowires into a static field.
 */
package com.meltatia.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltatia.cfg.ApplicationConfig;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.plugins.FlinkClusterClientPlugin;
import com.meltatia.ups.PlainServiceInfo;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.flink.api.common.restartstrategy.RestartStrategies;
import org.apache.flink.api.java.utils.ParameterTool;
import org.apache.flink.client.program.StandaloneClusterClient;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.configuration.JobManagerOptions;
import org.apache.flink.contrib.streaming.state.RocksDBStateBackend;
import org.apache.flink.streaming.api.CheckpointingMode;
import org.apache.flink.streaming.api.environment.CheckpointConfig;
import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;

public class FlinkBootstrapTest {
    /**
     * A FlinkModule that adds no operators; since it is a lambda, enableCheckpointing called on it
     * is the interface's default method.
     */
    private static final FlinkModule NO_PIPELINE = (boot, env) -> {
    };

    @Test
    public void cmdLineParamsOverBaseAndDefaultsOnlyWhereAbsent() {
        Map<String, Object> base = new HashMap<>();
        base.put("app.wait-for-healthchecks.enabled", "false");
        base.put("cloud.application.space_name", "mock");
        ApplicationConfig cfg = new ApplicationConfig(base);

        FlinkBootstrap.setCmdLineParams(cfg, ParameterTool.fromArgs(new String[] { "--cloud.application.space_name", "dev" }));

        // No layer had this key, so the test expects setCmdLineParams to supply Boolean.FALSE for
        // it.
        assertEquals(Boolean.FALSE, cfg.getRawProperty("app.cfg-dynamic-polling.enabled"));
        // The base value "false" stays in place and getBoolean parses it.
        assertFalse(cfg.getBoolean("app.wait-for-healthchecks.enabled"));
        // The command-line "dev" hides the base "mock".
        assertEquals("dev", cfg.getString("cloud.application.space_name"));
    }

    @Test
    public void enableCheckpointingSetsDefaultsAndRocksDbOnlyWithPath() throws Exception {
        StreamExecutionEnvironment env = StreamExecutionEnvironment.createLocalEnvironment();
        // A bare mock config, so every checkpoint property falls back to its default.
        NO_PIPELINE.enableCheckpointing(new ApplicationProperties(MockCloud.newMock().build()), env);

        CheckpointConfig cc = env.getCheckpointConfig();
        // Seconds become milliseconds: the 60 interval gives 60000 and the 600 timeout gives
        // 600000.
        assertEquals(60_000L, cc.getCheckpointInterval());
        assertEquals(600_000L, cc.getCheckpointTimeout());
        assertEquals(1, cc.getMaxConcurrentCheckpoints());
        assertEquals(CheckpointingMode.EXACTLY_ONCE, cc.getCheckpointingMode());
        assertEquals(CheckpointConfig.ExternalizedCheckpointCleanup.RETAIN_ON_CANCELLATION, cc.getExternalizedCheckpointCleanup());
        // Three attempts with 10 seconds between them; the strategies are compared by their
        // descriptions.
        assertEquals(RestartStrategies.fixedDelayRestart(3, 10_000L).getDescription(), env.getRestartStrategy().getDescription());
        // Without flink.state-backend.path no state backend is set.
        assertNull(env.getStateBackend());

        ApplicationConfig cfg = MockCloud.newMock().build();
        // Both values arrive as text on the command line; the interval "30" is parsed to 30 and
        // becomes 30000 ms.
        FlinkBootstrap.setCmdLineParams(cfg, ParameterTool.fromArgs(new String[] {
                "--flink.checkpoint.interval", "30", "--flink.state-backend.path", "file:///tmp/checkpoints" }));
        env = StreamExecutionEnvironment.createLocalEnvironment();
        NO_PIPELINE.enableCheckpointing(new ApplicationProperties(cfg), env);

        assertEquals(30_000L, env.getCheckpointConfig().getCheckpointInterval());
        // A path selects a RocksDB backend with incremental checkpoints.
        assertTrue(((RocksDBStateBackend) env.getStateBackend()).isIncrementalCheckpointsEnabled());
    }

    @Test
    public void clusterClientPluginConnectsToJobManagerService() throws Throwable {
        ApplicationConfig cfg = MockCloud.newMock().build();
        // The job-manager URI supplies both the address and the port to the client's Flink
        // configuration.
        cfg.setCmdLineParams("cloud.services.job-manager.connection.uri", "flink://localhost:16123");
        run(ClusterClientApp.class, cfg);

        Configuration conf = ClusterClientApp.client.getFlinkConfiguration();
        assertEquals("localhost", conf.getString(JobManagerOptions.ADDRESS));
        assertEquals(16123, conf.getInteger(JobManagerOptions.PORT));
    }

    @Test
    public void clusterClientPluginNeedsServiceUnlessGivenOne() throws Throwable {
        ApplicationConfig cfg = MockCloud.newMock().build();
        Throwable err = assertThrows(Exception.class, () -> run(ClusterClientApp.class, cfg));
        // Without that service the run fails, and its root cause names the missing service.
        assertTrue(ExceptionUtils.getRootCause(err).getMessage().contains("job-manager"));

        run(GivenServiceApp.class, cfg);
        // The inherited setClient writes ClusterClientApp.client, so the port here comes from the
        // service info that GivenServiceApp passes in.
        assertEquals(26123, ClusterClientApp.client.getFlinkConfiguration().getInteger(JobManagerOptions.PORT));
    }

    private static void run(Class<?> mainClass, ApplicationConfig cfg) throws Throwable {
        // Each call builds a fresh local environment and runs the bootstrap with the module that
        // adds no operators.
        new FlinkBootstrap(mainClass, new ApplicationProperties(cfg), StreamExecutionEnvironment.createLocalEnvironment(), NO_PIPELINE).run();
    }

    public static class ClusterClientApp {
        /**
         * Static because Spring creates the instance; each run overwrites it.
         */
        static StandaloneClusterClient client;

        @Bean
        public FlinkClusterClientPlugin jobManager() {
            return new FlinkClusterClientPlugin();
        }

        @Autowired
        public void setClient(StandaloneClusterClient client) {
            ClusterClientApp.client = client;
        }
    }

    public static class GivenServiceApp extends ClusterClientApp {
        @Override
        @Bean
        public FlinkClusterClientPlugin jobManager() {
            // Overrides the bean so the plugin is handed a service info directly instead of
            // needing one in the config.
            return new FlinkClusterClientPlugin(new PlainServiceInfo("job-manager", "flink://localhost:26123"));
        }
    }
}
