/*
 * Each test drives the mini cluster inherited from FlinkBootTest through its cluster client. One
 * test bootstraps a job with a FlinkBootstrap and a module lambda; the others subclass
 * BaseFlinkScenarioRunner with their own runJob and use futures as conditions. Results are read
 * from job listings, from a static field written inside the module, or from thrown exceptions.
 */
package com.meltatia.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltatia.cfg.ApplicationConfig;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.ups.PlainServiceInfo;

import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.apache.flink.api.java.utils.ParameterTool;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.runtime.client.JobStatusMessage;
import org.apache.flink.runtime.jobgraph.JobStatus;
import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment;
import org.apache.flink.streaming.api.functions.sink.DiscardingSink;
import org.apache.flink.streaming.api.functions.source.SourceFunction;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Runs FlinkBootTest's end-to-end scenario (its @Disabled is not inherited), and the parts it rests
 * on, against its embedded Kafka broker and Flink mini cluster.
 */
public class FlinkBootScenarioTest extends FlinkBootTest {
    /**
     * Static because the module lambda writes it while the job is built and the test reads it only
     * after awaitTermination.
     */
    private static Configuration globalParameters;

    @Test
    public void bootstrapHandsTypedConfigToModuleAndNamesJob() throws Throwable {
        ApplicationConfig cfg = MockCloud.newMock().build();
        // One default per value type, to check how each reaches the global job parameters; the
        // list is expected there as "a,b".
        cfg.setDefaultProperty("list", Arrays.asList("a", "b"));
        cfg.setDefaultProperty("bool", true);
        cfg.setDefaultProperty("byte", (byte) 1);
        cfg.setDefaultProperty("short", (short) 2);
        cfg.setDefaultProperty("double", 3.5d);
        cfg.setDefaultProperty("float", 4.5f);
        cfg.setDefaultProperty("int", 5);
        cfg.setDefaultProperty("long", 6L);
        // --int 7 must win over the default 5, and k1, which has no default, must still arrive as
        // 8.
        FlinkBootstrap.setCmdLineParams(cfg, ParameterTool.fromArgs(new String[] { "--int", "7", "--k1", "8" }));
        StreamExecutionEnvironment env = StreamExecutionEnvironment.getExecutionEnvironment();

        FlinkBootstrap app = new FlinkBootstrap(FlinkBootScenarioTest.class, new ApplicationProperties(cfg), env, (boot, e) -> {
            globalParameters = (Configuration) e.getConfig().getGlobalJobParameters();
            e.fromElements(1).addSink(new DiscardingSink<>());
        });
        app.run();
        app.awaitTermination();

        assertEquals("a,b", globalParameters.getString("list", null));
        assertTrue(globalParameters.getBoolean("bool", false));
        assertEquals(1, globalParameters.getInteger("byte", 0));
        assertEquals(2, globalParameters.getInteger("short", 0));
        assertEquals(3.5d, globalParameters.getDouble("double", 0));
        assertEquals(4.5f, globalParameters.getFloat("float", 0));
        assertEquals(7, globalParameters.getInteger("int", 0));
        assertEquals(6L, globalParameters.getLong("long", 0));
        assertEquals(8, globalParameters.getInteger("k1", 0));
        // With the mock config the expected name is the random app id, then ":LATEST?", then the
        // space query, e.g. "<id>:LATEST?cloud.application.space_name=mock".
        String jobName = cfg.getString("cloud.application.app-id") + ":LATEST?cloud.application.space_name=mock";
        assertTrue(flink.getClusterClient().listJobs().get().stream().anyMatch(j -> j.getJobName().equals(jobName)));
    }

    @Test
    public void runnerCancelsRunningJobOnceConditionsHold() throws Throwable {
        BaseFlinkScenarioRunner runner = new BaseFlinkScenarioRunner(flink.getClusterClient()) {
            @Override
            protected void runJob() throws Throwable {
                StreamExecutionEnvironment env = StreamExecutionEnvironment.getExecutionEnvironment();
                env.addSource(new EndlessSource()).addSink(new DiscardingSink<>());
                env.execute("endless");
            }
        };
        // The condition completes once the source's run has started, so the job is running when
        // the runner acts on it.
        runner.addCondition(() -> EndlessSource.RUNNING);
        runner.await();
        Collection<JobStatusMessage> jobs = flink.getClusterClient().listJobs().get();
        // The endless source never finishes by itself, so CANCELED shows that the runner stopped
        // it.
        assertTrue(jobs.stream().anyMatch(j -> j.getJobName().equals("endless") && j.getJobState() == JobStatus.CANCELED));
    }

    @Test
    @Timeout(60)
    public void runnerFailsWithConditionOrJobAndSkipsJobWithoutOne() throws Throwable {
        // An array so the anonymous subclass can set the flag from inside runJob.
        boolean[] started = { false };
        BaseFlinkScenarioRunner runner = new BaseFlinkScenarioRunner(flink.getClusterClient()) {
            @Override
            protected void runJob() {
                started[0] = true;
            }
        };
        runner.await();
        // With no conditions added, await returns without calling runJob.
        assertFalse(started[0]);

        CompletableFuture<Void> failed = new CompletableFuture<>();
        failed.completeExceptionally(new IllegalStateException("output not seen"));
        runner.addCondition(() -> failed);
        // A condition already completed exceptionally makes await throw an ExecutionException.
        assertThrows(ExecutionException.class, runner::await);

        BaseFlinkScenarioRunner failing = new BaseFlinkScenarioRunner(flink.getClusterClient()) {
            @Override
            protected void runJob() {
                throw new IllegalStateException("pipeline not built");
            }
        };
        // Met conditions, then one that the failed job never meets.
        failing.addCondition(() -> CompletableFuture.completedFuture(null));
        assertThrows(ExecutionException.class, failing::await);
        // This condition never completes, so await must still end with the job's exception rather
        // than wait; the timeout above bounds the test if it does not.
        failing.addCondition(CompletableFuture::new);
        assertThrows(ExecutionException.class, failing::await);
    }

    @Test
    public void kafkaServiceInfoGivesBrokerHostAndPort() throws Exception {
        PlainServiceInfo info = kafkaServiceInfo();
        // Only the prefix is compared, so the connection string may carry more after the host and
        // port.
        assertTrue(kafkaServer.getBrokerConnectionString().startsWith(info.getHost() + ":" + info.getPort()));
        assertEquals("kafka", info.getScheme());
    }

    public static class EndlessSource implements SourceFunction<Integer> {
        /**
         * Static so the test thread can wait on the same future that the running source completes;
         * it is completed at most once per class load.
         */
        static final CompletableFuture<Void> RUNNING = new CompletableFuture<>();
        /**
         * Volatile because cancel runs on a different thread from the loop in run.
         */
        private volatile boolean running = true;

        @Override
        public void run(SourceContext<Integer> ctx) throws Exception {
            RUNNING.complete(null);
            // Emits nothing; the sleep keeps the job alive until cancel clears the flag.
            while ( running ) {
                Thread.sleep(10);
            }
        }

        @Override
        public void cancel() {
            running = false;
        }
    }
}
