/*
 * Defines the contract for code that builds a Flink job on the environment; FlinkBootstrap calls
 * configure during start. The default enableCheckpointing applies checkpoint and restart settings
 * read from the application properties. All durations there are given in seconds and converted to
 * milliseconds. A RocksDB state backend is installed only when a state path is set.
 */
package com.meltatia.boot;

import com.meltatia.cfg.ApplicationProperties;

import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.flink.api.common.restartstrategy.RestartStrategies;
import org.apache.flink.contrib.streaming.state.RocksDBStateBackend;
import org.apache.flink.runtime.state.StateBackend;
import org.apache.flink.streaming.api.CheckpointingMode;
import org.apache.flink.streaming.api.environment.CheckpointConfig;
import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment;

/**
 * The module that can be used for {@link Bootstrap} class.
 */
public interface FlinkModule {

	public abstract void configure(final Bootstrap bootstrap, StreamExecutionEnvironment env) throws Exception;

	public default void enableCheckpointing(final ApplicationProperties props, StreamExecutionEnvironment env) throws Exception {


		int intervalSec = props.FLINK_CHECKPOINT_INTERVAL.get();
		int timeoutSec = props.FLINK_CHECKPOINT_TIMEOUT.get();
		int maxConcurrent = props.FLINK_CHECKPOINT_MAX_CONCURRENT.get();
		int maxRestarts = props.FLINK_CHECKPOINT_MAX_RESTART_ATTEMPTS.get();
		int delayBetweenRestarts = props.FLINK_CHECKPOINT_DELAY_BETWEEN_ATTEMPTS.get();
		String statePath = props.FLINK_STATE_BACKEND_PATH.get();

		// Fixed-delay restarts: for example, 3 attempts with a delay of 10 seconds retries up to 3
		// times, 10000 ms apart.
		RestartStrategies.RestartStrategyConfiguration rsc = RestartStrategies.fixedDelayRestart(maxRestarts, TimeUnit.SECONDS.toMillis(delayBetweenRestarts));

		env.enableCheckpointing(TimeUnit.SECONDS.toMillis(intervalSec));
		env.getCheckpointConfig().setCheckpointingMode(CheckpointingMode.EXACTLY_ONCE);
		// Externalized checkpoints are kept when the job is cancelled, so a later run can restore
		// from them.
		env.getCheckpointConfig().enableExternalizedCheckpoints(CheckpointConfig.ExternalizedCheckpointCleanup.RETAIN_ON_CANCELLATION);
		env.getCheckpointConfig().setCheckpointTimeout(TimeUnit.SECONDS.toMillis(timeoutSec));
		env.getCheckpointConfig().setMaxConcurrentCheckpoints(maxConcurrent);
		env.setRestartStrategy(rsc);
		// A null or empty path leaves the environment's existing state backend in place; true
		// turns on incremental RocksDB checkpoints.
		if (StringUtils.isNotEmpty(statePath)) {
			StateBackend stateBackend = new RocksDBStateBackend(statePath, true);
			env.setStateBackend(stateBackend);
		}
	}
}
