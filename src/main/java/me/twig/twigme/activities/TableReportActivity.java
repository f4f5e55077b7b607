/*
 * Shows a table report passed as a gzipped JSON byte array in the "TABLE" extra. The bytes are
 * first decoded as TableModal, and when both right headers and right cell data are present they
 * are drawn directly in a Table view. Otherwise the same bytes are decoded as TableReportTabsModel
 * and shown through TableReportPagerFragment inside a fragment container. isTabularView records
 * which mode was chosen so that back handling can finish the activity rather than leave an empty
 * container.
 */
package me.twig.twigme.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.WindowManager;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import me.twig.libs.table.Table;
import me.twig.twigme.R;
import me.twig.twigme.fragments.TableReportPagerFragment;
import me.twig.twigme.models.TableModal;
import me.twig.twigme.models.TableReportTabsModel;
import me.twig.twigme.util.Utils;

public class TableReportActivity extends AppCompatActivity {

    TableModal tableModal;
    TableReportTabsModel tableReportTabsModel;
    /**
     * True only in the fragment branch; onBackPressed reads it.
     */
    boolean isTabularView=false;
    /**
     * Forwarded unchanged to the pager fragment.
     */
    String userContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The fullscreen flag is added before super.onCreate and before any content view is set.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        try {
            Bundle extras = getIntent().getExtras();
            // A missing extras bundle or bad data throws here and leaves tableModal null, which
            // sends flow to the tabbed branch.
            // userContext defaults to an empty string when the extra is absent.
            userContext = getIntent().hasExtra("userContext") ? getIntent().getStringExtra("userContext") : "";
            tableModal = new Gson().fromJson(Utils.ungzip(extras.getByteArray("TABLE")), TableModal.class);
        } catch (Exception ex) {
            ex.printStackTrace();
        }


            // If either list is null, the bytes are treated as the tabbed model instead.
            if (tableModal != null && tableModal.getRightHeaders() != null && tableModal.getRightCellsData() != null) {

                setContentView(new Table(this, tableModal));
            }
          else{
                try{
                    isTabularView=true;
                    setContentView(R.layout.activity_table_report_with_tabs);
                    Bundle extras = getIntent().getExtras();
                    // The bytes are decoded a second time into the other model; a null result or
                    // any exception calls Utils.showToast with a null message and leaves the
                    // layout without a fragment.
                    tableReportTabsModel = new Gson().fromJson(Utils.ungzip(extras.getByteArray("TABLE")), TableReportTabsModel.class);

                    if(tableReportTabsModel != null){
                        initView();
                    }else{
                        Utils.showToast(this,null);
                    }
                }
               catch (Exception ex) {
                   ex.printStackTrace();
                   Utils.showToast(this,null);
               }
          }
    }

    private void initView() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        transaction.replace(R.id.fragment, TableReportPagerFragment.createInstance(tableReportTabsModel, userContext));
        // Because the first fragment goes on the back stack, a count of one in onBackPressed means
        // only that fragment remains.
        transaction.addToBackStack(null);

        // Allows the commit even after instance state has been saved.
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        // In tabbed mode, back finishes when the first fragment is the sole back-stack entry.
        // Otherwise super pops the back stack, or finishes when it is empty.
        if(!isTabularView)
        super.onBackPressed();
        else{
            if(getSupportFragmentManager().getBackStackEntryCount()==1)
                this.finish();
            else
                super.onBackPressed();
        }
        // The exit animation runs after every back press.
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }

    /**
     * Keeps fragments and titles in two parallel lists indexed by page position; addFragment
     * appends to both, which keeps them aligned.
     */
    class PagerAdapter extends FragmentStatePagerAdapter {
        private final List<Fragment> fragmentList = new ArrayList<>();
        private final List<String> fragmentTitleList = new ArrayList<>();

        public PagerAdapter(FragmentManager manager) {

            super(manager);
            fragmentList.clear();
            fragmentTitleList.clear();
        }

        public void addFragment(Fragment fragment, String Title) {
            fragmentList.add(fragment);
            fragmentTitleList.add(Title);

        }

        @Override
        public Fragment getItem(int position) {
            return fragmentList.get(position);
        }

        @Override
        public int getCount() {
            return fragmentList.size();
        }

        /**
         * This method return the title of the tab according to the position.
         */
        @Override
        public CharSequence getPageTitle(int position) {

            return fragmentTitleList.get(position);
        }


        @Override
        public int getItemPosition(Object object) {
            /**
             * Always recreate the fragments when the data set changes
             */
            return POSITION_NONE;
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                // The home button is routed through onBackPressed, so it follows the same finish
                // rules and exit animation; super's result is still returned.
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
