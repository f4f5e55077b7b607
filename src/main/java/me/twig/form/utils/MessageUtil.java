package me.twig.form.utils;

import android.app.AlertDialog;
import android.content.Context;

import me.twig.twigme.R;

public class MessageUtil {

    public static void showAlertMessage(String title, String message, Context context) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }
}
