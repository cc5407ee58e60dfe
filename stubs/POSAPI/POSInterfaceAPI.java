package POSAPI;

/** Stand-in for the receipt printer SDK: the link to a printer that POSSDK_2 prints through. */
public interface POSInterfaceAPI {

	int OpenDevice(String address);

	int CloseDevice();

	/** Sends bytes to the printer; POS_SUCCESS (1000) once they are sent. */
	int WriteBuffer(byte[] data);
}
