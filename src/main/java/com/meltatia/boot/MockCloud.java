package com.meltatia.boot;

import com.meltatia.cfg.ApplicationConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A mock cloud application, for tests and local runs: a fresh random app id in the space "mock".
 */
public class MockCloud {
	private final Map<String, Object> properties = new HashMap<>();

	private MockCloud() {
		properties.put("cloud.application.app-id", UUID.randomUUID().toString());
		properties.put("cloud.application.space_name", "mock");
	}
	public static MockCloud newMock() {
		return new MockCloud();
	}
	public ApplicationConfig build() {
		return new ApplicationConfig(properties);
	}
}
