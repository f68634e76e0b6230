package com.meltatia.boot;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.flink.client.program.ClusterClient;
import org.apache.flink.runtime.client.JobCancellationException;
import org.apache.flink.runtime.client.JobStatusMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs a job on its own thread, waits until every registered output condition is met, then cancels
 * the cluster's jobs and waits for the job thread to end. A job that fails other than by a
 * cancellation makes await() throw.
 */
public abstract class BaseFlinkScenarioRunner {

    private static final Logger LOGGER = LoggerFactory.getLogger(BaseFlinkScenarioRunner.class);

    /**
     * Insertion order is kept, and a condition equal to one already added is stored once.
     */
    private final Set<OutputCondition> conditions = new LinkedHashSet<>();
    private final ClusterClient<?> clusterClient;

    public BaseFlinkScenarioRunner(ClusterClient<?> clusterClient) {
        this.clusterClient = Objects.requireNonNull(clusterClient);
    }
    public void addCondition(OutputCondition condition) {
        conditions.add(condition);
    }
    public void await() throws Throwable {
        // With no conditions, the job is never started.
        if ( !conditions.isEmpty() ) {
            final CountDownLatch jobEnded = new CountDownLatch(1);
            // Completed with the job's error when it fails other than by a cancellation.
            final CompletableFuture<Void> failure = new CompletableFuture<>();
            // The condition futures are obtained before the job starts, so watching output begins
            // no later than the job.
            List<CompletableFuture<Void>> conditionFutures = new LinkedList<>();
            for ( OutputCondition outputCondition : conditions ) {
                conditionFutures.add(outputCondition.await());
            }
            new Thread( new Runnable() {                
                @Override public void run() {
                    try {
                        // runJob blocks while the job runs; its end, whatever the cause, releases
                        // the latch.
                        runJob();
                        jobEnded.countDown();
                    }
                    catch (Throwable err) {
                        Throwable rootCause = ExceptionUtils.getRootCause(err);
                        if ( rootCause == null )
                            rootCause = err;
                        if ( !(rootCause instanceof JobCancellationException) )
                            failure.completeExceptionally(err);
                        jobEnded.countDown();
                    }
                }
            }).start();
            // No timeout: this waits as long as any condition is still open, and a failed
            // condition or a failed job makes get() throw.
            CompletableFuture.anyOf(failure, CompletableFuture.allOf(conditionFutures.toArray(new CompletableFuture[conditionFutures.size()]))).get();
            LOGGER.info("all {} output conditions are satisfied now ...", conditions.size());
            
            CompletableFuture<Collection<JobStatusMessage>> listJobs = clusterClient.listJobs();
            // Every job still running on the cluster is cancelled, not only the one started here;
            // a finished job cannot be cancelled.
            for ( JobStatusMessage jsm : listJobs.get() ) {
                if ( jsm.getJobState().isGloballyTerminalState() )
                    continue;
                LOGGER.debug("cancelling job '{}'", jsm.getJobId());
                clusterClient.cancel(jsm.getJobId());
            }
            
            // The cancellation ends runJob with a JobCancellationException, which releases this
            // latch.
            jobEnded.await();
            if ( failure.isCompletedExceptionally() )
                failure.get();
        }
    }

    protected abstract void runJob() throws Throwable;
}
