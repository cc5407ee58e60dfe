/*
 * Runs a front-camera face screen that either looks a face up on a server group by group, or first
 * has the user perform random liveness actions and then looks the face up. The button picks the
 * path: with antiSpoofingSteps at zero it goes straight to recognition, otherwise it restarts the
 * action check. Each frame reaches onCapture, which in recognition mode queries the client and in
 * liveness mode updates per-action status fields and collects frontal face images. onPostCapture
 * then judges that result: it advances or fails a liveness step, or hands a RecognitionItem to the
 * listener. The atomic flags cameraCapturing, antiSpoofingMode and recognitionNotifier are shared
 * by both callbacks; recognitionNotifier holds back a new lookup until the previous result has
 * been delivered.
 */
package com.elderia.arges.snack;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;

import com.elderia.android.widget.Face;
import com.elderia.android.widget.LensFacing;
import com.elderia.android.widget.ElderiaFaceCameraView;
import com.elderia.arges.client.ArgesAndroidClient;
import com.elderia.arges.client.ArgesClient;
import com.elderia.arges.client.ClientException;
import com.elderia.arges.client.R;
import com.elderia.arges.client.RecognitionItem;
import com.elderia.arges.client.ServerException;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 人脸分组识别页面
 *
 * 使用该页面进行人脸识别前请先使用{@link #addRecognitionGroup(String)}方法
 * 将识别的候选分组添加到页面中, 并通过{@link #setRecognitionServer}设置识别服务端.
 * 该页面启动以后会打开前置摄像头准备人脸识别的扫描工作.
 *
 * 对于人脸扫描, 按需求该类别包含活体识别(或活体检测)的功能. 请参考{@link #setAntiSpoofing}方法.
 * 活体识别要求用户完成{@link CheckingAction}中定义的随机动作.
 */
public class ArgesRecognitionActivity extends AppCompatActivity
        implements ElderiaFaceCameraView.CameraListener {
    /* 日志标识 */
    private static final String TAG = "RecognitionActivity";
    /* 默认的反欺骗动作数量 */
    private static final int DEFAULT_ANTI_SPOOFING_STEPS = 3;

    /* 最大候选人脸数量 */
    private static final int MAX_CANDIDATE_FACE_COUNT = 10;
    /* 触发动作的倾斜角度 */
    private static final float POSE_ANGLE = 7.f;
    /* 每次动作检测的最小间隔时间ms */
    private static final long DETECTION_INTERVAL = 1000L;
    /* 执行反欺骗动作的最大时间 */
    private static final long MAXIMUM_RETRYING_INTERVAL = 15 * 1000L;
    /* 相机捕捉失败后停止活体检测的等待时间ms */
    private static final long FAILED_RECOGNITION_INTERVAL = 500L;
    /* 反欺骗动作类型 */
    enum CheckingAction {
        /**
         * Each constant carries the prompt text shown after the step number.
         * startNextAntiSpoofingChecking picks one uniformly at random, so the same action can be
         * asked twice in a row.
         */
        EYES("眨眨眼"),
        MOUTH("张张嘴"),
        POSE_LEFT("左转头"),
        POSE_RIGHT("右转头"),
        NOD("上下点头");
        private String label;
        CheckingAction(String label) {
            this.label = label;
        }
        public String getLabel() {
            return label;
        }
    }
    /* 反欺骗动作检测状态 */
    enum CheckingStatus {
        /**
         * A field stays END once a frame has crossed its threshold, until resetAntiSpoofingStatus
         * sets it back to INIT.
         */
        INIT, /* 重置状态 */
        END /* 结束状态 */
    }
    /* 检测人脸的摄像头及其视图 */
    private ElderiaFaceCameraView mCameraView;
    /* 检测动作的人脸截取视图 */
    private FaceViewFinder mViewFinder;
    /* 执行动作检测的按钮和信息 */
    private Button mButton;
    private TextView mInfo;

    /* 服务端效验请求客户端 */
    private ArgesClient argesClient;

    /* 摄像头捕捉状态标记 */
    private final AtomicBoolean cameraCapturing = new AtomicBoolean(false);
    /* 反欺骗动作模式状态 */
    private final AtomicBoolean antiSpoofingMode = new AtomicBoolean(false);
    /* 捕捉人脸线程通知 */
    private final AtomicBoolean recognitionNotifier = new AtomicBoolean(false);

    /* 随机数 */
    private final Random random = new Random();

    /* 识别候选用户分组 */
    private List<String> candidateGroups = new ArrayList<>();

    /* 当前检测的交互动作 */
    private CheckingAction checkingAction;
    /* 记录反欺骗动作检测的状态, 需要重置为INIT状态 */
    private CheckingStatus eyesStatus = CheckingStatus.INIT;
    private CheckingStatus mouthStatus = CheckingStatus.INIT;
    private CheckingStatus poseLeftStatus = CheckingStatus.INIT;
    private CheckingStatus poseRightStatus = CheckingStatus.INIT;
    private CheckingStatus nodStatus = CheckingStatus.INIT;
    /* 点头动作判断的参数, 需要重置为0 */
    private float nodMax = 0.f;
    private float nodMin = 0.f;

    /* 反欺骗动作的检测次数 */
    private int antiSpoofingSteps = 0;
    /* 记录当前已经完成反欺骗动作的数量 */
    private int checkingStep = 0;
    /**
     * Counts wrong actions across the whole attempt, not per step. onPostCapture fails the attempt
     * at 2, and only restartAntiSpoofingChecking sets it back to 0.
     */
    private int checkingErros = 0;

    /* 执行反欺骗动作的时间戳, 不能超时 */
    private long checkingTimestamp = 0;
    /* 执行识别失败的时间戳 */
    private long failedTimestamp = 0;

    /* 待识别的候选人脸 */
    private List<byte[]> candidateFaces = new ArrayList<>();

    /* 识别结果的回调对象 */
    private OnRecognizedListener onRecognizedListener = null;

    /**
     * 根据动作类型获取检测结果的状态. 未知的动作类型返回INIT
     * @param action 反欺骗动作类型
     * @return 检测状态: 完成或初始
     */
    private CheckingStatus getCheckingStatus(CheckingAction action) {
        // onPostCapture uses this both to see whether the requested action is done and to catch
        // any other action done by mistake.
        switch (action) {
            case MOUTH: return mouthStatus;
            case POSE_LEFT: return poseLeftStatus;
            case POSE_RIGHT: return poseRightStatus;
            case NOD: return nodStatus;
            case EYES: return eyesStatus;
            default: return CheckingStatus.INIT;
        }
    }

    /**
     * 重置检测的动作状态, 并清空检测结果等参数 (错误数量在重新开始检测时清零)
     */
    private void resetAntiSpoofingStatus() {
        // Called for each new action and after each wrong action, so a movement made under one
        // prompt cannot count toward the next.
        eyesStatus = CheckingStatus.INIT;
        mouthStatus = CheckingStatus.INIT;
        poseLeftStatus = CheckingStatus.INIT;
        poseRightStatus = CheckingStatus.INIT;
        nodStatus = CheckingStatus.INIT;
        nodMax = 0.f;
        nodMin = 0.f;
    }

    /**
     * 重置并更新UI数据
     * @param finderColor 小于0为未通过, 大于0为已通过, 0为检测中
     */
    private void resetUI(int finderColor) {
        // The finder is bright while an action is prompted and dim otherwise. startRecognition and
        // stopRecognition override this color right after calling here.
        if (checkingAction == null)
            mViewFinder.setBackgroundColor(FaceViewFinder.COLOR_DIM);
        else
            mViewFinder.setBackgroundColor(FaceViewFinder.COLOR_BRIGHT);

        if (finderColor < 0) {
            updateButtonIcon(R.drawable.arges_ic_face_sad);
            mInfo.setText("未能通过识别！");
        } else if (finderColor > 0) {
            updateButtonIcon(R.drawable.arges_ic_face_laugh);
            mInfo.setText("已通过，正在识别身份...");
        } else {
            // The icon shows progress: unknown before any step, smile when every step is done,
            // plain in between. For example, with 3 steps a checkingStep of 1 or 2 shows plain.
            if (checkingStep == 0)
                updateButtonIcon(R.drawable.arges_ic_face_unknown);
            else if (checkingStep == antiSpoofingSteps)
                updateButtonIcon(R.drawable.arges_ic_face_smile);
            else
                updateButtonIcon(R.drawable.arges_ic_face_plain);
            // The step is shown 1-based, so checkingStep 0 displays "[1]". With no action, as in
            // recognition mode, the info text is blank.
            String text = "";
            if (checkingAction != null) {
                if (checkingStep == 0)
                    text = "[" + (checkingStep + 1)
                            + "] 请" + checkingAction.getLabel();
                else
                    text = "[" + (checkingStep + 1)
                            + "] 很好,请再次" + checkingAction.getLabel();
            }
            mInfo.setText(text);
        }
    }

    /**
     * 重新开始反欺骗动作检测, 恢复默认状态.
     */
    private void restartAntiSpoofingChecking() {
        // Liveness mode is set first so that incoming frames take the liveness branch of
        // onCapture. Clearing candidateFaces drops images kept from an earlier attempt.
        antiSpoofingMode.set(true);
        checkingStep = 0;
        checkingErros = 0;
        checkingAction = null;
        candidateFaces.clear();

        startNextAntiSpoofingChecking();
    }

    /**
     * 开始下一个随机动作检测
     */
    private synchronized void  startNextAntiSpoofingChecking() {
        // Picks uniformly among the five actions, with no exclusion of the previous one.
        int i = random.nextInt(CheckingAction.values().length);
        checkingAction = CheckingAction.values()[i];
        resetAntiSpoofingStatus();
        // This one timestamp starts the 15 s limit checked in onPostCapture. It also makes
        // onCapture skip frames for the first DETECTION_INTERVAL after each prompt.
        checkingTimestamp = System.currentTimeMillis();

        resetUI(0);
        // The compare-and-set calls startCapture only when capture is off, so later steps keep the
        // running capture.
        if (cameraCapturing.compareAndSet(false, true))
            mCameraView.startCapture();
    }

    /**
     * 开始人脸识别, 将会跳过活体检测等动作.
     */
    private void startRecognition() {
        // Clearing checkingAction makes resetUI(0) show no prompt; the finder is then forced
        // bright.
        antiSpoofingMode.set(false);
        checkingAction = null;
        candidateFaces.clear();

        resetUI(0);
        mViewFinder.setBackgroundColor(FaceViewFinder.COLOR_BRIGHT);
        if (cameraCapturing.compareAndSet(false, true))
            mCameraView.startCapture();
    }

    /**
     * 停止反欺骗动作检测, 并显示检测结果.
     */
    private void stopAntiSpoofingChecking(boolean passed) {
        // stopCapture runs only if the flag was set. Clearing the flag also makes an onCapture
        // woken from its wait return null.
        if (cameraCapturing.compareAndSet(true, false))
            mCameraView.stopCapture();
        checkingAction = null;

        resetUI(passed ? 1 : -1);
    }

    /**
     * 停止人脸识别.
     */
    private void stopRecognition() {
        // Unlike stopAntiSpoofingChecking, this shows the neutral state (0) and a dim finder
        // instead of a pass or fail result.
        if (cameraCapturing.compareAndSet(true, false))
            mCameraView.stopCapture();
        checkingAction = null;

        resetUI(0);
        mViewFinder.setBackgroundColor(FaceViewFinder.COLOR_DIM);
    }

    /**
     * 更新按钮文本附带的图标.
     * @param iconResId 图标资源id
     */
    private void updateButtonIcon(int iconResId) {
        // getDimension gives pixels as a float, truncated here. setCompoundDrawables draws nothing
        // unless bounds are set, hence setBounds.
        int iconSize = (int) getResources().getDimension(R.dimen.arges_button_icon_size);
        Drawable icon = ContextCompat.getDrawable(this, iconResId);
        icon.setBounds(0, 0, iconSize, iconSize);
        mButton.setCompoundDrawables(icon, null, null, null);
    }

    /**
     * Groups are tried in the order added. Duplicates are kept and queried again.
     */
    public void addRecognitionGroup(String group) {
        synchronized (candidateGroups) {
            candidateGroups.add(group);
        }
    }

    /**
     * Returns the same list object, so changes made through it affect later recognitions.
     */
    public List<String> getRecognitionGroups() {
        return candidateGroups;
    }

    @Override
    public Object onCapture(@NonNull Face[] faces, @NonNull byte[] jpg) {
        // Recognition branch: one server lookup per frame, at most one in flight.
        if (!antiSpoofingMode.get()) {
            synchronized (recognitionNotifier) {
                // Waits while an earlier lookup's result has not yet passed through onPostCapture,
                // which clears the flag and calls notifyAll. If capture was stopped meanwhile, the
                // frame is dropped. An interrupt is only logged, and the wait loops.
                while (recognitionNotifier.get()) {
                    try {
                        recognitionNotifier.wait(); /* 等待上次识别完成 */
                        if (!cameraCapturing.get())
                            return null;
                    } catch (InterruptedException e) {
                        Log.w(TAG, e.getMessage());
                    }
                }
            }

            // Marks a lookup in flight. It stays set, even through the early null returns below,
            // until onPostCapture clears it.
            recognitionNotifier.compareAndSet(false, true);
            if (faces.length == 0 || candidateGroups.isEmpty() || argesClient == null)
                return null;

            RecognitionItem recognized = null;
            // Stored frontal faces from the liveness stage are tried first; the first match ends
            // the search and clears them. Without stored faces, only the first detected face's
            // image is sent. For example, with groups [a, b] and 3 stored faces, up to 3 calls go
            // to a and then up to 3 to b.
            for (String group: candidateGroups) {
                try {
                    synchronized (candidateFaces) {
                        if (!candidateFaces.isEmpty()) { /* 依次识别候选人脸 */
                            for (byte[] face: candidateFaces) {
                                recognized = argesClient.recognize(group, face);
                                if (recognized != null) {
                                    candidateFaces.clear();
                                    break;
                                }
                            }
                            if (recognized != null)
                                break; /* 找到匹配用户 */
                        } else { /* 候选人脸可能还未准备 */
                            recognized = argesClient.recognize(group, faces[0].getImage());
                            if (recognized != null)
                                break; /* 找到匹配用户 */
                        }
                    }
                } catch (ServerException e) {
                    // NotFound only means the person is not in this group, so the loop moves to
                    // the next group. Any other server or client error abandons the frame with
                    // null.
                    if (e.getError() != ServerException.Error.NotFound) {
                        Log.e(TAG, "Arges server error: " + e.getMessage());
                        return null;
                    }
                    Log.i(TAG, "Person is unrecognized in group: " + group);
                } catch (ClientException e) {
                    Log.e(TAG, "Arges client error: " + e.getMessage());
                    return null;
                }
            }
            // Null when no group matched, which onPostCapture passes to the listener as "not
            // recognized".
            return recognized;
        } else { /* 活体检测模式 */
            long timestamp = System.currentTimeMillis();
            // Frames with no face, with capture off, or within 1000 ms of the current prompt
            // return null, which onPostCapture ignores.
            if (faces.length > 0 && cameraCapturing.get()
                    && timestamp - checkingTimestamp >= DETECTION_INTERVAL) {
                Face face = faces[0];
                // Every frame updates all five statuses whatever action was asked. onPostCapture
                // then compares them against the requested one.
                synchronized (cameraCapturing) {
                    if (mouthStatus == CheckingStatus.INIT && face.isMouthOpened())
                        mouthStatus = CheckingStatus.END;
                    if (eyesStatus == CheckingStatus.INIT
                            && (face.isLeftEyeClosed() && face.isRightEyeClosed()))
                        eyesStatus = CheckingStatus.END;
                    // A positive yaw of at least 7 counts as POSE_LEFT and at most -7 as
                    // POSE_RIGHT. For example, yaw 8 ends poseLeft, while yaw -3 changes nothing.
                    if (face.getYaw() > 0) {
                        if (poseLeftStatus == CheckingStatus.INIT
                                && face.getYaw() >= POSE_ANGLE) {
                            poseLeftStatus = CheckingStatus.END;
                        }
                    } else {
                        if (poseRightStatus == CheckingStatus.INIT
                                && face.getYaw() <= -POSE_ANGLE) {
                            poseRightStatus = CheckingStatus.END;
                        }
                    }
                    // A nod ends when the pitch range strictly exceeds 7. For example, pitches 4
                    // then -4 give 8 - (-4)... a range of 4 - (-4) = 8, which is above 7.
                    if (nodStatus == CheckingStatus.INIT) {
                        if (face.getPitch() > nodMax)
                            nodMax = face.getPitch();
                        if (face.getPitch() < nodMin)
                            nodMin = face.getPitch();
                        if (nodMax - nodMin > POSE_ANGLE)
                            nodStatus = CheckingStatus.END;
                    }

                    /* 保存较正面的人脸作为识别候选 */
                    if (Math.abs(face.getYaw()) < POSE_ANGLE &&
                            Math.abs(face.getPitch()) < POSE_ANGLE &&
                            Math.abs(face.getRoll()) < POSE_ANGLE) {
                        // A face counts as frontal only if yaw, pitch and roll are each under 7 in
                        // magnitude. At most 10 images are kept, and the oldest is dropped to make
                        // room.
                        synchronized (candidateFaces) {
                            if (candidateFaces.size() == MAX_CANDIDATE_FACE_COUNT)
                                candidateFaces.remove(0);
                            candidateFaces.add(face.getImage());
                        }
                    }
                }
                // The Face is returned so onPostCapture can read it; onPostCapture casts it back
                // to Face.
                return face;
            }
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.arges_snack_activity_recognition);

        // The camera is configured before this activity is registered as its listener.
        mCameraView = (ElderiaFaceCameraView) this.findViewById(R.id.recogCameraView);
        mCameraView.setFlashMode(ElderiaFaceCameraView.FlashMode.FLASH_OFF);
        mCameraView.setHighDefinition(false);
        mCameraView.setFastDetectionSize(220);
        mCameraView.setRequireFacialFeatures(true);
        mCameraView.setRequireOriginalPicture(false);
        mCameraView.setCameraListener(this);

        mViewFinder = (FaceViewFinder) this.findViewById(R.id.recogViewFinder);

        mButton = (Button) this.findViewById(R.id.recogButton);
        // The mode is read at click time, so a setAntiSpoofing call made after onCreate applies on
        // the next press.
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (antiSpoofingSteps == 0)
                    startRecognition();
                else
                    restartAntiSpoofingChecking();
            }
        });

        mInfo = (TextView) this.findViewById(R.id.recogInfo);

        // The listener is never removed, so the windows are recomputed on every layout pass.
        mCameraView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // For example, a 1080x1920 view gives size 1080, left 0 and top 420. The preview
                // is then (0,420,1080,1920), the detection square (490,910,590,1010) and the
                // finder (108,285,972,1365). The vertical offset is -57, so all three move up 57
                // px.
                int mWidth = mCameraView.getWidth();
                int mHeight = mCameraView.getHeight();
                int size = Math.min(mWidth, mHeight);
                int left = (mWidth - size) / 2;
                int top = (mHeight - size) / 2;

                /*
                 * 设置预览窗口和一个较小的正方形人脸检测窗口
                 */
                Rect rcPreview = new Rect(left, top, left + size,
                        Math.min(mHeight, top + 2 * size));
                Rect rcDetect = new Rect(left, top, left + size, top + size);
                // Insetting by width/2.2 on each side leaves about a tenth of the square; for 1080
                // that is 1080 - 2*490 = 100 px.
                rcDetect.inset((int) (rcDetect.width()  / 2.2), (int) (rcDetect.height() / 2.2));

                // The finder starts a quarter size above the square, then shrinks by a tenth of
                // its width and height on each side.
                Rect rcFinder = new Rect(left, top - size / 4, left + size, top + size);
                rcFinder.inset(rcFinder.width() / 10, rcFinder.height() / 10);

                // All three rectangles get the same shift, so they stay aligned with each other.
                int vertical_offset = -(rcFinder.top / 5);
                rcFinder.offset(0, vertical_offset);
                rcPreview.offset(0, vertical_offset);
                rcDetect.offset(0, vertical_offset);

                mCameraView.setDetectingWindow(rcPreview, rcDetect);
                mViewFinder.setFinderWindow(rcFinder);
            }
        });

        this.resetUI(0);
    }

    @Override
    public void onFailedCapture(ElderiaFaceCameraView.Reason reason) {
        // Any failure dims the finder. Outside liveness mode, nothing else happens.
        mViewFinder.setBackgroundColor(FaceViewFinder.COLOR_DIM);
        if (!antiSpoofingMode.get())
            return;
        /* 反欺骗检测模式, 如果捕捉失败超过等待时间, 停止检测 */
        if (failedTimestamp == 0) {
            // The first failure only records the time. Liveness fails only when failures continue
            // past 500 ms from then. Any delivered result resets this timer in onPostCapture.
            failedTimestamp = System.currentTimeMillis();
            return;
        }
        if (System.currentTimeMillis() - failedTimestamp <= FAILED_RECOGNITION_INTERVAL)
            return;
        failedTimestamp = 0;
        stopAntiSpoofingChecking(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mCameraView.closeCamera();
    }

    @Override
    public void onPostCapture(Object object) {
        // Every delivered result, null or not, restarts the failure timer.
        failedTimestamp = 0;
        if (!cameraCapturing.get())
            return; /* 已关闭相机 */
        // The listener is called while holding the lock that onCapture waits on. Returning true
        // stops recognition. Either way the flag is cleared and waiting frames are woken.
        if (!antiSpoofingMode.get()) {
            synchronized (recognitionNotifier) {
                if (onRecognizedListener != null) {
                    if (object != null && !(object instanceof RecognitionItem)) {
                        Log.e(TAG, "Unexpected recognition result object type:"
                                + object.getClass().getName());
                        return;
                    }

                    // A null result casts to null, which the listener treats as "not recognized".
                    if (onRecognizedListener.onRecognized((RecognitionItem) object))
                        this.stopRecognition();
                }
                recognitionNotifier.set(false);
                recognitionNotifier.notifyAll();
            }
            return;
        }

        // Null means onCapture skipped the frame.
        if (object == null || !cameraCapturing.get())
            return;

        // Liveness steps remain, so this frame is judged against the requested action.
        if (checkingStep < antiSpoofingSteps) {
            /* 检测动作超时 */
            if (System.currentTimeMillis() - checkingTimestamp > MAXIMUM_RETRYING_INTERVAL) {
                // The 15 s limit runs from the start of the current action, since each new action
                // resets checkingTimestamp.
                this.stopAntiSpoofingChecking(false);
                return;
            }

            mViewFinder.setBackgroundColor(FaceViewFinder.COLOR_BRIGHT);
            // Any other action that ended counts as an error. EYES is always ignored, and NOD is
            // ignored while a head turn is asked. An error resets the statuses and breaks the
            // loop, so a frame adds at most one error. For example, if MOUTH is asked and yaw
            // reaches 8, poseLeft ends and counts as an error.
            for (CheckingAction action: CheckingAction.values()) {
                /* 眨眼不算错误动作 */
                if (action == CheckingAction.EYES)
                    continue;
                /* 转头时忽略点头动作 */
                if (checkingAction == CheckingAction.POSE_LEFT
                        || checkingAction == CheckingAction.POSE_RIGHT) {
                    if (action == CheckingAction.NOD)
                        continue;
                } if (action == checkingAction) {
                    continue;
                } if (getCheckingStatus(action) == CheckingStatus.END) {
                    this.resetAntiSpoofingStatus();
                    ++checkingErros;
                    mInfo.setText("[" + (checkingStep + 1)
                            + "] 动作错误！ 请" + checkingAction.getLabel());
                    Face face = (Face) object;
                    Log.e(TAG, action.getLabel() + " <> " + checkingAction.getLabel()
                        + " Y:" + face.getYaw() + "P:" + face.getPitch());
                    break;
                }
            }

            /* 检测动作错误达到限制, 停止检测 */
            if (checkingErros >= 2) {
                // A second wrong action fails the whole attempt.
                this.stopAntiSpoofingChecking(false);
                return;
            }

            // When the last step completes, no new action is chosen. The next judged frame
            // therefore takes the else branch below.
            if (getCheckingStatus(checkingAction) == CheckingStatus.END) {
                if (checkingStep < antiSpoofingSteps)
                    checkingStep++;
                if (checkingStep < antiSpoofingSteps)
                    this.startNextAntiSpoofingChecking(); /* 开始下一次反欺骗动作检测 */
            }
        } else {
            // If no frontal face was collected, the current face is stored, so recognition has at
            // least one image to send.
            synchronized (candidateFaces) {
                if (candidateFaces.isEmpty()) /* 没有之前可识别候选 */
                    candidateFaces.add(((Face) object).getImage()); /* 添加当前人脸 */
            }

            /* 通过活体检测以后, 切换到身份识别 */
            this.resetUI(1);

            // Capture keeps running; clearing both flags sends the following frames into the
            // recognition branch of onCapture.
            recognitionNotifier.set(false);
            antiSpoofingMode.set(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The front lens is opened on each resume.
        mCameraView.openCamera(LensFacing.Front);
    }

    /**
     * 启用活体检测
     * @param enable 是否启用活体检测
     */
    public void setAntiSpoofing(boolean enable) {
        // Enabling uses 3 steps.
        if (enable)
            antiSpoofingSteps = DEFAULT_ANTI_SPOOFING_STEPS;
        else
            antiSpoofingSteps = 0;
    }


    /**
     * 设定活体检测的步骤
     * @param enable 是否启用活体检测
     * @param steps 检测的步骤数量, 不超过{@link CheckingAction}的动作数量
     */
    public void setAntiSpoofing(boolean enable, int steps) {
        // Steps are clamped to at most the number of actions, so 8 becomes 5. Zero or a negative
        // count disables liveness.
        if (enable && steps > 0) {
            antiSpoofingSteps = steps > CheckingAction.values().length
                    ? CheckingAction.values().length : steps;
        } else
            antiSpoofingSteps = 0;
    }

    public void setOnRecognizedListener(OnRecognizedListener listener) {
        onRecognizedListener = listener;
    }

    /**
     * With a null client, onCapture returns null for every frame in recognition mode.
     */
    public void setRecognitionServer(ArgesClient server) {
        this.argesClient = server;
    }

    public void setRecognitionServer(String host, String accessKeyId, String accessKeySecret) {
        try {
            argesClient = new ArgesAndroidClient(host, accessKeyId, accessKeySecret);
        } catch (ClientException e) {
            // On failure the client is null and no server is set; recognition then finds no one.
            Log.e(TAG, "Arges client error: " + e.getMessage());
            argesClient = null;
        }
    }
}
