/*
 * Lists the languages from a string-array resource as selectable rows and marks the one
 * LanguageHelper has stored, or "en" when nothing is stored. Tapping a row selects it, clears the
 * others and relabels the toolbar title and save button in the tapped language, so the user
 * previews the choice before saving. Save writes the selected code through LanguageHelper, shows a
 * toast and finishes with RESULT_OK and a "languageChanged" extra for the caller. The list is
 * filled before the adapter is built, and later selection changes reach the screen through
 * notifyDataSetChanged.
 */
package me.twig.twigme.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import me.twig.twigme.R;
import me.twig.twigme.adapters.LanguageSelectionAdapter;
import me.twig.twigme.helpers.LanguageHelper;
import me.twig.twigme.models.Language;
import me.twig.twigme.util.Utils;

public class LanguageSettingsActivity extends BaseActivity implements LanguageSelectionAdapter.ItemClickListener {

    RecyclerView recyclerView;
    Toolbar toolbar;
    TextView toolbarTitle;
    Button btnSaveLanguage;
    private LanguageSelectionAdapter mAdapter;
    /**
     * The adapter is given this same list object, and selection flags are changed in place on its
     * elements.
     */
    private ArrayList<Language> langAndLocalesList = new ArrayList<>();
    private boolean isLanguageChanged = false;
    /**
     * Fallback code, used both when no language is stored and when no row is selected at save
     * time.
     */
    private String defaultLanguageCode = "en";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language_settings);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null)
            actionbar.setDisplayHomeAsUpEnabled(true);

        // The first title comes from the app's current resources; changeLabels replaces it after a
        // tap.
        toolbarTitle.setText(R.string.settingLanguageSummary);
        initView();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    private void initView() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView = (RecyclerView) findViewById(R.id.settingsRecyclerView);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // Must run before the adapter is created, so the list handed to the adapter is already
        // filled.
        loadLanguageList();

        mAdapter = new LanguageSelectionAdapter(this, langAndLocalesList);
        mAdapter.setClickListener(this);

        recyclerView.setAdapter(mAdapter);

        btnSaveLanguage = (Button) findViewById(R.id.btnSaveLanguage);
        btnSaveLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchLanguage(LanguageSettingsActivity.this,
                        getSelectedLanguageCode());

                Utils.showToast(LanguageSettingsActivity.this,
                        getApplicationContext().getResources().getString(R.string.languageChangedSuccessMsg));

                // The calling activity reads the "languageChanged" extra from this result.
                Intent returnIntent = new Intent();
                returnIntent.putExtra("languageChanged", true);
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        });
    }

    @Override
    public void onClick(View view, int position) {
        // Tapping a row selects it, and tapping the selected row keeps it selected.
        langAndLocalesList.get(position).setSelect(true);

        // Only one language may stay selected, so every other row is cleared after the tapped row
        // is selected.
        setOthersUnselected(position);
        // The labels show the tapped row's language, which is now the selected one.
        changeLabels(langAndLocalesList.get(position).getLanguageCode());
        // Every row is redrawn because any row's selection may have changed.
        mAdapter.notifyDataSetChanged();
    }

    private String getSelectedLanguageCode() {
        for (Language l : langAndLocalesList) {
            if (l.isSelect())
                return l.getLanguageCode();
        }
        // With no row selected, the default "en" is what gets saved.
        return defaultLanguageCode;
    }

    public void switchLanguage(Activity activity, String language) {

            LanguageHelper.setLanguage(activity, language);
    }

    /**
     * Clears the flag on every row except selectedPosition; with three rows and position 1, rows 0
     * and 2 become unselected.
     */
    private void setOthersUnselected(int selectedPosition) {

        for (int i=0;i<langAndLocalesList.size();i++) {
            if (selectedPosition != i) {
                langAndLocalesList.get(i).setSelect(false);
            }
        }

    }

    /**
     * Looks up the title and button text in the tapped language without switching the app's own
     * locale.
     */
    private void changeLabels(String languageCode) {
        toolbarTitle.setText(getLocaleStringResource(new Locale(languageCode), R.string.settingLanguageSummary, this));
        btnSaveLanguage.setText(getLocaleStringResource(new Locale(languageCode), R.string.save, this));
    }

    /**
     * Returns the text of resourceId as it reads in requestedLocale.
     */
    public static String getLocaleStringResource(Locale requestedLocale, int resourceId, Context context) {
        String result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) { // API 17+: resolve the string through a context with the requested locale
            // The current configuration is copied, so only the locale differs and the context's
            // own configuration is left untouched.
            android.content.res.Configuration config = new android.content.res.Configuration(context.getResources().getConfiguration());
            config.setLocale(requestedLocale);
            // createConfigurationContext gives a separate context whose resources resolve against
            // the copied configuration.
            result = context.createConfigurationContext(config).getText(resourceId).toString();
        } else { // older APIs: temporarily swap the deprecated locale field
            Resources res = context.getResources();
            android.content.res.Configuration conf = res.getConfiguration();
            // Kept so the shared Resources can be put back to the app locale right after the
            // lookup.
            Locale savedLocale = conf.locale;
            conf.locale = requestedLocale;
            res.updateConfiguration(conf, null);
            // retrieve resources from desired locale
            result = res.getString(resourceId);
            // restore original locale
            conf.locale = savedLocale;
            res.updateConfiguration(conf, null);
        }
        return result;
    }

    private void loadLanguageList() {
        String localeCode = LanguageHelper.getLanguage(this);

        if (localeCode == null)
            localeCode = defaultLanguageCode;

        String[] languagesList = this.getResources().getStringArray(
                R.array.language);
        for (String langCode : languagesList) {
            Locale locale = new Locale(langCode);
            // Name of the language written in that same language, for example "fr" gives
            // "français".
            String locLocale = locale.getDisplayLanguage(locale);
            // Name of the same language in the locale whose code is the R.string.en resource.
            String locMarkLocale = locale
                    .getDisplayLanguage(new Locale(getString(R.string.en)));

            // Case-sensitive match between the stored code and the array entry; if no entry
            // matches, no row starts selected.
            boolean isSelected = localeCode.equals(langCode);

            Language langModel = new Language(langCode, locLocale, locMarkLocale,
                    isSelected);

            langAndLocalesList.add(langModel);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow is handled the same way as the back key.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // Goes back normally, or reports the language change as the result when one happened
    @Override
    public void onBackPressed() {
        Intent returnIntent = new Intent();
        if (!isLanguageChanged) {
            super.onBackPressed();
        } else {
            returnIntent.putExtra("languageChanged", isLanguageChanged);
            setResult(RESULT_OK, returnIntent);
        }
    }
}
