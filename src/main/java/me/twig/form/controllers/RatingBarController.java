package me.twig.form.controllers;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import me.twig.form.FormController;

/**
 * A label and five stars. The model holds the rating (Float) once one is given.
 */
public class RatingBarController extends LabeledFieldController {
    private final int ratingBarId = FormController.generateViewId();
    private final String existingValue;

    public RatingBarController(Context context, String name, String labelText, boolean required,
                               String existingValue, String metaData) {
        super(context, name, labelText, required, metaData);
        this.existingValue = existingValue;
    }

    public RatingBar getRatingBar() {
        return (RatingBar) getView().findViewById(ratingBarId);
    }

    @Override
    protected View createFieldView() {
        RatingBar ratingBar = new RatingBar(getContext());
        ratingBar.setId(ratingBarId);
        ratingBar.setNumStars(5);
        ratingBar.setStepSize(1);
        ratingBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // A saved value that is no number leaves the bar unrated.
        if (existingValue != null) {
            try {
                float rating = Float.parseFloat(existingValue);
                ratingBar.setRating(rating);
                getModel().setValue(getName(), rating);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                getModel().setValue(getName(), rating);
            }
        });
        return ratingBar;
    }

    @Override
    public void refresh() {
        Object value = getModel().getValue(getName());
        float rating = (value instanceof Float) ? (Float) value : 0;
        if (getRatingBar().getRating() != rating) {
            getRatingBar().setRating(rating);
        }
    }
}
