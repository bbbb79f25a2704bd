/*
 * Drives the camera screen, the compose screen and the home and hot-image tabs under Robolectric,
 * with Lens shadowing Camera so that a picture arrives later, on the main looper, as a real
 * 200x150 JPEG. The helpers chain together: tabs() starts a phone, surface() fires the surface
 * callbacks that set the camera up, a click on the preview takes the picture, and shoot() carries
 * the result on to MsgEdit. Every click that takes a picture is followed by Host.run, so the
 * posted JPEG callback has run before anything is checked. Lens keeps static state shared by all
 * tests, so broken is reset in a finally block.
 */
package jobs;

import static host.Host.until;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvonia.R;
import com.renbera.MsgEdit;
import com.renbera.takePhoto;
import com.utils.ConstantUtil;
import com.utils.GpsThread;
import com.view.preview;

import host.Host;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.nio.file.Files;
import javax.imageio.ImageIO;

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
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;

/** Taking a photo, then composing and posting it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhotoTest.Lens.class)
public class PhotoTest {
	/**
	 * The phone's camera. Robolectric's ShadowCamera calls the JPEG callback at once with no bytes; a
	 * camera stops its preview and hands the callback a real JPEG later, as this one does.
	 */
	@Implements(Camera.class)
	public static class Lens extends ShadowCamera {
		/**
		 * The shadow whose takePicture ran most recently, so tests can ask whether its preview is
		 * still running; it is static because the test never holds the shadow instance itself.
		 */
		static Lens last;
		/**
		 * Static and shared by every Camera, so whoever sets it must clear it again, as the camera
		 * test does in finally.
		 */
		static boolean broken; // setPreviewDisplay fails
		/**
		 * The Camera being shadowed; it is handed to the JPEG callback as the camera argument.
		 */
		@RealObject Camera camera;

		@Implementation
		protected void setPreviewDisplay(SurfaceHolder holder) {
			// Throws a checked IOException that this override does not declare, matching what the
			// real setPreviewDisplay declares, so the app's own catch for it is reached.
			if (broken)
				Lens.<RuntimeException>fail(new IOException("no display"));
			super.setPreviewDisplay(holder);
		}

		/**
		 * Throws any Throwable without a throws clause: T is inferred as RuntimeException at the
		 * call site, and the unchecked cast is erased, so no ClassCastException happens at run
		 * time.
		 */
		@SuppressWarnings("unchecked")
		static <T extends Throwable> void fail(Throwable t) throws T {
			throw (T) t; // the real method's IOException
		}

		@Implementation
		protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback raw, final Camera.PictureCallback jpeg) {
			// Recorded before anything else, so Lens.last is set even if the callback never runs.
			last = this;
			// A real camera stops its preview while it takes a picture; takePhoto asserts this
			// state and then restarts the preview on cancel.
			stopPreview();
			// The post makes the bytes arrive after takePicture returns, on a later turn of the
			// main looper, rather than inside the call.
			new Handler(Looper.getMainLooper()).post(() -> jpeg.onPictureTaken(jpeg(), camera));
		}
	}

	/** a 200x150 picture */
	static byte[] jpeg() {
		int w = 200, h = 150;
		try {
			BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			// Horizontal red and vertical green gradients. The shift binds looser than * and /, so
			// for x=100, y=75 the pixel is (127<<16)|(127<<8), which is 0x7F7F00.
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++)
					img.setRGB(x, y, x * 255 / w << 16 | y * 255 / h << 8);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The output starts with the JPEG start-of-image marker 0xFF 0xD8, which takePhoto
			// checks in the saved file.
			ImageIO.write(img, "jpg", out);
			return out.toByteArray();
		} catch (Exception e) {
			// ImageIO.write declares IOException; here it becomes unchecked so jpeg() can be
			// called from a lambda.
			throw new IllegalStateException(e);
		}
	}

	@Before
	public void phone() {
		Host.server();
		// Without mounted storage takePhoto shows its no-storage dialog instead of the camera, as
		// noStorageClosesCamera shows.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** a fresh phone started to the main tabs */
	private TabActivity tabs() {
		// The modulo keeps at most 13 digits after the prefix, so every call gets a fresh device
		// id of at most 15 characters.
		TabActivity tabs = Host.start("86" + System.nanoTime() % 10000000000000L);
		Host.run(500);
		return tabs;
	}

	/** the window system creates the camera screen's surface */
	private static preview surface(takePhoto tp) {
		// Robolectric's fake holder keeps the callbacks that the preview view registered.
		ShadowSurfaceView.FakeSurfaceHolder h = ((ShadowSurfaceView) Shadow.extract(tp.mPreview)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback cb : h.getCallbacks())
			cb.surfaceCreated(h);
		// Only surfaceChanged carries a size; the camera test relies on 640x480 arriving here when
		// the camera offers no such size.
		h.emitSurfaceChanged(PixelFormat.RGB_565, 640, 480);
		return tp.mPreview;
	}

	private static Button button(Activity a, int id) {
		return (Button) a.findViewById(id);
	}

	/** the photo taken and sent on to MsgEdit */
	private static MsgEdit shoot(takePhoto tp) {
		// Clicking the preview view is what takes the picture.
		surface(tp).performClick();
		Host.run(100);
		button(tp, R.id.upload_button).performClick();
		return Host.follow(2000);
	}


	/** the keyboard commits text into the box as an input method does */
	private static void type(Activity a, String text) {
		// commitText goes through the view's input connection, so text watchers see typing as they
		// would from a keyboard; newCursorPosition 1 leaves the cursor after the text.
		a.findViewById(R.id.msg_text_input).onCreateInputConnection(new EditorInfo()).commitText(text, 1);
	}

	@Test
	public void takePhoto() throws Exception {
		TabActivity tabs = tabs();
		tabs.findViewById(R.id.radio_button2).performClick();
		takePhoto tp = Host.follow(2000);
		preview p = surface(tp);
		// Before any picture exists, neither upload nor cancel can be pressed.
		assertFalse(button(tp, R.id.upload_button).isEnabled() || button(tp, R.id.cancel_button).isEnabled());
		p.performClick();
		Host.run(100);
		// The preview names the file it wrote; it must sit directly in PHOTO_DIR and begin with
		// the JPEG start-of-image bytes.
		File photo = new File(p.getPhotoName());
		assertEquals(new File(ConstantUtil.PHOTO_DIR), photo.getParentFile());
		byte[] b = Files.readAllBytes(photo.toPath());
		assertTrue(b.length > 100 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8);
		assertTrue(button(tp, R.id.upload_button).isEnabled() && button(tp, R.id.cancel_button).isEnabled());
		// Lens.takePicture stopped the preview, and nothing has restarted it yet.
		assertFalse(Lens.last.isPreviewing());
		// Cancel throws away the shot: the preview runs again and upload turns off until the next
		// picture.
		button(tp, R.id.cancel_button).performClick();
		assertTrue(Lens.last.isPreviewing());
		assertFalse(button(tp, R.id.upload_button).isEnabled());
		p.performClick();
		Host.run(100);
		// A second shot writes a new file rather than reusing the cancelled one's name.
		assertNotEquals(photo.getPath(), p.getPhotoName());
		button(tp, R.id.upload_button).performClick();
		Intent edit = Host.nextStarted(2000);
		assertEquals(MsgEdit.class.getName(), edit.getComponent().getClassName());
		assertEquals(p.getPhotoName(), edit.getStringExtra("PhotoName"));
		ActivityController<MsgEdit> c = Robolectric.buildActivity(MsgEdit.class, edit).setup();
		MsgEdit form = c.get();
		// With GPS off, the location row is expected only to animate its dots; the check below is
		// that this animation stops once the screen is destroyed.
		shadowOf((LocationManager) form.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		ListView rows = form.findViewById(R.id.MsgEditOPSelect);
		shadowOf(rows).performItemClick(1);	// GPS off: only the dots run, until the screen goes
		button(form, R.id.titlebar_back).performClick();
		assertTrue(form.isFinishing());
		c.destroy();
		// The row's item is taken after destroy; had the dots kept running, it would differ after
		// 1500 ms.
		Object dots = rows.getAdapter().getItem(1);
		Host.run(1500);
		assertEquals(dots, rows.getAdapter().getItem(1));
	}

	@Test
	public void composeAndPost() throws Exception {
		TabActivity tabs = tabs();
		// The post button on this tab becomes visible only after the tab has loaded, so the test
		// waits before clicking it.
		Button post = button(Host.tab(tabs, R.id.radio_button4), R.id.titlebar_createWeibo);
		until(() -> post.getVisibility() == View.VISIBLE);
		post.performClick();
		MsgEdit edit = shoot(Host.follow(2000));
		BitmapDrawable bg = (BitmapDrawable) edit.findViewById(R.id.layout_msg_input).getBackground();
		// The compose box's background is the photo at its full width of 200.
		assertEquals(200, bg.getBitmap().getWidth());
		Button hint = button(edit, R.id.input_rest_hint);
		// Typing eight characters, two of them non-ASCII, takes the count from 140 to 135; two
		// more, one of them non-ASCII, take it to 133.
		assertEquals("140", hint.getText().toString());
		type(edit, "外滩 photo");
		assertEquals("135", hint.getText().toString());
		type(edit, "\u201c!");
		assertEquals("133", hint.getText().toString());

		LocationManager lm = (LocationManager) edit.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		ListView rows = edit.findViewById(R.id.MsgEditOPSelect);
		// A timeout of 0 makes the lookup give up at once. It is static, so it is set back to 10
		// right after the dialog appears.
		ConstantUtil.MSG_GPS_TIMEOUT = 0;	// no position in time: the dialog says so, the row stops
		shadowOf(rows).performItemClick(1);
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("无法获得当前位置,稍后将会重试", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		ConstantUtil.MSG_GPS_TIMEOUT = 10;
		assertEquals("无法获取地理信息", ((TextView) rows.getChildAt(1)).getText().toString());
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(31.2401);
		fix.setLongitude(121.4899);
		fix.setTime(System.currentTimeMillis());
		// Once a last known fix exists, the second click runs the lookup again: the row shows its
		// in-progress text first, then the place text.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		shadowOf(rows).performItemClick(1);
		until(() -> ((TextView) rows.getChildAt(1)).getText().toString().startsWith("定位中"));
		until(() -> "上海市黄浦区外滩".equals(((TextView) rows.getChildAt(1)).getText().toString()));

		button(edit, R.id.titlebar_home).performClick();
		until(edit::isFinishing);
		Activity homeTab = Host.tab(tabs, R.id.radio_button0);
		homeTab.findViewById(R.id.titlebar_refresh).performClick();
		ListView home = homeTab.findViewById(R.id.list_view);
		until(() -> home.getChildCount() > 1);
		ViewGroup row = (ViewGroup) home.getChildAt(1);
		// The posted text comes back with a trailing newline added.
		assertEquals("外滩 photo\u201c!\n", ((TextView) row.findViewById(R.id.weibo_item_content)).getText().toString());
		ImageView pic = row.findViewById(R.id.weibo_item_content_pic);
		until(() -> pic.getDrawable() instanceof BitmapDrawable);
		// The home row shows the picture at full width, while the hot-image thumbnail below is
		// 100, half of it.
		assertEquals(200, ((BitmapDrawable) pic.getDrawable()).getBitmap().getWidth());
		ViewGroup grid = Host.tab(tabs, R.id.radio_button1).findViewById(R.id.hotimage_gridview);
		until(() -> grid.getChildCount() > 0);
		ImageView thumb = grid.getChildAt(0).findViewById(R.id.hotimage_itemImage);
		until(() -> thumb.getDrawable() instanceof BitmapDrawable);
		assertEquals(100, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void cameraWithoutItsDisplayOrA640x480Size() throws Exception {
		takePhoto tp = Host.open(new Intent(RuntimeEnvironment.getApplication(), takePhoto.class));
		ShadowSurfaceView.FakeSurfaceHolder h = ((ShadowSurfaceView) Shadow.extract(tp.mPreview)).getFakeSurfaceHolder();
		// Each surfaceCreated now fails inside setPreviewDisplay; surface() must still return, so
		// the app has to handle the IOException itself.
		Lens.broken = true;
		try {
			surface(tp);
		} finally {
			Lens.broken = false;
		}
		// Destroying and recreating the surface sets the camera up again, now with a display that
		// works.
		for (SurfaceHolder.Callback cb : h.getCallbacks())
			cb.surfaceDestroyed(h); // leaving the screen
		for (SurfaceHolder.Callback cb : h.getCallbacks())
			cb.surfaceCreated(h);
		// mCamera is private in preview, so reflection reaches the camera the screen opened.
		Field f = preview.class.getDeclaredField("mCamera");
		f.setAccessible(true);
		Camera.Parameters p = ((Camera) f.get(tp.mPreview)).getParameters();
		// Neither list contains 640x480, so the surface size below cannot be matched exactly; the
		// test reads the sizes back from the same Parameters object it edited here.
		p.set("preview-size-values", "1280x720,800x480");
		p.set("picture-size-values", "2048x1536,1280x960");
		h.emitSurfaceChanged(PixelFormat.RGB_565, 640, 480);
		// With no match, the first size in each list is the one chosen.
		assertEquals("1280x720", p.get("preview-size"));
		assertEquals("2048x1536", p.get("picture-size"));
	}

	/** GpsThread tells its handler: GPS closed with no provider on, no position yet at its timeout; quit ends it. */
	@Test
	public void gpsThreadTellsWhatItFound() throws Exception {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		List<Integer> told = new ArrayList<Integer>();
		Handler h = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message m) {
				told.add(m.what);
			}
		};
		// With every provider off, the thread can only report that GPS is closed.
		for (String provider : lm.getAllProviders())
			shadowOf(lm).setProviderEnabled(provider, false);
		// The third argument is the timeout; 0 makes a thread with GPS on but no fix report at
		// once that no position came.
		new GpsThread(lm, h, 0).start();
		until(() -> told.size() == 1);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		GpsThread none = new GpsThread(lm, h, 0);
		none.start();
		until(() -> told.size() == 2);
		// CloseGPS must end the thread within the join's six seconds, just as quit does for the
		// last thread.
		none.CloseGPS();	// as MsgEdit stops it
		none.join(6000);
		assertFalse(none.isAlive());
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, new Location(LocationManager.GPS_PROVIDER));
		// With a last known location present and a timeout of -1, the thread reports that it found
		// a position.
		GpsThread found = new GpsThread(lm, h, -1);
		found.start();
		until(() -> told.size() == 3);
		// One message per thread, in start order: 1 for no provider, 2 for the timeout, 0 for the
		// fix.
		assertEquals(Arrays.asList(1, 2, 0), told);
		found.quit();
		found.join(6000);
		assertFalse(found.isAlive());
	}

	@Test
	public void noStorageClosesCamera() {
		// Overrides the mounted state that phone() set up before this test.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		takePhoto tp = Host.open(new Intent(RuntimeEnvironment.getApplication(), takePhoto.class));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("检查到没有存储卡,请插入手机存储卡再开启本应用", shadowOf(d).getMessage().toString());
		// The dialog alone does not finish the screen; only its positive button does.
		assertFalse(tp.isFinishing());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.run(50);
		assertTrue(tp.isFinishing());
	}
}
