/*
 * Makes one connection attempt on its own thread: it creates the owner's SocketClient if needed,
 * connects to serverHost and serverPort, registers the owner's callback and sends the key packet.
 * Any failure sets errorCode through errorHelper and posts 90000001 to the reader handler, where
 * CardMessageHandler spends a retry or reports a network failure.
 */
package cn.com.ralvivan.sdkdefault.mediator.impl;

import android_serialport_api.ByteUtils;
import cn.com.ralvivan.sdkdefault.helper.ReaderProtocol;
import cn.com.ralvivan.sdkdefault.network.socket.SocketClient;

final class ConnectTask extends Thread {

	private CardReaderThread owner;

	ConnectTask(CardReaderThread owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		try {
			if (owner.socket == null)
				owner.socket = new SocketClient();

			if (false == owner.socket.connect(owner.serverHost, owner.serverPort)) {
				DeviceLog.log("SENTER.DEVICE_LOG", "retur false");
				if (owner.errorHelper != null)
					owner.errorCode = owner.errorHelper.parse(ReaderProtocol.blockWriteCommand, ReaderProtocol.blockWriteCommand.length);
				CardReaderThread.handler.sendEmptyMessage(90000001);
				return;
			}
			
			// The listener is registered before the key packet goes out, so the server's reply has
			// a receiver.
			owner.socket.setDataListener(owner.callback);
			byte[] rsaPriK = owner.rsaUtils.genKeyPair();
			// Same eight-byte framing as buildReaderPacket, with the length at bytes 4 to 7.
			owner.keyPacket = new byte[8 + rsaPriK.length];
			owner.keyPacket[0] = 2; 
			owner.keyPacket[1]= 0;
			owner.keyPacket[2] = 0;
			owner.keyPacket[3] = 32;
			byte[] lenBytes = ByteUtils.intToBytes(rsaPriK.length);
			System.arraycopy(lenBytes, 0, owner.keyPacket, 4, lenBytes.length);
			System.arraycopy(rsaPriK, 0, owner.keyPacket, 8, rsaPriK.length);
			
			// send() 返回true表示发送失败
			if (owner.socket.send(owner.keyPacket)) {
				if (owner.errorHelper != null) {
					owner.errorCode = owner.errorHelper.parse(ReaderProtocol.blockWriteCommand, ReaderProtocol.blockWriteCommand.length);
				}
				CardReaderThread.handler.sendEmptyMessage(90000001);
			} else {
					DeviceLog.log(
							"SENTER.DEVICE_LOG",
							"服务器连接成功！" + owner.serverHost + ":"
									+ owner.serverPort);
					
				// During a retry the UI is not told about the connection again.
				if (owner.isRetrying == false) {
					if (owner.uiHandler != null) {
						owner.uiHandler.sendEmptyMessage(10000001);
					}
				}
			}
		} catch (Exception e) {
				DeviceLog.log("SENTER.DEVICE_LOG", "服务器连接失败: "	+ owner.serverHost + ":" + owner.serverPort);
			if (owner.errorHelper != null) {
				owner.errorCode = owner.errorHelper.parse(ReaderProtocol.blockWriteCommand, ReaderProtocol.blockWriteCommand.length);
			}
            // Any exception, including one from genKeyPair, counts as a server failure.
            CardReaderThread.handler.sendEmptyMessage(90000001);
		}
	}

}
