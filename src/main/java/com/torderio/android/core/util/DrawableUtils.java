/*
 * Builds drawables and applies them to views. Base64 images fetched by name through a DaoManager
 * are decoded into bitmaps and set as plain or nine-patch backgrounds, as ImageView content, as a
 * circular image, or as an EditText's leading compound drawable. Other methods make pressed/normal
 * state-list drawables, assign generated view ids, and pick the background setter that suits the
 * API level. Every image path decodes through decodeBase64Bitmap, and every background path goes
 * through setBackgroundCompat.
 */
package com.torderio.android.core.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.core.view.CircularNetworkImageView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicInteger;

public final class DrawableUtils {
	
	/**
	 * Shared across threads and changed only by compareAndSet in setUniqueId. It starts at 1, the
	 * first id handed out below API 17.
	 */
	private static final AtomicInteger idCounter = new AtomicInteger(1);
	private static final int baseId = 1;
	
	public DrawableUtils(){
		
	}
	
	private static int getResourceId(Context context, String resName, String defType){
		// getIdentifier returns 0 when no resource of that name and type exists in this app's
		// package.
		int resId = context.getResources().getIdentifier(resName, defType, context.getPackageName());
		return resId;
	}
	
	private static BitmapDrawable createRoundedColorDrawable(Context context, int color, int width, int height){
		Log.d("ATAGAGA", width + ", " + height);
		// Always draws into a 100x100 ARGB_8888 bitmap; width and height are only logged. The
		// corner radius is 8dp, converted by DeviceUtils.dpToPx.
		Bitmap bmp = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, 100, 100);
		RectF rectf = new RectF(rect);
		float rx = DeviceUtils.dpToPx(context, 8.0F);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(color);
		paint.setAntiAlias(true);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		Canvas canvas = new Canvas(bmp);
		canvas.drawRoundRect(rectf, rx, rx, paint);
		canvas.drawBitmap(bmp, rect, rect, paint);
		return new BitmapDrawable(context.getResources(), bmp);
	}
	
	private static NinePatch createNinePatch(Bitmap bitmap, int top, int left, int bot, int right, String filename){
		// Fills the 84-byte buffer exactly: 4 single bytes, 7 zero ints, the 4 edge values, then 9
		// ints of 1, giving 4 + 20 × 4 = 84. The byte order follows the device.
		ByteBuffer buffer = ByteBuffer.allocate(84).order(ByteOrder.nativeOrder());
		
		buffer.put((byte) 0x01);
		buffer.put((byte) 0x02);
		buffer.put((byte) 0x02);
		buffer.put((byte) 0x09);
		
		buffer.putInt(0);
		buffer.putInt(0);
		buffer.putInt(0);
		
		buffer.putInt(0);
		buffer.putInt(0);
		buffer.putInt(0);
		buffer.putInt(0);
		
		// The edges are written as left, right, top, bottom, not in the parameter order top, left,
		// bot, right.
		buffer.putInt(left);
		buffer.putInt(right);
		buffer.putInt(top);
		buffer.putInt(bot);
		buffer.putInt(1);
		buffer.putInt(1);
		buffer.putInt(1);
		buffer.putInt(1);
		buffer.putInt(1);
		buffer.putInt(1);
		buffer.putInt(1);
		buffer.putInt(1);
		buffer.putInt(1);
		NinePatch patch = new NinePatch(bitmap, buffer.array(), filename);
		return patch;
	}
	
	private static ByteBuffer buildNinePatchChunk(int top, int left, int bot, int right){

	    // Same 84-byte layout and edge order as createNinePatch. The buffer is returned with its
	    // position at the end, so callers must use array() or flip() before reading.
	    ByteBuffer buffer = ByteBuffer.allocate(84).order(ByteOrder.nativeOrder());

	    buffer.put((byte) 0x01);
	    buffer.put((byte) 0x02);
	    buffer.put((byte) 0x02);
	    buffer.put((byte) 0x09);

	    buffer.putInt(0);
	    buffer.putInt(0);
	    buffer.putInt(0);

	    buffer.putInt(0);
	    buffer.putInt(0);
	    buffer.putInt(0);
	    buffer.putInt(0);

	    buffer.putInt(left);
	    buffer.putInt(right);
	    buffer.putInt(top);
	    buffer.putInt(bot);
	    buffer.putInt(1);
	    buffer.putInt(1);

	    buffer.putInt(1);
	    buffer.putInt(1);
	    buffer.putInt(1);
	    buffer.putInt(1);
	    buffer.putInt(1);
	    buffer.putInt(1);
	    buffer.putInt(1);

	    return buffer;

	}
	
	private static StateListDrawable createPressedStateDrawable(NinePatchDrawable pressed, NinePatchDrawable normal) {
		StateListDrawable stateList = new StateListDrawable();
		// StateListDrawable uses the first entry that matches, so pressed-and-enabled must come
		// before the enabled-only entry. A disabled view matches neither entry and shows no
		// drawable.
		stateList.addState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled}, pressed);
		stateList.addState(new int[]{android.R.attr.state_enabled}, normal);
		return stateList;
	}
	
	public static StateListDrawable createColorStateDrawable(int pressed, int normal){
		StateListDrawable stateList = new StateListDrawable();
		// The same ordering rule applies here, with solid colours given as ARGB ints.
		stateList.addState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled}, new ColorDrawable(pressed));
		stateList.addState(new int[] {android.R.attr.state_enabled}, new ColorDrawable(normal));
		return stateList;
	}
	
	public static Bitmap decodeBase64Bitmap(String encodedImage){
		// Base64.decode throws IllegalArgumentException on malformed input, and decodeByteArray
		// returns null when the bytes are not a decodable image, so every caller can receive null.
		byte[] bytes = Base64.decode(encodedImage, Base64.DEFAULT);
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}
	
	// Below API 17 ids are taken from a wrapping counter, as View.generateViewId() does
	@SuppressLint("NewApi")
	public static void setUniqueId(View view){
		// Below API 17 a compare-and-set loop reads the counter, computes the next value, wraps it
		// to baseId once it passes 0x00FFFFFF, and retries if another thread changed the counter
		// first. The view gets the value read, so reading 0x00FFFFFF stores 1 and assigns
		// 0x00FFFFFF.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1){
			for (;;){
				final int result = idCounter.get();
				int newValue = result + 1;
				if (newValue > 0x00FFFFFF) newValue = baseId;
				if (idCounter.compareAndSet(result, newValue)){
					view.setId(result);
					return;
				}
			}
		} else {
			view.setId(View.generateViewId());
		}
	}
	
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	public static void setBackgroundCompat(View view, Drawable drawable){
		// setBackground is available from API 16. Older devices use the deprecated
		// setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
			view.setBackground(drawable);
		} else {
			view.setBackgroundDrawable(drawable);
		}
	}
	
	@SuppressLint("NewApi")
	private static void setBackgroundFromImage(Context context, View view, DaoManager dao, String imageName){
		BitmapDrawable background = new BitmapDrawable(context.getResources(), decodeBase64Bitmap(dao.getImageByName(imageName)));
		setBackgroundCompat(view, background);
	}
	
	public static void setNinePatchBackground(Context context, View view, DaoManager dao, String imageName) {
		Bitmap bitmap = decodeBase64Bitmap(dao.getImageByName(imageName));
		// getNinePatchChunk() is called on the decoded bitmap, so a failed decode (null) throws
		// here. A bitmap without nine-patch data yields a null chunk. The padding Rect passed in
		// is all zeros.
		NinePatchDrawable drawable = new NinePatchDrawable(context.getResources(), bitmap, bitmap.getNinePatchChunk(), new Rect(), null);
		setBackgroundCompat(view, drawable);
	}

	public static void setImageByName(ImageView view, DaoManager dao, String imageName){
		view.setImageBitmap(decodeBase64Bitmap(dao.getImageByName(imageName)));
	}

	public static void setCircularImage(CircularNetworkImageView view, DaoManager dao, String imageName){
		view.setLocalImageBitmap(decodeBase64Bitmap(dao.getImageByName(imageName)));
	}

	public static void setCompoundDrawableByName(Context context, EditText editText, DaoManager dao, String imageName) {
		final BitmapDrawable background = new BitmapDrawable(context.getResources(), decodeBase64Bitmap(dao.getImageByName(imageName)));
		// Puts the image in the left slot and clears the top, right and bottom slots. Bounds come
		// from the bitmap's intrinsic size.
		editText.setCompoundDrawablesWithIntrinsicBounds(background, null, null, null);
	}

}
