/*
 * One callback per received frame; CardReaderResponseHandler implements it.
 */
package cn.com.ralvivan.sdkdefault.listener;

/** Receives each whole frame that the card server sends. */
public interface DataListener {

	void onResponse(byte[] response);
}
