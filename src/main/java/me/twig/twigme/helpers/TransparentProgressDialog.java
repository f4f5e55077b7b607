/*
 * Dialog with no title and a transparent window holding an image over a message line; show starts
 * the image turning, and setProgressMessage fills or hides the message.
 */
package me.twig.twigme.helpers;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Wait dialog without a frame: a spinning image (the drawable given) over a see-through window,
 * with an optional message below it.
 */
public class TransparentProgressDialog extends Dialog {

    private ImageView imageView;
    private TextView txtMessage;

    public TransparentProgressDialog(Context context, int resourceIdOfImage) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Not cancelable, so back does not close it and the caller must dismiss it.
        setCancelable(false);
        setOnCancelListener(null);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        imageView = new ImageView(context);
        imageView.setImageResource(resourceIdOfImage);
        layout.addView(imageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        txtMessage = new TextView(context);
        txtMessage.setTextColor(Color.WHITE);
        // The message stays hidden until setProgressMessage gets a non-empty text.
        txtMessage.setVisibility(TextView.GONE);
        layout.addView(txtMessage, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(layout);
    }

    public void setProgressMessage(String message) {
        txtMessage.setText(message);
        // A null or empty message hides the line again, so no blank space is left below the image.
        txtMessage.setVisibility(message == null || message.length() == 0 ? TextView.GONE : TextView.VISIBLE);
    }

    @Override
    public void show() {
        // The animation starts after the window shows; each show makes a new one.
        super.show();
        // One full turn about the image's centre every 3000 ms, at a steady speed and without end.
        RotateAnimation anim = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        anim.setInterpolator(new LinearInterpolator());
        anim.setRepeatCount(Animation.INFINITE);
        anim.setDuration(3000);
        imageView.setAnimation(anim);
        imageView.startAnimation(anim);
    }
}
