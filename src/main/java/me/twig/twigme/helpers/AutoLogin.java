/*
 * Holds the details of a request (url, method, JSON and current data, and four flags) while
 * TwigmeAPI.autoLogin runs. On success it passes those same values back through AutoLoginCallback
 * so the caller can issue the request again. On failure it passes only the failure message and
 * error code. The constructor is the only place the fields are set.
 */
package me.twig.twigme.helpers;

import android.content.Context;

import me.twig.twigme.api.TwigmeAPI;

public class AutoLogin {
    private Context context;
    private String url;
    private String method;
    private String jsonData,currentData;
    private boolean samePage;
    private boolean retainState,isSearchFilterSortResult;
    private boolean do_not_store_in_history;

    public AutoLogin(Context context, String url, String method, String jsonData, String currentData, boolean samePage, boolean retainState, boolean isSearchFilterSortResult,boolean do_not_store_in_history) {
        this.context = context;
        this.url = url;
        this.method = method;
        this.jsonData = jsonData;
        this.currentData = currentData;
        this.samePage = samePage;
        this.retainState=retainState;
        this.isSearchFilterSortResult=isSearchFilterSortResult;
        this.do_not_store_in_history=do_not_store_in_history;

    }

    /**
     * The callback is a parameter and is not stored, so each call to createAutoLogin can report to
     * a different callback while reusing the same captured request.
     */
    public  void createAutoLogin(AutoLoginCallback autoLoginCallback){
        TwigmeAPI.autoLogin(this.context, new TwigmeAPI.IAPICallback() {
            @Override
            public void success(TwigmeAPI.CallResult callResult) {
                autoLoginCallback.success(url,method,jsonData,currentData,samePage,retainState,isSearchFilterSortResult,do_not_store_in_history);
            }

            @Override
            public void failure(TwigmeAPI.CallResult callResult) {
                autoLoginCallback.failure(callResult.getFailureMessage(),callResult.getErrorCode());
            }
        });
    }

    /**
     * success returns the constructor arguments in the same order, apart from the context; failure
     * carries the values taken from the API's CallResult.
     */
    public interface AutoLoginCallback{
        void success(String url,String method,String jsonData,String currentData,boolean samePage,boolean retainState, boolean isSearchFilterSortResult,boolean do_not_store_in_history);
        void failure(String errorMessage,int errorCode);
    }
}
