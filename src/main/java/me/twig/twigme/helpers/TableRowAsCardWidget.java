/*
 * Shows one table row as a card: a coloured strip on the left, then title and subtitle beside a
 * right-aligned description, then the row's column widgets each under its header, then a
 * scrollable strip of coloured tags below a thin rule. setupLayout builds this fixed view tree and
 * keeps the containers in fields. setValues empties and refills those containers and hides the
 * parts that have no data, so it can run again with new data. setupLayout must run first, because
 * setValues works on the containers it creates. Header captions for the column widgets come from
 * headerArr, looked up by each widget's position in the colWidgets field.
 */
package me.twig.twigme.helpers;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import me.twig.twigme.R;
import me.twig.twigme.models.LabelsModel;
import me.twig.twigme.util.Utils;

public class TableRowAsCardWidget extends CardView {

    /**
     * Kept from whichever constructor ran; setupLayout builds every container with it, while the
     * label and tag helpers use getContext().
     */
    private Context context = null;

    private LinearLayout linearLayoutMain;
    private LinearLayout linearLayoutLeftColor;
    private LinearLayout linearLayoutSideMainDetails;
    private LinearLayout linearLayoutTitleSubtitleDesc;
    private LinearLayout linearLayoutTitleSubtitle;
    private LinearLayout linearLayoutDesc;
    private LinearLayout linearLayoutUpFrontWidgets;
    private View hrLine;
    private HorizontalScrollView tagsHorizontalScrollView;
    private LinearLayout linearLayoutTags;
    String tableId;
    String cardId;
    /**
     * Header captions indexed like the colWidgets field: entry i labels the widget at position i
     * there.
     */
    ArrayList<String> headerArr;
    /**
     * The list searched by getHeaderArrColumnIndex to find each widget's header index; it is
     * separate from the list passed to setValues.
     */
    ArrayList<View> colWidgets;
    ArrayList<String> colWidgetsNames;
    private boolean isEnable = true;

    /**
     * Set in setupLayout and used there and in createLabel for dp margins; it stays 0 until
     * setupLayout runs.
     */
    double pixelDensity;

    /**
     * Private keys that pick a label style in createLabel. They are compared with equals, so any
     * other string gets a label with no margins and no styling.
     */
    private String titleType = "titleType";
    private String subTitleType = "subTitleType";
    private String descType = "descType";

    /**
     * Every constructor keeps the context; setupLayout uses it.
     */
    public TableRowAsCardWidget(Context c) {
        super(c);
        this.context = c;
    }

    public TableRowAsCardWidget(Context c, AttributeSet attr) {
        super(c, attr);
        this.context = c;
    }

    public TableRowAsCardWidget(Context c, AttributeSet attr, int defStyle) {
        super(c, attr, defStyle);
        this.context = c;
    }

    public String getTableId() {
        return tableId;
    }

    public void setTableId(String tableId) {
        this.tableId = tableId;
    }

    public String getCardId() {
        return cardId;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public ArrayList<String> getHeaderArr() {
        return headerArr;
    }

    public void setHeaderArr(ArrayList<String> headerArr) {
        this.headerArr = headerArr;
    }

    public ArrayList<View> getColWidgets() {
        return colWidgets;
    }

    public void setColWidgets(ArrayList<View> colWidgets) {
        this.colWidgets = colWidgets;
    }

    public ArrayList<String> getColWidgetsNames() {
        return colWidgetsNames;
    }

    public void setColWidgetsNames(ArrayList<String> colWidgetsNames) {
        this.colWidgetsNames = colWidgetsNames;
    }

    public boolean isEnable() {
        return isEnable;
    }

    public void setEnable(boolean enable) {
        isEnable = enable;
    }

    public void setupLayout() {
        pixelDensity = context.getResources().getDisplayMetrics().density;

        // main
        linearLayoutMain = new LinearLayout(context);
        // FrameLayout params, because CardView is a FrameLayout and this layout is the card's
        // direct child.
        linearLayoutMain.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        linearLayoutMain.setBackgroundColor(ContextCompat.getColor(context, R.color.md_white_1000));
        linearLayoutMain.setOrientation(LinearLayout.HORIZONTAL);

        // left color
        linearLayoutLeftColor = new LinearLayout(context);
        // The density is multiplied before the cast to int, so on a 1.5x screen the strip is 15 px.
        linearLayoutLeftColor.setLayoutParams(new LinearLayout.LayoutParams((int) (10 * Utils.getPixelDensity(context)), ViewGroup.LayoutParams.MATCH_PARENT));
        linearLayoutLeftColor.setBackgroundColor(ContextCompat.getColor(context, R.color.primary));
        linearLayoutMain.addView(linearLayoutLeftColor);

        // side main details
        linearLayoutSideMainDetails = new LinearLayout(context);
        linearLayoutSideMainDetails.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        linearLayoutSideMainDetails.setBackgroundColor(ContextCompat.getColor(context, R.color.md_white_1000));
        linearLayoutSideMainDetails.setOrientation(LinearLayout.VERTICAL);

            // title subtitle desc
            linearLayoutTitleSubtitleDesc = new LinearLayout(context);
            LinearLayout.LayoutParams paramsTitleSubtitleDesc = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // These margins also multiply before truncating: on 2.75x, 4dp becomes 11 px.
            paramsTitleSubtitleDesc.setMargins((int) (pixelDensity * 4), (int) (pixelDensity * 4), (int) (pixelDensity * 4), (int) (pixelDensity * 2));
            linearLayoutTitleSubtitleDesc.setLayoutParams(paramsTitleSubtitleDesc);
            linearLayoutTitleSubtitleDesc.setBackgroundColor(ContextCompat.getColor(context, R.color.md_white_1000));
            linearLayoutTitleSubtitleDesc.setOrientation(LinearLayout.HORIZONTAL);

                // title subtitle
                linearLayoutTitleSubtitle = new LinearLayout(context);
                // Title block and description block both have weight 1, so they share the row's
                // spare width equally, and the right gravity of the description block pushes its
                // text to the far edge.
                linearLayoutTitleSubtitle.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                linearLayoutTitleSubtitle.setBackgroundColor(ContextCompat.getColor(context, R.color.md_white_1000));
                linearLayoutTitleSubtitle.setOrientation(LinearLayout.VERTICAL);
                linearLayoutTitleSubtitleDesc.addView(linearLayoutTitleSubtitle);

                // desc
                linearLayoutDesc = new LinearLayout(context);
                linearLayoutDesc.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                linearLayoutDesc.setBackgroundColor(ContextCompat.getColor(context, R.color.md_white_1000));
                linearLayoutDesc.setOrientation(LinearLayout.VERTICAL);
                linearLayoutDesc.setGravity(Gravity.RIGHT);
                linearLayoutTitleSubtitleDesc.addView(linearLayoutDesc);

            linearLayoutSideMainDetails.addView(linearLayoutTitleSubtitleDesc);

            // up front widgets
            linearLayoutUpFrontWidgets = new LinearLayout(context);
            LinearLayout.LayoutParams paramsUpFrontWidgets = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            paramsUpFrontWidgets.setMargins((int) (pixelDensity * 4), (int) (pixelDensity * 4), (int) (pixelDensity * 4), (int) (pixelDensity * 2));
            linearLayoutUpFrontWidgets.setLayoutParams(paramsUpFrontWidgets);
            linearLayoutUpFrontWidgets.setBackgroundColor(ContextCompat.getColor(context, R.color.md_white_1000));
            linearLayoutUpFrontWidgets.setOrientation(LinearLayout.VERTICAL);

            linearLayoutSideMainDetails.addView(linearLayoutUpFrontWidgets);

            // tags
            hrLine = new View(getContext());
            // A one-pixel rule, not scaled by density, that separates the widgets from the tags;
            // setValues hides it whenever there are no tags.
            hrLine.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
            hrLine.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.md_grey_500));
            linearLayoutSideMainDetails.addView(hrLine);

            // Tags are laid out in a horizontal row that can be wider than the card, so they sit
            // in their own horizontal scroller.
            tagsHorizontalScrollView = new HorizontalScrollView(getContext());
            LinearLayout.LayoutParams paramsTagsHorizontalScrollView = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            paramsTagsHorizontalScrollView.setMargins((int) (pixelDensity * 5), (int) (pixelDensity * 4), (int) (pixelDensity * 4), (int) (pixelDensity * 5));
            tagsHorizontalScrollView.setLayoutParams(paramsTagsHorizontalScrollView);

            linearLayoutTags = new LinearLayout(context);
            linearLayoutTags.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            linearLayoutTags.setBackgroundColor(ContextCompat.getColor(context, R.color.md_white_1000));
            linearLayoutTags.setOrientation(LinearLayout.HORIZONTAL);

            tagsHorizontalScrollView.addView(linearLayoutTags);
            linearLayoutSideMainDetails.addView(tagsHorizontalScrollView);

        linearLayoutMain.addView(linearLayoutSideMainDetails);

        // Calling setupLayout again would add a second full tree to the card and point the fields
        // at the new containers.
        addView(linearLayoutMain);
    }

    public void setValues(String title, String subTitle, String desc, ArrayList<LabelsModel> labels, ArrayList<View> colWidgets) {

        // Clearing first makes the method repeatable. It also detaches the widget views added by
        // an earlier call, so the same views can be added again below without Android rejecting a
        // child that already has a parent.
        linearLayoutTitleSubtitle.removeAllViews();
        linearLayoutDesc.removeAllViews();
        linearLayoutUpFrontWidgets.removeAllViews();
        linearLayoutTags.removeAllViews();

        // title + sub title
        if (title == null && subTitle == null)
            linearLayoutTitleSubtitle.setVisibility(View.GONE);
        else {
            linearLayoutTitleSubtitle.setVisibility(View.VISIBLE);
            // add title
            if (title != null)
                linearLayoutTitleSubtitle.addView(createLabel(title, titleType));
            // add subTitle
            if (subTitle != null)
                linearLayoutTitleSubtitle.addView(createLabel(subTitle, subTitleType));
        }

        // desc
        if (desc != null) {
            linearLayoutDesc.setVisibility(View.VISIBLE);
            linearLayoutDesc.addView(createLabel(desc, descType));
        }
        else
            linearLayoutDesc.setVisibility(View.GONE);

        // tags
        if (labels != null && labels.size() > 0){
            hrLine.setVisibility(View.VISIBLE);
            tagsHorizontalScrollView.setVisibility(View.VISIBLE);
            for (LabelsModel label : labels)
                linearLayoutTags.addView(createTags(label.getTitle(), label.getLabelColor()));
        }
        else {
            hrLine.setVisibility(View.GONE);
            tagsHorizontalScrollView.setVisibility(View.GONE);
        }

        // col widgets
        if (colWidgets != null) {
            linearLayoutUpFrontWidgets.setVisibility(View.VISIBLE);
            for (View view : colWidgets) {
                // The index comes from the colWidgets field, not from the list being iterated, so
                // a view missing from the field is skipped. headerArr needs an entry at every
                // index found, or get throws.
                int headerArrIndex = getHeaderArrColumnIndex(view);
                if (headerArrIndex != -1) {
                    // Check boxes are added without a caption; every other widget is preceded by a
                    // title-styled caption from headerArr at the same index.
                    if (view instanceof CheckBox)
                        linearLayoutUpFrontWidgets.addView(view);
                    else {
                        linearLayoutUpFrontWidgets.addView(createLabel(headerArr.get(headerArrIndex), titleType));
                        linearLayoutUpFrontWidgets.addView(view);
                    }
                }
            }
        }
        else
            linearLayoutUpFrontWidgets.setVisibility(View.GONE);
    }

    /**
     * Builds one text view in one of three styles. The text goes through Utils.getValueFromHtml,
     * and only the plain string of the result is shown.
     */
    private TextView createLabel(String text, String type) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        CustomTextView editTextView = new CustomTextView(getContext());
        editTextView.setText(Utils.getValueFromHtml(text).toString());
        // Margins scale with pixelDensity, so on a 2x screen a title gets 2, 0, 4 and 2 px for
        // left, top, right and bottom.
        if (type.equals(this.titleType)) {
            lp.setMargins((int) (pixelDensity * 1), (int) (pixelDensity * 0), (int) (pixelDensity * 2), (int) (pixelDensity * 1));
            editTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            editTextView.setMaxLines(0);
            editTextView.setTypeface(Typeface.DEFAULT_BOLD);
        } else if (type.equals(this.subTitleType)) {
            lp.setMargins((int) (pixelDensity * 1), (int) (pixelDensity * 1), (int) (pixelDensity * 2), (int) (pixelDensity * 1));
            editTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        } else if (type.equals(this.descType)) {
            lp.setMargins((int) (pixelDensity * 2), (int) (pixelDensity * 2), (int) (pixelDensity * 2), (int) (pixelDensity * 1));
            editTextView.setGravity(Gravity.RIGHT);
            editTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        }
        // Applied after the style branch, so it holds for every type, including unknown ones.
        editTextView.setSingleLine(false);
        editTextView.setLayoutParams(lp);

        return editTextView;
    }

    /**
     * Builds one tag chip: a centred, bold, 13sp label at least 50dp wide, with a 4dp gap on its
     * right and 4dp by 2dp padding.
     */
    private TextView createTags(String label, String labelColor) {

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        lp.setMargins(0, 0, (int)(4 * Utils.getPixelDensity(getContext())), 0);

        CustomTextView txtView = new CustomTextView(getContext());
        txtView.setLayoutParams(lp);
        txtView.setPadding((int) (4 * Utils.getPixelDensity(getContext())), (int) (2 * Utils.getPixelDensity(getContext())),
                (int) (4 * Utils.getPixelDensity(getContext())), (int) (2 * Utils.getPixelDensity(getContext())));
        txtView.setMinWidth((int) (50 * Utils.getPixelDensity(getContext())));
        txtView.setGravity(Gravity.CENTER);
        txtView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        txtView.setText(Utils.getValueFromHtml(label).toString());

        // -1 marks a missing or unusable colour. A null colour and a string that Color.parseColor
        // rejects both end up here, and the chip then gets black text on white. A colour such as
        // "#2196F3" parses and gives white text on that colour.
        int intValue;
        if (labelColor != null) {
            try {
                intValue = Color.parseColor(labelColor);
            }
            catch (Exception e) {
                e.printStackTrace();
                intValue = -1;
            }
        }
        else
            intValue = -1;

        if(intValue == -1)
            txtView.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
        else
            txtView.setTextColor(ContextCompat.getColor(getContext(), R.color.md_white_1000));

        txtView.setBackground(makeDrawable(intValue));
        txtView.setTypeface(Typeface.DEFAULT_BOLD);
        return txtView;
    }

    /**
     * Two equal gradient stops give a flat fill, and the corner radius is 4dp. The outline is half
     * a dp truncated to whole pixels, so it is 0 px on a 1x screen and 1 px on 3x. With -1 the
     * fill is white and the outline black; any other value is used for both fill and outline.
     */
    private GradientDrawable makeDrawable(int colorId) {

        if(colorId == -1){
            int[] backgroundColor = {ContextCompat.getColor(getContext(), R.color.md_white_1000), ContextCompat.getColor(getContext(), R.color.md_white_1000)};
            GradientDrawable shape = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, backgroundColor);
            shape.setCornerRadius(4 * Utils.getPixelDensity(getContext()));
            shape.setStroke((int)(0.5*Utils.getPixelDensity(getContext())),ContextCompat.getColor(getContext(), R.color.black));
            return shape;
        }
        else {
            int[] backgroundColor = {colorId, colorId};
            GradientDrawable shape = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, backgroundColor);
            shape.setCornerRadius(4 * Utils.getPixelDensity(getContext()));
            shape.setStroke((int)(0.5*Utils.getPixelDensity(getContext())),colorId);
            return shape;
        }
    }

    /**
     * Matches by identity (==) against the colWidgets field and returns the first matching
     * position. It returns -1 when the field is null or does not hold the view.
     */
    private int getHeaderArrColumnIndex(View view) {
        if (colWidgets != null) {
            for (int i = 0; i < colWidgets.size(); i++) {
                if (view == colWidgets.get(i))
                    return i;
            }
        }
        return -1;
    }

}
