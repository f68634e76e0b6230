/*
 * Reads the service's URI from the config and wraps it with the name as id; a missing URI fails
 * with an IllegalStateException naming the service.
 */
package com.meltatia.ups;

import com.meltatia.boot.Bootstrap;

import org.springframework.cloud.service.ServiceInfo;

/**
 * User-provided services, found in the config under {@code cloud.services.<name>.connection.uri}.
 */
public class UPSs {
	public static ServiceInfo findRequiredServiceInfoByName(Bootstrap bootstrap, String name) {
		String uri = bootstrap.cfg().getString("cloud.services." + name + ".connection.uri");
		if (uri == null) {
			throw new IllegalStateException("no user-provided service named '" + name + "'");
		}
		return new PlainServiceInfo(name, uri);
	}
}
