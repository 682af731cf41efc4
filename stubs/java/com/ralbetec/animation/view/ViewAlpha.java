// Stands in for NineOldAndroids ViewHelper.setAlpha (repackaged).
package com.ralbetec.animation.view;

import android.view.View;

import com.nineoldandroids.view.ViewHelper;

public final class ViewAlpha {
	public static void setAlpha(View view, float alpha) { ViewHelper.setAlpha(view, alpha); }
}
