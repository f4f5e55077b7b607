/*
 * Shows all validation errors together in one alert titled with the validation_error_title string,
 * one message per line.
 */
package me.twig.form.validations;

import android.content.Context;
import android.content.res.Resources;

import java.util.List;

import me.twig.form.utils.MessageUtil;
import me.twig.twigme.R;

public class PopUpValidationErrorDisplay implements ValidationErrorDisplay {

    private final Context context;

    public PopUpValidationErrorDisplay(Context context) {
        this.context = context;
    }

    /**
     * Nothing is kept between alerts, so there is nothing to clear.
     */
    @Override
    public void resetErrors() {
    }

    @Override
    public void showErrors(List<ValidationError> errors) {
        StringBuilder sb = new StringBuilder();
        Resources resources = context.getResources();
        for (ValidationError error : errors) {
            sb.append(error.getMessage(resources));
            // Every message ends with a newline, including the last; an empty list still shows the
            // alert with an empty body.
            sb.append("\n");
        }
        MessageUtil.showAlertMessage(context.getString(R.string.validation_error_title), sb.toString(), context);
    }
}
