/*
 * Full-screen pager of images with optional captions and per-image action lists, all passed in
 * through the intent. imageUrls, captions and actions are index-aligned with pager positions, and
 * ImagePagerAdapter builds an ImageDetailFragment for each position from them. When an interaction
 * screen returns a "delete" or "edit" operation, the current entry is removed or its caption
 * replaced, and the pager rebuilds its pages. A refresh flag collected from those results is
 * handed back to the caller as the activity result on back press.
 */
package me.twig.twigme.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.WindowManager;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;

import me.twig.twigme.R;
import me.twig.twigme.api.Constants;
import me.twig.twigme.fragments.ImageDetailFragment;
import me.twig.twigme.providers.InputWidgetDataSource;
import me.twig.twigme.util.DownloadFileFromUrl;

import org.json.JSONObject;

public class ImageDetailActivity extends FragmentActivity {
    /**
     * When present in the launching intent, this index takes precedence over "currentUrlIndex".
     */
    public static final String EXTRA_IMAGE = "extra_image";

    //Image URLs and captions passed via intent
    ArrayList<String> imageUrls, captions;

    //the index of image to display
    int currentUrlIndex;
    /**
     * Becomes true once any returned interaction asks for a refresh and is never reset;
     * onBackPressed sends it back.
     */
    boolean refresh = false;

    ImagePagerAdapter mAdapter;

    ViewPager mPager;

    /**
     * One action array per image, at the same index as imageUrls; null when the intent carried no
     * "actions" string.
     */
    InputWidgetDataSource[][] actions;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_detail_pager);

        String[] imagesUrls = getIntent().getStringArrayExtra("urls");
        // The "urls" extra is required. It is copied into an ArrayList because Arrays.asList is
        // fixed-size and removeCurrentItem removes entries.
        imageUrls = new ArrayList<>(Arrays.asList(imagesUrls));

        //now get captions
        String[] captionsArray = getIntent().getStringArrayExtra("captions");
        if(captionsArray!=null) {
             captions = new ArrayList<>(Arrays.asList(captionsArray));
        }else{
            captions = new ArrayList<>();
        }
        currentUrlIndex = getIntent().getIntExtra("currentUrlIndex", 0);
        String actionsString = getIntent().getStringExtra("actions");
        final Gson gson = new Gson();
        // Gson returns null for a null string, which leaves actions null; getItem handles that
        // case.
        actions = gson.fromJson(actionsString, InputWidgetDataSource[][].class);
        // The adapter keeps its own count, so decrementCount must be called on every removal to
        // stay in step with imageUrls.
        mAdapter = new ImagePagerAdapter(getSupportFragmentManager(), imageUrls.size());

        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);
        mPager.setCurrentItem(currentUrlIndex);
        mPager.setOffscreenPageLimit(3);

        // Set up activity to go full screen
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Set the current item based on the extra passed in to this activity
        final int extraCurrentItem = getIntent().getIntExtra(EXTRA_IMAGE, -1);
        // -1 means the extra was not supplied.
        if (extraCurrentItem != -1) {
            mPager.setCurrentItem(extraCurrentItem);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    /**
     * Remove the image and its caption at the current position
     */
    private void removeCurrentItem() {
        // The entry removed is whichever page is showing when the result arrives.
        int currentItem = mPager.getCurrentItem();
        imageUrls.remove(currentItem);
        // captions is index-aligned with imageUrls when present; with no captions passed it is
        // empty and nothing is removed from it.
        if (currentItem < captions.size())
            captions.remove(currentItem);

        //remove actions for caption or image that was deleted
        if(actions.length>0){
            InputWidgetDataSource[][] tempActions;
            // The new array is one shorter. For example, with 3 entries and currentItem 1,
            // tempActions gets actions[0] and actions[2]. This expects actions to hold one entry
            // per image, so that currentItem is a valid index.
            tempActions = new InputWidgetDataSource[actions.length-1][];

            int index = 0;
            for (int i = 0; i <actions.length; i++) {
                //skip item of current item selected by user
                if(i != currentItem){
                    tempActions[index] = actions[i];
                    index++;
                }

            }
            actions = tempActions.clone();

        }

        // The count drops before notifyDataSetChanged so getCount matches the shortened list.
        // Because getItemPosition returns POSITION_NONE, every page is rebuilt from the updated
        // lists.
        mAdapter.decrementCount();
        mAdapter.notifyDataSetChanged();
        // When the last image is removed, the screen closes through onBackPressed, which also
        // returns the refresh flag.
        if(imageUrls.size()<=0)
            onBackPressed();
    }

    private void updateCurrentCaption(String newCaption) {
        int currentItem = mPager.getCurrentItem();
        // Pads with nulls when there are fewer captions than images. For example, no captions and
        // 3 images gives [null,null,null] before the current slot is set. After this, getItem
        // reads captions by position.
        while (captions.size() < imageUrls.size())
            captions.add(null);
        captions.set(currentItem, newCaption);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handled whatever the resultCode is; only a non-null data intent matters.
        if(requestCode == Constants.REQUEST_RESULT_INTERACTION_INPUT) {
            if(data!=null) {
                boolean sendDataBack = data.getBooleanExtra("refresh", false );
                if(sendDataBack)
                    refresh = true;
                try{
                    // Expects "result" to look like {"data":{"operation":"edit","caption":"..."}}.
                    // Missing or malformed JSON is logged and otherwise ignored.
                    JSONObject dataJSON = new JSONObject(data.getStringExtra("result"));
                    if (dataJSON.has("data")) {
                        JSONObject dataObj = dataJSON.getJSONObject("data");
                        String action = dataObj.getString("operation");

                        if (action.equalsIgnoreCase("delete"))
                            removeCurrentItem();
                        else if (action.equalsIgnoreCase("edit"))
                            updateCurrentCaption(dataObj.getString("caption"));
                    }

                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
        //if user has given permission to write to external storage
        if (resultCode == RESULT_OK && requestCode == Constants.PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE) {
            // Reached only with RESULT_OK, where the permission screen is expected to return data
            // holding "result", "url" and "fileName".
            Boolean cameraPermissionOk= data.getBooleanExtra("result", false);
            if(cameraPermissionOk){
                String url = data.getStringExtra("url");
                String fileName = data.getStringExtra("fileName");
                DownloadFileFromUrl downloadFileFromURL = new DownloadFileFromUrl(this);
                downloadFileFromURL.execute(url, fileName);
            }
        }


    }

    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed finishes the activity, so the caller
        // receives the flag.
        finishActivity(refresh);
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
        super.onBackPressed();
    }

    /**
     * Reads the activity's imageUrls, captions and actions directly, so their changes show up on
     * the next rebuild.
     */
    private class ImagePagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Tracked apart from imageUrls and lowered only through decrementCount.
         */
        private int mSize;

        public ImagePagerAdapter(FragmentManager fm, int size) {
            super(fm);
            mSize = size;
        }

        @Override
        public int getCount() {
            return mSize;
        }

        @Override
        public Fragment getItem(int position) {
            // Captions are used only when the list is non-empty, and then it must have an entry at
            // every position.
            if(actions==null){
                if(captions.size()>0)
                return ImageDetailFragment.newInstance(imageUrls.get(position), captions.get(position), null);
                else
                    return ImageDetailFragment.newInstance(imageUrls.get(position), null, null);
            }else {
                if(captions.size()>0)
                    return ImageDetailFragment.newInstance(imageUrls.get(position), captions.get(position), actions[position]);
                else
                    return ImageDetailFragment.newInstance(imageUrls.get(position), null, actions[position]);
            }

        }

        /**
         * Called only by removeCurrentItem, once per removed image.
         */
        public void decrementCount() {
            mSize--;

        }

        /**
         * This method tells the fragment to reload all items rather than leaving a stale item in its place
         * @param object = item to reload
         */
        @Override
        public int getItemPosition(Object object){
            return FragmentStatePagerAdapter.POSITION_NONE;
        }
    }

    /**
     *
     * @param refresh = a flag that will determine whether the gridView or calling view should be refreshed
     *                since an image has been deleted or edited in Gallery View
     */

    public void finishActivity(boolean refresh){

        // The result is always RESULT_OK, and the caller tells outcomes apart by the "refresh"
        // boolean. This method does not finish the activity; onBackPressed does that.
        Intent data = new Intent();
        data.putExtra("refresh", refresh);
        setResult(RESULT_OK, data);
    }

}
