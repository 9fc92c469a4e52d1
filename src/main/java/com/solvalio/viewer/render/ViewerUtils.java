/*
 * Static helpers for the viewer: mapping rectangles and points between PDF page space and zoomed
 * screen space, dp and mm conversion, toasts posted to the UI thread, density-specific image
 * loading, permission checks for annotation and form editing, geometry and B-spline smoothing, and
 * exporting an image as a JPEG plus an alpha mask. The class also keeps static state that callers
 * share: a storage directory, the last error shown for toast throttling, a legacy-device flag
 * fixed at class load and a logging switch.
 */
package com.solvalio.viewer.render;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;

import com.solvalio.android.resources.ResourceStrings;
import com.solvalio.android.pdf.PDFPermissions;
import com.solvalio.android.pdf.util.PdfUtil;
import com.solvalio.android.pdf.util.RotationTransform;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.viewer.QPDFViewerView;
import com.solvalio.viewer.layout.ViewHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class ViewerUtils {

	/**
	 * Used by showErrorToast to suppress the same error shown again within one second.
	 */
	private static Throwable lastError = null;
	private static long lastErrorTime = 0;

	private static File storageDir = Environment.getExternalStorageDirectory();

	public static int maxIconDp = 50;
	public static int minIconDp = 45;

	public static Integer drawLock = new Integer(1);
	
	public static boolean legacyDevice = false;
	
	/**
	 * static fields for debugging purposes
	 */
	public static boolean logEnabled = true;

	static {
		// Marks two specific device names as legacy, compared case-insensitively; isLegacyDevice
		// reports the result.
		String deviceName = Build.DEVICE;
		if (!isBlank(deviceName) && (deviceName.equalsIgnoreCase("GT-N7000")) || (deviceName.toLowerCase()).equalsIgnoreCase("SGH-I717")) {
			legacyDevice = true;
		} else {
			legacyDevice = false;
		}
	}

	public static void setStorageDir(File f){
		storageDir = f;
	}

	public static Rect toRect(RectF rect){
		// Casts truncate toward zero: left 1.7 becomes 1 and top -0.5 becomes 0.
		return new Rect((int)rect.left, (int)rect.top, (int)rect.right, (int)rect.bottom);
	}

	public static float computeHandleScale(QPDFViewerView view){
		// Base scale is the pixel size of 30dp divided by 20, e.g. 60 / 20 = 3 at density 2. For a
		// zoom above 1 it is divided by the zoom, so zoom 2 turns 3 into 1.5.
		float handleScale = dpToPixels(30, view.getActivity()) / 20f;
		if(view.getCurrentScale() > 1){
			/*handle image is smaller for higher-res pages*/
			handleScale *= 1 / view.getCurrentScale();
		} else if(view.getCurrentScale() > 1){
			/*handle image is bigger for lower-res pages*/
			handleScale *= view.getCurrentScale() / 1;
		}

		return handleScale;
	}

	public static void scaleRect(RectF rect, float factor){
		// Every edge is scaled about the origin, so the rectangle's position scales along with its
		// size.
		rect.set(rect.left * factor,
				rect.top * factor,
				rect.right * factor,
				rect.bottom * factor);
	}

	public static void mapPageRect(RectF rect, PDFPage pdfPage, QPDFViewerView view){
		// preTranslate makes the display-origin shift happen before the rotation, matching
		// drawAnnotations; the result is then scaled to the viewer's zoom.
		RotationTransform rt = PdfUtil.buildRotationTransform(pdfPage.getPageRotation(),
				pdfPage.getCropBox().width(), pdfPage.getCropBox().height());
		rt.matrix.preTranslate(-pdfPage.getDisplayX(), -pdfPage.getDisplayY());
		rt.matrix.mapRect(rect);
		scaleRect(rect, view.getCurrentScale());
	}

	public static void inflatePageRect(RectF rect, PDFPage pdfPage, QPDFViewerView view, int inflate){
		// Pre-operations run on points in reverse order of the calls: counter-rotate the
		// rect-sized box, move it to the rect's top-left, subtract the display origin, rotate for
		// the page, then scale by the zoom.
		Matrix mat = new Matrix();
		mat.preScale(view.getCurrentScale(), view.getCurrentScale());
		mat.preConcat(PdfUtil.buildRotationTransform(pdfPage.getPageRotation(),
				pdfPage.getCropBox().width(), pdfPage.getCropBox().height()).matrix);
		mat.preTranslate(-pdfPage.getDisplayX(), -pdfPage.getDisplayY());
		mat.preTranslate(rect.left, rect.top);
		mat.preConcat(PdfUtil.buildRotationTransform(-pdfPage.getPageRotation(),
				rect.width(), rect.height()).matrix);
		// The rectangle is reset to its own size at the origin because the matrix already moves it
		// to its position.
		rect.set(0, 0, rect.width(), rect.height());
		mat.mapRect(rect);

		float handleScale = computeHandleScale(view);
		// Width and height grow by the handle scale and each side gets inflate extra: a mapped
		// 10x10 at (100,100) with scale 1.5 and inflate 5 becomes (95,95,120,120).
		rect.set(rect.left - inflate,
				rect.top - inflate,
				(rect.width() * handleScale) + rect.left + inflate,
				(rect.height() * handleScale) + rect.top + inflate);
	}

	/**
	 * scale a point by the current scale of the viewer's zoom transformation
	 */
	public static PointF scalePoint(PointF point, ViewHandler vh){
		float scale = vh.getScale();
		return new PointF(point.x * scale, scale * point.y);
	}

	/**
	 * divide a point by the current scale of the viewer's zoom transformation
	 */
	public static PointF unscalePoint(PointF point, ViewHandler vh){
		// A zero scale gives infinite or NaN coordinates.
		float scale = vh.getScale();
		return new PointF(point.x / scale, point.y / scale);
	}

	public static String fileNameOf(String filePath){
		// "dir/a.pdf" gives "a.pdf"; a path without a slash is returned whole, and one ending in a
		// slash gives an empty string.
		int idx = filePath.lastIndexOf('/');
		return idx >= 0 ? filePath.substring(idx + 1) : filePath;
	}

	/**
	 * converts dp to pixels
	 */
	public static int dpToPixels(int dp, Context context) {
		// Rounded to the nearest pixel: 30dp at density 1.5 is 45.
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
	}

	public static float mmToPixels(int mm, Context context){
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, mm, context.getResources().getDisplayMetrics());
	}

	public static int findUnusedId(View parent, int startId){
		int unusedId = startId;

		// findViewById also searches descendants, so the result is free anywhere in the parent's
		// subtree.
		while (parent.findViewById(unusedId) != null) {
			unusedId++;
		}
		return unusedId;
	}

	public static Point getScreenSize(Context context){
		Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		return new Point(display.getWidth(), display.getHeight());
	}

	public static void showLongToast(final Activity activity, final String toast){
		// need to run this on the UI thread
		activity.runOnUiThread(new Runnable(){public void run(){Toast.makeText(activity, toast, Toast.LENGTH_LONG).show();}});
	}

	public static void showShortToast(final Activity activity, final String toast){
		// need to run this on the UI thread
		activity.runOnUiThread(new Runnable(){public void run(){Toast.makeText(activity, toast, Toast.LENGTH_SHORT).show();}});
	}
	
	public static void showToastWithGravity(final Activity activity, final String toast, final int gravity){
		// need to run this on the UI thread
		activity.runOnUiThread(new Runnable(){public void run(){
			Toast customToast = Toast.makeText(activity, toast, Toast.LENGTH_LONG);
			customToast.setGravity(gravity, 0, 0);
			customToast.show(); 
		}});
	}

	public static void warnAnnotationsLocked(Activity activity){
		ViewerUtils.showShortToast(activity, ResourceStrings.getString("noannotationmodification"));
	}

	public static void warnFieldsLocked(Activity activity){
		ViewerUtils.showShortToast(activity, ResourceStrings.getString("nofieldmodification"));
	}


	public static Bitmap loadDensityImage(String imageName, Context ctx, Class cls){
		int devDensity = ctx.getResources().getDisplayMetrics().densityDpi;
		Options opt = new Options();
		// Decoding scales the image from inDensity to this target, so the chosen variant is
		// resized to the device density.
		opt.inTargetDensity = devDensity;
		InputStream in = null;
		try {
			// Densities match exactly here except for xhigh and above: low uses suffix 30, high
			// 60, xhigh or more 80, and every other value, such as medium, uses 40.
			if (devDensity == DisplayMetrics.DENSITY_LOW) {
				in = cls.getResourceAsStream("/images/" + imageName + 30 + ".png");
				opt.inDensity = DisplayMetrics.DENSITY_LOW;
			} else if(devDensity == DisplayMetrics.DENSITY_HIGH) {
				in = cls.getResourceAsStream("/images/" + imageName + 60 + ".png");
				opt.inDensity = DisplayMetrics.DENSITY_HIGH;
			} else if (devDensity >= DisplayMetrics.DENSITY_XHIGH) {
				in = cls.getResourceAsStream("/images/" + imageName + 80 + ".png");
				opt.inDensity = DisplayMetrics.DENSITY_XHIGH;
			} else {
				in = cls.getResourceAsStream("/images/" + imageName + 40 + ".png");
				opt.inDensity = DisplayMetrics.DENSITY_DEFAULT;
			}
		} catch (Exception e) {
		}

		// A missing density variant falls back to the suffix-40 image decoded at default density.
		if(in == null){
			// fall back to the default density icon
			in = cls.getResourceAsStream("/images/" + imageName + 40 + ".png");
			opt.inDensity = DisplayMetrics.DENSITY_DEFAULT;
		}
		return BitmapFactory.decodeStream(in, null, opt);
	}

	public static Bitmap loadImageResource(String name, int density, Context ctx, Class cls){

		//load the icon
		InputStream in = cls.getResourceAsStream("/images/" + name + density + ".png");

		// A missing exact-density image falls back to the suffix-60 image; null is returned if
		// neither exists.
		if(in == null){
			in = cls.getResourceAsStream("/images/" + name + 60 + ".png");
		}

		return in == null ? null : BitmapFactory.decodeStream(in);
	}


	public static String stringOrNull(Object obj){
		return obj != null ? obj.toString() : null;
	}

	/**
	 * determines if an object is null or contains only whitespace
	 */
	public static boolean isBlank(Object o){
		// Works on toString, so any object whose text is empty or whitespace counts as blank.
		return o == null || o.toString().trim().length() == 0;
	}

	public static void showErrorToast(final Activity activity, final Throwable t){
		// need to run this on the UI thread
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				Log.e("error", Log.getStackTraceString(t));

				long nowTime = System.currentTimeMillis();

				// The toast is shown unless the error text equals the last one and arrived within
				// 1000 ms of it. Because the last error and time are updated on every call, a
				// steady burst of identical errors spaced under a second stays suppressed.
				if(lastError == null || 
						!lastError.toString().equals(t.toString()) || 
						nowTime - 1000 > lastErrorTime){

					// A blank message falls back to the throwable's toString.
					if(!isBlank(t.getMessage())){
						Toast to = Toast.makeText(activity, t.getMessage(), Toast.LENGTH_SHORT);
						to.setGravity(Gravity.CENTER, 0, 0);
						to.show(); 
					} else {
						Toast to = Toast.makeText(activity, t.toString(), Toast.LENGTH_SHORT);
						to.setGravity(Gravity.CENTER, 0, 0);
						to.show(); 
					}
				}

				lastError = t;
				lastErrorTime = nowTime;
			}});
	}

	public static void logError(String label, Throwable t){
		if(logEnabled)
			Log.e(label ,Log.getStackTraceString(t));
	}

	public static void logThrowable(Throwable t){
		if(logEnabled)
			Log.e("" ,Log.getStackTraceString(t));
	}

	public static int getShortestScreenSide(Window window){
		return Math.min(window.getWindowManager().getDefaultDisplay().getWidth(), 
				window.getWindowManager().getDefaultDisplay().getHeight());
	}

	@SuppressLint("NewApi")
	public static void setButtonAlpha(float opacity, ImageButton button){
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			button.setAlpha(opacity);
		} else {
			// Older platforms take an int alpha from 0 to 255: opacity 0.5 becomes 127;
			// exceptions, such as a button without a background, are ignored.
			int alphaInt = (int)(opacity * 255);
			try{
				button.setAlpha(alphaInt);
				button.getBackground().setAlpha(alphaInt);
			}catch(Exception e){

			}
		}
	}

	public static boolean canModifyAnnotations(PDFDocument doc){
		PDFPermissions perm = null;
		if(doc != null){
			perm = doc.getPermissions();
		}

		// Allowed unless the document has permissions, the owner password was not entered and
		// annotation changes are forbidden; a null document is allowed.
		return !(perm != null && !perm.ownerPasswordEntered() && !perm.isModifyAnnotsAllowed());
	}

	public static boolean canFillFormFields(PDFDocument doc){
		PDFPermissions perm = null;
		if(doc != null){
			perm = doc.getPermissions();
		}

		return !(perm != null && !perm.ownerPasswordEntered() && !perm.isFillFormFieldsAllowed());
	}

	/**
	 * distance from a point to a rectangle; for a point inside the rectangle<br>
	 * this is the distance to its nearest side
	 */
	public static float distanceToRect(RectF r, PointF p){
		// Inside: rect (0,0,10,10) and point (3,8) give min(8,3,2,7) = 2. RectF.contains excludes
		// the right and bottom edges, so a point on those edges takes the outside branch with
		// distance 0.
		if(r.contains(p.x, p.y)){
			// this point is inside the rect, so its distance relative to 
			// the primary is the smallest side of the rect relative to the point
			float top = p.y - r.top;
			float left = p.x - r.left;
			float bottom = r.bottom - p.y;
			float right = r.right - p.x;

			return Math.min(Math.min(Math.min(top,left),bottom),right);
		} else {
			// point is outside of the rect

			// calculate the distance of the point to the closest point 
			// on the rect
			float x = p.x < r.left ? r.left : p.x > r.right ? r.right : p.x;
			// Clamping to the rectangle finds its nearest point: (13,14) against (0,0,10,10)
			// clamps to (10,10), giving sqrt(9 + 16) = 5.
			float y = p.y < r.top ? r.top : p.y > r.bottom ? r.bottom : p.y;

			float xDiff = p.x - x;
			float yDiff = p.y - y;

			return (float)Math.sqrt(xDiff * xDiff + yDiff * yDiff);
		}
	}

	/**
	 * find the size closest to two thirds of the given dp value in pixels
	 */
	public static int nearestSize(Context context, int dp, int[] sizes){
		// Target is two thirds of dp in pixels: 48dp at density 1 gives 32, and sizes {24,32,48}
		// return 32. The strict comparison keeps the earlier size on ties, and an empty array
		// throws.
		int px = (int)(dpToPixels(dp , context) * 0.6666666666666666666666666666667f);
		int lowDiff = sizes[0];
		float lowAmt = px - sizes[0];
		for(int i = 1; i < sizes.length; i++){
			float amt = px - sizes[i];
			if(Math.abs(amt) < Math.abs(lowAmt)){
				lowDiff = sizes[i];
				lowAmt = amt;
			}
		}

		return lowDiff;
	}

	@SuppressLint("NewApi")
	public static boolean isLargeLayout(Resources res){
		boolean largeScreen = false;

		// Before Honeycomb, or if the check throws, the layout is never considered large.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			Configuration config = res.getConfiguration();
			try{
				largeScreen = config.isLayoutSizeAtLeast(Configuration.SCREENLAYOUT_SIZE_XLARGE);
			} catch(Exception e){
			}
		}

		return largeScreen;
	}

	// uniform cubic B-spline basis weights
	static float cubicWeight(int index, float t){
		// Weights for the control points at offsets -2 to 1 sum to 1 for any t; at t = 0 they are
		// 1/6, 4/6, 1/6 and 0. Any other index weighs 0.
		switch(index){
		case -2:
			return (((-t + 3) * t - 3) * t + 1) / 6f;
		case -1:
			return (((3 * t) - 6) * t * t + 4) / 6f;
		case 0:
			return ((((-3 * t) + 3) * t + 3) * t + 1) / 6f;
		case 1:
			return t * t * t / 6f;
		default:
			return 0;
		}
	}

	static PointF evaluateSpline(int index, float t, Vector<PointF> keyPoints){
		float x = 0;
		float y = 0;
		// Reads keyPoints index-2 through index+1, so index must be at least 2 and at most size-2.
		for(int i = -2; i <= 1; i++){
			x += cubicWeight(i, t) * keyPoints.get(index + i).x;
			y += cubicWeight(i, t) * keyPoints.get(index + i).y;
		}
		return new PointF(x, y);
	}

	public static Vector<PointF> smoothCurve(Vector<PointF> keyPoints){
		Vector<PointF> points = new Vector<PointF>();
		// Output is the first key point, the curve start at index 2, 12 samples per index from 2
		// to size-2, then the last key point: 5 key points give 1 + 1 + 24 + 1 = 27 points. Fewer
		// than 4 key points makes evaluateSpline read past the end.
		int steps = 12;
		points.add(keyPoints.get(0));
		points.add(evaluateSpline(2, 0, keyPoints));
		for(int i = 2; i < keyPoints.size() - 1; i++){
			for(int j = 1; j <= steps; j++){
				points.add(evaluateSpline(i, j / (float)steps, keyPoints));
			}
		}
		points.add(keyPoints.get(keyPoints.size() - 1));

		return points;
	}

	public static String [] saveImageAsJpegPair (String file, File pubDir) throws IOException{
		File rawFile = new File(file);
		if (!rawFile.exists()){
			throw new IOException("File does not exist");
		}

		String [] files = new String [2];
		// The case-sensitive check means ".JPG" files are converted; for matching names nothing is
		// written and both entries stay null.
		if(file.endsWith("jpg") || file.endsWith("jpeg")){
			//there's no need to create an extra jpg file
			//for a jpeg
		} else {
			// copy the image to jpg
			Bitmap image = BitmapFactory.decodeFile(file);
			File jpgFile = File.createTempFile("image", ".jpg",pubDir);
			FileOutputStream fos = new FileOutputStream(jpgFile);
			try{
				image.compress(CompressFormat.JPEG, 80, fos);
			} finally{
				fos.close();
			}
			files[0] = jpgFile.getPath();

			// create a mask


			int[] pixels = new int[image.getWidth()*image.getHeight()];
			image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
			boolean imageHasAlpha = false;
			for (int i = 0; i < pixels.length; i++){
				// Any pixel with alpha below 255 means a mask is needed; a fully opaque image
				// leaves the second entry null.
				if (pixels[i] >>> 24 != 255){
					imageHasAlpha = true;
					break;
				}
			}
			if (imageHasAlpha){      
				for (int i = 0; i < pixels.length; i++){
					// Each pixel becomes opaque gray with its alpha in red, green and blue:
					// 0x80FF0000 becomes 0xFF808080.
					pixels[i] = (pixels[i] >>> 24) | (pixels[i] >>> 24) << 16 | (pixels[i] >>> 24) << 8 | 0xFF000000;
				}

				Bitmap maskbitmap = Bitmap.createBitmap(pixels, image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
				File mask = (File.createTempFile("iamge", ".jpg", pubDir));
				fos = new FileOutputStream(mask);
				try{
					maskbitmap.compress(CompressFormat.JPEG, 100, fos);
				} finally{
					fos.close();
				}
				files[1] = mask.getPath();
			}  
		}
		return files;
	}

	public static boolean isLegacyDevice() {
		return legacyDevice;
	}

	public static boolean isTabletSized(Activity activity){
		boolean largeLayout = isLargeLayout(activity.getResources());

		if(!largeLayout){
			DisplayMetrics metrics = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			// The longer screen side in dp decides: 1280 px at density 2 is 640, under 700, so not
			// tablet-sized.
			int devWidth = (int)(Math.max((float)metrics.heightPixels, (float)metrics.widthPixels) / activity.getResources().getDisplayMetrics().density);
			if(devWidth >= 700){
				return true;
			}

			return false;
		}

		return largeLayout;
	}
	public static void setViewWidthFraction(View view, Window window, float f){
		int d = window.getWindowManager().getDefaultDisplay().getWidth();
		// Display width times the fraction, truncated: 1080 * 0.4 = 432; layout is only requested
		// when the width changes.
		int layoutWidth = (int)(d * f);

		if(view.getLayoutParams().width != layoutWidth){
			view.getLayoutParams().width = (int)(d * f);
			view.requestLayout();
		}
	}

	public static File getStorageDir(){
		return storageDir;
	}
}
