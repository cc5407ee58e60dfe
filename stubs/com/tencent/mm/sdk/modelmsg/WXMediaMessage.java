package com.tencent.mm.sdk.modelmsg;

/** Stand-in for the WeChat SDK: the message of a share, here a web page. */
public class WXMediaMessage {

	public String title;
	public String description;
	public byte[] thumbData;
	public WXWebpageObject mediaObject;

	public WXMediaMessage(WXWebpageObject mediaObject) {
		this.mediaObject = mediaObject;
	}
}
