/*
 * Registers a person's face with a recognition server. It collects a set number of face crops from
 * the camera view, lets the user pick a portrait, and then creates or updates that person's
 * record. The capture button starts a round. onCapture throttles frames, uploads each single-face
 * crop and returns a CaptureResult. onPostCapture adds a thumbnail and, once the count is reached,
 * stops capturing and opens RegisterDialog. Submitting the dialog runs SavePersonTask in the
 * background, and showResult resets the gallery. The setters fill shared person fields (ID, name,
 * code, group) that the dialog prefills and the task reads, so they should be called before a
 * round starts.
 */
package com.elderia.arges.snack;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import com.elderia.android.widget.Face;
import com.elderia.android.widget.LensFacing;
import com.elderia.android.widget.ElderiaFaceCameraView;
import com.elderia.arges.client.ArgesAndroidClient;
import com.elderia.arges.client.ArgesClient;
import com.elderia.arges.client.ClientException;
import com.elderia.arges.client.FaceSet;
import com.elderia.arges.client.Group;
import com.elderia.arges.client.Person;
import com.elderia.arges.client.R;
import com.elderia.arges.client.RecognitionItem;
import com.elderia.arges.client.ServerException;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the camera view's listener, so its onCapture, onPostCapture and onFailedCapture
 * callbacks drive the acquisition round.
 */
public class ArgesRegisterActivity extends AppCompatActivity
    implements ElderiaFaceCameraView.CameraListener {
    private final static String TAG = "RegisterActivity";

    /**
     * Default number of face crops per round; setAcquisitionNumber accepts only values of 5 or
     * more, so a round always needs at least 5.
     */
    public static final int DefaultAcquisitionNumber = 10;
    /**
     * Minimum gap in milliseconds between two accepted crops, compared in onCapture against
     * System.currentTimeMillis(); setMinimumAcquisitionInterval accepts only values above 300.
     */
    public static final int DefaultAcquisitionInterval = 1000;

    /**
     * 使用设备
     * Front： 前置摄像头
     * BACK： 后置摄像头
     */
    private LensFacing lensFacing = LensFacing.Front;

    /**
     * Stays null until a setRecognitionServer overload succeeds; onCapture and the capture button
     * both check for null before doing any work.
     */
    private ArgesClient argesClient;

    private ElderiaFaceCameraView mCameraView;
    /**
     * Its background is switched between COLOR_DIM and COLOR_BRIGHT to show whether faces are
     * currently being accepted.
     */
    private FaceViewFinder mViewFinder;
    private ImageButton cameraSwitchButton;
    private ProgressBar progressBar;
    /**
     * Shown while SavePersonTask runs, in place of the capture button.
     */
    private ProgressBar waitingBar;
    private Button captureButton;

    /**
     * 画廊面板、画廊
     */
    private HorizontalScrollView galleryPanel;
    /**
     * Holds the thumbnails in the same order as imageViews and acquisitionImages.
     */
    private LinearLayout gallery;

    /**
     * 是否可切换相机、候选识别群组、是否可追加人脸
     * 姓名是否可变、编号是否可变、人员姓名、编号、人员标识
     */
    private boolean cameraFacingSwitchable = false;
    /**
     * Groups offered in the dialog's spinner and tried in order for recognition. Additions and the
     * dialog's snapshot both lock on this list.
     */
    private List<Group> candidateGroups = new ArrayList<Group>();
    /**
     * Can only become true through setPersonID with a non-empty ID, and a long press on the code
     * field turns it off again.
     */
    private boolean appendable = false;
    private boolean personNameMutable = true;
    private boolean personCodeMutable = true;
    private String personName;
    private String personCode;
    /**
     * A non-empty value makes SavePersonTask update this person instead of creating a new one, and
     * it selects the update messages in showResult.
     */
    private String personID;

    /**
     * 人员群组
     */
    private String personGroup;

    /**
     * 采集数量、采集间隔、采集时间戳
     */
    private int acquisitionNumber = DefaultAcquisitionNumber;
    /**
     * The value compared with the time since acquisitionTimestamp.
     */
    private long acquisitionInterval = DefaultAcquisitionInterval;
    /**
     * Zero means no crop has been accepted yet this round, which lets the first qualifying frame
     * through without waiting; the capture button resets it on start.
     */
    private long acquisitionTimestamp = 0;

    /**
     * 人脸图片列表，人脸图片集合，人员画像
     */
    private List<String> acquisitionImages = new ArrayList<String>();
    /**
     * Thumbnails built in onPostCapture. The dialog copies them, because a view already in the
     * gallery cannot be added to a second parent.
     */
    private final List<ImageView> imageViews = new ArrayList<>();
    /**
     * Face ID chosen by tapping a dialog thumbnail. The dialog resets it to null on creation, and
     * the create path then falls back to the first acquired ID.
     */
    private String personPortrait;

    /**
     * When set, the final capture carries a recognition result, and this listener decides whether
     * the register dialog opens.
     */
    private OnRecognizedListener onRecognizedListener = null;

    /**
     *  人脸注册对话框
     */
    public class RegisterDialog extends Dialog implements View.OnClickListener {
        private Button submitButton;
        private Button cancelButton;
        private EditText nameEditor;
        private EditText codeEditor;
        private Switch modeSwitcher;
        private LinearLayout galleryLayout;
        /**
         * Copies of the thumbnails shown in the dialog; the selection highlight is cleared across
         * these before one is marked.
         */
        private final List<ImageView> galleryViews = new ArrayList<>();

        /**
         * Kept parallel to groupIds, so a spinner position maps straight to the ID at the same
         * index.
         */
        private final String[] groupNames;
        private final String[] groupIds;

        /**
         * Takes a snapshot of the candidate groups at construction time, so groups added later do
         * not appear in an already built dialog.
         */
        public RegisterDialog(Activity activity) {
            super(activity);

            // Locks the same list that addRecognitionGroup locks, so size and contents cannot
            // change between sizing the arrays and filling them.
            synchronized (candidateGroups) {
                groupNames = new String[candidateGroups.size()];
                groupIds = new String[candidateGroups.size()];
                for (int i = 0; i < candidateGroups.size(); i++) {
                    groupNames[i] = candidateGroups.get(i).getName();
                    groupIds[i] = candidateGroups.get(i).getId();
                }
            }
        }

        /**
         * 对话框确定事件，检查数据是否完好，执行保存功能
         * @return 是否已开始保存
         */
        private boolean submit() {
            boolean result = false;

            // Copies the text into the activity fields before checking it, so edits are kept even
            // when a check fails and the dialog stays open.
            personName = nameEditor.getText().toString();
            personCode = codeEditor.getText().toString();

            // Checks the group, then the name, then the code; only the first missing one is
            // reported, and false keeps the dialog open.
            if (personGroup == null || personGroup.isEmpty()) {
                Toast.makeText(ArgesRegisterActivity.this, R.string.arges_group_required,
                        Toast.LENGTH_LONG).show();
            } else if (personName.isEmpty()) {
                Toast.makeText(ArgesRegisterActivity.this, R.string.arges_name_required,
                        Toast.LENGTH_LONG).show();
            } else if (personCode.isEmpty()) {
                Toast.makeText(ArgesRegisterActivity.this, R.string.arges_code_required,
                        Toast.LENGTH_LONG).show();
            } else {
                // Append mode applies only when appending is allowed; otherwise the switch is
                // hidden and its state is ignored.
                boolean appendFace = appendable ? modeSwitcher.isChecked() : false;
                SavePersonTask persistFaceTask = new SavePersonTask(appendFace);
                // The thread-pool executor lets the save run alongside other AsyncTasks instead of
                // queueing behind them on the default serial executor.
                persistFaceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                result = true;
            }

            return result;
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.dialogSubmit) {
                // Closes the dialog only after a save has actually started; failed checks leave it
                // open for correction.
                if (submit()) this.dismiss();
            } else if (v.getId() == R.id.dialogCancel) {
                this.dismiss();
            }
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.arges_snack_dialog_register);

            submitButton = (Button) findViewById(R.id.dialogSubmit);
            cancelButton = (Button) findViewById(R.id.dialogCancel);
            submitButton.setOnClickListener(this);
            cancelButton.setOnClickListener(this);

            nameEditor = (EditText)findViewById(R.id.nameEditor);
            // Prefills the name only when one was set, and locks the field when the name was
            // marked immutable.
            if (personName != null) {
                nameEditor.setText(personName);
                if (!personNameMutable) nameEditor.setEnabled(false);
            }

            codeEditor = (EditText)findViewById(R.id.codeEditor);
            if (personCode != null) {
                codeEditor.setText(personCode);
                // An immutable code cannot be edited. A mutable one gets a long-press action that
                // clears it.
                if (!personCodeMutable) {
                    codeEditor.setEnabled(false);
                } else {
                    codeEditor.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            // Dropping the ID as well as the code sends the save down the create
                            // path, with a fresh duplicate-code lookup.
                            personID = null;
                            codeEditor.setText("");

                            // Appending needs an existing person, so clearing the ID also turns
                            // off append mode and hides its switch.
                            if (appendable) {
                                appendable = false;
                                modeSwitcher.setVisibility(View.GONE);
                            }

                            return true;
                        }
                    });
                }
            }

            // The group selector appears only when candidate groups exist; otherwise personGroup
            // keeps the value from setRecognitionGroup.
            if (!candidateGroups.isEmpty()) {
                LinearLayout groupPanel = (LinearLayout)findViewById(R.id.groupPanel);
                groupPanel.setVisibility(View.VISIBLE);
                Spinner groupSelector = (Spinner) findViewById(R.id.groupSelector);
                groupSelector.setAdapter(new ArrayAdapter(
                        getContext(), android.R.layout.simple_spinner_item, groupNames));
                groupSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // The position indexes the snapshot array, which matches the adapter built
                        // from groupNames.
                        personGroup = groupIds[position];
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        personGroup = null;
                    }
                });
                // Preselects the first group, so personGroup is normally set without any user
                // action.
                groupSelector.setSelection(0);
            }

            modeSwitcher = (Switch)findViewById(R.id.modeSwitcher);
            // Hidden unless appending is allowed; the switch is still looked up because the
            // long-press action hides it later.
            if (!appendable) modeSwitcher.setVisibility(View.GONE);

            galleryLayout = (LinearLayout)findViewById(R.id.dialogGallery);
            // Copies every activity thumbnail under the same lock onPostCapture uses, so the copy
            // sees a consistent list.
            synchronized(imageViews) {
                for (ImageView image : imageViews) {
                    ImageView imageView = getImageView(image);
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // update portrait image
                            synchronized (galleryViews) {
                                for (ImageView galleryView : galleryViews) {
                                    // Clears every highlight before marking the tapped view, so at
                                    // most one thumbnail appears selected.
                                    galleryView.setBackgroundColor(Color.alpha(0));
                                }
                            }

                            view.setBackgroundColor(Color.GREEN);
                            // The tag is the face ID that getImageView copied from the source
                            // thumbnail.
                            personPortrait = (String) view.getTag();
                        }
                    });
                    galleryViews.add(imageView);
                    galleryLayout.addView(imageView);
                }

                // Starts each dialog with no portrait chosen, so an earlier dialog's choice does
                // not carry over.
                personPortrait = null;
            }
        }
    }

    /**
     * 保存人员任务类
     */
    public class SavePersonTask extends AsyncTask {
        /**
         * Its negation is passed as the last argument of updatePerson.
         */
        private boolean appendMode = false;
        /**
         * Set when the code is already taken, either by the lookup before creation or by a
         * DuplicateCode server error; showResult checks it first.
         */
        private boolean duplicateCode = false;

        public SavePersonTask(boolean appendMode) {
            this.appendMode = appendMode;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the background work, hiding the capture button so no
            // new round can start during the save.
            waitingBar.setVisibility(View.VISIBLE);
            captureButton.setVisibility(View.GONE);
        }

        /**
         * Runs on the background thread through doInBackground. It returns the saved Person, or
         * null when a precondition fails or the server call fails.
         */
        protected Person savePerson(Void... params) {
            Person person = null;

            // Gives up with null when there are no images, no group, or, for a new person without
            // an ID, a missing name or code.
            if (acquisitionImages.isEmpty()
                || (((personID == null || personID.isEmpty())
                        && (personName == null || personName.isEmpty())))
                || ( personGroup == null || personGroup.isEmpty() )
                || (((personID == null || personID.isEmpty())
                    && (personCode == null || personCode.isEmpty())))) {
                return person;
            }

            // Without an ID, the code is looked up first, so a new person is not created with a
            // code that already exists.
            if (personID == null || personID.isEmpty()) {
                // 通过personCode检索人员，防止code重复
                try {
                    // Returning without an exception means the code exists. A mutable code is
                    // reported as a duplicate, and an immutable one adopts the existing person's
                    // ID so the flow updates that person.
                    Person duplicatedPerson = argesClient.getPersonByCode(personCode);
                    if (personCodeMutable) {
                        duplicateCode = true;
                        return person;
                    } else {
                        personID = duplicatedPerson.getId();
                    }
                } catch (ClientException exp) {
                    Log.e(TAG, "Failed to query person" + exp.getMessage(), exp);
                    return person;
                } catch (ServerException exp) {
                    // NotFound means the code is free, so the flow goes on to create the person.
                    // Any other server error aborts with null.
                    if (exp.getError() != ServerException.Error.NotFound) {
                        Log.e(TAG, "Can't query person: " + exp.getMessage(), exp);
                        return person;
                    } else {
                        personID = null;
                    }
                }
            }

            try {
                // save to the server
                if (personID != null && !personID.isEmpty()) {
                    person = argesClient.updatePerson(
                            personID, personName, personCode, personPortrait, acquisitionImages, !appendMode);
                } else {
                    List<String> groupIds = new ArrayList<String>();
                    groupIds.add(personGroup);
                    // Uses the first acquired face ID when no thumbnail was chosen in the dialog.
                    if (personPortrait == null) personPortrait = acquisitionImages.get(0);
                    person = argesClient.createPerson(
                            personName, personCode, personPortrait, acquisitionImages, groupIds);
                }
            } catch (ClientException exp) {
                Log.e(TAG, "Failed to create person: " + exp.getMessage(), exp);
            } catch (ServerException exp) {
                Log.e(TAG, "Can't create person: " + exp.getMessage(), exp);
                // A server-side duplicate also sets the flag, so showResult reports a duplicate
                // code rather than a generic failure.
                if (exp.getError() == ServerException.Error.DuplicateCode) duplicateCode = true;
            }

            return person;
        }

        /**
         * Runs on the UI thread after the save, restoring the capture button and choosing a
         * message.
         */
        protected void showResult(Person person) {
            waitingBar.setVisibility(View.GONE);
            captureButton.setVisibility(View.VISIBLE);

            // Clears the gallery and acquired IDs after every attempt, whether it succeeded or
            // failed, so the next save needs a new round.
            resetUI();
            if (person == null) {
                // Failure messages, checked in order: duplicate code, then update failure when an
                // ID is present, then create failure.
                if (duplicateCode) {
                    Toast.makeText(ArgesRegisterActivity.this, R.string.arges_code_duplicated,
                            Toast.LENGTH_LONG).show();
                } else if (personID != null && !personID.isEmpty()){
                    Toast.makeText(ArgesRegisterActivity.this, R.string.arges_update_failed,
                            Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(ArgesRegisterActivity.this, R.string.arges_create_failed,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                // The success message also depends on personID, so a person adopted through an
                // immutable code is reported as updated.
                if (personID != null && !personID.isEmpty()){
                    Toast.makeText(ArgesRegisterActivity.this,
                            getResources().getString(R.string.arges_update_succeed, person.getName()),
                            Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(ArgesRegisterActivity.this,
                            getResources().getString(R.string.arges_create_succeed, person.getName()),
                            Toast.LENGTH_LONG).show();
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The raw AsyncTask signature is passed straight through to savePerson; the task is
            // started with an empty Void array.
            return savePerson((Void [])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Receives doInBackground's return value on the UI thread and casts it back to Person,
            // which may be null.
            showResult((Person)result);
        }
    }

    /**
     * Builds a square thumbnail of the gallery frame size with horizontal margins. The face ID is
     * stored as the tag so a tap can recover it.
     */
    private ImageView getImageView(Bitmap image, String faceId) {
        LinearLayout.LayoutParams params
                = new LinearLayout.LayoutParams(
                (int)getResources().getDimension(R.dimen.arges_gallery_frame_size),
                (int)getResources().getDimension(R.dimen.arges_gallery_frame_size));
        int margin = (int)getResources().getDimension(R.dimen.arges_gallery_margin_size);
        params.setMargins(margin, 0, margin, 0);

        ImageView imageView = new ImageView(this);
        imageView.setLayoutParams(params);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setImageBitmap(image);
        imageView.setTag(faceId);
        imageView.setBackgroundColor(Color.alpha(0));

        return imageView;
    }

    /**
     * Copies a thumbnail's drawable and tag into a new view for the dialog. The border padding
     * leaves a rim through which the green selection background shows.
     */
    private ImageView getImageView(ImageView source) {
        LinearLayout.LayoutParams params
                = new LinearLayout.LayoutParams(
                (int)getResources().getDimension(R.dimen.arges_gallery_frame_size),
                (int)getResources().getDimension(R.dimen.arges_gallery_frame_size));
        int margin = (int)getResources().getDimension(R.dimen.arges_gallery_margin_size);
        params.setMargins(margin, 0, margin, 0);

        ImageView imageView = new ImageView(this);
        imageView.setLayoutParams(params);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setImageDrawable(source.getDrawable());
        imageView.setTag(source.getTag());
        int border = (int)getResources().getDimension(R.dimen.arges_gallery_border_size);
        imageView.setPadding(border, border, border,border);
        imageView.setBackgroundColor(Color.alpha(0));

        return imageView;
    }

    /**
     * Picks at most two IDs for recognition. It is only called once at least acquisitionNumber IDs
     * exist, which is 5 or more, so both picks are made: for 10 IDs, index 1 and index 8; for 5,
     * index 1 and index 3.
     */
    private List<String> getSampleImages(List<String> source) {
        List<String> images = new ArrayList<>();
        if (source.size() <= 2) {
            images.add(source.get(0));
        } else {
            images.add(source.get(1));
        }

        if (source.size() > 4) {
            images.add(source.get(source.size() - 2));
        }

        return images;
    }

    /**
     * True shows the start label and scan icon, used when capturing has stopped. False shows the
     * cancel label and icon, used while capturing runs.
     */
    private void resetCaptureButton(boolean capturing) {
        int size = (int)getResources().getDimension(R.dimen.arges_button_icon_size);
        if (capturing) {
            captureButton.setText(getResources().getString(R.string.arges_action_start));

            Drawable icon = ContextCompat.getDrawable(this, R.drawable.arges_ic_face_scan_white_32px);
            // setCompoundDrawables draws using the drawable's own bounds, so they are set here to
            // the icon size.
            icon.setBounds(0, 0, size, size);
            captureButton.setCompoundDrawables(icon, null, null, null);
        } else {
            captureButton.setText(getResources().getString(R.string.arges_action_cancel));

            Drawable icon = ContextCompat.getDrawable(this, R.drawable.arges_ic_cancel_white_24dp);
            icon.setBounds(0, 0, size, size);
            captureButton.setCompoundDrawables(icon, null, null, null);
        }
    }

    /**
     * Returns the screen to its idle state. It is called on resume, on camera switch, after a save
     * and after a rejected recognition.
     */
    private void resetUI() {
        progressBar.setMax(acquisitionNumber);
        progressBar.setProgress(0);
        if (progressBar.getVisibility() != View.INVISIBLE) progressBar.setVisibility(View.INVISIBLE);
        // Clears the acquired IDs only when thumbnails exist, keeping the two lists emptied
        // together.
        if (!imageViews.isEmpty()) {
            gallery.removeAllViews();
            imageViews.clear();
            acquisitionImages.clear();
        }
        // Dims the finder only if needed, to avoid repainting it again.
        if (mViewFinder.getBackgroundColor() != FaceViewFinder.COLOR_DIM) mViewFinder.setBackgroundColor(FaceViewFinder.COLOR_DIM);
    }

    /**
     * Locks the list, just as the dialog constructor does when it takes its snapshot.
     */
    public void addRecognitionGroup(Group group) {
        synchronized (candidateGroups) {
            candidateGroups.add(group);
        }
    }

    /**
     * Returns the live list itself, not a copy.
     */
    public List<Group> getRecognitionGroups() {
        return candidateGroups;
    }

    /**
     *  客户端可视窗口捕获图片类
     */
    private class CaptureResult {
        /**
         * Decoded from the same crop bytes that were uploaded, and shown as the gallery thumbnail.
         */
        Bitmap image;
        String faceId;
        /**
         * Filled only on the round's final crop and only when a listener is set; otherwise null.
         */
        RecognitionItem recognition;
    }

    @Override
    public void onFailedCapture(ElderiaFaceCameraView.Reason reason) {
        // Dims the finder to show that the frame was not accepted.
        mViewFinder.setBackgroundColor(FaceViewFinder.COLOR_DIM);
    }

    /**
     * Returns a CaptureResult when a crop is accepted and stored, and null otherwise;
     * onPostCapture casts this value back and ignores null.
     */
    @Override
    public Object onCapture(Face[] faces, byte[] originalImage) {
        CaptureResult result = null;

        // 只有一个人脸目标
        // 识别服务已经初始化
        // 无采集率数据或两张快照间隔大于控件的采样间隔
        if (faces.length != 1
            || argesClient == null
            || ( acquisitionTimestamp > 0
                && System.currentTimeMillis() - acquisitionTimestamp < acquisitionInterval)) {
            // Rejects frames without exactly one face, or with no client, or within the interval.
            // With an interval of 1000 and a last accepted crop at 5000 ms, a frame at 5600 ms is
            // skipped and one at 6000 ms passes.
            return null;
        }

        // The timestamp is taken before the upload, so a failed upload still uses up the interval.
        acquisitionTimestamp = System.currentTimeMillis();
        try {
            // 保存人脸图片
            FaceSet faceSet = argesClient.saveFace(faces[0].getImage(), "REG");
            // Only the first face of the returned set is used; an empty set yields null and adds
            // nothing.
            if (!faceSet.getFaces().isEmpty()) {
                String faceId = faceSet.getFaces().get(0).getId();
                acquisitionImages.add(faceId);

                // Recognition runs only once the target count is reached and a listener exists to
                // receive the result.
                if (onRecognizedListener != null && acquisitionImages.size() >= acquisitionNumber) {
                    RecognitionItem recognition = null;

                    if (!candidateGroups.isEmpty()) {
                        // Tries the groups in order. Either exception moves on to the next group,
                        // and the first call that returns stops the loop, so recognition stays
                        // null if every group fails.
                        for (Group group : candidateGroups) {
                            try {
                                recognition =
                                        argesClient.recognize(group.getId(), getSampleImages(acquisitionImages));
                                break;
                            } catch (ServerException ex) {
                                Log.w(TAG, "Can't recognize those images: " + ex.getMessage());
                                continue;
                            } catch (ClientException ex) {
                                Log.e(TAG, "Failed to recognize those images", ex);
                            }
                        }
                    } else {
                        // With no candidates, recognition uses the group from setRecognitionGroup.
                        try {
                            recognition =
                                    argesClient.recognize(personGroup, getSampleImages(acquisitionImages));
                        } catch (ServerException ex) {
                            Log.w(TAG, "Can't recognize those images: " + ex.getMessage());
                        } catch (ClientException ex) {
                            Log.e(TAG, "Failed to recognize those images", ex);
                        }
                    }
                    // The final crop carries the recognition result, which may be null when every
                    // attempt failed.
                    result = new CaptureResult();
                    result.image =
                            BitmapFactory.decodeByteArray(faces[0].getImage(), 0, faces[0].getImage().length);
                    result.faceId = faceId;
                    result.recognition = recognition;
                } else {
                    // Intermediate crops carry only the image and face ID.
                    result = new CaptureResult();
                    result.image =
                            BitmapFactory.decodeByteArray(faces[0].getImage(), 0, faces[0].getImage().length);
                    result.faceId = faceId;
                    result.recognition = null;
                }
            }
        } catch (ClientException cex) {
            // Upload errors are logged and the method returns null, so the frame adds no
            // thumbnail.
            Log.e(TAG, "Can't detect face: " + cex.getMessage());
        } catch (ServerException sex) {
            Log.e(TAG, "Failed to detect face: " + sex.getMessage());
        }

        return result;
    }

    /**
     * 生命周期创建
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets up the camera view, the finder geometry and the buttons; the camera itself is
        // opened in onResume.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.arges_snack_activity_register);
        mCameraView = (ElderiaFaceCameraView) findViewById(R.id.registerCameraView);
        mCameraView.setFlashMode(ElderiaFaceCameraView.FlashMode.FLASH_OFF);
        mCameraView.setHighDefinition(true);
        mCameraView.setFastDetectionSize(480);
        mCameraView.setCameraListener(this);
        mViewFinder = (FaceViewFinder)findViewById(R.id.registerViewFinder);
        // The camera view's size is known only after layout, so the detection and finder windows
        // are computed here, on every layout pass.
        mCameraView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int width = mCameraView.getWidth();
                int height = mCameraView.getHeight();
                // For a 1080x1920 view, size is min(635, 1129) = 635, left is 222 and top is 642.
                // The face area is 222,642 to 857,1277, and insetting by 211 gives an eye area of
                // 433,853 to 646,1066.
                int size = Math.min((int)(width/1.7f), (int)(height/1.7f));
                int left = (width - size)/2;
                int top = (height - size)/2;
                Rect faceArea = new Rect(left, top, left + size, top + size);
                Rect eyeArea = new Rect(faceArea);
                eyeArea.inset(size/3, size/3);
                // The finder extends size/4 above the face area: 642 - 158 gives a top of 484. The
                // offset, -484/3 = -161, then shifts all three areas up by 161 pixels.
                Rect finderArea = new Rect(faceArea.left, faceArea.top - size/4, faceArea.right, faceArea.bottom);
                int offset = -finderArea.top/3;
                finderArea.offset(0, offset);
                faceArea.offset(0, offset);
                eyeArea.offset(0, offset);
                mCameraView.setDetectingWindow(faceArea, eyeArea);
                mViewFinder.setFinderWindow(finderArea);
            }
        });

        cameraSwitchButton = (ImageButton)findViewById(R.id.cameraSwitch);
        // Closes the camera, resets the round and opens the other lens; any partial acquisition is
        // discarded.
        cameraSwitchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCameraView.closeCamera();
                resetUI();
                if (mCameraView.getLensFacing() == LensFacing.Back)
                    mCameraView.openCamera(LensFacing.Front);
                else
                    mCameraView.openCamera(LensFacing.Back);
            }
        });
        // The button's visibility follows the flag as it stands at creation;
        // setCameraFacingSwitchable changes it later.
        if (!cameraFacingSwitchable) cameraSwitchButton.setVisibility(View.GONE);

        waitingBar = (ProgressBar)findViewById(R.id.waitingBar);

        progressBar = (ProgressBar)findViewById(R.id.captureProgress);
        // Tints the indeterminate drawable semi-transparent green, while the bar itself is used in
        // determinate mode to count crops.
        progressBar.getIndeterminateDrawable().setColorFilter(
                Color.argb(128, 0, 255, 0), PorterDuff.Mode.SRC_IN);
        progressBar.setIndeterminate(false);
        progressBar.setMax(acquisitionNumber);
        progressBar.setProgress(0);

        galleryPanel = (HorizontalScrollView) findViewById(R.id.galleryPanel);
        gallery = (LinearLayout)findViewById(R.id.gallery);

        captureButton = (Button)findViewById(R.id.captureButton);
        // Checks in order: no client, then no group and no candidates, then stop if capturing;
        // otherwise it starts a fresh round.
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (argesClient == null) {
                    Toast.makeText(ArgesRegisterActivity.this, "Recognition server has not been configured!",
                            Toast.LENGTH_LONG).show();
                } else if ((personGroup == null || personGroup.isEmpty())
                        && candidateGroups.isEmpty()) {
                    Toast.makeText(ArgesRegisterActivity.this, R.string.arges_group_required,
                            Toast.LENGTH_LONG).show();
                } else if (mCameraView.isCapturing()) {
                    // Stopping hides the progress and gallery but keeps their contents until the
                    // next start or resetUI.
                    if (progressBar.getVisibility() != View.INVISIBLE) {
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                    if (galleryPanel.getVisibility() != View.INVISIBLE) {
                        galleryPanel.setVisibility(View.INVISIBLE);
                    }

                    mCameraView.stopCapture();
                    resetCaptureButton(true);
                } else {
                    // 显示进度条和画廊面板
                    if (progressBar.getVisibility() != View.VISIBLE) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    if (galleryPanel.getVisibility() != View.VISIBLE) {
                        galleryPanel.setVisibility(View.VISIBLE);
                    }

                    // 初始化数据
                    acquisitionTimestamp = 0;
                    // Clears the IDs, thumbnails and gallery together, so each round starts from
                    // zero.
                    acquisitionImages.clear();
                    imageViews.clear();
                    gallery.removeAllViews();
                    progressBar.setMax(acquisitionNumber);
                    progressBar.setProgress(0);

                    // 调用相机实例，启动捕捉
                    mCameraView.startCapture();
                    // 修改 捕捉按钮
                    resetCaptureButton(false);
                }
            }
        });
    }

    /**
     * 捕捉完成后的处理事件
     * @param capture 捕捉事件捕捉的图片数据
     */
    @Override
    public void onPostCapture(Object capture) {
        // A null capture means the frame was rejected in onCapture, so nothing changes.
        if (capture != null) {
            // Brightens the finder to show that faces are being accepted.
            if (mViewFinder.getBackgroundColor() != FaceViewFinder.COLOR_BRIGHT) {
                mViewFinder.setBackgroundColor(FaceViewFinder.COLOR_BRIGHT);
            }

            // add captured face into gallery and register panel
            final CaptureResult result = (CaptureResult) capture;
            // Adds the thumbnail under the lock the dialog uses to copy the list, then scrolls to
            // show the newest thumbnail.
            synchronized (imageViews) {
                ImageView imageView = getImageView(result.image, result.faceId);
                imageViews.add(imageView);
                gallery.addView(imageView);
                galleryPanel.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
            }

            // update progress bar
            progressBar.setProgress(acquisitionImages.size());

            // capture process is done
            if (acquisitionImages.size() >= acquisitionNumber) {
                // Stops capturing once the count is reached, so no further frames add IDs beyond
                // the round.
                mCameraView.stopCapture();
                mViewFinder.setBackgroundColor(FaceViewFinder.COLOR_DIM);

                // open a dialog for register
                if (onRecognizedListener == null
                        || result.recognition == null
                        || onRecognizedListener.onRecognized(result.recognition)) {
                    // The dialog opens when there is no listener or recognition result, or when
                    // the listener returns true. Otherwise the round is discarded without
                    // registering.
                    resetCaptureButton(true);
                    RegisterDialog registerDialog = new RegisterDialog(ArgesRegisterActivity.this);
                    // Not cancelable, so only the submit or cancel button closes the dialog.
                    registerDialog.setCancelable(false);
                    registerDialog.show();
                } else {
                    resetCaptureButton(true);
                    resetUI();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Releases the camera while the activity is paused; onResume opens it again.
        mCameraView.closeCamera();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Resuming discards any partial round before the camera reopens.
        resetUI();  // 窗口客户端资源初始化
        // Opens whichever lens setLensFacing chose, with Front as the initial value.
        mCameraView.openCamera(
                lensFacing == LensFacing.Front ? LensFacing.Front : LensFacing.Back); // 启动相机

    }

    /*-----------------------------------------------------------------------------
     *
     *      设置函数
     *
     ----------------------------------------------------------------------------*/
    /**
     * 设置采集数量
     */
    public void setAcquisitionNumber(int number) {
        // Values below 5 are ignored and the previous count is kept.
        if (number >= 5) acquisitionNumber = number;
    }

    /**
     * 是否可切换相机
     */
    public void setCameraFacingSwitchable(boolean switchable) {
        // Changes cameraSwitchButton directly, so it must be called after onCreate has assigned
        // the button.
        cameraFacingSwitchable = switchable;
        if (cameraFacingSwitchable) cameraSwitchButton.setVisibility(View.VISIBLE);
        else cameraSwitchButton.setVisibility(View.GONE);
    }

    /**
     * 设置相机
     */
    public void setLensFacing(LensFacing lensFacing) {
        // Read only in onResume, so it takes effect the next time the camera opens.
        this.lensFacing = lensFacing;
    }

    /**
     * 最少采集时间间隔
     */
    public void setMinimumAcquisitionInterval(long interval) {
        // Intervals of 300 ms or less are ignored.
        if (interval > 300) acquisitionInterval = interval;
    }

    /**
     * 设置识别监听器
     */
    public void setOnRecognizedListener(OnRecognizedListener onRecognizedListener) {
        // A null listener turns off recognition and always leads to the register dialog.
        this.onRecognizedListener = onRecognizedListener;
    }

    /**
     * 设置人员编号和编号是否可变
     */
    public void setPersonCode(String personCode, boolean mutable) {
        // The dialog prefills the code; when it is immutable, the lookup in savePerson adopts an
        // existing person's ID instead of reporting a duplicate.
        this.personCode = personCode;
        this.personCodeMutable = mutable;
    }

    /**
     * 设置人员身份标识和是否可追加人脸
     */
    public void setPersonID(String personID, boolean appendable) {
        // A null or empty ID clears any previous ID and turns appending off, whatever flag is
        // passed.
        if (personID == null || personID.isEmpty()) {
            this.personID = null;
            this.appendable = false;
        } else {
            this.personID = personID;
            this.appendable = appendable;
        }
    }

    /**
     * 设置人员姓名和是否可变
     */
    public void setPersonName(String personName, boolean mutable) {
        this.personName = personName;
        this.personNameMutable = mutable;
    }

    /**
     * 设置人员隶属群组
     */
    public void setRecognitionGroup(String personGroup) {
        // Used for saving and recognition; the dialog's spinner overwrites it when candidate
        // groups exist.
        this.personGroup = personGroup;
    }

    /**
     * 设置识别服务客户端
     */
    public void setRecognitionServer(ArgesClient client) {
        // Replaces any client built by the other overload.
        this.argesClient = client;
    }

    /**
     * 设置识别服务URL和认证信息
     */
    public void setRecognitionServer(String url, String clientId, String clientSecret) {
        try {
            // A construction failure leaves the client null, so the capture button reports that
            // the server is not configured.
            argesClient = new ArgesAndroidClient(url, clientId, clientSecret);
        } catch (ClientException cex) {
            argesClient = null;
        }
    }
}
