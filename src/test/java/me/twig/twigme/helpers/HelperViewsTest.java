/*
 * Exercises two custom widgets on a plain Robolectric activity, built directly in code rather than
 * inflated from a layout. The first test checks a multi-select spinner whose summary text falls
 * back to its first item whenever nothing else is picked. The second checks an edit text that
 * reports taps on its compound drawables and keeps a first-time search flag that only the user's
 * own typing clears.
 */
package me.twig.twigme.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.twig.twigme.R;

@RunWith(RobolectricTestRunner.class)
public class HelperViewsTest {

    /**
     * JUnit makes a new test instance for each test method, so each test gets its own freshly
     * set-up activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void productFilterSpinnerGivesThePlaceholderUntilSomethingIsChosen() {
        // as ProductAddEditActivity builds it; "Please select" is left out of the saved filter
        MultiSelectionSpinner spinner = new MultiSelectionSpinner(activity, false);
        spinner.setItems(Arrays.asList("Please select", "S", "M"));
        assertEquals("Please select", spinner.getSelectedItemsAsString());
        // Index 2 is "M", and the summary holds only that item, without the placeholder at index
        // 0.
        spinner.setSelection(2);
        assertEquals("M", spinner.getSelectedItemsAsString());
        // Choosing index 0 again brings back the placeholder summary.
        spinner.setSelection(0);
        assertEquals("Please select", spinner.getSelectedItemsAsString());
    }

    @Test
    public void searchBoxReportsTheClearIconAndForgetsItsSetUpText() {
        final CustomEditText search = new CustomEditText(activity);
        activity.setContentView(search);
        search.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_action_close, 0);
        // The view needs a real size so tap positions can be checked against the drawable areas;
        // at 400 wide, x=395 lands on the right-hand close icon and x=20 on the left side, which
        // has no drawable.
        search.layout(0, 0, 400, 100);
        final List<CustomEditText.DrawableClickListener.DrawablePosition> taps = new ArrayList<>();
        search.setDrawableClickListener(new CustomEditText.DrawableClickListener() {
            @Override
            public void onClick(DrawablePosition target) {
                taps.add(target);
            }
        });

        long now = SystemClock.uptimeMillis();
        search.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 395, 50, 0));
        search.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 20, 50, 0));
        // Only the first tap counted, and it was reported as the right-hand drawable.
        assertEquals(Arrays.asList(CustomEditText.DrawableClickListener.DrawablePosition.RIGHT), taps);

        // CardsListFragment: text set while setting up keeps the flag, the user's typing clears it
        search.setFirstTimeTopLevelSearch(true);
        // Text set without focus is not treated as user input, so the flag stays set.
        search.setText("default");
        assertTrue(search.isFirstTimeTopLevelSearch());
        // With focus taken, the next text change counts as the user's typing and the flag is
        // expected to clear.
        search.requestFocus();
        search.setText("caf");
        assertFalse(search.isFirstTimeTopLevelSearch());
    }
}
