/*
 * Prints a voucher image on a bonded Bluetooth printer through the POS SDK. printBase picks the
 * one bonded device with the printer name and opens it when it is not already connected. It then
 * downloads the voucher image by id over HTTPS, raster-prints it and feeds paper, returning the
 * printer address or a negative code. The address field is shared with mReceiver, which can also
 * set it on a pairing request, and pos_blue is static, so every instance reuses one SDK wrapper.
 */
package com.yf;

import POSAPI.POSBluetoothAPI;
import POSAPI.POSInterfaceAPI;

import POSSDK.POSSDK_2;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.Toast;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class BluePrintUtil {

    public static final  int ERR_PROCESSING = 1001;
    public static final  int ERR_PARAM = 1002;
    /**
     * Built once around the first caller's interface_blue and then reused, even by other
     * instances.
     */
    public static POSSDK_2 pos_blue = null;
    private static final int PRINT_MODE_STANDARD = 0;
    public static final int POS_SUCCESS = 1000;
    private POSBluetoothAPI mBluetoothManager = null;
    private POSInterfaceAPI interface_blue = null;

    byte[] btemps = new byte[8];
    public static int printMode = PRINT_MODE_STANDARD;
    /**
     * Never cleared, so an address found by an earlier call or by mReceiver still counts in later
     * checks.
     */
    private String address = null;

    // 蓝牙连接
    public final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // Only pairing requests change anything, and only for a device whose name equals the
            // printer name. Found and discovery-finished broadcasts are ignored.
            String s = intent.getAction();
            if( "android.bluetooth.device.action.FOUND".equals(s) ) {

            } else if( "android.bluetooth.device.action.PAIRING_REQUEST".equals(s) ) {
                BluetoothDevice bdd = (BluetoothDevice)intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                if( bdd.getName().equals("BTP-P33") ) {
                    address = bdd.getAddress();
                }
            } else if( "android.bluetooth.adapter.action.DISCOVERY_FINISHED".equals(s) ) {

            }
        }
    };

    // 打印凭证，成功返回打印机地址，失败返回错误码
    public String printBase(String modestr, Context context) {
        // Both fields come from the same getInstance call, made lazily on the first print.
        if (mBluetoothManager == null) {
            mBluetoothManager = POSBluetoothAPI.getInstance(context);
            interface_blue = POSBluetoothAPI.getInstance(context);
        }
        // 遍历设备
        Set<BluetoothDevice> bondDevices = mBluetoothManager.getBondedDevices();
        // Counts bonded devices that have the printer name. With two of them, address keeps
        // whichever the iterator returned last and the method returns "-4".
        int count=0;
        if (bondDevices.size() > 0) {
            for( Iterator<BluetoothDevice> it = bondDevices.iterator(); it.hasNext(); ) {
                BluetoothDevice bluetoothDevice = it.next();
                if( "BTP-P33".equals(bluetoothDevice.getName()) ) {
                    address = bluetoothDevice.getAddress();
                    count++;
                }
            }
        }
        // 设备判断
        if (StringUtils.isEmpty(address)) {
            Toast.makeText(context, "未连接蓝牙打印设备。", Toast.LENGTH_LONG).show();
            return "-1";
        } else if (count > 1) {
            Toast.makeText(context, "您当前蓝牙已匹配多台打印机，请全部取消匹配，并重新只匹配一台打印机。", Toast.LENGTH_LONG).show();
            return "-4";
        }

        // 打印
        try {
            // 连接设备（203 为已连接状态）
            int status = POS_SUCCESS;
            if (mBluetoothManager.getConnectState() != 203) {
                status = interface_blue.OpenDevice(address);
            }
            if (pos_blue == null) {
                pos_blue = new POSSDK_2(interface_blue);
            }

            // pos_blue is created before this check, so it exists even when opening failed.
            if (status != POS_SUCCESS) {
                Toast.makeText(context, "连接打印设备失败。", Toast.LENGTH_LONG).show();
                return "-3";
            }
            // The connection state is read again after OpenDevice, and anything other than
            // connected gives "-2".
            if( mBluetoothManager.getConnectState() == 203 ) {

                    // URL访问
                    URL url = new URL("https://portal.example/servlet/downAppPzServlet?id="+modestr);
                    URLConnection uc = url.openConnection();
                    // A connect or read timeout of 5000 ms throws, and the catch turns that into
                    // "0".
                    uc.setConnectTimeout(5000);
                    uc.setReadTimeout(5000);
                    uc.setDoInput(true);
                    uc.connect();
                    // 输出流打印
                    InputStream iputstream = uc.getInputStream();
                    Bitmap image = BitmapFactory.decodeStream(iputstream);
                    pos_blue.imageStandardModeRasterPrint(image, 600);
                    iputstream.close();

                    // 打印尾部
                    pos_blue.systemFeedLine(3);
                    if( mBluetoothManager.getConnectState() != 203 ) {
                        interface_blue.CloseDevice();
                    }
                    // 打印成功
                    return address;
            } else {
                Toast.makeText(context, "蓝牙未连接到打印设备。", Toast.LENGTH_LONG).show();
                return "-2";
            }
        } catch (Exception ex) {
            // Any exception from the download, the decoding or the SDK is logged and reported as
            // "0".
            Log.e(BluePrintUtil.class.getSimpleName(), "打印异常", ex);
            return "0";
        }
    }

}
