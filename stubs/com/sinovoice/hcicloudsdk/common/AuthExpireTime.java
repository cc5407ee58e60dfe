package com.sinovoice.hcicloudsdk.common;

/** Stand-in for the HCI cloud SDK: the licence's expiry time in seconds, filled in by the SDK. */
public class AuthExpireTime {

	private long expireTime;

	public long getExpireTime() {
		return expireTime;
	}
}
