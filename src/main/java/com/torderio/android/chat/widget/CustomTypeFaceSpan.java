package com.torderio.android.chat.widget;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/** TypefaceSpan that draws with the given Typeface object instead of a family name. */
public class CustomTypeFaceSpan extends TypefaceSpan {
	private final Typeface typeface;

	public CustomTypeFaceSpan(String family, Typeface typeface) {
		super(family);
		this.typeface = typeface;
	}

	@Override
	public void updateDrawState(TextPaint paint) {
		apply(paint);
	}

	@Override
	public void updateMeasureState(TextPaint paint) {
		apply(paint);
	}

	private void apply(Paint paint) {
		Typeface old = paint.getTypeface();
		int fake = (old == null ? 0 : old.getStyle()) & ~typeface.getStyle();
		if ((fake & Typeface.BOLD) != 0) paint.setFakeBoldText(true);
		if ((fake & Typeface.ITALIC) != 0) paint.setTextSkewX(-0.25f);
		paint.setTypeface(typeface);
	}
}
