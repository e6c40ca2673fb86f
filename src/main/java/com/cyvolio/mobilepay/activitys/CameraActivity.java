/*
 * Runs a full-screen camera preview that scans codes through a ZXing DecodeHandler and opens a
 * result screen for each decoded code. On resume it opens the camera driver, and once the preview
 * surface exists it starts preview, autofocus and a DecodeHandler whose scan area comes from
 * calculateFramingRect; onPause tears these down in reverse order. A decoded code beeps, vibrates,
 * launches ScanResultActivity, stops the handler and rebuilds the preview environment. Product
 * info is fetched into the shared AppConfig.productInfo when it is absent, and the title bar's
 * right button reads it to open the payment screen for one product.
 */
package com.cyvolio.mobilepay.activitys;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.Result;
import com.google.zxing.client.android.CustomViewfinderView;
import com.google.zxing.client.android.DecodeHandler;
import com.google.zxing.client.android.ScanCodeScreen;
import com.google.zxing.client.android.ViewfinderView;
import com.google.zxing.client.android.camera.CameraManager;
import com.cyvolio.mobilepay.MobilePayApplication;
import com.cyvolio.mobilepay.R;
import com.cyvolio.mobilepay.model.ProductParser;
import com.cyvolio.mobilepay.http.ApiClient;
import com.cyvolio.mobilepay.http.ApiUrls;
import com.cyvolio.mobilepay.http.HttpResponseHandler;
import com.cyvolio.mobilepay.parser.AppConfig;
import com.cyvolio.mobilepay.parser.CommonUtils;
import com.cyvolio.mobilepay.service.LoginManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class CameraActivity extends Activity implements SurfaceHolder.Callback, View.OnClickListener, CameraManager.FramingRectCalculator, ScanCodeScreen {
	/**
	 * Applied to both channels of the beep player, on MediaPlayer's 0..1 volume scale.
	 */
	private static final float BEEP_VOLUME = 1.0f;

	private static final long VIBRATE_DURATION = 200L;

	/**
	 * The smaller of the two minimums is the lower bound for the side of the square scan frame in
	 * calculateFramingRect.
	 */
	private static final int MIN_FRAME_WIDTH = 120;
	private static final int MIN_FRAME_HEIGHT = 120;

	/**
	 * MAX_FRAME_HEIGHT caps the square side; for example, a 1920-pixel-high screen gives 768,
	 * which is cut to 480.
	 */
	private static final int MAX_FRAME_WIDTH = 480;
	private static final int MAX_FRAME_HEIGHT = 480;

	public static final int GET_REDIRECT_URL = 1001;

	private static final int INIT_ENV_AGAIN = 1000;

	private CustomViewfinderView mAppFinder;
	private ViewfinderView mScanFinder;
	private SurfaceHolder mHolder;
	/**
	 * Set by surfaceCreated and cleared by surfaceDestroyed; initPreviewEnv starts the preview
	 * only while it is true, because the preview display needs a live surface.
	 */
	private boolean mIsHolderCreated;
	/**
	 * Null while no decoding runs; onPause and handleScanCodeDecodeInternally quit it and clear
	 * it, and initHandler replaces it.
	 */
	private DecodeHandler mScanHandler;

	private ImageView title_left_image, title_right_image;
	private TextView title_text;

	/**
	 * Rewinds the beep after each playback so the next start() plays it from the beginning.
	 */
	private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mp) {
			mp.seekTo(0);
		}
	};

	private LinearLayout scan_tip_layout;

	private boolean isFocusing = false;

	private SurfaceView surface;

	private MediaPlayer mediaPlayer;
	/**
	 * Cleared in onResume when the ringer mode is not normal, which stops both the creation of the
	 * player and playback.
	 */
	private boolean playBeep = true;

	/**
	 * JPEG bytes from takePicture go to SavePictureTask, so decoding and writing the file run off
	 * the UI thread.
	 */
	Camera.PictureCallback mPictureCallback = new Camera.PictureCallback() {
		public void onPictureTaken(byte[] data, Camera camera) {
			new SavePictureTask().execute(data);
		}
	};

	/**
	 * Vibration happens in every case; only the sound depends on the ringer check and on a
	 * successfully prepared player.
	 */
	private void playBeepSoundAndVibrate() {
		if (playBeep && mediaPlayer != null) {
			mediaPlayer.start();
		}
		Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(VIBRATE_DURATION);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Registering lets finishAllActivities close this screen; when the user is not logged in,
		// every registered activity is finished and login is shown with clear-top.
		MobilePayApplication.getInstance().addActivity(this);
		if (!LoginManager.getInstance().isLogined()) {
			MobilePayApplication.getInstance().finishAllActivities();
			LoginManager.getInstance().logout();
			Intent intent = new Intent(this, LoginActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		// CameraManager.init must come before openDriver in onResume and before getFramingRect in
		// surfaceCreated.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		CameraManager.init(this);
		initUI();
		// The product list is fetched only when the shared cache is missing or empty; it arrives
		// asynchronously, so the right button may still find it empty.
		if (AppConfig.productInfo == null || AppConfig.productInfo.products == null || AppConfig.productInfo.products.size() <= 0) {
			getProductInfo();
		}
	}

	private void getProductInfo() {
		ApiClient.get(ApiUrls.PRODUCT_INFO, new HttpResponseHandler() {
			@Override
			public void onStart() {
				super.onStart();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String response) {
				super.onSuccess(statusCode, headers, response);
				// Only a 200 with a non-null body replaces AppConfig.productInfo; a parse error
				// keeps the previous value, and failures go only to the base handler.
				if (statusCode == 200) {
					if (response != null) {
						try {
							AppConfig.productInfo = ProductParser.parse(new JSONObject(response));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
			}
		});
	}

	/**
	 * Returns the first Location header value, retrying with the lowercase name when none is
	 * found; returns null for a null response or when neither name is present.
	 */
	public static String getLocationFromResponse(HttpResponse response) {
		String location = null;
		if (response != null) {
			Header[] locationArray = response.getHeaders("Location");
			if (locationArray == null || locationArray.length == 0) {
				locationArray = response.getHeaders("location");
			}
			if (locationArray != null && locationArray.length > 0) {
				location = locationArray[0].getValue();
			}
		}
		return location;
	}

	private void initUI() {
		setContentView(R.layout.bt_camera_activity);
		title_right_image = (ImageView) findViewById(R.id.title_right_image);
		title_right_image.setVisibility(View.VISIBLE);
		title_right_image.setImageResource(R.drawable.pencli_btn_click);
		title_right_image.setOnClickListener(listener);
		title_left_image = (ImageView) findViewById(R.id.title_left_image);
		title_left_image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		surface = (SurfaceView) findViewById(R.id.bt_ca_preview);
		title_text = (TextView) findViewById(R.id.title_text);
		title_text.setText("扫描二维码");
		mHolder = surface.getHolder();
		mHolder.addCallback(this);
		// SURFACE_TYPE_PUSH_BUFFERS is the surface type camera preview needs on older Android
		// releases; newer releases ignore it.
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		scan_tip_layout = (LinearLayout) findViewById(R.id.scan_tip_layout);
		mScanFinder = (ViewfinderView) findViewById(R.id.bt_ca_scan_viewfinder);
		// initHandler and calculateFramingRect both check this visibility to choose the scan mode.
		mScanFinder.setVisibility(View.VISIBLE);
	}

	@Override
	public void onResume() {
		super.onResume();
		// If the driver cannot be opened, onResume returns early, so neither the preview nor the
		// beep player is set up for this resume.
		try {
			CameraManager.get().openDriver();
		} catch (Exception e) {
			return;
		}
		initPreviewEnv();
		AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
		if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
			playBeep = false;
		}
		initBeepSound();
	}

	/**
	 * Builds the player at most once, reading the raw resource through its file descriptor, offset
	 * and length; an IOException leaves mediaPlayer null, so playBeepSoundAndVibrate skips the
	 * sound.
	 */
	private void initBeepSound() {
		if (playBeep && mediaPlayer == null) {
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnCompletionListener(beepListener);
			AssetFileDescriptor file = getResources().openRawResourceFd(R.raw.beep);
			try {
				mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
				file.close();
				mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
				mediaPlayer.prepare();
			} catch (IOException e) {
				mediaPlayer = null;
			}
		}
	}

	/**
	 * Frame delivery stops before the handler quits, the preview stops next, and the driver closes
	 * last, after super.onPause.
	 */
	@Override
	public void onPause() {
		if (mScanHandler != null) {
			CameraManager.get().stopPreviewFrames();
			mScanHandler.quit();
			mScanHandler = null;
		}
		CameraManager.get().stopPreview();
		super.onPause();
		CameraManager.get().closeDriver();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		CameraManager.destroy();
		// The player exists only if playBeep was true and preparation succeeded, hence the null
		// check.
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
	}

	public ViewfinderView getScanCodeViewfinderView() {
		return mScanFinder;
	}

	public void drawScanCodeViewfinder() {
		mScanFinder.drawViewfinder();
	}

	public void drawAppViewfinder() {
		mAppFinder.drawViewfinder();
	}

	public Handler getScanCodeHandler() {
		return mScanHandler;
	}

	/**
	 * Beep and vibration happen only when a barcode bitmap came with the result; decoding stops in
	 * both cases.
	 */
	public void handleScanCodeDecode(final Result result, final Bitmap barcode) {
		if (barcode == null) {
			handleScanCodeDecodeInternally(result, null);
		} else {
			playBeepSoundAndVibrate();
			handleScanCodeDecodeInternally(result, barcode);
		}
	}

	/**
	 * Needs both an open driver and a created surface; onResume and surfaceCreated each call it,
	 * so whichever of them comes last starts the preview. An IOException returns before any
	 * handler is created.
	 */
	private void initPreviewEnv() {
		if (mIsHolderCreated) {
			try {
				CameraManager.get().setPreviewDisplay(mHolder);
				CameraManager.get().startPreview();
				CameraManager.get().requestAutoFocus();
			} catch (IOException e) {
				return;
			}
			initHandler();
		}
	}

	/**
	 * Clears any earlier frame target, then installs this activity as the framing-rect calculator
	 * before creating the DecodeHandler.
	 */
	private void initHandler() {
		CameraManager.get().stopPreviewFrames();
		if (mScanFinder.getVisibility() == View.VISIBLE) {
			CameraManager.get().setFramingRectCalculator(this);
			mScanHandler = new DecodeHandler(this, null, null);
		}
	}

	/**
	 * Stops frame delivery and quits the handler while the preview keeps running.
	 */
	private void handleScanCodeDecodeInternally(String rawResult, Bitmap holderBitmap) {
		if (CameraManager.get() != null) {
			CameraManager.get().stopPreviewFrames();
		}

		if (mScanHandler != null) {
			mScanHandler.quit();
			mScanHandler = null;
		}
	}

	private void handleScanCodeDecodeInternally(Result rawResult, Bitmap holderBitmap) {
		// Surrounding whitespace is trimmed from the decoded text.
		handleScanCodeDecodeInternally(rawResult.getText().trim(), holderBitmap);
	}


	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The flag must be set before initPreviewEnv, which checks it.
		mIsHolderCreated = true;
		initPreviewEnv();

		// Places the tip 60 pixels below the bottom of the rect from CameraManager.get().getFramingRect(). This needs
		// initPreviewEnv to have run first.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) scan_tip_layout.getLayoutParams();
		params.topMargin = CameraManager.get().getFramingRect().bottom + 60;
		scan_tip_layout.setLayoutParams(params);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Later initPreviewEnv calls do nothing until the surface is created again.
		mIsHolderCreated = false;
	}

	@Override
	public void onClick(View v) {
		// Frame delivery to the decoder stops before the picture is taken.
		CameraManager.get().stopPreviewFrames();
		CameraManager.get().takePicture(null, null, mPictureCallback);
	}

	class SavePictureTask extends AsyncTask<byte[], String, String> {
		@Override
		protected String doInBackground(byte[]... datas) {
			return saveCaptureImage(datas);
		}

		/**
		 * Writes to the fixed file QRCode/tdappcapture.jpg under the cache root, replacing any
		 * earlier capture; the 90° rotation turns, for example, 1280x720 into 720x1280. Any
		 * exception is swallowed, and the method always returns null.
		 */
		protected String saveCaptureImage(byte[]... datas) {
			File cacheDir = new File(CommonUtils.getCacheRootPath()+"QRCode/");
			cacheDir.mkdirs();
			File file = new File(cacheDir, "tdappcapture.jpg");
			if (file.exists()) {
				file.delete();
			}
			try {
				Bitmap bitmap = BitmapFactory.decodeByteArray(datas[0], 0, datas[0].length);
				Matrix matrix = new Matrix();
				matrix.postRotate(90);
				Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
				bitmap.recycle();
				bitmap = rotated;
				int width = bitmap.getWidth();
				int height = bitmap.getHeight();
				// Example: a 720x1280 picture and a 360x360 rect crop from (180, 460). A rect larger
				// than the picture is cut down to the picture's size.
				Rect rect = CameraManager.get().getFramingRect();
				int cropWidth = Math.min(rect.width(), width);
				int cropHeight = Math.min(rect.height(), height);

				// Crop the centre of the rotated picture to the size of the framing rect
				Bitmap out = Bitmap.createBitmap(bitmap, (width - cropWidth) / 2, (height - cropHeight) / 2, cropWidth, cropHeight);
				// createBitmap can return the source itself when the crop covers the whole
				// picture, so the source is recycled only when a new bitmap was made.
				if (out != bitmap)
					bitmap.recycle();
				BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
				// Saved as JPEG at quality 80.
				out.compress(Bitmap.CompressFormat.JPEG, 80, bos);
				bos.flush();
				bos.close();
				out.recycle();
			} catch (Exception e) {
			}
			return null;
		}

	}

	@Override
	public Rect calculateFramingRect(Point screenResolution) {
		Rect framingRect = null;
		if (screenResolution == null) {
			framingRect = null;
		} else {
			if (mScanFinder.getVisibility() == View.VISIBLE) {
				int minFrameSide = MIN_FRAME_WIDTH > MIN_FRAME_HEIGHT ? MIN_FRAME_HEIGHT : MIN_FRAME_WIDTH;

				int width = screenResolution.x * 3 / 4;
				int height = screenResolution.y * 2 / 5;

				if (height < minFrameSide) {
					height = minFrameSide;
				} else if (height > MAX_FRAME_HEIGHT) {
					height = MAX_FRAME_HEIGHT;
				}

				// The scan frame is a square whose side comes from the clamped height
				int leftOffset = (screenResolution.x - height) / 2;
				// Dividing by 3 rather than 2 places the frame above the vertical centre.
				int topOffset = (screenResolution.y - height) / 3;
				framingRect = new Rect(leftOffset, topOffset, leftOffset + height, topOffset + height);
			} else {
				// A rect four fifths of the screen wide and half of it high, centred within
				// mAppFinder's size.
				int width = screenResolution.x * 4 / 5;
				int height = screenResolution.y * 1 / 2;
				int leftOffset = (mAppFinder.getWidth() - width) / 2;
				int topOffset = (mAppFinder.getHeight() - height) / 2;
				framingRect = new Rect(leftOffset, topOffset, leftOffset + width, topOffset + height);
			}
		}
		return framingRect;
	}

	@Override
	public void drawViewScanCode() {
		mScanFinder.drawViewfinder();
	}

	public View getViewScanCode() {
		return getScanCodeViewfinderView();
	}

	@Override
	public void handleScanCode(String barcode, Bitmap bitmap) {
		playBeepSoundAndVibrate();
		Intent resultIntent = new Intent(this, ScanResultActivity.class);
		resultIntent.putExtra("result", barcode);
		startActivity(resultIntent);
		handleScanCodeDecodeInternally(barcode, bitmap);
		initPreviewEnv();
	}

	@Override
	public Handler getHandlerScanCode() {
		return mScanHandler;
	}

	public void setIsFocusing(boolean isFocusing) {
		this.isFocusing = isFocusing;
	}

	public void handleAppDecode(Result rawResult, Bitmap barcode) {
	}

	/**
	 * Opens PayActivity for the first product whose businessId equals the fixed id, passing its
	 * title, price and yprice; shows a toast when product info is not loaded, and does nothing
	 * when no product matches.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (AppConfig.productInfo != null && AppConfig.productInfo.products != null && AppConfig.productInfo.products.size() > 0) {
				for (ProductParser.Product product : AppConfig.productInfo.products) {
					if ("000001002".equals(product.businessId)) {
						Intent intent = new Intent();
						intent.putExtra("pay_tab_type_title", product.title);
						intent.putExtra("pay_tab_type", "迅雷业务");
						intent.putExtra("businessId", product.businessId);
						intent.putExtra("price", product.price);
						intent.putExtra("yprice", product.yprice);
						intent.setClass(CameraActivity.this, PayActivity.class);
						startActivity(intent);
						break;
					}
				}
			} else {
				CommonUtils.showToast(CameraActivity.this, "获取云帆会员产品信息失败", Toast.LENGTH_SHORT);
			}
		}
	};

}
