/*
 * Lists languages in a RecyclerView, one row per Language, showing its name, its name in the
 * default locale and a radio button. Each row's highlight and radio state follow that Language's
 * isSelect flag, and the adapter never changes the flag itself. Clicks on the row or on its radio
 * button go to the ItemClickListener given through setClickListener, together with the adapter
 * position. Any change in selection therefore has to come from outside, through the flags and a
 * refresh.
 */
package me.twig.twigme.adapters;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;

import me.twig.twigme.R;
import me.twig.twigme.models.Language;

public class LanguageSelectionAdapter extends RecyclerView.Adapter<LanguageSelectionAdapter.MyViewHolder> {

    private Activity activity;
    private ArrayList<Language> langAndLocales;
    private ItemClickListener clickListener;

    public LanguageSelectionAdapter(final Activity activity, final ArrayList<Language> langAndLocales) {
        this.activity = activity;
        this.langAndLocales = langAndLocales;
    }

    public void setClickListener(final ItemClickListener itemClickListener) {
        this.clickListener = itemClickListener;
    }

    @Override
    public MyViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.select_language_list, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        final Language language = langAndLocales.get(position);
        // For example, the names "Deutsch" and "German" give the text "Deutsch ( German ) ",
        // including the trailing space.
        holder.txtLanguageName.setText(language.getLanguageName() + " ( " + language.getLanguageNameInDefaultLocale() + " ) ");

        // Both branches set the background and the check state, so a recycled row never keeps the
        // look of the language it showed before.
        if (!langAndLocales.get(position).isSelect()) {
            holder.layParent.setBackgroundColor(ContextCompat.getColor(activity, R.color.md_white_1000));
            holder.radSelect.setChecked(false);
        } else {
            holder.layParent.setBackgroundColor(ContextCompat.getColor(activity, R.color.md_blue_50));
            holder.radSelect.setChecked(true);
        }
    }

    @Override
    public int getItemCount() {
        return langAndLocales.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        LinearLayout layParent;
        private TextView txtLanguageName;
        private RadioButton radSelect;

        public MyViewHolder(final View view) {
            super(view);
            layParent = (LinearLayout) view.findViewById(R.id.layParent);
            radSelect = (RadioButton) view.findViewById(R.id.radSelect);
            txtLanguageName = (TextView) view.findViewById(R.id.txtLanguageName);

            view.setOnClickListener(this);
            radSelect.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // With no listener, clicks are ignored. getAdapterPosition can return
            // RecyclerView.NO_POSITION while the list is being laid out again, and that value is
            // passed on unchanged.
            if (clickListener != null)
                clickListener.onClick(view, getAdapterPosition());
        }
    }

    public interface ItemClickListener {
        void onClick(View view, int position);
    }
}
