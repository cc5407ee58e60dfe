/*
 * Runs a face-capture screen that serves three flows picked by the "from" intent extra: "login"
 * and "qiandao" recognize one face against the current group, and "index" registers a face for the
 * person given by the Code and Name extras. onCreate wires the camera view, viewfinder and
 * buttons, and builds the ArgesClient on a worker thread. Each camera frame goes to onCapture, and
 * its result goes to onPostCapture. Login or qiandao results either move on to IndexActivity or
 * return a result to the caller. Index results fill a thumbnail gallery until enough faces are
 * saved, then doInBackground creates, updates or regroups the person off the main thread. All
 * outcomes reach the user through myHandler, whose message codes become dialogs.
 */
package com.yf.face;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.elderia.android.widget.Face;
import com.elderia.android.widget.LensFacing;
import com.elderia.android.widget.ElderiaFaceCameraView;
import com.elderia.arges.client.ArgesAndroidClient;
import com.elderia.arges.client.ArgesClient;
import com.elderia.arges.client.ClientException;
import com.elderia.arges.client.FaceSet;
import com.elderia.arges.client.Person;
import com.elderia.arges.client.RecognitionItem;
import com.elderia.arges.client.ServerException;
import com.elderia.arges.snack.FaceViewFinder;
import com.yf.IndexActivity;
import com.yf.Login;
import com.yf.R;
import com.yf.ocr.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ArgesRegisterActivity extends BaseActivity implements ElderiaFaceCameraView.CameraListener
{
    private static final String TAG = "RegisterActivity";
    /**
     * Number of saved faces that ends a registration run; with 1, the first accepted face starts
     * the server call at once.
     */
    public static final int DefaultRegistrations = 1;
    /**
     * Translucent white viewfinder backgrounds: alpha 0x33 is about 20% opacity (idle), and 0x77
     * is about 47% (a face was locked during registration).
     */
    public static final int NORMAL_VF_COLOR = Color.argb(0x33, 0xFF, 0xFF, 0xFF);
    public static final int LOCKED_VF_COLOR = Color.argb(0x77, 0xFF, 0xFF, 0xFF);

    private int registrations = DefaultRegistrations;
    private LensFacing lensFacing = LensFacing.Front;
    /**
     * Stays false, so onCreate hides the lens switch button and the front lens is always used.
     */
    private boolean switchCameraEnabled = false;

    private FaceViewFinder mViewFinder;
    private ElderiaFaceCameraView mCameraView;
    private ImageButton cameraSwitchButton;
    private Button captureButton;
    private ProgressBar progressBar;
    private HorizontalScrollView galleryPanel;
    private LinearLayout gallery;

    /**
     * Face IDs returned by saveFace in the index flow; they are cleared with the gallery and
     * passed whole to doInBackground.
     */
    private List<String> registerImages = new ArrayList<>();
    private List<ImageView> imageViews = new ArrayList<>();
    /**
     * Must be "login", "qiandao" or "index"; any other value makes the capture button and the
     * capture callbacks do nothing.
     */
    private String from;//跳转来源
    private String personGroup;//组
    private String Code;//卡号
    private String Name;//姓名
    private String address;//出勤地点
    private String x;//经度
    private String y;//纬度
    private ArgesClient argesClient=null;//人脸识别
    private String myGroup="";//当前用户组
    /**
     * Written by onCapture and searchPerson during index captures, and read by doInBackground to
     * choose between updatePerson and appendPersonToGroup for an existing person.
     */
    private String isNotFound="0";//是否找到人员：如果找到 则为0  即更新数据  如果没找到 则为1  即加入当前组
    private Person p;//当前登录person信息
    private int count=0;
    private ArrayList<String> listIds = new ArrayList<>();
    /**
     * Filled by doInBackground from the lookup by card code; null means a new person will be
     * created.
     */
    public String personID=null;//人员ID
    private ElderiaFaceCameraView myFaceCameraView;//人脸识别

    private Face[] oneFaces;//最近一次采集到的人脸


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Called before setContentView, so it must not need this screen's layout views.
        back();
        setContentView(R.layout.arges_snack_activity_register);

        mCameraView = (ElderiaFaceCameraView) findViewById(R.id.registerCameraView);
        mCameraView.setFlashMode(ElderiaFaceCameraView.FlashMode.FLASH_OFF);
        mCameraView.setHighDefinition(true);
        mCameraView.setFastDetectionSize(480);
        // Registers this activity so that onCapture, onPostCapture and onFailedCapture receive the
        // camera's results.
        mCameraView.setCameraListener(this);

        mViewFinder = (FaceViewFinder) findViewById(R.id.registerViewFinder);
        mViewFinder.setBackgroundColor(NORMAL_VF_COLOR);

        ViewTreeObserver vto = mCameraView.getViewTreeObserver();
        // Sizes are only known after layout, so the detecting window is computed here rather than
        // directly in onCreate.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout()
            {
                int cw = mCameraView.getWidth();
                int ch = mCameraView.getHeight();

                // The square side is the smaller of the two sides divided by 1.7. For a 1080x1440
                // view: 1080/1.7 gives 635 and 1440/1.7 gives 847, so max is 635, left is
                // (1080-635)/2 = 222 and top is (1440-635)/2 = 402.
                int max = Math.min((int)(cw / 1.7f), (int)(ch / 1.7f));
                int left = (cw - max) / 2;
                int top = (ch - max) / 2;

                Rect outterBox = new Rect(left, top, left + max, top + max);
                Rect innerBox = new Rect(outterBox);
                // The inner box shrinks by a third of the side on each edge; with max 635 it
                // becomes 433,613 to 646,826.
                innerBox.inset(max / 3, max / 3);

                // The viewfinder reaches a quarter of the side above the outer box to leave room
                // for the forehead; with the numbers above, its top is 402-158 = 244.
                Rect vfBox = new Rect(
                        outterBox.left,
                        outterBox.top - (max / 4),
                        outterBox.right,
                        outterBox.bottom);

                // All three boxes move up by a third of the viewfinder top, which is 244/3 = 81
                // pixels here, so they stay aligned with each other while sitting higher on
                // screen.
                int verticalOffset = -(vfBox.top / 3);
                vfBox.offset(0, verticalOffset);
                outterBox.offset(0, verticalOffset);
                innerBox.offset(0, verticalOffset);
                mCameraView.setDetectingWindow(outterBox, innerBox);
                mViewFinder.setFinderWindow(vfBox);
            }
        });

        cameraSwitchButton = (ImageButton) findViewById(R.id.cameraSwitch);
        cameraSwitchButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view)
            {
                // The camera is closed and the gallery reset before the other lens is opened, so
                // thumbnails from one lens never mix with captures from the other.
                mCameraView.closeCamera();
                resetUI();
                if(mCameraView.getLensFacing() == LensFacing.Back) {
                    mCameraView.openCamera(LensFacing.Front);
                } else {
                    mCameraView.openCamera(LensFacing.Back);
                }
            }
        });
        if(!switchCameraEnabled) {
            cameraSwitchButton.setVisibility(View.GONE);
        }

        progressBar = (ProgressBar) findViewById(R.id.captureProgress);
        // Tints the spinner drawable semi-transparent green. The bar is then switched to
        // determinate mode, so progress counts saved faces out of registrations.
        progressBar.getIndeterminateDrawable().setColorFilter(
                Color.argb(0x80, 0x00, 0xFF, 0x00), PorterDuff.Mode.SRC_IN);
        progressBar.setIndeterminate(false);
        progressBar.setMax(registrations);
        progressBar.setProgress(0);

        galleryPanel = (HorizontalScrollView) findViewById(R.id.galleryPanel);
        gallery = (LinearLayout) findViewById(R.id.gallery);

        captureButton = (Button) findViewById(R.id.captureButton);
        captureButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Login and qiandao only toggle capturing. Registration (index) also needs a group
                // and resets the gallery, the progress and the collected IDs on every new start.
                if ("login".equals(from)|| "qiandao".equals(from)) {
                    if(mCameraView.isCapturing()) {
                        mCameraView.stopCapture();
                        resetCaptureButton(true);
                    } else {

                        mCameraView.startCapture();
                        resetCaptureButton(false);
                    }
                } else if ("index".equals(from)) {
                    // personGroup comes from the myGroup extra through the worker thread below; if
                    // that extra is missing or empty, registration is refused with a toast.
                    if (personGroup==null||personGroup.isEmpty()) {
                        Toast.makeText(ArgesRegisterActivity.this,
                                R.string.group_required, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if(mCameraView.isCapturing()) {
                        if (progressBar.getVisibility() != View.INVISIBLE) {
                            progressBar.setVisibility(View.INVISIBLE);
                        }
                        if (galleryPanel.getVisibility() != View.INVISIBLE) {
                            galleryPanel.setVisibility(View.INVISIBLE);
                        }
                        mCameraView.stopCapture();
                        resetCaptureButton(true);
                    } else {
                        if (progressBar.getVisibility() != View.VISIBLE) {
                            progressBar.setVisibility(View.VISIBLE);
                        }
                        if (galleryPanel.getVisibility() != View.VISIBLE) {
                            galleryPanel.setVisibility(View.VISIBLE);
                        }
                        registerImages.clear();
                        imageViews.clear();
                        gallery.removeAllViews();
                        progressBar.setMax(registrations);
                        progressBar.setProgress(0);
                        mCameraView.startCapture();
                        resetCaptureButton(false);
                    }
                }
            }
        });
        // The extras are read after the listeners are set, which works because the listeners only
        // read these fields when a click or capture arrives.
        from=getIntent().getStringExtra("from");//跳转来源
        Name=getIntent().getStringExtra("Name");//姓名
        Code=getIntent().getStringExtra("Code");//卡号

        address=getIntent().getStringExtra("address");
        myGroup=getIntent().getStringExtra("myGroup");//组班
        x=getIntent().getStringExtra("x");//经度
        y=getIntent().getStringExtra("y");//纬度

        // The client is built on a separate thread. Until it is assigned, argesClient is null:
        // index captures are skipped, and login recognition finds no match. Any exception here
        // posts message 1, the server-connection dialog.
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                try {
                    String AppId="YOUR_APP_ID";
                    String AppSecret="YOUR_APP_SECRET";
                    String groupName=myGroup;
                    // Sets personGroup before the client exists, so the group check in the capture
                    // button does not depend on client creation succeeding.
                    setRecognitionGroup(groupName);
                    argesClient = new ArgesAndroidClient("https://face.example/face2",AppId, AppSecret);
                }  catch (Exception e) {
                    Message message = new Message();
                    message.what = 1;
                    ArgesRegisterActivity.this.myHandler.sendMessage(message);
                }
            }
        }).start();


    }

    /**
     * 设置人员组
     * @param group 组
     */
    public void setRecognitionGroup(String group)
    {
        personGroup = group;
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Resetting before reopening clears thumbnails and progress left from before the pause;
        // onPause closes the camera again, so open and close calls stay paired.
        resetUI();
        mCameraView.openCamera(lensFacing == LensFacing.Front ? LensFacing.Front : LensFacing.Back);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        mCameraView.closeCamera();
    }

    @Override
    public Object onCapture(Face[] faces, byte[] originalImage)
    {
        // Only frames with exactly one face count; zero or several faces give a null result.
        if (faces.length != 1) {
            return null;
        } else {
            // Whatever onCapture returns is what onPostCapture casts, a RecognitionItem for login
            // or qiandao and a ResultWapper for index, so the two methods must keep the same flow
            // split.
            oneFaces=faces;

            //登陆的人脸识别
            if ("login".equals(from)|| "qiandao".equals(from)) {
                RecognitionItem recognitionItem= null;
                try {
                    recognitionItem = searchPerson(faces[0].getImage());
                    // A match needs a confidence of at least 0.6; an item at 0.58 gives null, so
                    // no login. A null item or any exception falls through to the final return
                    // null.
                    if(recognitionItem.getConfidence()>=0.6f){
                        return recognitionItem;
                    }else {
                        return  null;
                    }
                } catch (Exception e) {

                }



            }
            // 后台线程还未建好客户端时不采集
            if ("index".equals(from) && argesClient != null) {
                    try {
                        // Recognition runs first only to set isNotFound: "0" when the face already
                        // matches someone in the group, otherwise "1". It does not stop the face
                        // from being saved.
                        RecognitionItem recognitionItem = searchPerson(faces[0].getImage());
                    if (recognitionItem != null && recognitionItem.getConfidence()>=0.6f) {
                        isNotFound = "0";

                    }else {
                        isNotFound = "1";
                    }

                        // Saves the face with the "REG" tag. Only the first returned face ID is
                        // kept, and an empty face set drops the frame without adding to
                        // registerImages.
                        FaceSet facesFaceSet = argesClient.saveFace(faces[0].getImage(), "REG");
                        if (facesFaceSet.getFaces().isEmpty()) {
                            return null;
                        }
                        String faceID = facesFaceSet.getFaces().get(0).getId();
                        registerImages.add(faceID);

                        ResultWapper resultWapper = new ResultWapper();
                        // The thumbnail is decoded from the same face crop that was sent to the
                        // server, so each gallery image matches its stored ID, which getImageView
                        // keeps as the view's tag.
                        resultWapper.image = BitmapFactory.decodeByteArray(faces[0].getImage(), 0, faces[0].getImage().length);
                        resultWapper.recognitionItem = null;
                        resultWapper.faceID = faceID;
                        return resultWapper;
                    } catch (ClientException e) {
                        Log.e(TAG, "Can't detect face: " + e.getMessage());
                    } catch (ServerException e) {
                        Log.e(TAG, "Failed to detect face: " + e.getMessage());
                    }

            }
            return null;
        }
    }

    @Override
    public void onPostCapture(Object captureResult)
    {
        //index调用
        if("index".equals(from)) {
            if(captureResult != null) {
                // The viewfinder is darkened once a registration face is accepted and restored to
                // the normal color when the run finishes or a capture fails.
                if(mViewFinder.getBackgroundColor() != LOCKED_VF_COLOR) {
                    mViewFinder.setBackgroundColor(LOCKED_VF_COLOR);
                }
                ResultWapper resultWapper = (ResultWapper) captureResult;
                // Adding to imageViews under its own lock keeps the list and the gallery children
                // in the same order.
                synchronized(imageViews) {
                    ImageView imageView = getImageView(resultWapper.image, resultWapper.faceID);
                    imageViews.add(imageView);
                    gallery.addView(imageView);
                    galleryPanel.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
                }

                // Progress is the count of saved IDs; with registrations at 1, the first saved
                // face reaches the limit, stops capture and starts the submission.
                progressBar.setProgress(registerImages.size());
                if(registerImages.size() >= registrations) {
                    mCameraView.stopCapture();
                    mViewFinder.setBackgroundColor(NORMAL_VF_COLOR);
                    resetCaptureButton(true);
                    //执行操作
                    Thread thread=new Thread(new Runnable() {
                        @Override
                        public void run()
                        {
                            // The worker holds myHandler's monitor while doInBackground runs, so
                            // it is serialized with the other blocks that lock myHandler before
                            // posting. Success posts 4 and failure posts 5.
                            synchronized (myHandler) {
                                Object obj=doInBackground(registerImages,Code, Name);
                                if (obj!=null) {
                                    //数据更新成功！
                                    Message message = new Message();
                                    message.what = 4;
                                    ArgesRegisterActivity.this.myHandler.sendMessage(message);
                                } else {
                                    //数据更新失败！
                                    Message message = new Message();
                                    message.what = 5;
                                    ArgesRegisterActivity.this.myHandler.sendMessage(message);
                                }
                            }
                        }
                    });
                    thread.start();

                }
            }
        }
        if ("login".equals(from)|| "qiandao".equals(from)) {
            if(captureResult != null) {
                // A missing stored username becomes "-1", so an account with no saved name never
                // matches a recognized person's code, and the login is refused with message 9.
                SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);
                String username = sp.getString("username","");
                RecognitionItem recognitionItem=(RecognitionItem) captureResult;
                if (StringUtils.isEmpty(username)){
                    username = "-1";
                }

                Person person1=recognitionItem.getPerson();
                person1.getName();
                String code=person1.getCode();
                if ("login".equals(from)) {
                    // A face that matches a different person than the last saved login stops
                    // capture and asks for a password login.
                    if (!username.equals(code)) {
                        resetCaptureButton(true);
                        mCameraView.stopCapture();
                        //队列开关
                        synchronized (myHandler) {
                            Message message = new Message();
                            message.what = 9;
                            this.myHandler.sendMessage(message);
                        }
                    } else {
                        resetCaptureButton(true);
                        String userName = code;
                        String loginType = "2";
                        // With code "A1", x "120.1" and y "31.2" this builds
                        // "index.html?&userName=A1&loginType=2&x=120.1&y=31.2". loginType 2 marks
                        // a face login.
                        String url = "index.html?" + "&userName=" + userName + "&loginType=" + loginType+ "&x=" + x + "&y=" + y;
                        Intent intent = new Intent();
                        intent.setClass(ArgesRegisterActivity.this, IndexActivity.class);
                        intent.putExtra("url", url);
                        intent.putExtra("address1", address);
                        startActivity(intent);
                        finish();
                        mCameraView.stopCapture();
                    }

                }else if ("qiandao".equals(from)) {
                    // Qiandao hands the recognized code back to the calling activity as "userCode"
                    // with RESULT_OK instead of opening a new screen.
                    String userName = code;
                    Intent intent = new Intent();
                    intent.putExtra("userCode", userName);
                    setResult(RESULT_OK, intent);
                    finish();
                }

            }else {
                // A null result in these flows ends the attempt: capture stops, and login shows
                // message 0 while qiandao shows message 10.
                resetCaptureButton(true);
                mCameraView.stopCapture();
                synchronized (this.myHandler) {
                    if ("login".equals(from)) {
                        Message message = new Message();
                        message.what = 0;
                        this.myHandler.sendMessage(message);
                    }else if ("qiandao".equals(from)) {
                        Message message = new Message();
                        message.what = 10;
                        this.myHandler.sendMessage(message);
                    }
                }

            }
        }
    }

    /**
     *
     * @param registerImages 人脸数据
     * @param userCode 卡号
     * @param name 姓名
     */
    public Object doInBackground(List<String> registerImages,  String userCode,  String name) {
        // Returns null, which the caller reports as failure message 5, when no face was saved or
        // no card code was given, before any server call.
        if (registerImages.isEmpty()) {
            return null;
        }
        if(userCode == null|| userCode.isEmpty()) {
            return null;
        }
        try {
            // Looks up the person by card code. A NotFound server error means a new person, while
            // other client or server errors end with null. Any other exception also clears
            // personID, which leads to creating a new person.
            Person oldPerson = argesClient.getPersonByCode(userCode);
            personID=oldPerson.getId();
        } catch (ClientException e) {

            Log.e(TAG, "Failed to query person" + e.getMessage(), e);
            return null;
        } catch (ServerException e) {
            if (e.getError() == ServerException.Error.NotFound) {
                personID=null;
            } else {
                Log.e(TAG, "Can't query person: " + e.getMessage(), e);
                return null;
            }
        }catch (Exception e) {
            Log.e(TAG, "Can't query person: " + e.getMessage(), e);
            personID=null;
        }

        try {
            // Existing person whose face already matched in the group ("0"): replace their faces,
            // with the first saved ID as the main one. Existing person not matched ("1"): add them
            // to myGroup without touching faces.
            if (personID != null) {
                //人员已存在：更新数据或加入当前组
                if (isNotFound.equals("0")) {
                    return argesClient.updatePerson(
                            personID, name, userCode,
                            registerImages.get(0), registerImages, true);
                } else if (isNotFound.equals("1")) {
                    List<String> personIDS = new ArrayList<>();
                    personIDS.add(personID);
                    return argesClient.appendPersonToGroup(myGroup,personIDS);
                }
            } else if (personID == null) {
                //人员不存在：新增
                List<String> groups = new ArrayList<>();
                groups.add(myGroup);
                return argesClient.createPerson(
                        name, userCode, registerImages.get(0),
                        registerImages, groups);

            }
        } catch (ClientException e) {
            Log.e(TAG, "Failed to create person: " + e.getMessage(), e);
            return null;
        } catch (ServerException e) {
            Log.e(TAG, "Can't create person: " + e.getMessage(), e);
            return null;
        }catch (Exception e){

        }
        // Reached after a caught exception in the second block, or when isNotFound holds neither
        // "0" nor "1"; the caller treats it as failure.
        return null;
    }


    /**
     * Expects a non-null array; an empty array gives null instead of calling the decoder.
     */
    Bitmap Bytes2Bimap(byte[] b) {
        if (b.length != 0) {
            return BitmapFactory.decodeByteArray(b, 0, b.length);
        } else {
            return null;
        }
    }

    @Override
    public void onFailedCapture(ElderiaFaceCameraView.Reason reason)
    {
        // Any failed capture restores the idle viewfinder color but leaves capturing, the gallery
        // and the progress as they are.
        mViewFinder.setBackgroundColor(NORMAL_VF_COLOR);
    }

    /**
     * Carries one accepted registration face from onCapture to onPostCapture: the decoded
     * thumbnail and its server face ID. recognitionItem is always set to null here.
     */
    private class ResultWapper {
        public Bitmap image;
        public String faceID;
        public RecognitionItem recognitionItem;
    }
    /**
     * 生成图库中的人脸缩略图
     *
     * @param image
     * @param faceID
     * @return
     */
    private ImageView getImageView(Bitmap image, String faceID) {
        // Every thumbnail is a square of gallery_frame_size with horizontal margins only, so the
        // gallery scrolls as a single row.
        int size = (int) getResources().getDimension(R.dimen.gallery_frame_size);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        int margins = (int)getResources().getDimension(R.dimen.gallery_margin_size);
        params.setMargins(margins, 0, margins, 0);

        ImageView retVal = new ImageView(this);
        retVal.setLayoutParams(params);
        retVal.setScaleType(ImageView.ScaleType.CENTER_CROP);
        retVal.setImageBitmap(image);
        retVal.setTag(faceID);
        // Color.alpha(0) is 0, so the background is fully transparent.
        retVal.setBackgroundColor(Color.alpha(0));

        return retVal;
    }
    /**
     * 复制缩略图并加上边框内边距
     *
     * @param imageView
     */
    private ImageView getImageView(ImageView imageView) {
        // Builds a new view with the same drawable, tag and size as the given thumbnail, adding
        // border padding so that only a ring of the background shows around the image.
        int size = (int) getResources().getDimension(R.dimen.gallery_frame_size);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        int margins = (int)getResources().getDimension(R.dimen.gallery_margin_size);
        params.setMargins(margins, 0, margins, 0);

        ImageView retVal = new ImageView(this);
        retVal.setLayoutParams(params);
        retVal.setScaleType(ImageView.ScaleType.CENTER_CROP);
        retVal.setImageDrawable(imageView.getDrawable());
        retVal.setTag(imageView.getTag());

        int border = (int)getResources().getDimension(R.dimen.gallery_border_size);
        retVal.setPadding(border, border, border, border);
        retVal.setBackgroundColor(Color.alpha(0));

        return retVal;
    }

    private void resetCaptureButton(boolean stopped) {

        // setCompoundDrawables uses each drawable's own bounds, so every icon is sized with
        // setBounds first, to a square of button_icon_size.
        final int buttonIconSize = (int)getResources().getDimension(R.dimen.button_icon_size);
        // stopped=true shows the start label and scan icon, ready for a new run; false shows the
        // cancel label and icon while capturing.
        if (stopped) {
            captureButton.setText(getResources().getString(R.string.action_start));
            Drawable icon = ContextCompat.getDrawable(this, R.drawable.ic_face_scan_white_32px);
            icon.setBounds(0, 0, buttonIconSize, buttonIconSize);
            captureButton.setCompoundDrawables(icon, null, null, null);
        } else {
            captureButton.setText(getResources().getString(R.string.action_cancel));
            Drawable icon = ContextCompat.getDrawable(this, R.drawable.ic_cancel_white_24dp);
            icon.setBounds(0, 0, buttonIconSize, buttonIconSize);
            captureButton.setCompoundDrawables(icon, null, null, null);
        }
    }

    private void resetUI() {
        progressBar.setMax(registrations);
        progressBar.setProgress(0);
        if (progressBar.getVisibility() != View.INVISIBLE) {
            progressBar.setVisibility(View.INVISIBLE);//设置为隐藏模式
        }

        // Thumbnails and saved face IDs are cleared together, and only when at least one thumbnail
        // exists.
        if(!imageViews.isEmpty()) {
            gallery.removeAllViews();
            imageViews.clear();
            registerImages.clear();
        }

        if(mViewFinder.getBackgroundColor() != NORMAL_VF_COLOR) {
            mViewFinder.setBackgroundColor(NORMAL_VF_COLOR);
        }
    }


    /**
     * 用人脸图片更新人员信息
     *
     * @param imagedata
     * @param p1
     */

    public boolean updatePersion(byte[] imagedata,Person p1) {
        // Detects a face in raw image bytes and replaces the faces of person p1 with that single
        // face, using this screen's Name and Code. It returns false for null input, no face, or
        // any exception.
        if (imagedata==null) {
            return false;
        } else {
            try {
                //人脸检测
                FaceSet facesFaceSet = argesClient.detectFace(imagedata, "REG");
                if (facesFaceSet.getFaces().isEmpty()) {
                    return false;
                }
                String faceID = facesFaceSet.getFaces().get(0).getId();

                List<String> registerImages = new ArrayList<>();
                registerImages.add(faceID);

                argesClient.updatePerson(
                        p1.getId(), Name, Code,
                        faceID, registerImages, false);
                return true;
            } catch (ServerException e) {
                return false;
            }catch (Exception e){
                return false;
            }

        }
    }
    /**
     * 用人脸图片新增人员
     *
     * @param imagedata
     *
     */

    public boolean addPersion(byte[] imagedata) {
        // Like updatePersion, but creates a new person in myGroup from the single detected face;
        // it returns true only when createPerson does not throw.
        if (imagedata==null) {
            return false;
        } else {
            try {
                //人脸检测
                FaceSet facesFaceSet = argesClient.detectFace(imagedata, "REG");
                if (facesFaceSet.getFaces().isEmpty()) {
                    return false;
                }
                String faceID = facesFaceSet.getFaces().get(0).getId();

                List<String> registerImages = new ArrayList<>();
                registerImages.add(faceID);
                List<String> List=new ArrayList<>();
                List.add(myGroup);
                argesClient.createPerson(
                        Name, Code, faceID,
                        registerImages,List);
                return true;
            } catch (ServerException e) {
                return false;
            } catch (Exception e) {
                return false;
            }
        }
    }

    //错误提示对话框
    public  void dialog(String no,String alertmess){
        // Shows a two-button prompt. Cancel only dismisses it, while confirm also leaves this
        // screen by flow: login goes back to Login, and index or qiandao go to IndexActivity.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(alertmess);
        builder.setTitle("提示");
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                if("login".equals(from)){
                    Intent intent = new Intent();
                    intent.setClass(ArgesRegisterActivity.this, Login.class);
                    startActivity(intent);
                    finish();
                }else if ("index".equals(from)){
                    Intent intent = new Intent();
                    intent.setClass(ArgesRegisterActivity.this, IndexActivity.class);
                    startActivity(intent);
                    finish();
                }else if ("qiandao".equals(from)){
                    Intent intent = new Intent();
                    intent.setClass(ArgesRegisterActivity.this, IndexActivity.class);
                    startActivity(intent);
                    finish();
                }

            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();

            }
        });
        builder.create().show();

    }

    /**
     * Turns the numeric codes posted by the worker threads and capture callbacks into dialogs on
     * the thread that owns the handler.
     */
    private Handler myHandler=new Handler(){

        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            if(ArgesRegisterActivity.this !=null) {
                // Codes used in this class: 1 is client creation failure, 4 and 5 are the
                // registration result, 9 is a login account mismatch, and 0 and 10 are no match in
                // login and qiandao.
                switch (msg.what){
                    //未检测到数据！   用于登录的数据  未录入数据！
                    case 0:
                        dialog("0","未检测到数据！请登录采集人脸信息");
                        break;
                    //服务器连接异常！
                    case 1:
                        dialog("1","服务器连接异常！");
                        break;
                    // ！数据采集成功！
                    case 2:
                        dialog("2","数据采集成功！");
                        break;
                    //数据采集失败！
                    case 3:
                        dialog("3","数据采集失败！");
                        break;
                    //数据采集更新成功！
                    case 4:
                        dialog("4","数据采集更新成功！");
                        break;
                    //数据采集更新失败！
                    case 5:
                        dialog("5","数据采集更新失败！");
                        break;
                    //匹配错误！
                    case 6:
                        dialog("6","匹配错误！");
                        break;
                    case 7:
                        dialog("7","苏州测试人脸匹配失败！");
                        break;
                    case 8:
                        // Reads "name" and "code1" from the message bundle; a message without a
                        // bundle entry shows "null" in the text.
                        String name= msg.getData().getString("name");
                        String code1= msg.getData().getString("code1");
                            dialog("8","姓名："+name+"-------"+"身份证号："+code1);
                        break;
                    case 9:
                        dialog("9","检测到当前登录与上次登录账号不一致，请用账号密码登录并重新采集！");
                        break;
                    case 10:
                        dialog("10","未检测到数据！(未匹配到人脸信息)");
                        break;

                default:break;
            }
            }
        }
    };



    public RecognitionItem searchPerson(byte[] person) {
        try {
            // Recognizes the face bytes within myGroup. A NotFound server error also sets
            // isNotFound to "1"; every other failure, including a client not built yet, returns
            // null without changing it.
            if (person==null) {
                return null;
            } else {
                //人脸识别查询，未找到时 isNotFound=1
                Log.e(TAG, "Failed to zu==" + myGroup);
              RecognitionItem recognitionItem=argesClient.recognize(myGroup, person);
                return  recognitionItem;
            }
        } catch (ClientException e){
            Log.e(TAG, "Failed to query person" + e.getMessage(), e);
        } catch (ServerException e) {
            if(e.getError() == ServerException.Error.NotFound) {
               isNotFound="1";
            }
        }catch (Exception e){

        }
        return  null;
    }
}
