package com.meltatia.ups;

import org.springframework.cloud.service.UriBasedServiceInfo;

/**
 * A user-provided service: an id and a URI.
 */
public class PlainServiceInfo extends UriBasedServiceInfo {
	public PlainServiceInfo(String id, String uri) {
		super(id, uri);
	}
}
