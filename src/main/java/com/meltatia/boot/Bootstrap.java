package com.meltatia.boot;

import com.meltatia.cfg.ApplicationConfig;
import com.meltatia.cfg.ApplicationProperties;

/**
 * A started application: its config and typed properties.
 */
public interface Bootstrap {
	ApplicationConfig cfg();

	ApplicationProperties props();
}
