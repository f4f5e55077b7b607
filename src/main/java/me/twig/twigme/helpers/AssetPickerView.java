/*
 * Builds a vertical widget that has a button to open an AssetPicker grid of mipmap images, and
 * below it a card that shows the chosen image with a remove icon. The calls must come in order:
 * build it with the (Context, Activity) constructor, call initView to create the children, call
 * setAssetArr to turn the names into resource ids, then call setAssetBtnOnClickListener;
 * setDefaultValue also needs initView first. The selection is kept as a resource entry name, with
 * null meaning nothing is chosen, and getCurrentSelectedImageName exposes it.
 */
package me.twig.twigme.helpers;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import me.twig.twigme.R;
import me.twig.twigme.logger.Log;
import me.twig.twigme.util.picker.AssetPicker;

public class AssetPickerView extends LinearLayout {

    private Button btnAssetPicker;
    private AssetPicker assetPicker;
    private String[] assetsArrName;
    private ArrayList<Integer> assetsIds;
    private CardView carViewPickedImage;
    private ImageView imgSelected;
    private ImageView imgRemove;
    private LinearLayout layPickedImage;
    /**
     * Null means no image is chosen. setDefaultValue and the picker callback set it, and the
     * remove icon clears it.
     */
    private String currentSelectedImageName = null;

    private Activity parentActivity;
    private Context context;

    /**
     * Only this constructor stores context and parentActivity; the two AttributeSet constructors
     * leave both null, which initView and the resource lookups need. The height is a fixed 100 raw
     * pixels, not dp.
     */
    public AssetPickerView(Context context, Activity parentActivity) {
        super(context);
        this.context = context;
        setOrientation(VERTICAL);
        this.parentActivity = parentActivity;
        setLayoutParams(new LayoutParams(
                LayoutParams.MATCH_PARENT,100));
    }
    public AssetPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public AssetPickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Creates the button, the image views and the card that later methods use, so it must run
     * before setDefaultValue or setAssetBtnOnClickListener. Calling it twice would add a second
     * button and card.
     */
    public void initView() {
        btnAssetPicker = new Button(context);
        btnAssetPicker.setBackgroundResource(R.drawable.button_primary_dark);
        btnAssetPicker.setTextColor(ContextCompat.getColor(context,R.color.md_white_1000));
        btnAssetPicker.setAllCaps(false);
        btnAssetPicker.setGravity(Gravity.CENTER);
        btnAssetPicker.setText(context.getResources().getString(R.string.selectBottomBarImage));
        addView(btnAssetPicker);

        double density = getResources().getDisplayMetrics().density;
        imgSelected = new ImageView(context);
        int size;
        // The cast to int happens after the multiply, so a density of 2.75 gives 137 px.
        imgSelected.setLayoutParams(new RelativeLayout.LayoutParams((size=(int)(density * 50)), size));
        ((RelativeLayout.LayoutParams) imgSelected.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT);
        LinearLayout lay = new LinearLayout(getContext());
        // Zero width with weight 1 makes the wrapper take all the width the remove icon leaves, so
        // the chosen image sits centred in that space.
        LayoutParams lp = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
        lp.weight=1;
        lay.setLayoutParams(lp);
        lay.setGravity(Gravity.CENTER);
        lay.addView(imgSelected);

        imgRemove = new ImageView(context);
        imgRemove.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        ((RelativeLayout.LayoutParams) imgRemove.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_END);

        imgRemove.setBackground(ContextCompat.getDrawable(parentActivity.getApplicationContext(),R.mipmap.ic_action_close));
        imgRemove.setOnClickListener(new OnClickListener()
        {
            // Hides the card and forgets the name, but leaves the drawable on imgSelected; a later
            // selection replaces it.
            public void onClick(View v) {
                carViewPickedImage.setVisibility(GONE);
                currentSelectedImageName=null;
            }
        });

        layPickedImage = new LinearLayout(context);
        layPickedImage.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        layPickedImage.setOrientation(LinearLayout.HORIZONTAL);
        layPickedImage.setGravity(Gravity.CENTER);
        layPickedImage.addView(lay);
        layPickedImage.addView(imgRemove);

        carViewPickedImage = new CardView(context);
        carViewPickedImage.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        carViewPickedImage.setCardBackgroundColor(ContextCompat.getColor(getContext(),R.color.material_drawer_selected));
        carViewPickedImage.addView(layPickedImage);
        addView(carViewPickedImage);
        // The card stays hidden until an image is chosen or a default is set.
        carViewPickedImage.setVisibility(View.GONE);
    }

    /**
     * A null name is ignored and the current state is kept. getIdentifier returns 0 for a name
     * with no matching mipmap, yet the card is still shown and the name stored.
     */
    public void setDefaultValue(String currentSelectedImageName){
        if(currentSelectedImageName!=null){
            int resId = parentActivity.getResources().getIdentifier(currentSelectedImageName, "mipmap", parentActivity.getPackageName());
            imgSelected.setImageResource(resId);
            carViewPickedImage.setVisibility(VISIBLE);
            this.currentSelectedImageName = currentSelectedImageName;
        }
    }
    /**
     * Builds assetsIds in step with the names, so index i holds the id of assetsArrName[i], or 0
     * where no mipmap of that name exists. A null array leaves assetsIds as it was.
     */
    public void setAssetArr(String[] assetsArrName){
        this.assetsArrName = assetsArrName;
        if(this.assetsArrName != null){
            assetsIds = new ArrayList<>();
            for (int i=0 ; i<(this.assetsArrName.length) ; i++){
                int resId = parentActivity.getResources().getIdentifier(this.assetsArrName[i], "mipmap", parentActivity.getPackageName());
                assetsIds.add(resId);
            }
        }
    }

    /**
     * Each click makes a new five-column AssetPicker over the current assetsIds, so setAssetArr
     * has to run first. The choice listener is attached after show() is called.
     */
    public void setAssetBtnOnClickListener(){
        btnAssetPicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("TwigMe","Clicked");

                assetPicker = new AssetPicker(parentActivity);
                assetPicker.setColumns(5);
                assetPicker.setAssets(assetsIds);
                assetPicker.show();
                assetPicker.setOnChooseAssetListener(new AssetPicker.OnChooseAssetListener() {
                    @Override
                    public void onChooseAsset(int position, int drawableId) {

                        // Resource id 0 means no resource, as for a name that did not resolve, so
                        // the current selection is left unchanged.
                        if(drawableId == 0){
                            return;
                        }
                        imgSelected.setImageResource(drawableId);
                        carViewPickedImage.setVisibility(VISIBLE);
                        // Stores the entry name, not the numeric id, so the value can go back
                        // through setDefaultValue, which resolves the name back to an id.
                        currentSelectedImageName = getResources().getResourceEntryName(drawableId);
                    }
                });
            }
        });
    }

    public String getCurrentSelectedImageName() {
        return currentSelectedImageName;
    }
}
