/*
 * Captures faces from the front camera and, depending on the "from" extra, uses the first detected
 * face to log in, to show a matched person's name and code, or to register or update the person
 * held in a face group. onCreate reads the caller's extras and builds the recognition client on a
 * background thread. Each button press starts a capture; onCapture searches the group and keeps a
 * match only at confidence 0.6 or above, and onPostCapture branches on that result and the mode.
 * Network calls run on worker threads that report outcomes as message codes to myHandler, which
 * opens a dialog whose confirm button leaves for a screen chosen by "from".
 */
package com.yf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;

import com.elderia.android.widget.Face;
import com.elderia.android.widget.LensFacing;
import com.elderia.android.widget.ElderiaFaceCameraView;
import com.elderia.arges.client.ArgesAndroidClient;
import com.elderia.arges.client.ArgesClient;
import com.elderia.arges.client.FaceSet;
import com.elderia.arges.client.Person;
import com.elderia.arges.client.RecognitionItem;
import com.yf.ocr.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 录入人脸
 */
public class FaceActivity extends BaseActivity implements ElderiaFaceCameraView.CameraListener {

    private ElderiaFaceCameraView myFaceCameraView;
    /**
     * Stays null until the background thread finishes; a capture before then throws inside
     * searchPerson, which yields null and is treated as no match.
     */
    private ArgesClient argesClient=null;
    private String from;
    private String  x;
    private String  y;

    /**
     * Replaced in onCreate by the caller's extra, which names the group searched and registered
     * into.
     */
    private String myGroup="";
    /**
     * Faces from the latest capture that found any, read later by worker threads when registering
     * or updating.
     */
    private Face[] oneFaces;
    private String Name;
    /**
     * The caller's identity code, used when creating or updating a person and compared with the
     * matched person's code in "index" mode.
     */
    private String Code;
    private RecognitionItem item;
    /**
     * Kept in a field so the worker thread started in onPostCapture can read the matched person.
     */
    private Person p;
    private String address;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        back();
        setContentView(R.layout.activity_face);
        myFaceCameraView=findViewById(R.id.cameraView);
        myFaceCameraView.setCameraListener(this);
        from = getIntent().getStringExtra("from");
        Name=getIntent().getStringExtra("Name");
        Code=getIntent().getStringExtra("Code");
        address=getIntent().getStringExtra("address");
        myGroup=getIntent().getStringExtra("myGroup");


        x=getIntent().getStringExtra("x");
        y=getIntent().getStringExtra("y");

        // Client construction runs off the main thread; if it throws, message code 1 shows the
        // server connection error dialog.
        new Thread(new Runnable() {
            public void run() {
                try {
                    String endpoint ="https://arges.example/face";
                    String appID = "YOUR_APP_ID";
                    String appSecret = "YOUR_APP_SECRET";

                    argesClient = new ArgesAndroidClient(endpoint, appID, appSecret);
                } catch (Exception ex) {
                    Message m = new Message();
                    m.what = 1;
                    myHandler.sendMessage(m);
                }
            }
        }).start();

        Button start=findViewById(R.id.loginButton);
        start.setText("");
        // For "suzhou" or any other value the button keeps the empty label set just above.
        if("login".equals(from)){
            start.setText("点击登录");
        }else if ("index".equals(from)){
            start.setText("点击采集");
        }

        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Captures start only here; each result arrives through onCapture and then
                // onPostCapture.
                myFaceCameraView.startCapture();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Opening in onResume and closing in onPause keeps the camera held only while the screen
        // is visible.
        myFaceCameraView.openCamera(LensFacing.Front);
    }

    @Override
    protected void onPause() {
        super.onPause();
        myFaceCameraView.closeCamera();
    }

    @Override
    public Object onCapture(@NonNull Face[] faces, @NonNull byte[] bytes) {

        RecognitionItem result = null;

        // With no faces, oneFaces keeps its earlier value and null is returned, which
        // onPostCapture treats as no match.
        if (faces.length > 0) {

            try{
            	// Saved before searching so that when no match is found the registration branch
            	// still has this face's image.
            	oneFaces = faces;
            	
                item=searchPerson(faces[0].getImage());

                    // The search already drops items below 0.5, so this is a stricter second bar:
                    // a best match at 0.55 gives null, and in "index" mode that leads to
                    // registering a new person.
                    if(item.getConfidence()>=0.6F){
                        result = item;
                    }

            }catch(Exception ex){

            }
        }

        return result;
    }

    @Override
    public void onPostCapture(Object captureResult) {

        if(captureResult!=null){

            if("login".equals(from)){

                RecognitionItem result = (RecognitionItem)captureResult;
                Person p = result.getPerson();
                // These locals shadow the Name and Code fields, which stay unchanged.
                String Name=p.getName();
                String Code=p.getCode();

                // The matched person's code becomes userName, and x and y are passed on as
                // received from the caller.
                String url = "index.html?&userName="+ Code + "&loginType=2&x="+x+"&y="+y;

                Intent intent = new Intent();
                intent.setClass(this, IndexActivity.class);
                intent.putExtra("url", url);


                intent.putExtra("address1", address);

                startActivity(intent);
                finish();

                myFaceCameraView.stopCapture();
            }else if("suzhou".equals(from)){

                RecognitionItem result = (RecognitionItem)captureResult;
                Person p = result.getPerson();
                String Name=p.getName();
                String Code=p.getCode();

                // Name and code travel in a Bundle under message code 8 so the dialog is built on
                // the handler's thread.
                Message m = new Message();
                Bundle b2 = new Bundle();
                b2.putString("name", Name);
                b2.putString("code1", Code);
                m.setData(b2);
                m.what = 8;
                myHandler.sendMessage(m);


            }else if("index".equals(from)){
                RecognitionItem result = (RecognitionItem)captureResult;
                p = result.getPerson();

                new Thread(new Runnable() {
                    public void run() {
                        // An update is made only when the matched face belongs to the caller's own
                        // code; otherwise code 6 reports a mismatch.
                        if(Code.equals(p.getCode())){
                            if(updatePersion(oneFaces[0].getImage(), p)==true){
                                Message m = new Message();
                                m.what=4;
                                myHandler.sendMessage(m);
                            }else{
                                Message m = new Message();
                                m.what=5;
                                myHandler.sendMessage(m);
                            }
                        }else{
                        		Message m = new Message();
                            m.what=6;
                            myHandler.sendMessage(m);
                        }
                    }
                }).start();

                myFaceCameraView.stopCapture();
            }
        }else if(captureResult==null&&"login".equals(from)){
            myFaceCameraView.stopCapture();
            Message m = new Message();
            m.what=0;
            myHandler.sendMessage(m);
        }else if(captureResult==null&&"suzhou".equals(from)){
            myFaceCameraView.stopCapture();
            Message m = new Message();
            m.what=7;
            myHandler.sendMessage(m);
        }else if(captureResult==null&&"index".equals(from)){
            // When no capture has ever held a face, nothing is sent and capturing is not stopped.
            if(oneFaces!=null&&oneFaces.length>0){
                new Thread(new Runnable() {
                    public void run() {
                        if(addPersion(oneFaces[0].getImage())==true){
                            Message m = new Message();
                            m.what=2;
                            myHandler.sendMessage(m);
                        }else{
                            Message m = new Message();
                            m.what=3;
                            myHandler.sendMessage(m);
                        }
                    }
                }).start();

                myFaceCameraView.stopCapture();
            }
        }
    }

    @Override
    public void onFailedCapture(ElderiaFaceCameraView.Reason reason) {

    }




    /**
     * Detects faces in the image with the "REG" option, takes the first face's id and creates a
     * person with the caller's Name and Code in myGroup; a null image, no detected face or any
     * exception returns false.
     */
    public boolean addPersion(byte[] image){

        if(image==null)
            return false;

        try{

            FaceSet set = argesClient.detectFace(image, "REG");

            if(set.getFaces().isEmpty())
                return false;

            String faceID =set.getFaces().get(0).getId();

            List<String> faceIDlist =new ArrayList<>();
            faceIDlist.add(faceID);

            List< String> option =new ArrayList<>();
            option.add(myGroup);

            // The same face id is passed both singly and as the only entry of the face list, and
            // the group list has just myGroup.
            argesClient.createPerson(Name, Code, faceID, faceIDlist, option);

            return true;

        }catch(Exception ex){


        }

        return false;

    }


    /**
     * Runs the same detection as addPersion, then updates the person with the given id to the
     * caller's Name and Code and the new face; a null image, no face or any exception returns
     * false.
     */
    public boolean updatePersion(byte[] image, Person p){

        if(image==null)
            return false;

        try{

            FaceSet set = argesClient.detectFace(image, "REG");

            if(set.getFaces().isEmpty())
                return false;

            String faceID =set.getFaces().get(0).getId();

            List<String> faceIDlist =new ArrayList<>();
            faceIDlist.add(faceID);

            argesClient.updatePerson(p.getId(), Name, Code, faceID, faceIDlist, false);

            return true;

        }catch(Exception ex){


        }

        return false;

    }

    /**
     * Confirm dismisses and, for "login", opens Login, or for "index" and "suzhou", opens
     * IndexActivity, finishing this screen in each case; cancel only dismisses, leaving this
     * screen open with capture stopped.
     */
    public void dialog(String id ,String alertmess) {
        AlertDialog.Builder builder = new AlertDialog.Builder(FaceActivity.this);
        builder.setMessage(alertmess);
        builder.setTitle("提示");
        builder.setPositiveButton("确认",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if("login".equals(from)){
                            Intent intent = new Intent();
                            intent.setClass(FaceActivity.this, Login.class);
                            startActivity(intent);
                            finish();
                        }else if("index".equals(from)){
                            Intent intent = new Intent();
                            intent.setClass(FaceActivity.this, IndexActivity.class);
                            startActivity(intent);
                            finish();
                        }else if("suzhou".equals(from)){
                            Intent intent = new Intent();
                            intent.setClass(FaceActivity.this, IndexActivity.class);
                            startActivity(intent);
                            finish();
                        }

                    }
                });
        builder.setNegativeButton("取消",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    private final int endCount = 10;
    private int startCount = 0;

    /**
     * Searches myGroup for at most one candidate at a 0.5 threshold and returns the first item, or
     * null for a null image, an empty or null list, or any exception.
     */
    public RecognitionItem searchPerson(byte[] image){

        RecognitionItem result = null;

        if(image==null)
            return result;

        try{

            List<RecognitionItem> list = argesClient.search(myGroup, image, 1, 0.5f, 20);

            if(list==null||list.size()<=0){

            }else{
                result = list.get(0);
            }

        }catch(Exception ex){

        }
        return result;

    }
    /**
     * 处理需要改变ui的任务
     */
    private Handler myHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Codes not listed here are ignored.
            switch (msg.what) {
                case 0:
                    dialog("0" ,"未检测到数据！请登录采集人脸信息");
                    break;
                case 1:
                    dialog("1" ,"服务器连接异常！");
                    break;
                case 2:
                    dialog("2" ,"数据采集成功！");
                    break;
                case 3:
                    dialog("3" ,"数据采集失败！");
                    break;
                case 4:
                    dialog("4" ,"数据采集更新成功！");
                    break;
                case 5:
                    dialog("5" ,"数据采集更新失败！");
                    break;
                case 6:
                    dialog("6" ,"匹配错误！");
                    break;
                case 7:
                    dialog("7" ,"苏州测试人脸匹配失败！");
                    break;  
                    
                case 8:
                    String name =msg.getData().getString("name");
                    String code1 =msg.getData().getString("code1");
                    
                    // Code 8 shows the matched name and identity number; the id argument "7" is
                    // passed to dialog unchanged.
                    dialog("7" ,"姓名："+name+"-------身份证号："+code1);
                    break;  
            }
        }
    };

}
