/*
 * A Spring factory bean that creates a StandaloneClusterClient aimed at the job manager and shuts
 * it down when the bean is destroyed. The address comes from the service info passed to the
 * constructor or, failing that, from the service named "job-manager" once the bootstrap is
 * injected. With the no-arg constructor, setBootstrap must run before createInstance.
 */
package com.meltatia.plugins;

import com.meltatia.boot.Bootstrap;
import com.meltatia.boot.BootstrapAware;
import com.meltatia.ups.PlainServiceInfo;
import com.meltatia.ups.UPSs;

import java.net.InetSocketAddress;

import org.apache.flink.client.ClientUtils;
import org.apache.flink.client.program.StandaloneClusterClient;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.configuration.JobManagerOptions;
import org.springframework.beans.factory.config.AbstractFactoryBean;

public class FlinkClusterClientPlugin extends AbstractFactoryBean<StandaloneClusterClient> implements BootstrapAware {
	private PlainServiceInfo serviceInfo;

	public FlinkClusterClientPlugin() {
	}

	public FlinkClusterClientPlugin(PlainServiceInfo serviceInfo) {
		this.serviceInfo = serviceInfo;
	}
	@Override
	public void setBootstrap(Bootstrap bootstrap) {
		// A service info given to the constructor takes precedence over the lookup.
		if (serviceInfo == null) {
			serviceInfo = (PlainServiceInfo) UPSs.findRequiredServiceInfoByName(bootstrap, "job-manager");
		}
	}
	@Override
	public Class<?> getObjectType() {
		return StandaloneClusterClient.class;
	}
	@Override
	protected StandaloneClusterClient createInstance() throws Exception {
		// Host and port are joined and parsed back, e.g. "jm" and 6123 give "jm:6123".
		InetSocketAddress addr = ClientUtils.parseHostPortAddress(serviceInfo.getHost() + ":" + serviceInfo.getPort());
		Configuration conf = new Configuration();
		conf.setString(JobManagerOptions.ADDRESS, addr.getHostString());
		conf.setInteger(JobManagerOptions.PORT, addr.getPort());
		return new StandaloneClusterClient(conf);
	}
	@Override
	protected void destroyInstance(StandaloneClusterClient instance) throws Exception {
		if (instance != null) {
			instance.shutdown();
		}
	}
}
