/*
 * Prints a fixed sample receipt on a Bluetooth printer through BluetoothManager: it connects,
 * assembles text lines, then sends them in order. SetPrintModel is called before the heading lines
 * and reset to (0, 0) for the body, and four empty lines close the output.
 */
package com.yf;

import bluetooth.sdk.BluetoothManager;

import com.yf.util.ConvertNum;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MSPprint {
	
	public void print() throws IOException{
		BluetoothManager m_BluetoothManager = new BluetoothManager();
		
		// The connection must be made before any print call.
		m_BluetoothManager.ConnectServer();

		String applNo = "保单号：0000000000000000000000";
		String name = "投/被保人姓名：张三";
		String idNo = "证件号：000000199001010000";
		String insurDur = "保险期间：2016-07-15 零时起至2016-07-16 二十四时止";
		String amnt = "1.1";
		// amnt is parsed with Double.valueOf before ConvertNum.NumToChinese, so non-numeric text
		// would throw NumberFormatException.
		amnt = "保险费："+ConvertNum.NumToChinese(Double.valueOf(amnt));
		String convert="保险责任： "+"\n"+" 意外身故/伤残/烧伤   五万元  "+"\n"+" 意外伤害医疗  五千元";
		String special="特别约定：意外医疗免赔额100元，赔付比例80%";
		String line = "-----------------------";
		String rule="本产品条款为示例保险公司《示例交通意外伤害保险（A款）（2013版）》和《示例附加交通意外费用补偿医疗保险》。";
		String equery="请登陆：http://shop.example/ASLSS_QUERY/ 查询和下载电子保单";
		String end="全国统一客户服务电话：00000";
		end+="\n出票网点：示例代理点";
		end+="\n销售人员：00000000000000";
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		end+="\n出票时间："+df.format(new Date());
		end+="\n示例保险公司江苏省分公司";
		// This mode applies only to the first heading; the second heading uses (0, 1).
		m_BluetoothManager.SetPrintModel(1, 1);
		m_BluetoothManager.PrintData("    示例保险");

		m_BluetoothManager.SetPrintModel(0, 1);
		m_BluetoothManager.PrintData("   互联网销售电子保单查询凭证");
		// Body lines all print in mode (0, 0).
		m_BluetoothManager.SetPrintModel(0, 0);
		
		m_BluetoothManager.PrintData(" ");
		m_BluetoothManager.PrintData(applNo);
		m_BluetoothManager.PrintData(name);
		m_BluetoothManager.PrintData(idNo);
		m_BluetoothManager.PrintData(insurDur);
		m_BluetoothManager.PrintData(amnt);
		m_BluetoothManager.PrintData(convert);
		m_BluetoothManager.PrintData(special);
		m_BluetoothManager.PrintData(line);
		m_BluetoothManager.PrintData(rule);
		m_BluetoothManager.PrintData(line);
		m_BluetoothManager.PrintData(equery);
		m_BluetoothManager.PrintData(line);
		m_BluetoothManager.PrintData(end);
		// Four empty lines end the printed output.
		m_BluetoothManager.PrintData("");
		m_BluetoothManager.PrintData("");
		m_BluetoothManager.PrintData("");
		m_BluetoothManager.PrintData("");
	}
}
