/*
 * Shows an empty-state screen whose image and two text lines come from fragment arguments, and
 * builds the toolbar menu for the page. onCreate asks for an options menu. onCreateOptionsMenu
 * then passes the "cardsJson" argument to generatePageLevelMenu, which hides fixed items, sets up
 * search and notifications through MainActivity, and adds one item per action found in the JSON.
 * onCreateView reads the display arguments into public fields; the menu code also uses one of
 * them, orgZviceID. The FragmentLifecycle callbacks only log.
 */
package me.twig.twigme.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import me.twig.twigme.R;
import me.twig.twigme.activities.MainActivity;
import me.twig.twigme.api.Constants;
import me.twig.twigme.interfaces.FragmentLifecycle;
import me.twig.twigme.listeners.MenuItemActionsListener;
import me.twig.twigme.logger.Log;
import me.twig.twigme.providers.ApiResponseCardListSource;
import me.twig.twigme.providers.InputWidgetDataSource;

/**
 * NoResultsFoundFragment : Shown when there are no results to display.
 */
public class NoResultsFoundFragment extends Fragment implements FragmentLifecycle {

    private MenuInflater menuInflater;
    private Menu menu;

    public String no_results_img;
    public String no_results_pri_text;
    public String no_results_sec_text;
    public String orgZviceID;

    public String bgImgUrl = null;
    public String toolbarbgimgurl = null;
    public String toolBarThemeData = null;


    public NoResultsFoundFragment() {
        // Empty constructor required for fragment subclasses
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu and inflater are stored in fields before generatePageLevelMenu runs, because
        // that method reads both from the fields rather than taking them as parameters.
        this.menu = menu;
        super.onCreateOptionsMenu(this.menu, inflater);
        this.menu.clear();
        inflater.inflate(R.menu.menu_main, this.menu);
        this.menuInflater = inflater;
        String cardsJson = getArguments().getString("cardsJson");
        generatePageLevelMenu(cardsJson);
    }

    private void generatePageLevelMenu(String cardsJson) {
        // Clearing and re-inflating rebuilds the menu from the base layout on every call, so
        // repeated calls do not stack duplicate action items.
        menu.clear();
        menuInflater.inflate(R.menu.menu_main, menu);
        menu.findItem(R.id.action_progress).setVisible(false);
        menu.findItem(R.id.action_map_view).setVisible(false);
        menu.findItem(R.id.action_me).setVisible(false);

        // Under MainActivity, search shows only on the app's dashboard, and MainActivity sets up
        // the search view and, when the constant allows, the notification item. Under any other
        // host these steps are skipped.
        if (getActivity() instanceof MainActivity) {
            if(((MainActivity) getActivity()).isDashBoardOfApp()) {
                menu.findItem(R.id.action_search).setVisible(true);
            }else{
                menu.findItem(R.id.action_search).setVisible(false);
            }

            ((MainActivity) getActivity()).setSearchViewMenu(menu);

            // orgZviceID stays null until onCreateView has read it from the arguments.
            if(Constants.NOTIFICATION_ON_TOP_BAR) {
                ((MainActivity) getActivity()).setupNotificationOnTopBar(menu, orgZviceID);
            }
        }


        // Each entry in the parsed data.actions list becomes a menu item titled with action.title,
        // in list order. A null JSON string, a null parse result, or missing data or actions adds
        // nothing.
        if(cardsJson != null) {
            Gson gson = new Gson();
            ApiResponseCardListSource apiResponseCardListSource = gson.fromJson(cardsJson, ApiResponseCardListSource.class);
            if(apiResponseCardListSource != null && apiResponseCardListSource.data != null && apiResponseCardListSource.data.actions != null) {
                for (int i = 0; i < apiResponseCardListSource.data.actions.size(); i++) {
                    InputWidgetDataSource action = apiResponseCardListSource.data.actions.get(i);
                    menu.add(action.title).setOnMenuItemClickListener(new MenuItemActionsListener(
                            this.getContext(), getActivity(), apiResponseCardListSource.data.actions.get(i)));
                }
            }

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the framework never calls onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(
                R.layout.fragment_no_results_found, container, false);

        NestedScrollView scrollView = (NestedScrollView) rootView.findViewById(R.id.nestedScrollViewNoResultFound);
        // Any touch on the scroll view asks MainActivity to show its floating header. Returning
        // false leaves the event unconsumed, so scrolling still works.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).showFloatHeaderView();
                }
                return false;
            }
        });


        Bundle arguments = getArguments();
        // Display values are read only when arguments exist; otherwise the layout's own image and
        // texts remain.
        if (arguments != null) {
            bgImgUrl = arguments.getString("bgimgurl");
            toolbarbgimgurl = arguments.getString("toolbarbgimgurl");
            toolBarThemeData = arguments.getString("toolBarThemeData");

            no_results_img = arguments.getString("no_results_img");
            no_results_pri_text = arguments.getString("no_results_pri_text");
            no_results_sec_text = arguments.getString("no_results_sec_text");
            orgZviceID = arguments.getString("orgZviceID");


            if(no_results_img != null) {
                ImageView noResultsImage = (ImageView) rootView.findViewById(R.id.no_results_img);

                // The image name is looked up first as a drawable, then as a mipmap. A mipmap
                // match is also resized to a 75 dp square, e.g. 225 × 225 px at density 3.0. If
                // neither lookup resolves (id 0), the layout's image is kept.
                int resID = getResources().getIdentifier(no_results_img, "drawable", getContext().getPackageName());
                if (resID != 0) {
                    noResultsImage.setImageDrawable(getResources().getDrawable(resID));
                } else {
                    resID = getResources().getIdentifier(no_results_img, "mipmap", getContext().getPackageName());
                    if (resID != 0) {
                        noResultsImage.setImageDrawable(ContextCompat.getDrawable(getContext(), resID));

                        double scale = getContext().getResources().getDisplayMetrics().density;
                        int widthPixels = (int) (75 * scale);
                        int heightPixels = (int) (75 * scale);
                        LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(widthPixels, heightPixels);
                        noResultsImage.setLayoutParams(parms);
                    }
                }
            }

            // Each text view is changed only when its argument is present, so a missing line keeps
            // the layout's text.
            if (no_results_pri_text != null) {
                TextView noResultsPriText = (TextView) rootView.findViewById(R.id.no_results_pri_text);
                noResultsPriText.setText(no_results_pri_text);
            }

            if (no_results_sec_text != null) {
                TextView noResultsSecText = (TextView) rootView.findViewById(R.id.no_results_sec_text);
                noResultsSecText.setText(no_results_sec_text);
            }
        }

        return rootView;
    }

    /**
     * Both lifecycle callbacks only write a log line; the fragment keeps no state to pause or
     * resume.
     */
    @Override
    public void onPauseFragment() {
        Log.i("TwigMe", "onPauseFragment()");

    }

    @Override
    public void onResumeFragment() {
        Log.i("TwigMe", "onResumeFragment()");

    }


}
