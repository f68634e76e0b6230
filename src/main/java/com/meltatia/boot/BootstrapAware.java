package com.meltatia.boot;

/**
 * A Spring bean that is handed the bootstrap before it is initialised.
 */
public interface BootstrapAware {
	void setBootstrap(Bootstrap bootstrap);
}
