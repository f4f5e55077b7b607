/*
 * Builds one help page for a pager: the position stored in the arguments picks the caption text
 * and the drawable name. The image is looked up by that name at runtime and added to the custom
 * root layout only when it exists.
 */
package me.twig.twigme.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import me.twig.twigme.R;
import me.twig.twigme.activities.HelpActivity;
import me.twig.twigme.providers.HelpLinearLayout;

public class HelpFragment extends Fragment
{
    /**
     * Fragment.instantiate creates the fragment through its no-argument constructor and attaches
     * the bundle holding the position.
     */
    public static Fragment newInstance(HelpActivity context, int pos)
    {
        Bundle args = new Bundle();
        args.putInt("pos", pos);
        return Fragment.instantiate(context, HelpFragment.class.getName(), args);
    }

    public static String[] HELP_STRINGS =
            {
                    "DISCOVER",
                    "EXPLORE",
                    "INTERACT",
                    "Get twigging - explore your world!"
            };

    public static String[] HELP_DRAWABLES =
            {
                    "help1",
                    "help2",
                    "help3",
                    "help4"
            };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Without a container, no view is created.
        if (container == null)
            return null;

        RelativeLayout r = (RelativeLayout)inflater.inflate(R.layout.fragment_help, container, false);

        int pos = getArguments().getInt("pos");

        TextView text = (TextView)r.findViewById(R.id.text);

        // The modulo wraps the position around the captions, so position 5 shows index 1,
        // "EXPLORE".
        text.setText(HELP_STRINGS[pos % HELP_STRINGS.length]);

        HelpLinearLayout hll = (HelpLinearLayout) r.findViewById(R.id.root);

        float scale = getArguments().getFloat("scale");
        hll.setScaleBoth(scale);

        // getIdentifier returns 0 when no drawable has that name, and then the page shows no
        // image.
        final int drawable_id = getActivity().getResources().getIdentifier(HELP_DRAWABLES[pos], "drawable", getActivity().getPackageName());
        if (drawable_id != 0) {
            ImageView iv = new ImageView(getContext());
            final double dip = getActivity().getResources().getDisplayMetrics().density;
            iv.setBackground(ContextCompat.getDrawable(getContext(), drawable_id));
            // 220 by 300 dp converted to pixels; at density 2.0 this gives 440 by 600 pixels.
            iv.setLayoutParams(new AbsListView.LayoutParams((int) (220.0 * dip), (int) (300.0 * dip)));
            hll.addView(iv);
        }

        return r;
    }
}
