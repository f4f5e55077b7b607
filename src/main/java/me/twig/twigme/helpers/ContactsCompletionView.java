/*
 * A token input field that turns each chosen SearchSuggestionModel into a chip showing its title
 * and a fixed grey account icon. It also stores a url, a method, JSON data and a string array
 * through plain accessors; this class only stores and returns them and makes no request itself.
 */
package me.twig.twigme.helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tokenautocomplete.TokenCompleteTextView;

import me.twig.twigme.R;
import me.twig.twigme.models.SearchSuggestionModel;

import org.json.JSONObject;

public class ContactsCompletionView extends TokenCompleteTextView<SearchSuggestionModel> {
    private String[] sendOtherWidgetsValue;
    private String url,method;
    private JSONObject jsonData;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public JSONObject getJsonData() {
        return jsonData;
    }

    public void setJsonData(JSONObject jsonData) {
        this.jsonData = jsonData;
    }

    public ContactsCompletionView(Context context) {
        super(context);
    }

    public ContactsCompletionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContactsCompletionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The root of R.layout.contact_token must be a TokenTextView or the cast throws. The parent is
     * passed only to build layout params, since attachToRoot is false. The padding of 15 on each
     * side is in raw pixels.
     */
    @Override
    protected View getViewForObject(SearchSuggestionModel person) {

        LayoutInflater l = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TokenTextView view =  (TokenTextView) l.inflate(R.layout.contact_token, (ViewGroup)getParent(), false);
        view.setText(person.getTitle());

        person.getImgurl();

        // Every token gets the same left icon whatever the model holds.
        view.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.account_circle_grey, 0, 0, 0);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setPadding(15,15,15,15);

        return view;
    }

    public String[] getSendOtherWidgetsValue() {
        return sendOtherWidgetsValue;
    }

    public void setSendOtherWidgetsValue(String[] sendOtherWidgetsValue) {
        this.sendOtherWidgetsValue = sendOtherWidgetsValue;
    }

    /**
     * Returns null for any typed string, so no model object is created from free text that was not
     * picked from the suggestions.
     */
    @Override
    protected SearchSuggestionModel defaultObject(String s) {

        return null;
    }



}
