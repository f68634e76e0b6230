/*
 * Each public field is a Supplier made once at construction that reads the config anew on every
 * get, so values set on the config later are still seen.
 */
package com.meltatia.cfg;

import java.util.function.BiFunction;
import java.util.function.Supplier;

/**
 * Typed application properties over an {@link ApplicationConfig}: each reads its key, or its
 * default when the key is absent. Durations are in seconds.
 */
public class ApplicationProperties {
	private final ApplicationConfig cfg;

	/**
	 * The lambdas read cfg only when called, so it is already assigned even though these
	 * initialisers run before the constructor body.
	 */
	public final Supplier<String> CLOUD_APP_ID = property("cloud.application.app-id", null, ApplicationConfig::getString);
	public final Supplier<Integer> FLINK_CHECKPOINT_INTERVAL = property("flink.checkpoint.interval", 60, ApplicationConfig::getInteger);
	public final Supplier<Integer> FLINK_CHECKPOINT_TIMEOUT = property("flink.checkpoint.timeout", 600, ApplicationConfig::getInteger);
	public final Supplier<Integer> FLINK_CHECKPOINT_MAX_CONCURRENT = property("flink.checkpoint.max-concurrent", 1, ApplicationConfig::getInteger);
	public final Supplier<Integer> FLINK_CHECKPOINT_MAX_RESTART_ATTEMPTS = property("flink.checkpoint.max-restart-attempts", 3, ApplicationConfig::getInteger);
	public final Supplier<Integer> FLINK_CHECKPOINT_DELAY_BETWEEN_ATTEMPTS = property("flink.checkpoint.delay-between-attempts", 10, ApplicationConfig::getInteger);
	public final Supplier<String> FLINK_STATE_BACKEND_PATH = property("flink.state-backend.path", null, ApplicationConfig::getString);

	public ApplicationProperties(ApplicationConfig cfg) {
		this.cfg = cfg;
	}
	public ApplicationConfig cfg() {
		return cfg;
	}
	private <T> Supplier<T> property(String key, T defaultValue, BiFunction<ApplicationConfig, String, T> getter) {
		// The default is used only when no layer has the key; a key present with a null value
		// gives null. For example, flink.checkpoint.interval given as "30" returns 30, and returns
		// 60 when absent.
		return () -> cfg.containsKey(key) ? getter.apply(cfg, key) : defaultValue;
	}
}
