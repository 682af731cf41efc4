/*
 * Shows a single image in a dialog, fitted to the screen inside an ImageViewTouch. newInstance
 * stores the image location and a local-file flag in the arguments, and onCreate reads them back
 * into fields. onCreateView builds the layout with the image view, onActivityCreated loads the
 * image into it with Picasso, and onStart sizes the dialog window by orientation. onCreate has to
 * run before onActivityCreated, because context, imageUrl and fromLocal are set there.
 */
package com.torderio.android.media;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.squareup.picasso.Picasso;
import com.torderio.android.core.util.AppUtils;
import com.torderio.android.core.util.DeviceUtils;
import com.torderio.android.media.widget.ImageViewTouch;
import com.torderio.android.media.widget.ImageViewTouchBase;

import java.io.File;

public final class PhotoViewerDialog extends DialogFragment
{
    private ImageViewTouch imageView;

    private Context context;

    /**
     * Holds a file path when fromLocal is true and a url otherwise.
     */
    private String imageUrl;
    
    private boolean fromLocal;

    /**
     * The keys "IMAGE_URL" and "isFromLocal" must match the ones read in onCreate; keeping the
     * values in arguments lets them survive fragment recreation.
     */
    public static PhotoViewerDialog newInstance(final String imageUrl, final boolean isFromLocal)
    {
        PhotoViewerDialog photoViewerDialog = new PhotoViewerDialog();
        Bundle args = new Bundle();
        args.putString("IMAGE_URL", imageUrl);
        args.putBoolean("isFromLocal", isFromLocal);
        photoViewerDialog.setArguments(args);
        return photoViewerDialog;
    }

    // Sizes the dialog window according to the screen orientation
    @Override
    public void onStart()
    {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null)
        {
            Window window = dialog.getWindow();
            if (window != null)
            {
                WindowManager.LayoutParams params = window.getAttributes();
                // Assigning flags replaces all other window flags, so FLAG_DIM_BEHIND is set again
                // for the dim amount to apply. FLAG_NOT_TOUCH_MODAL lets touches outside the
                // window reach windows behind it.
                params.dimAmount = 0.2f;
                params.type = WindowManager.LayoutParams.TYPE_APPLICATION;
                params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                // This WRAP_CONTENT size stays only when the orientation is neither portrait nor
                // landscape; the setLayout calls below override it.
                params.width = WindowManager.LayoutParams.WRAP_CONTENT;
                params.height = WindowManager.LayoutParams.WRAP_CONTENT;

                window.setAttributes(params);

                final int width = DeviceUtils.getScreenWidth(context);
                final int height = DeviceUtils.getScreenHeight(context);
                // An 8dp margin in pixels, taken off each side of the dimension that fills the
                // screen.
                final int px = DeviceUtils.dpToPx(context, 8.0f);

                final int orientation = AppUtils.getScreenOrientation(context);

                if (orientation == Configuration.ORIENTATION_PORTRAIT)
                {
                    // Portrait fills the width less the margins and takes two thirds of the
                    // height: with 1080x1920 and px 24, the window is 1032x1280.
                    window.setLayout((width - (px * 2)), 2 * height / 3);
                }
                else if (orientation == Configuration.ORIENTATION_LANDSCAPE)
                {
                    // Landscape mirrors portrait: with 1920x1080 and px 24, the window is
                    // 1280x1032, two thirds of the width by the full height less the margins.
                    window.setLayout((2 * width / 3), (height - (px * 2)));
                }
            }
        }
    }

    // Reads the image location from the arguments
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        context = getActivity();
        
        fromLocal = getArguments().getBoolean("isFromLocal");
        imageUrl = getArguments().getString("IMAGE_URL");
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        // requestFeature must come before the window gets its content, which DialogFragment sets
        // only after onCreateView returns, so it cannot be moved later.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Since the window is not touch modal, a touch outside it goes to what is behind and does
        // not dismiss the dialog.
        getDialog().setCanceledOnTouchOutside(false);

        final Activity activity = getActivity();

        RelativeLayout layout = new RelativeLayout(activity);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        imageView = new ImageViewTouch(activity);
        // FIT_TO_SCREEN makes the image start at a scale that fits it inside the view.
        imageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                                             ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);

        imageView.setLayoutParams(params);
        layout.addView(imageView);

        return layout;
    }

    // Loads the image from a local file or from its url
    @Override
    public void onActivityCreated(final Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Both branches use the same Picasso.with(context) chain. Only the source passed to it
        // differs: a File or a url string.
        if (fromLocal)
        {
            Picasso.with(context).load(new File(imageUrl)).into(imageView);
        }
        else
        {
        	Picasso.with(context).load(imageUrl).into(imageView);
        }
    }
}
