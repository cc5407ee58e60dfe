/*
 * Robolectric tests that run the face screens end to end. CameraStandIn.putInFront chooses the
 * picture any capture sees, and faces are told apart by colour. Each test starts screens through
 * start(), so leave() can pause them all and clear the picture afterwards. enrol() puts a person
 * on the face server directly when a test needs a known face, and extras() builds the intent every
 * screen reads. Outcomes are checked by polling through Screens.until for a dialog, toast, started
 * intent or result.
 */
package com.yf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.EditText;

import com.elderia.android.widget.CameraStandIn;
import com.elderia.arges.client.ArgesAndroidClient;
import com.elderia.arges.client.RecognitionItem;
import com.elderia.arges.snack.ArgesRecognitionActivity;
import com.elderia.arges.snack.ArgesRegisterActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Face enrolment and face login, with the camera and the face server stand-ins. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaceTest {

	/**
	 * Where enrol() puts the known face for FaceActivity's login test, so it must be the server
	 * that screen recognises against; REGISTER_SERVER is set on the library screens by hand.
	 */
	private static final String FACE_SERVER = "https://arges.example/face";
	private static final String REGISTER_SERVER = "https://face.example/face2";

	/**
	 * Every controller a test builds, so that leave() can pause each one.
	 */
	private final List<ActivityController<?>> started = new ArrayList<>();

	/** Leaves every screen, which closes its camera, as leaving it on a device does. */
	@After
	public void leave() {
		for (ActivityController<?> controller : started) {
			// Pausing comes before the picture is cleared, so each screen closes its camera first.
			controller.pause();
		}
		// Clearing the picture keeps one test's face from reaching the next test.
		CameraStandIn.putInFront(null);
	}

	private <T extends Activity> ActivityController<T> start(ActivityController<T> controller) {
		started.add(controller);
		return controller;
	}

	/** A face picture, told apart from others by its colour. */
	private static byte[] face(int colour) {
		return Screens.picture(120, 160, colour, Bitmap.CompressFormat.JPEG);
	}

	/** Enrols the face on a server, as an earlier enrolment would have. */
	private static void enrol(String server, byte[] picture, String code, String group) throws Exception {
		ArgesAndroidClient client = new ArgesAndroidClient(server, "YOUR_APP_ID", "YOUR_APP_SECRET");
		// Takes the id of the first face the server finds in the picture, then creates a person
		// with that face in the given group; the name uses the same "Name " + code form as
		// extras().
		String faceId = client.saveFace(picture, "REG").getFaces().get(0).getId();
		client.createPerson("Name " + code, code, faceId, Collections.singletonList(faceId), Collections.singletonList(group));
	}

	/**
	 * from picks the screen's mode. The login and qiandao calls pass a null Code, so the screen
	 * has to take the code from the person it recognises.
	 */
	private static Intent extras(String from, String code, String group) {
		return new Intent().putExtra("from", from).putExtra("Name", "Name " + code).putExtra("Code", code)
				.putExtra("myGroup", group).putExtra("x", "1.5").putExtra("y", "2.5").putExtra("address", "here");
	}

	/** Starts the screen and, once its client is made, presses its capture button. */
	private <T extends Activity> T capture(Class<T> screen, Intent intent, int button) throws Exception {
		// setup() runs create, start, postCreate, resume and visible, in the order of a real
		// launch.
		T activity = start(Robolectric.buildActivity(screen, intent)).setup().get();
		// The private field argesClient is read by reflection, so renaming it breaks these tests;
		// the button is pressed only once the screen has its client.
		Screens.until(() -> ReflectionHelpers.getField(activity, "argesClient") != null);
		activity.findViewById(button).performClick();
		return activity;
	}

	private static void untilDialogSays(String message) throws Exception {
		Screens.until(() -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// getMessage returns a CharSequence, hence contentEquals.
			return dialog != null && message.contentEquals(shadowOf(dialog).getMessage());
		});
	}

	private static Intent untilStarted(Activity from) throws Exception {
		Intent[] next = new Intent[1];
		// getNextStartedActivity removes the intent it returns, so each started screen is seen
		// once; the array carries the intent out of the lambda.
		Screens.until(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		return next[0];
	}

	@Test
	public void faceActivityEnrolsThenUpdatesAndRefusesAnotherPersonsFace() throws Exception {
		// A screen given onPostCapture(null) before any picture exists must not throw.
		start(Robolectric.buildActivity(FaceActivity.class, extras("index", "C100", "G1"))).setup().get().onPostCapture(null);
		// The same red face for every capture below, so only the code changes.
		CameraStandIn.putInFront(face(Color.RED));
		capture(FaceActivity.class, extras("index", "C100", "G1"), R.id.loginButton);
		// The first capture for C100 in G1 must show the first-enrolment message.
		untilDialogSays("数据采集成功！");

		capture(FaceActivity.class, extras("index", "C100", "G1"), R.id.loginButton);
		// The same face and code again must show the update message.
		untilDialogSays("数据采集更新成功！");

		capture(FaceActivity.class, extras("index", "C101", "G1"), R.id.loginButton);
		// The same face under code C101 must show the mismatch message rather than enrol a second
		// person.
		untilDialogSays("匹配错误！");
	}

	@Test
	public void faceLoginOpensTheIndexOrSaysNoData() throws Exception {
		byte[] known = face(Color.GREEN);
		// The known face goes onto the face server directly, not through a screen.
		enrol(FACE_SERVER, known, "C200", "G2");
		CameraStandIn.putInFront(known);
		FaceActivity login = capture(FaceActivity.class, extras("login", null, "G2"), R.id.loginButton);
		Intent index = untilStarted(login);
		assertEquals(IndexActivity.class.getName(), index.getComponent().getClassName());
		// The URL carries the recognised person's code and the x and y from the extras, and the
		// address extra arrives as address1.
		assertEquals("index.html?&userName=C200&loginType=2&x=1.5&y=2.5", index.getStringExtra("url"));
		assertEquals("here", index.getStringExtra("address1"));

		// A blue face, never enrolled, must get the no-data dialog.
		CameraStandIn.putInFront(face(Color.BLUE));
		capture(FaceActivity.class, extras("login", null, "G2"), R.id.loginButton);
		untilDialogSays("未检测到数据！请登录采集人脸信息");
	}

	@Test
	public void registerScreenEnrolsLogsInAndSignsIn() throws Exception {
		CameraStandIn.putInFront(face(Color.CYAN));
		// On this screen even the first index capture shows the update message, unlike
		// FaceActivity.
		capture(com.yf.face.ArgesRegisterActivity.class, extras("index", "C300", "G3"), R.id.captureButton);
		untilDialogSays("数据采集更新成功！");
		capture(com.yf.face.ArgesRegisterActivity.class, extras("index", "C300", "G3"), R.id.captureButton);
		untilDialogSays("数据采集更新成功！");

		// qiandao mode must finish the screen with RESULT_OK and the recognised code as userCode.
		Activity signIn = capture(com.yf.face.ArgesRegisterActivity.class, extras("qiandao", null, "G3"), R.id.captureButton);
		Screens.until(() -> signIn.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
		assertEquals("C300", shadowOf(signIn).getResultIntent().getStringExtra("userCode"));

		// Login mode with no "username" in the "config" settings must refuse with a dialog and
		// start no screen.
		Activity otherUser = capture(com.yf.face.ArgesRegisterActivity.class, extras("login", null, "G3"), R.id.captureButton);
		untilDialogSays("检测到当前登录与上次登录账号不一致，请用账号密码登录并重新采集！");
		assertNull(shadowOf(otherUser).getNextStartedActivity());

		// Storing C300 in the same entry Util.saveLoginInfo writes lets the next face login
		// through to the index.
		otherUser.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putString("username", "C300").commit();
		Activity login = capture(com.yf.face.ArgesRegisterActivity.class, extras("login", null, "G3"), R.id.captureButton);
		assertEquals("index.html?&userName=C300&loginType=2&x=1.5&y=2.5", untilStarted(login).getStringExtra("url"));
	}

	@Test
	public void unknownFaceOnTheRegisterScreenGivesOneDialogWhoseConfirmOpensLogin() throws Exception {
		CameraStandIn.putInFront(face(Color.YELLOW));
		Activity login = capture(com.yf.face.ArgesRegisterActivity.class, extras("login", null, "G5"), R.id.captureButton);
		untilDialogSays("未检测到数据！请登录采集人脸信息");
		// Waits more than a second, so that any second dialog would have had time to appear.
		long later = System.currentTimeMillis() + 1000;
		Screens.until(() -> System.currentTimeMillis() > later);
		// The unknown face must produce exactly one dialog.
		assertEquals(1, ShadowDialog.getShownDialogs().size());

		// Confirming that dialog must open Login and nothing after it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.idle();
		Screens.next(login, Login.class);
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	private ArgesRegisterActivity snackRegister(String server) {
		// Only create() runs first, so the server, group and capture settings are in place before
		// start and resume.
		ActivityController<ArgesRegisterActivity> controller = start(Robolectric.buildActivity(ArgesRegisterActivity.class)).create();
		ArgesRegisterActivity screen = controller.get();
		screen.setRecognitionServer(server, "key", "secret");
		screen.setRecognitionGroup("G4");
		screen.setAcquisitionNumber(5);
		screen.setMinimumAcquisitionInterval(301);
		controller.start().resume().visible();
		return screen;
	}

	private void registerAs(String name, String code) throws Exception {
		ArgesRegisterActivity screen = snackRegister(REGISTER_SERVER);
		// Remembers the last dialog, so the wait below needs a new register dialog rather than one
		// left from an earlier call.
		Dialog earlier = ShadowDialog.getLatestDialog();
		screen.findViewById(R.id.captureButton).performClick();
		Screens.until(() -> ShadowDialog.getLatestDialog() instanceof ArgesRegisterActivity.RegisterDialog
				&& ShadowDialog.getLatestDialog() != earlier);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.nameEditor)).setText(name);
		((EditText) dialog.findViewById(R.id.codeEditor)).setText(code);
		// The outcome of submitting is checked by the caller through the latest toast.
		dialog.findViewById(R.id.dialogSubmit).performClick();
	}

	@Test
	public void snackScreensRegisterFromTheDialogAndRecogniseTheFace() throws Exception {
		byte[] picture = face(Color.MAGENTA);
		CameraStandIn.putInFront(picture);
		registerAs("王五", "C400");
		// The first registration of C400 must report the person as created.
		Screens.until(() -> "已创建人员：王五".equals(ShadowToast.getTextOfLatestToast()));

		registerAs("赵六", "C400");
		// Another name under the same code C400 must be refused with the code-in-use toast.
		Screens.until(() -> "编号已被使用".equals(ShadowToast.getTextOfLatestToast()));

		ActivityController<ArgesRecognitionActivity> controller = start(Robolectric.buildActivity(ArgesRecognitionActivity.class)).create();
		ArgesRecognitionActivity recognition = controller.get();
		RecognitionItem[] recognised = new RecognitionItem[1];
		recognition.setRecognitionServer(REGISTER_SERVER, "key", "secret");
		recognition.addRecognitionGroup("G4");
		recognition.setOnRecognizedListener(item -> {
			recognised[0] = item;
			// Stores each item and returns whether one came.
			return item != null;
		});
		controller.start().resume().visible();
		recognition.findViewById(R.id.recogButton).performClick();
		Screens.until(() -> recognised[0] != null);
		// The picture that was registered must come back as C400 with a confidence of exactly 1.
		assertEquals("C400", recognised[0].getPerson().getCode());
		assertEquals(1f, recognised[0].getConfidence(), 0);
	}

	@Test
	public void withoutAServerTheSnackRegisterSaysSo() throws Exception {
		// An address that isn't a server must give the configuration toast at once, without
		// polling, and leave the camera view not capturing; mCameraView is read by reflection.
		ArgesRegisterActivity screen = snackRegister("not a server");
		screen.findViewById(R.id.captureButton).performClick();
		assertEquals("Recognition server has not been configured!", ShadowToast.getTextOfLatestToast());
		assertTrue(!ReflectionHelpers.<com.elderia.android.widget.ElderiaFaceCameraView>getField(screen, "mCameraView").isCapturing());
	}
}
