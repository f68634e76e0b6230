/*
 * Starts a Flink streaming job on top of the base bootstrap. On start, it copies each application
 * config key into a Flink Configuration and registers that as the global job parameters. It then
 * hands the environment to the module, which builds the pipeline. awaitTermination then submits
 * the job under a name made from the app id and the space name, so doStart must run before it. The
 * static setCmdLineParams fills in two flag defaults and passes command-line parameters into the
 * config.
 */
package com.meltatia.boot;

import com.meltatia.cfg.ApplicationConfig;
import com.meltatia.cfg.ApplicationProperties;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang3.ClassUtils;
import org.apache.flink.api.common.JobExecutionResult;
import org.apache.flink.api.java.utils.ParameterTool;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FlinkBootstrap extends AbstractBootstrap {
	private final Logger logger = LoggerFactory.getLogger(getClass());
	private final StreamExecutionEnvironment env;
	private final FlinkModule module;

	/**
	 * @param mainClass - bootstrap main class
	 * @param props - application properties
	 */
	public FlinkBootstrap(Class<?> mainClass, ApplicationProperties props, StreamExecutionEnvironment env, FlinkModule module) throws Throwable {
		super(mainClass, props);

		this.env = env;
		this.module = module;
	}
	@Override
	protected void doStart(String... args) throws Throwable {
		super.doStart(args);
		// Runs before the module, so the execution config already carries the global parameters
		// when the module builds the job.
		setGlobalParameters();
		module.configure(this, env);
	}

	public void awaitTermination() throws Throwable {
		String spaceName = cfg().getString("cloud.application.space_name");
		String appName = String.format("%s:%s", props().CLOUD_APP_ID.get(), "LATEST");
		// For app id "orders" and space "dev", the job name is
		// "orders:LATEST?cloud.application.space_name=dev".
		String jobName = String.format("%s?%s=%s", appName, "cloud.application.space_name", spaceName);

		logger.debug("about to execute job '{}'", jobName);
		// Blocks until the job returns, then logs its id and accumulators.
		JobExecutionResult result = env.execute(jobName);
		logger.info("job_id={}, accumulator_results={}", result.getJobID(), result.getAllAccumulatorResults());
	}

	private void setGlobalParameters() throws Exception {
		ApplicationConfig cfg = cfg();
		Configuration c = new Configuration();
		Iterator<String> it = cfg.getKeys();
		while (it.hasNext()) {
			String k = it.next();
			Object v = cfg.getRawProperty(k);

			Class<?> valueType = ClassUtils.primitiveToWrapper(v.getClass());
			// Collection values become one comma-joined string, e.g. [a, b] gives "a,b". The
			// elements must be strings, or the join fails with a ClassCastException.
			if (Collection.class.isAssignableFrom(valueType)) {
				c.setString(k, String.join(",", (Collection<String>) v));
			} else if (valueType.equals(Boolean.class)) {
				c.setBoolean(k, cfg.getBoolean(k));
			} else if (valueType.equals(Byte.class)) {
				// Byte and short values are widened and stored as ints.
				c.setInteger(k, cfg.getByte(k));
			} else if (valueType.equals(Short.class)) {
				c.setInteger(k, cfg.getShort(k));
			} else if (valueType.equals(Double.class)) {
				c.setDouble(k, cfg.getDouble(k));
			} else if (valueType.equals(Float.class)) {
				c.setFloat(k, cfg.getFloat(k));
			} else if (valueType.equals(Integer.class)) {
				c.setInteger(k, cfg.getInteger(k));
			} else if (valueType.equals(Long.class)) {
				c.setLong(k, cfg.getLong(k));
			} else if (v.getClass().equals(String.class)) {
				c.setString(k, cfg.getString(k));
			}
		}
		// Replaces any global job parameters already set on the environment.
		env.getConfig().setGlobalJobParameters(c);
	}

	public static void setCmdLineParams(ApplicationConfig cfg, ParameterTool params) {
		String key = "app.cfg-dynamic-polling.enabled";
		// Each flag gets its default only when the config does not hold the key yet.
		if (!cfg.containsKey(key)) {
			cfg.setDefaultProperty(key, false);
		}
		key = "app.wait-for-healthchecks.enabled";
		if (!cfg.containsKey(key)) {
			cfg.setDefaultProperty(key, true);
		}
		Map<String, String> paramsMap = params.toMap();
		for (Map.Entry<String, String> entry : paramsMap.entrySet()) {
			cfg.setCmdLineParams(entry.getKey(), entry.getValue());
		}
	}
}
