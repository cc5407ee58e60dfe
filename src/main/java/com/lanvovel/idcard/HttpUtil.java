/*
 * Sends a byte array as the body of one HTTPS POST to a fixed host and port and returns the whole
 * response body, or null when a caught I/O or TLS setup exception occurs. It builds its own
 * SSLContext whose only trust manager passes every check to the platform's default trust manager,
 * and a hostname verifier that passes to the connection class's default verifier, so certificate
 * and host checks follow the system defaults. The finally block releases both streams and the
 * connection on every path.
 */
package com.lanvovel.idcard;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class HttpUtil {

	public static byte[] postData(byte[] content){

    	OutputStream os = null;
    	InputStream is = null;
    	HttpsURLConnection conn = null;
		try {
			// 系统默认的证书校验
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory load the system's default trusted certificates,
			// and the first manager it returns is used as the X509 manager.
			tmf.init((KeyStore) null);
			final X509TrustManager platform = (X509TrustManager) tmf.getTrustManagers()[0];
			TrustManager[] tm = { new X509TrustManager() {

				@Override
				public X509Certificate[] getAcceptedIssuers() {
					return platform.getAcceptedIssuers();
				}

				@Override
				public void checkClientTrusted(X509Certificate[] arg0, String arg1) throws CertificateException {
					platform.checkClientTrusted(arg0, arg1);
				}

				@Override
				public void checkServerTrusted(X509Certificate[] arg0, String arg1) throws CertificateException {
					platform.checkServerTrusted(arg0, arg1);
				}
			} };
			
	        // Delegating rather than returning a fixed value keeps the default host-name matching
	        // in force for this connection.
	        HostnameVerifier hv = new HostnameVerifier()    
	        {    
	            public boolean verify(String hostName, SSLSession sslSession)   
	            {    
	                return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostName, sslSession);
	            }    
	        };   

			// 创建SSL上下文
			SSLContext sslcontext = SSLContext.getInstance("TLS");
			// 指定信任秘钥存储对象和随机数
			sslcontext.init(null, tm, null);
			SSLSocketFactory sf = sslcontext.getSocketFactory();
			conn = (HttpsURLConnection) new URL("https://203.0.113.10:21710/").openConnection();

			conn.setSSLSocketFactory(sf);
			conn.setHostnameVerifier(hv);
			
			conn.setRequestMethod("POST");
			// Only connecting is bounded, at 2000 ms; no read timeout is set, so a server that
			// accepts but never answers blocks the read loop.
			conn.setConnectTimeout(2000);
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setRequestProperty("Content-Type", "text/json");
			conn.connect();

			os = conn.getOutputStream();
			// The body is written without a Content-Length; getInputStream then completes the
			// request and waits for the response.
			os.write(content);
			
			is = conn.getInputStream();

            byte[] btBuff = new byte[1024];
            
            ByteArrayOutputStream btOp = new ByteArrayOutputStream();
            
            while(true){
            	
                // For a 1024-byte buffer, read blocks until at least one byte arrives or returns
                // -1 at end of stream, so the loop ends at end of stream.
                int r = is.read(btBuff,0 , 1024);

                if( 0 >= r )
                    break;

                btOp.write(btBuff, 0, r);

            }
			
			// The finally block still runs after this return, closing streams before the caller
			// gets the bytes.
			return btOp.toByteArray();

		}catch(MalformedURLException e){
			
    		e.printStackTrace();
		
		}catch(IOException e){

    		e.printStackTrace();
        	
		}catch(NoSuchAlgorithmException e){

    		e.printStackTrace();
        	
		}catch(KeyManagementException e){

    		e.printStackTrace();
        	
		}catch(KeyStoreException e){

    		e.printStackTrace();
        	
		}finally{
			
			if( os!=null ){
				try {
					// Flushing before close pushes out any buffered request bytes.
					os.flush();
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if( is!=null ){
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if( conn!=null )
				conn.disconnect();
			
		}
	        
		// Reached only after one of the caught exceptions was printed, so callers must treat null
		// as failure.
		return null;
	
	}
	
}
