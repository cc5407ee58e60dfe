/*
 * Lets the user edit one server address and port, which are stored with ShareReferenceSaver under
 * two keys. The fields are prefilled from storage, or from built-in defaults when the stored value
 * is blank. Confirming saves the fields, validates them and hands them back to the caller as
 * result code 100 with "address" and "port" extras. Cancel, or a double back press, just finishes.
 */
package com.yf;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.com.ralvivan.helper.ShareReferenceSaver;

import com.yf.ocr.BaseActivity;

@SuppressLint("UseValueOf")
public class ActServerConfig extends BaseActivity
{
	private static final String PORT_KEY1="CN.COM.SENTER.PORT_KEY1";
	private static final String SERVER_KEY1="CN.COM.SENTER.SERVER_KEY1";
	
	EditText server_address_tv1;
	EditText server_port_tv1;
	private String server_address1;
	private int server_port1;
	Button button_login;
	Button button_cancel;
	private long exitTime = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_act_server_config);
		server_address_tv1=(EditText)findViewById(R.id.server_address1);
		server_port_tv1 = (EditText)findViewById(R.id.server_port1);
		button_login=(Button)findViewById(R.id.buttonLogin);
		button_cancel=(Button)findViewById(R.id.buttonCancel);
		

		// A stored value that is empty or only whitespace falls back to the default, and the port
		// is handled the same way below.
		if(ShareReferenceSaver.getData(this, SERVER_KEY1).trim().length()<=0)
			server_address1="senter-online.cn";
		else
			server_address1=ShareReferenceSaver.getData(this, SERVER_KEY1);
		if(ShareReferenceSaver.getData(this, PORT_KEY1).trim().length()<=0)
			server_port1=60002;
		else
		server_port1=Integer.valueOf(ShareReferenceSaver.getData(this, PORT_KEY1));


		
		server_address_tv1.setText(server_address1);
		server_port_tv1.setText(String.valueOf(server_port1));

		
		button_login.setOnClickListener(mylistener);
		button_cancel.setOnClickListener(mylistener);
		

	}
	
	/**
	 * One listener serves both buttons and dispatches on the clicked view's id.
	 */
	View.OnClickListener mylistener=new View.OnClickListener(){

		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.buttonLogin:
				
				
				buttonok();
				break;
			case R.id.buttonCancel:
				finish();
				break;
				
			default:
				break;
			}
			
		}
		
	};
	
	/**
	 * Saving runs first so the checks see the edited text. An empty address or a port of 0, which
	 * includes an empty port field, keeps the screen open with a toast.
	 */
	private void buttonok()
	{
		saveconfig();
		
		Log.e("MAIN", "select: "+server_address1);
		Log.e("MAIN", "select: "+server_port1);
		
		if(server_address1.length()<=0||server_port1==0)
		{
			Toast.makeText(this,"请选择有效的服务器地址!", 1).show();
		}
		else
		{
			Intent intent=new Intent();
			intent.putExtra("address", server_address1);
			intent.putExtra("port", server_port1);
			setResult(100, intent);
			finish();
		}
		
	}
	
	private void saveconfig()
	{
		server_address1=String.valueOf(server_address_tv1.getText());
		
		// An empty port field becomes 0, which buttonok rejects. Both values are written to
		// storage even when they then fail that check.
		if(server_port_tv1.getText().length()<=0)
			server_port1=0;
		else
			server_port1=new Integer(String.valueOf(server_port_tv1.getText()));


		ShareReferenceSaver.saveData(this, SERVER_KEY1, server_address1);
		// Stored as a decimal string so that onCreate can parse it back with Integer.valueOf.
		ShareReferenceSaver.saveData(this, PORT_KEY1, String.format("%d", server_port1));

	}



	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{

		boolean result=false;
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN))
		{
			// A back press after more than 2000 ms shows a hint and records the time. A second
			// press inside that window finishes the activity.
			if ((System.currentTimeMillis() - exitTime) > 2000L)
			{
				Toast.makeText(getApplicationContext(), "请在按一次退出", Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else
			{
				finish();
				
			}
			result = true;
		}
		else
		result= super.onKeyDown(keyCode, event);
		return result;

	}


}
