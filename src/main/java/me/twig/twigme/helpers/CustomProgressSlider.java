/*
 * Builds a slider widget out of a SeekBar and a bold TextView stacked in a white vertical
 * LinearLayout. The label shows the chosen value rounded down to a multiple of step and raised to
 * min. The min, max, step, defaultValue, isEnable and blockTouch setters only store values;
 * createProgressSliderWidget reads them once, so they must be called before it. After creation,
 * every progress change, from the user or from code, rewrites the bar and label through
 * showFormattedProgressBarValue. It then tells the hosting InteractionActivity, which the context
 * must be, whenever that activity holds table card views.
 */
package me.twig.twigme.helpers;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import me.twig.twigme.R;
import me.twig.twigme.activities.InteractionActivity;
import me.twig.twigme.util.Utils;

public class CustomProgressSlider extends LinearLayout {

    private SeekBar progressSeekBar;
    private TextView txtProgressValue;
    private LinearLayout linearLayoutMain;
    /**
     * Kept to build the child views and, in checkForTableCardView, to be cast to
     * InteractionActivity.
     */
    private Context context = null;
    private boolean isEnable = true;
    private boolean blockTouch = false;
    private int min = 0;
    private int max = 100;
    private int step = 1;
    /**
     * -1 means no default; createProgressSliderWidget then starts at min if min is above zero,
     * otherwise the bar stays at 0.
     */
    private int defaultValue = -1;

    /**
     * showFormattedProgressBarValue calls setProgress from inside this callback, so a snapped
     * value produces a nested callback; that nested call sees a value that is already snapped and
     * writes the same value back.
     */
    private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            showFormattedProgressBarValue(progress);
            checkForTableCardView();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    public CustomProgressSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public CustomProgressSlider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    /**
     * Unlike the inflation constructors, this one also sets match-parent width layout params and
     * centre gravity.
     */
    public CustomProgressSlider(Context context) {
        super(context);

        this.context = context;

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        this.setLayoutParams(params);
        this.setGravity(Gravity.CENTER);
    }

    public SeekBar getProgressSeekBar() {
        return progressSeekBar;
    }

    /**
     * Only swaps the reference; createProgressSliderWidget replaces it with a new SeekBar, so a
     * bar set here before that call is discarded.
     */
    public void setProgressSeekBar(SeekBar progressSeekBarInput) {

        this.progressSeekBar = progressSeekBarInput;
    }

    /**
     * Call once, after the setters: a second call adds another inner layout and rebinds
     * progressSeekBar and txtProgressValue to the new children.
     */
    public void createProgressSliderWidget() {

        this.linearLayoutMain = new LinearLayout(this.context);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        linearLayoutMain.setLayoutParams(params);
        linearLayoutMain.setBackgroundColor(ContextCompat.getColor(this.context, R.color.white));
        linearLayoutMain.setOrientation(LinearLayout.VERTICAL);
        linearLayoutMain.setGravity(Gravity.CENTER);
        // This colour overrides the one set three lines above.
        linearLayoutMain.setBackgroundColor(ContextCompat.getColor(this.context, R.color.md_white_1000));
        // Only the top gets padding, 7 times the factor returned by Utils.getPixelDensity.
        linearLayoutMain.setPadding((int) (Utils.getPixelDensity(this.context) * 0), (int) (Utils.getPixelDensity(this.context) * 7), (int) (Utils.getPixelDensity(this.context) * 0), (int) (Utils.getPixelDensity(this.context) * 0));

        this.progressSeekBar = new SeekBar(this.context);
        // Read only here, so setEnable after creation does not change the bar.
        progressSeekBar.setEnabled(this.isEnable);
        linearLayoutMain.addView(progressSeekBar);

        // The max has to be set first, otherwise the initial progress is clamped to the default max
        progressSeekBar.setMax(this.max);

        // defaultValue wins over min; e.g. min 10 with no default starts the bar at 10. The
        // listener is not attached yet, so these initial calls neither update the label nor notify
        // the activity.
        if(this.defaultValue != -1){
            setProgressSeekBarProgress(defaultValue);
        } else if(this.min > 0){
            setProgressSeekBarProgress(this.min);
        }

        // Attached only after the initial progress is set, because the listener writes to
        // txtProgressValue, which does not exist until the next lines.
        progressSeekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);

        this.txtProgressValue = new TextView(this.context);
        txtProgressValue.setGravity(Gravity.CENTER);
        txtProgressValue.setTypeface(Typeface.DEFAULT_BOLD);
        linearLayoutMain.addView(txtProgressValue);

        this.addView(linearLayoutMain);

        // Snaps the starting value and fills the label; e.g. defaultValue 17 with step 5 shows 15.
        // If snapping changes the progress, the now-attached listener fires and may notify the
        // activity.
        showFormattedProgressBarValue(this.progressSeekBar.getProgress());

        // Consuming every touch stops dragging, while progress can still be set from code.
        if(this.blockTouch){
            this.progressSeekBar.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        }

    }

    /**
     * Needs the SeekBar from createProgressSliderWidget or setProgressSeekBar; once the listener
     * is attached the change also runs through it.
     */
    public void setProgressSeekBarProgress(int progress) {

        this.progressSeekBar.setProgress(progress);
    }

    /**
     * Steps count from 0, not from min. With min 10, max 100 and step 25: 100 equals max and stays
     * 100 though not a multiple; 60 becomes 50; 7 becomes 0, which is below min, so 10 is used.
     */
    private void showFormattedProgressBarValue(int progress) {

        if(progress == max){

            setProgressSeekBarProgress(this.max);
            txtProgressValue.setText(String.valueOf(this.max));
        } else {

            // Integer division drops the remainder, rounding a non-negative progress down.
            int evalProg = (progress / step) * step;
            if(evalProg >= this.min){
                setProgressSeekBarProgress(evalProg);
                txtProgressValue.setText(String.valueOf(evalProg));
            } else {
                setProgressSeekBarProgress(this.min);
                txtProgressValue.setText(String.valueOf(this.min));
            }
        }
    }

    private void checkForTableCardView() {
        // The cast throws ClassCastException if the slider was built with any other context.
        InteractionActivity interactionActivity = ((InteractionActivity)this.context);
        if(interactionActivity.getTableCardsViews().size()>0) {
            interactionActivity.tableCardUpfrontWidgetChanged(this);
        }
    }

    /**
     * Returns the label text, i.e. the snapped value as a string; only usable after
     * createProgressSliderWidget.
     */
    public String getValue() {
        return txtProgressValue.getText().toString();
    }

    public boolean isEnable() {
        return isEnable;
    }

    public void setEnable(boolean enable) {
        this.isEnable = enable;
    }

    public int getMin() {
        return min;
    }

    public void setMin(int min) {
        this.min = min;
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public int getStep() {
        return step;
    }

    public void setStep(int step) {
        this.step = step;
    }

    public int getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(int defaultValue) {
        this.defaultValue = defaultValue;
    }

    public boolean isBlockTouch() {
        return blockTouch;
    }

    public void setBlockTouch(boolean blockTouch) {
        this.blockTouch = blockTouch;
    }
}
