/*
 * Shows one image full screen with an optional caption and a bar of action buttons, all taken from
 * fragment arguments. newInstance packs the URL, caption and actions into the arguments Bundle,
 * with the actions as a JSON string. onCreate reads them back and turns the JSON into an array.
 * onCreateView builds one button per action, or hides the bar when there are none.
 * onActivityCreated loads the image and makes a tap on it slide the bar out of or into view. The
 * views found in onCreateView are kept in fields because onActivityCreated and the tap listener
 * use them later.
 */
package me.twig.twigme.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import me.twig.twigme.R;
import me.twig.twigme.activities.ImageDetailActivity;
import me.twig.twigme.listeners.ActionsListener;
import me.twig.twigme.providers.InputWidgetDataSource;

/**
 * A simple {@link Fragment} subclass.
 * <p/>
 * Use the {@link ImageDetailFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ImageDetailFragment extends Fragment {
    private static final String IMAGE_DATA_EXTRA = "extra_image_data";
    private static final String IMAGE_DATA_CAPTION = "";
    private LinearLayout lin_actions_and_caption;
    private ScrollView lin_img_caption;
    private TextView txt_img_caption;
    /**
     * Filled in onCreate and left null when no actions were passed, which onCreateView takes as
     * the signal to hide the action and caption bar.
     */
    private InputWidgetDataSource[] actions=null;

    private String mImageUrl;
    private ImageView mImageView;
    private String mImageCaptionString;


    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment ImageDetailFragment.
     */
    public static ImageDetailFragment newInstance(String imgUrl, String caption,  InputWidgetDataSource[] inputWidgetsActions ) {
        // Inputs go into the arguments Bundle rather than fields because arguments are kept when
        // the system re-creates the fragment through its no-argument constructor.
        ImageDetailFragment fragment = new ImageDetailFragment();

        Bundle args = new Bundle();
        args.putString(IMAGE_DATA_EXTRA, imgUrl);
        args.putString(IMAGE_DATA_CAPTION, caption);

        // Gson turns the array into a JSON string so it can be stored as a plain string argument;
        // a null array adds no "actions" key at all.
        if(inputWidgetsActions != null){
            Gson gson = new Gson();
            String arrayActions = gson.toJson(inputWidgetsActions);
            args.putString("actions",arrayActions );
        }
        fragment.setArguments(args);
        return fragment;
    }

    public ImageDetailFragment() {
        // Required empty public constructor
    }

    /**
     * Read the image url, caption and actions from the arguments.
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each value falls back to null when the fragment has no arguments, so later code must
        // cope with a missing URL, caption or action list.
        mImageUrl = getArguments() != null ? getArguments().getString(IMAGE_DATA_EXTRA) : null;
        mImageCaptionString = getArguments() != null ? getArguments().getString(IMAGE_DATA_CAPTION) : null;
        String arrayActions = getArguments() != null ? getArguments().getString("actions") : null;

        // Gson rebuilds the array type that newInstance serialized; a JSON array of two objects
        // gives actions of length 2 and, later, two buttons.
        if(arrayActions != null){
            Gson gson = new Gson();
            actions = gson.fromJson(arrayActions,InputWidgetDataSource[].class);
        }
    }

    /*
     * Inflate view and add the action buttons, or hide the actions bar if there are none.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment.
        View v = inflater.inflate(R.layout.fragment_image_detail, container, false);
        mImageView = (ImageView) v.findViewById(R.id.imageView);
        lin_actions_and_caption = (LinearLayout) v.findViewById(R.id.lin_actions_and_caption);
        lin_img_caption = (ScrollView) v.findViewById(R.id.lin_img_caption);
        txt_img_caption = (TextView) v.findViewById(R.id.txt_img_caption);
        // With actions present the buttons go into actions_ll; otherwise the combined bar starts
        // GONE and takes no space.
        if(actions != null) {
            LinearLayout actionsLinearLayout = (LinearLayout) v.findViewById(R.id.actions_ll);
            setActions(actions,actionsLinearLayout);
        }else{
            lin_actions_and_caption.setVisibility(View.GONE);
        }
        return v;
    }

    /*
     * Load the image, show the caption and toggle the actions bar when the image is tapped.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The image is loaded only when the host is ImageDetailActivity; under any other host
        // mImageView shows whatever the layout gives it.
        if (ImageDetailActivity.class.isInstance(getActivity())) {


            // Picasso fetches and decodes the image asynchronously and sets it on mImageView once
            // it is ready.
            Picasso.with(getActivity()).load(mImageUrl).into(mImageView);
        }
        // A missing caption hides only the caption scroll area, not the action bar.
        if(mImageCaptionString != null) {
            txt_img_caption.setText(mImageCaptionString);
        }else{
            lin_img_caption.setVisibility(View.GONE);
        }

        mImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Hiding slides the bar down by its own height while it fades out over 500 ms, so
                // a bar 120 px tall moves from translationY 0 to 120. It is set GONE only when the
                // animation ends, so it stays drawn while it moves.
                if(lin_actions_and_caption.getVisibility() == View.VISIBLE) {
                    lin_actions_and_caption.animate()
                            .translationY(lin_actions_and_caption.getHeight())
                            .alpha(0.0f)
                            .setDuration(500)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                    lin_actions_and_caption.setVisibility(View.GONE);
                                }
                            });
                }else{
                    // Showing sets VISIBLE when the animation starts, because a GONE view would
                    // not be drawn, then slides the bar back to translationY 0 at full opacity. If
                    // the bar started GONE because there were no actions, the first tap takes this
                    // branch and reveals it.
                    lin_actions_and_caption.animate()
                            .translationY(0)
                            .alpha(1.0f)
                            .setDuration(500)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                }

                                @Override
                                public void onAnimationStart(Animator animation) {
                                    super.onAnimationStart(animation);
                                    lin_actions_and_caption.setVisibility(View.VISIBLE);
                                }
                            });
                }

            }

        });

    }

    /**
     * Creates one Button per action in array order and adds it to the given layout. Each button
     * gets an ActionsListener that receives both the action and its own button.
     */
    private void setActions(InputWidgetDataSource[] actions, LinearLayout actionsLinearLayout) {
        for(InputWidgetDataSource action: actions) {
            Button btn = new Button(getActivity());

            // An action with an icon name becomes an icon button only if the name resolves to a
            // mipmap in this package. getIdentifier returns 0 when it does not, and the button
            // then falls back to the title at 14sp. Actions with no icon show their title at 15sp.
            if (action.icon != null) {
                // When a toggle icon is given, it is passed to setNextIcon before the button is
                // built.
                if(action.toggleIcon != null){
                   action.setNextIcon(action.toggleIcon);
                }
                int resID = getActivity().getResources().getIdentifier(action.icon, "mipmap", getActivity().getPackageName());
                if (resID != 0) {
                    btn.setBackground(ContextCompat.getDrawable(getActivity(), resID));
                    // Minimum sizes and padding are cleared so that the 24 dp box set below
                    // decides the size, not the default Button minimums.
                    btn.setMinHeight(0);
                    btn.setMinWidth(0);
                    btn.setMinimumHeight(0);
                    btn.setMinimumWidth(0);
                    btn.setPadding(5,5,5,5);
                    // dp values become pixels through the screen density. At density 2.0 the icon
                    // is 48 × 48 px with 16 px margins on each side. The int cast truncates, so
                    // density 1.5 gives 36 px and 12 px.
                    double scale = getActivity().getResources().getDisplayMetrics().density;
                    int widthPixels = (int) (24 * scale);
                    int heightPixels = (int) (24 * scale);
                    LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(widthPixels, heightPixels);
                    int leftMarginDp = (int) (8 * scale);
                    int topMarginDp = (int) (8 * scale);
                    int rightMarginDp = (int) (8 * scale);
                    int bottomMarginDp = (int) (8 * scale);
                    parms.setMargins(leftMarginDp, topMarginDp, rightMarginDp, bottomMarginDp);
                    btn.setLayoutParams(parms);

                    btn.setGravity(Gravity.CENTER_VERTICAL);
                } else {
                    btn.setText(action.title);
                    btn.setTextSize(14);
                    btn.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.transparent));
                    btn.setTextColor(ContextCompat.getColor(getContext(), R.color.md_deep_orange_400));
                }
            } else {
                btn.setText(action.title);
                btn.setTextSize(15);
                btn.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.transparent));
                btn.setTextColor(ContextCompat.getColor(getContext(), R.color.md_deep_orange_400));
            }
            actionsLinearLayout.addView(btn);

            btn.setOnClickListener(new ActionsListener(getContext(), getActivity(), action, btn));
        }
    }


}
