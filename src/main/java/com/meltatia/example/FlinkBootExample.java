package com.meltatia.example;

import com.meltatia.boot.FlinkBootstrap;
import com.meltatia.boot.MockCloud;
import com.meltatia.cfg.ApplicationConfig;
import com.meltatia.cfg.ApplicationProperties;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.flink.api.java.utils.ParameterTool;
import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment;

/**
 * Example: bootstraps a local Flink job whose output is the global job parameters it received,
 * the command-line arguments (such as --k1 1 --k2 3) among them.
 */
public class FlinkBootExample {
	public static void main(String[] args) throws Throwable {
		ApplicationConfig cfg = MockCloud.newMock().build();
		FlinkBootstrap.setCmdLineParams(cfg, ParameterTool.fromArgs(args));

		StreamExecutionEnvironment env = StreamExecutionEnvironment.createLocalEnvironment(1);
		FlinkBootstrap app = new FlinkBootstrap(FlinkBootExample.class, new ApplicationProperties(cfg), env, (boot, e) -> {
			List<String> params = e.getConfig().getGlobalJobParameters().toMap().entrySet().stream()
					.map(p -> p.getKey() + "=" + p.getValue()).sorted().collect(Collectors.toList());
			e.fromCollection(params).print();
		});
		app.run(args);
		app.awaitTermination();
	}
}
