/*
 * Loads a print page in a WebView exposed to JavaScript as printTest and drives a Bluetooth
 * printer through BluetoothManager. onCreate takes the first bonded Bluetooth device as the server
 * address, then starts two threads: one connects to that device as a client, the other listens as
 * a server, accepts a connection and starts receiving. The page's print call checks the connection
 * and, when connected, sets the print model and sends a company line. The same manager object is
 * shared by both threads and the print call.
 */
package com.yf;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import bluetooth.sdk.BluetoothManager;

import cn.jelly.qrcode.util.QRCodeInfo;

import com.yf.ocr.BaseActivity;
import com.yf.util.ConvertNum;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;

@SuppressLint("JavascriptInterface")
public class PrintTest extends BaseActivity {
    /**
     * Static reference to the most recently created instance, set in onCreate.
     */
    public static PrintTest wc;
    private WebView webView_welcome;
    private Handler handler = null;
    BluetoothManager m_BluetoothManager = new BluetoothManager();
    QRCodeInfo QRcode = new QRCodeInfo();
    private ServerThread startServerThread = null;
    private clientThread clientConnectThread = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
        wc = this;
        if (!isTaskRoot()) {
            Intent mainIntent = new Intent();
            String action = mainIntent.getAction();
            if (mainIntent.hasCategory(Intent.CATEGORY_LAUNCHER) && action.equals(Intent.ACTION_MAIN)) {
                finish();
                return;
            }
        }

        setContentView(R.layout.activity_print_test);
        webView_welcome = new WebView(this);
        webView_welcome.getSettings().setJavaScriptEnabled(true);
        webView_welcome.getSettings().setBuiltInZoomControls(true);
        // Password saving is off and a fixed user agent string is sent with every request from
        // this WebView.
        webView_welcome.getSettings().setSavePassword(false);
        webView_welcome.getSettings().setUserAgentString("mac os");
        webView_welcome.getSettings().setDefaultTextEncodingName("utf-8");
        webView_welcome.addJavascriptInterface(this, "printTest");
        BluetoothAdapter adapter =BluetoothAdapter. getDefaultAdapter();
        Set<BluetoothDevice> devices = adapter.getBondedDevices();
        // Having no bonded device only shows a toast; setup continues without a server address
        // being set here.
        if(devices.size()<1){
            Toast.makeText(PrintTest.this, "蓝牙设备未连接！", Toast.LENGTH_SHORT).show();
        }
        // Use the first bonded device as the printer, if any
        for(int i = 0; i < 1 && i < devices.size(); i++){
            // The loop runs at most once, so the first element of a fresh iterator is enough; with
            // several bonded devices, which one is chosen depends on the set's iteration order.
            BluetoothDevice device = devices.iterator().next();
            m_BluetoothManager.setServerAddress(device.getAddress());
            System.out.println(device.getAddress());
        }

        // The client and server threads start together and run independently; neither waits for
        // the other.
        clientConnectThread = new clientThread();
        clientConnectThread.start();
        startServerThread = new ServerThread();
        startServerThread.start();
        webView_welcome.loadUrl("https://app.example/wxreport/app/" + "print.html" + "?_=" + System.currentTimeMillis());
        setContentView(webView_welcome);


    }


    @JavascriptInterface
    public void print() throws Exception {
        Toast.makeText(PrintTest.this,"here",Toast.LENGTH_LONG).show();
        // The connection comes from the client thread's ConnectServer call started in onCreate;
        // until it succeeds, only the toast is shown.
        if (!m_BluetoothManager.IsConnected()) {
            Toast.makeText(PrintTest.this, "请先连接打印机！", Toast.LENGTH_SHORT).show();

        } else {
            String amnt = "1.1";
            String s = "保险费：" + ConvertNum.NumToChinese(Double.valueOf(amnt));

            String  end = "全国统一客户服务电话：0000-0000000";

            end = end + "\n出票网点：示例网点";
            end = end + "\n销售人员：00000000000000";
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//设置日期格式
            end = end + "\n出票时间："+ df.format(new Date());
            end = end + "\n示例公司";
            // The print model is set before PrintData so the line is printed in that mode.
            m_BluetoothManager.SetPrintModel(1, 1);
            m_BluetoothManager.PrintData("    " + "示例公司");
        }
    }


    private class clientThread extends Thread {
        public void run() {
            try {
                m_BluetoothManager.ConnectServer();
            } catch (IOException e) {
                // A failed connection is only logged and is not retried.
                Log.e("connect", "", e);
            }
        }
    }
    private class ServerThread extends Thread {
        public void run() {
            try {
                // Each step runs only after the previous one returns, and an IOException skips the
                // remaining steps.
                m_BluetoothManager.ListenAsServer();
                m_BluetoothManager.Accept();
                m_BluetoothManager.StartReceive();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }



}
