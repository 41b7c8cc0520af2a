/*
 * Decodes a drawable resource on the calling thread and shows it in an ImageView, skipping the
 * view when decoding yields no bitmap.
 */
package com.bratania.antitikus;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

/**
 * Decodes a drawable resource into an ImageView.
 */
public class BitmapLoader {

	/** Leaves the view unchanged when the resource cannot be decoded. */
	public static void loadInto(ImageView imageView, Resources resources, int resId) {
		Bitmap bitmap = BitmapFactory.decodeResource(resources, resId);

		if(bitmap != null) {
			imageView.setImageBitmap(bitmap);
		}
	}
}
