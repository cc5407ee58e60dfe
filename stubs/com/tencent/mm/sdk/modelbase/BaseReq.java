package com.tencent.mm.sdk.modelbase;

/**
 * Stand-in for the WeChat SDK (sign-in, payment and sharing service, which can't be had here):
 * a request that the app hands to WeChat.
 */
public abstract class BaseReq {

	public String transaction;

	public abstract int getType();
}
