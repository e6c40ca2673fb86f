/*
 * Runs the scan screen on Robolectric's camera, with PictureCamera answering takePicture. start
 * builds the activity and fires surfaceCreated on the preview's fake holder so the activity can
 * open the camera through CameraManager; camera() then reaches that Camera by reflection so the
 * tests can push NV21 frames built by frame into its preview callback. After each frame the main
 * looper is idled so the decode result reaches the activity, whose next started intent is checked.
 * The media player's create listener records the shadow, so player stays null when no beep player
 * is made.
 */
package com.cyvolio.mobilepay.activitys;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvolio.mobilepay.R;
import com.cyvolio.mobilepay.TestSupport;
import com.cyvolio.mobilepay.parser.CommonUtils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.camera.CameraManager;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.util.Arrays;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The scan screen on Robolectric's camera: a preview frame is a 640x480 NV21 picture. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraActivityTest.PictureCamera.class)
public class CameraActivityTest {

	private ShadowMediaPlayer player;

	@Before
	public void setUp() throws Exception {
		TestSupport.server();
		TestSupport.signIn("scanner");
		// Every media source reports a 100 ms duration with no preparation delay, so a beep player
		// can be prepared at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = shadow);
	}

	@Test
	public void aQrCodeInTheFrameOpensTheResultScreenAndScanningGoesOn() throws Exception {
		ActivityController<CameraActivity> controller = start();
		CameraActivity activity = controller.get();
		LinearLayout tip = (LinearLayout) activity.findViewById(R.id.scan_tip_layout);
		assertEquals(282 + 60, ((RelativeLayout.LayoutParams) tip.getLayoutParams()).topMargin);
		Camera camera = camera();

		String text = "http://pay.example/order?id=42";
		// With left 240 the code covers x 240 to 400 and y 112 to 272, the middle of the 640x480
		// frame, where it decodes.
		shadowOf(camera).invokePreviewCallback(frame(text, 240));
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(activity).getNextStartedActivity();
		ScanResultActivity result = Robolectric.buildActivity(ScanResultActivity.class, next).setup().get();
		assertEquals(text, ((TextView) result.findViewById(R.id.result_text)).getText().toString());
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		assertEquals(200L, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

		// A second frame still decodes after the first result, so scanning has restarted.
		shadowOf(camera).invokePreviewCallback(frame("second", 240));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("second", shadowOf(activity).getNextStartedActivity().getStringExtra("result"));

		// Pausing releases the camera and destroy leaves CameraManager.get() null, so camera()
		// would throw NullPointerException after it.
		controller.pause();
		assertTrue(shadowOf(camera).isReleased());
		controller.stop().destroy();
		assertNull(CameraManager.get());
	}

	@Test
	public void aTapOnThePreviewSavesThePictureCroppedToTheFramingRect() throws Exception {
		ActivityController<CameraActivity> controller = start();
		File file = new File(CommonUtils.getCacheRootPath() + "QRCode/tdappcapture.jpg");
		// AsyncTasks run inline, so the picture is saved by the time performClick returns and the
		// file can be read at once.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		controller.get().findViewById(R.id.bt_ca_preview).performClick();
		BufferedImage saved = ImageIO.read(file);
		// The shadow's picture is 640x480, so a 188x188 file shows the crop to the framing
		// rectangle.
		assertEquals(188, saved.getWidth());
		assertEquals(188, saved.getHeight());
		controller.pause().stop().destroy();
	}

	@Test
	public void noCodeInsideTheFramingRectOpensNothing() throws Exception {
		ActivityController<CameraActivity> controller = start();
		// A plain white frame, then a code at x 0 to 160, outside the framing rectangle; neither
		// starts a screen.
		shadowOf(camera()).invokePreviewCallback(frame(null, 0));
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(camera()).invokePreviewCallback(frame("outside", 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(controller.get()).getNextStartedActivity());
		controller.pause().stop().destroy();
	}

	@Test
	public void aSilentRingerScansWithoutTheBeep() throws Exception {
		((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE))
				.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		ActivityController<CameraActivity> controller = start();
		shadowOf(camera()).invokePreviewCallback(frame("quiet", 240));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("quiet", shadowOf(controller.get()).getNextStartedActivity().getStringExtra("result"));
		assertNull(player);
		controller.pause().stop().destroy();
	}

	private ActivityController<CameraActivity> start() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class);
		intent.putExtra("pay_tab_type_title", "迅雷业务");
		intent.putExtra("pay_tab_type", "迅雷业务");
		ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class, intent).setup();
		SurfaceView surface = (SurfaceView) controller.get().findViewById(R.id.bt_ca_preview);
		// The fake holder does not call its callbacks itself; calling surfaceCreated on each
		// registered one stands for the preview surface becoming ready.
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(surface.getHolder());
		}
		return controller;
	}

	private static Camera camera() throws Exception {
		// CameraManager keeps the camera in a private field named camera, read here from the
		// current instance.
		Field field = CameraManager.class.getDeclaredField("camera");
		field.setAccessible(true);
		return (Camera) field.get(CameraManager.get());
	}

	/** Grey-scale NV21: white, with a 160-pixel QR code (if any) at (left, 112). */
	private static byte[] frame(String text, int left) throws Exception {
		// NV21 holds 640*480 = 307200 luma bytes followed by 153600 interleaved chroma bytes,
		// 460800 in all; chroma 128 carries no colour and luma 255 is white.
		byte[] data = new byte[640 * 480 * 3 / 2];
		Arrays.fill(data, (byte) 128);
		Arrays.fill(data, 0, 640 * 480, (byte) 255);
		if (text != null) {
			BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 160, 160);
			for (int y = 0; y < 160; y++) {
				for (int x = 0; x < 160; x++) {
					if (code.get(x, y)) {
						// Dark modules set luma to 0 at row 112 + y, column left + x; with left
						// 240 module (0, 0) lands at 112*640 + 240 = 71920.
						data[(112 + y) * 640 + left + x] = 0;
					}
				}
			}
		}
		return data;
	}

	/** The camera's JPEG: a 640x480 landscape picture. */
	@Implements(Camera.class)
	public static class PictureCamera extends ShadowCamera {
		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				// A new image of this type has every pixel zero, so the JPEG is plain black; only
				// its 640x480 size matters for the crop.
				ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", out);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			// Only the jpeg callback gets data, with a null Camera; shutter and raw are never
			// called.
			jpeg.onPictureTaken(out.toByteArray(), null);
		}
	}
}
