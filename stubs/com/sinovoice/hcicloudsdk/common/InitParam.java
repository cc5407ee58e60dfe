package com.sinovoice.hcicloudsdk.common;

/** Stand-in for the HCI cloud SDK: the init parameters, as "key=value" pairs joined by commas. */
public class InitParam {

	private final StringBuilder config = new StringBuilder();

	public void addParam(String key, String value) {
		if (config.length() > 0) {
			config.append(',');
		}
		config.append(key).append('=').append(value);
	}

	public String getStringConfig() {
		return config.toString();
	}
}
