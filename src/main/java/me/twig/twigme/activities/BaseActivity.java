/*
 * Gives every subclass activity the context returned by LanguageHelper.onAttach, in place of the
 * plain base context.
 */
package me.twig.twigme.activities;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;

import me.twig.twigme.helpers.LanguageHelper;

public class BaseActivity extends AppCompatActivity {
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LanguageHelper.onAttach(newBase));
    }
}
