/*
 * Gets a picture into an ImageView by one of four routes, chosen by ImageStyle.Style.
 * setImageViewResource sets drawable ids directly and serves server ids from myself.imageCache.
 * Everything else goes to a new thread: loadBitmap reads from the web, the cache file or a local
 * path; fitBitmap may shrink the result; server pictures are added to the cache; and the handler
 * posts the final set onto the main thread. Server files also stay on disk under
 * ConstantUtil.PHOTO_DIR, a place that generateCacheFileName, removeFileFromCache and
 * loadFromServer share.
 */
package com.dralafen;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import com.dordevo.ImageStyle;
import com.dordevo.myInfo;
import com.utils.ConstantUtil;
import com.utils.SDCardCheck;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Puts the picture an ImageStyle names into an ImageView. Style 0 is a web address, 1 a drawable
 * id, 2 a server file id and 3 a local file path. Drawables are set at once; the others are read
 * on a new thread and set on the main thread. A picture that can't be read leaves the view as it
 * is.
 */
public class AsyncImageLoader {
	private myInfo myself;
	/**
	 * Bound to the main looper, so posts from the loading threads run where views may be touched.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	public AsyncImageLoader(myInfo myself) {
		this.myself = myself;
	}

	public void setImageViewResource(ImageView imageView, ImageStyle image) {
		// Bounds of 0 skip fitBitmap, so the picture keeps its decoded size.
		setImageViewResource(imageView.getResources(), imageView, image, 0, 0);
	}

	/**
	 * A picture larger than maxWidth x maxHeight is scaled down to fit, keeping its shape. Bounds
	 * of 0 keep the picture's own size.
	 */
	public void setImageViewResource(final Resources res, final ImageView imageView,
			final ImageStyle image, final int maxWidth, final int maxHeight) {
		if (image.Style == 1) {
			// Image must hold an Integer here; any other type throws ClassCastException on the
			// caller's thread.
			imageView.setImageResource((Integer) image.Image);
			return;
		}
		// Server files are kept in myself.imageCache, so the same file is read once.
		if (image.Style == 2) {
			Drawable draw = myself.imageCache.FindImage(image.Image.toString());
			if (draw != null) {
				imageView.setImageDrawable(draw);
				return;
			}
		}
		// Each call that gets this far starts its own thread, and so does a cache miss for a
		// server id.
		new Thread() {
			public void run() {
				Bitmap bitmap = loadBitmap(image);
				if (bitmap == null) {
					Log.v("AsyncImageLoader", "can't load " + image.Image);
					return;
				}
				// Both bounds must be positive; a single 0 also skips scaling.
				if (maxWidth > 0 && maxHeight > 0) {
					bitmap = fitBitmap(bitmap, maxWidth, maxHeight);
				}
				final Drawable draw = new BitmapDrawable(res, bitmap);
				// The cache keeps the drawable as scaled for this call, so a later hit returns
				// that size whatever bounds it asks for.
				if (image.Style == 2) {
					myself.imageCache.AddImage(image.Image.toString(), draw);
				}
				handler.post(new Runnable() {
					public void run() {
						imageView.setImageDrawable(draw);
					}
				});
			}
		}.start();
	}

	/**
	 * Where the server file fileId is kept once it has been read. It is on the storage card, so
	 * other applications can read it when it is shared.
	 */
	public String generateCacheFileName(String fileId) {
		return ConstantUtil.PHOTO_DIR + "/cache/" + fileId;
	}

	public void removeFileFromCache(String fileId) {
		new File(generateCacheFileName(fileId)).delete();
	}

	/**
	 * Scales the picture at srcPath down to fit w x h, writes it to outPath as JPEG and returns it.
	 * A file that is not a picture throws FileNotFoundException.
	 */
	@SuppressWarnings("deprecation")
	public static Drawable resizeImage2(String srcPath, int w, int h, String outPath)
			throws IOException {
		// decodeFile gives null for a missing or undecodable file, which is why the null is
		// checked here.
		Bitmap bitmap = BitmapFactory.decodeFile(srcPath);
		if (bitmap == null) {
			throw new FileNotFoundException(srcPath);
		}
		bitmap = fitBitmap(bitmap, w, h);
		SDCardCheck.buildDir(new File(outPath).getParent());
		FileOutputStream out = new FileOutputStream(outPath);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return new BitmapDrawable(bitmap);
	}

	/**
	 * Never enlarges, and the smaller of the two ratios decides. For 800x600 into 400x400 the
	 * ratios are 0.5 and 0.67, so a scale of 0.5 gives 400x300. A 200x100 picture has ratios of 2
	 * and 4 and is returned unchanged. The int cast truncates the new sizes.
	 */
	private static Bitmap fitBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {
		float scale = Math.min((float) maxWidth / bitmap.getWidth(),
				(float) maxHeight / bitmap.getHeight());
		if (scale >= 1) {
			return bitmap;
		}
		return Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scale),
				(int) (bitmap.getHeight() * scale), true);
	}

	/**
	 * Style 1 never reaches this switch; it and any unlisted style give null.
	 */
	private Bitmap loadBitmap(ImageStyle image) {
		switch (image.Style) {
		case 0:
			return loadFromWeb(image.Image.toString());
		case 2:
			return loadFromServer(image.Image.toString());
		case 3:
			return BitmapFactory.decodeFile(image.Image.toString());
		}
		return null;
	}

	private Bitmap loadFromWeb(String url) {
		Bitmap bitmap = null;
		HttpClient httpclient = new DefaultHttpClient();
		try {
			HttpResponse rspEntity = httpclient.execute(new HttpGet(url));
			// Any status other than 200, and any protocol or I/O error, leaves bitmap null.
			if (HttpStatus.SC_OK == rspEntity.getStatusLine().getStatusCode()) {
				InputStream in = rspEntity.getEntity().getContent();
				bitmap = BitmapFactory.decodeStream(in);
				in.close();
			}
		} catch (ClientProtocolException e1) {
		} catch (IOException e) {
		}
		return bitmap;
	}

	/**
	 * Reads the cache file, fetching it from the server first when it is not there yet. The file
	 * is written under another name and then renamed, so a load running at the same time never
	 * reads half a file.
	 */
	private Bitmap loadFromServer(String fileId) {
		File file = new File(generateCacheFileName(fileId));
		// An existing file is decoded as it is, with no server request; deleting it with
		// removeFileFromCache is what makes the next load fetch it again.
		if (!file.exists()) {
			InputStream in = myself.getFileStream(fileId);
			if (in == null) {
				return null;
			}
			// The thread id in the name stops two threads that fetch the same id from writing into
			// one temp file.
			File temp = new File(file.getPath() + "." + Thread.currentThread().getId());
			try {
				SDCardCheck.buildDir(file.getParent());
				FileOutputStream out = new FileOutputStream(temp);
				byte[] buffer = new byte[4096];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
				out.close();
				in.close();
				temp.renameTo(file);
			} catch (IOException e) {
				temp.delete();
				return null;
			}
		}
		return BitmapFactory.decodeFile(file.getPath());
	}
}
