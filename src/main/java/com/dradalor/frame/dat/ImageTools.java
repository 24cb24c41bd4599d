package com.dradalor.frame.dat;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.io.ByteArrayOutputStream;

public class ImageTools {
	// One size for every frame, so that a recording keeps it.
	public static final int FRAME_WIDTH = 640;
	public static final int FRAME_HEIGHT = 480;

	/**
	 * The JPEG scaled to the frame size, turned 180 degrees when flip is 2 (INVE 2). Data that is
	 * no picture comes back as it is.
	 */
	public static byte[] resizeBitmapData(byte[] jpeg, int flip) {
		Bitmap src = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		if (src == null) {
			return jpeg;
		}
		Matrix matrix = new Matrix();
		matrix.setScale((float) FRAME_WIDTH / src.getWidth(),
				(float) FRAME_HEIGHT / src.getHeight());
		if (flip == 2) {
			matrix.postRotate(180, FRAME_WIDTH / 2f, FRAME_HEIGHT / 2f);
		}
		Bitmap dst = Bitmap.createBitmap(FRAME_WIDTH, FRAME_HEIGHT,
				Bitmap.Config.ARGB_8888);
		new Canvas(dst).drawBitmap(src, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
		src.recycle();

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		dst.compress(Bitmap.CompressFormat.JPEG, 85, out);
		dst.recycle();
		return out.toByteArray();
	}
}
