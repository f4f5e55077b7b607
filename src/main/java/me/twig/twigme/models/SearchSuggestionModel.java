/*
 * Holds one entry for a suggestion or picker list as plain strings plus a show-more flag, with no
 * JSON annotations and no logic beyond get and set. Each constructor fills a different subset of
 * fields and leaves the rest null, with isShowMore false. Which getters return data therefore
 * depends on which constructor built the object. Some fields are declared between accessors, but
 * all are ordinary instance state read and written only through the accessors below.
 */
package me.twig.twigme.models;

public class SearchSuggestionModel {
    /**
     * Starts false; only the seven-argument constructor ending in a boolean, the (String, boolean)
     * constructor and setShowMore change it.
     */
    private boolean isShowMore = false;
    private String displayText;
    private String returnObject;

    private String title;
    private  String subtitle;
    private String imgurl;
    private String select;
    private String type;
    /**
     * onClickUrl and on_click_url are separate fields. The six-string constructor and
     * setOnClickUrl fill this one, while the seven-argument constructor ending in a boolean and
     * setOn_click_url fill the other, so reading the wrong getter yields null.
     */
    private String onClickUrl;
    private String onClickId;

    /**
     * Only the seven-string constructor sets url, method and jsondata, all three together; the
     * other constructors leave them null.
     */
    private String url;
    private String method;
    private String jsondata;

    public String getDep_id() {
        return dep_id;
    }

    public void setDep_id(String dep_id) {
        this.dep_id = dep_id;
    }

    private String dep_id;
    private String on_dep_id;
    private String on_click_url;

    public String getOn_dep_id() {
        return on_dep_id;
    }

    public void setOn_dep_id(String on_dep_id) {
        this.on_dep_id = on_dep_id;
    }

    public String getOn_click_url() {
        return on_click_url;
    }

    public void setOn_click_url(String on_click_url) {
        this.on_click_url = on_click_url;
    }

    public String getParent_id() {
        return parent_id;
    }

    public void setParent_id(String parent_id) {
        this.parent_id = parent_id;
    }

    private String parent_id;
    /**
     * Fills only displayText and returnObject; title, subtitle and the other card fields stay
     * null.
     */
    public SearchSuggestionModel(String displayText, String returnObject) {
        this.displayText = displayText;
        this.returnObject = returnObject;
    }

    /**
     * The four-, five-, six- and seven-string constructors share the first four parameters in this
     * order and differ only in what follows: type; then onClickUrl and onClickId; then url, method
     * and jsondata.
     */
    public SearchSuggestionModel(String title,String subtitle,String imgurl,String select) {
        this.title = title;
        this.subtitle = subtitle;
        this.imgurl = imgurl;
        this.select = select;
    }

    public SearchSuggestionModel(String title,String subtitle,String imgurl,String select,String type) {
        this.title = title;
        this.subtitle = subtitle;
        this.imgurl = imgurl;
        this.select = select;
        this.type = type;
    }

    public SearchSuggestionModel(String title,String subtitle,String imgurl,String select,String onClickUrl,String onClickId) {
        this.title = title;
        this.subtitle = subtitle;
        this.imgurl = imgurl;
        this.select = select;
        this.onClickUrl = onClickUrl;
        this.onClickId = onClickId;
    }

    public SearchSuggestionModel(String title, String subtitle, String imgurl, String select, String url, String method, String jsondata) {
        this.title = title;
        this.subtitle = subtitle;
        this.imgurl = imgurl;
        this.select = select;
        this.url = url;
        this.method = method;
        this.jsondata = jsondata;
    }

    /**
     * Takes the same six values, in the same order, as the SuperSpinnerModel constructor, with
     * displayText and returnObject in the display_text and return_obj positions, then adds
     * isShowMore.
     */
    public SearchSuggestionModel(String displayText, String returnObject,String dep_id,String on_dep_id,String on_click_url,String parent_id,boolean isShowMore) {
        this.displayText = displayText;
        this.returnObject = returnObject;
        this.dep_id = dep_id;
        this.on_dep_id = on_dep_id;
        this.on_click_url = on_click_url;
        this.parent_id = parent_id;
        this.isShowMore = isShowMore;
    }

    /**
     * Sets only the text and the flag; returnObject stays null, so getReturnObject must be treated
     * as possibly null for such entries.
     */
    public SearchSuggestionModel(String displayText, boolean isShowMore) {
        this.displayText = displayText;
        this.isShowMore = isShowMore;
    }

    public boolean isShowMore() {
        return isShowMore;
    }

    /**
     * Assigns to isShowMore without "this." because the parameter name differs from the field
     * name.
     */
    public void setShowMore(boolean showMore) {
        isShowMore = showMore;
    }

    public String getDisplayText() {
        return displayText;
    }

    public void setDisplayText(String displayText) {
        this.displayText = displayText;
    }

    public String getReturnObject() {
        return returnObject;
    }

    public void setReturnObject(String returnObject) {
        this.returnObject = returnObject;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSelect() {
        return select;
    }

    public void setSelect(String select) {
        this.select = select;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getImgurl() {
        return imgurl;
    }

    public void setImgurl(String imgurl) {
        this.imgurl = imgurl;
    }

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

    public String getJsondata() {
        return jsondata;
    }

    public void setJsondata(String jsondata) {
        this.jsondata = jsondata;
    }

    public String getOnClickUrl() {
        return onClickUrl;
    }

    public void setOnClickUrl(String onClickUrl) {
        this.onClickUrl = onClickUrl;
    }

    public String getOnClickId() {
        return onClickId;
    }

    public void setOnClickId(String onClickId) {
        this.onClickId = onClickId;
    }
}
