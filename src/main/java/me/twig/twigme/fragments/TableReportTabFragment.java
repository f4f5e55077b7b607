/*
 * Shows one tab of a table report by putting a Table view, built from a TableModal, into the tab's
 * CoordinatorLayout. The model either comes in through createInstance, and onCreateView draws it
 * at once, or is fetched by checkAndShowTableData. That method shows a progress dialog, calls
 * TwigmeAPI.fetch, and on success parses the response into tableModal and redraws. The dialog is
 * created in onCreateView, so the show and dismiss methods rely on that having run.
 */
package me.twig.twigme.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;

import me.twig.libs.table.Table;
import me.twig.twigme.R;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.helpers.TransparentProgressDialog;
import me.twig.twigme.models.TableModal;
import me.twig.twigme.models.TableReportTabsModel;
import me.twig.twigme.providers.InputWidgetDataSource;
import me.twig.twigme.util.Utils;

import org.json.JSONObject;

public class TableReportTabFragment extends Fragment {

    public String bgImgUrl = null;
    public String toolbarbgimgurl = null;
    public String businesstagid = null;
    public String orgZviceID = null;
    boolean showDataInitially = false;
    CoordinatorLayout layTabMain;
    TableReportTabsModel.TableReportTab tableReportTab;
    TableModal tableModal;
    String userContext;

    private TransparentProgressDialog transparentProgressDialog;

    /**
     * The model is held only in the field and not in the arguments bundle, so a fragment that the
     * framework recreates on its own starts with tableModal null.
     */
    public static TableReportTabFragment createInstance(TableModal tableModal) {

        TableReportTabFragment fragment = new TableReportTabFragment();
        fragment.tableModal = tableModal;

        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Dismisses a dialog that is still on screen, so it does not outlive the tab's view.
     */
    @Override
    public void onDestroyView() {
        if (transparentProgressDialog != null && transparentProgressDialog.isShowing())
            transparentProgressDialog.dismiss();
        super.onDestroyView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_table_report_tab, container, false);

        layTabMain = (CoordinatorLayout) view.findViewById(R.id.layTabMain);

        // The dialog cannot be cancelled, so it stays up until showScanProgressDialog(false) is
        // called from a fetch callback, or the view is destroyed.
        transparentProgressDialog = new TransparentProgressDialog(getContext(), R.drawable.progress_dialog);
        transparentProgressDialog.setCancelable(false);

        showData();

        return view;
    }

    /**
     * Clears the container first, so each call leaves exactly one Table built from the current
     * tableModal.
     */
    private void showData() {

        layTabMain.removeAllViews();

        Table table = new Table(getContext(), tableModal);
        layTabMain.addView(table);
    }


    /**
     * Both methods are synchronized on the fragment, so a show and a dismiss called from different
     * threads do not interleave.
     */
    public synchronized void showScanProgressDialog(boolean show) {
        if (show) {
            transparentProgressDialog.show();
        } else {
            transparentProgressDialog.dismiss();
        }
    }


    public synchronized void showScanProgress(boolean show) {

        showScanProgressDialog(show);
    }

    /**
     * Fetches only when no model is held, so once a fetch has stored tableModal, later calls do
     * nothing.
     */
    public void checkAndShowTableData() {

        if (tableModal == null) {

            showScanProgress(true);

            // When userContext is set, it is wrapped as {"selected": userContext} and appended as
            // the users parameter; a JSON error is printed and the URL is left unchanged.
            String url = tableReportTab.getUrl();
            if (userContext != null) {

                Uri uri = Uri.parse(url);

                try {
                    JSONObject selectedUsers = new JSONObject();
                    selectedUsers.put("selected", userContext);

                    // The users parameter is added, URL-encoded, with "?" when the URL has no query
                    // yet and with "&" otherwise, so a URL that already has parameters stays valid.
                    url = uri.getQueryParameterNames().size() == 0 ? url.concat("?users=").concat(Uri.encode(selectedUsers.toString()))
                            : url.concat("&users=").concat(Uri.encode(selectedUsers.toString()));

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            TwigmeAPI.fetch(getContext(), url,
                    tableReportTab.getMethod(),
                    tableReportTab.getJsondata(),
                    false, new TwigmeAPI.IAPICallback() {
                        @Override
                        public void success(TwigmeAPI.CallResult result) {

                            // The dialog is dismissed before parsing so it closes even when
                            // parsing fails. A fragment that has left its screen shows nothing.
                            showScanProgress(false);
                            if (getContext() == null)
                                return;

                            try {

                                JSONObject rootObject = new JSONObject(result.getResponseText());

                                // Two response shapes are accepted: one with a data object, where
                                // the table sits as JSON text in the first entry of
                                // data.ondemand_action, and a bare table at the top level.
                                if (rootObject.has("data")) {

                                    JSONObject resultObject = rootObject.getJSONObject("data");

                                    if (resultObject.has("ondemand_action")) {

                                        InputWidgetDataSource[] inputWidgetDataSources =
                                                new Gson().fromJson(resultObject.getString("ondemand_action"), InputWidgetDataSource[].class);

                                        if (inputWidgetDataSources == null) {
                                            Utils.showToast(getContext(), null);
                                        } else {

                                            // Only entry 0 is used; an empty array throws, and the
                                            // catch below turns that into a toast.
                                            tableModal = new Gson().fromJson(
                                                    inputWidgetDataSources[0].getData(), TableModal.class);
                                            if (tableModal != null) {
                                                showData();
                                            } else {
                                                Utils.showToast(getContext(), result.getFailureMessage());
                                                Utils.showToast(getContext(), null);
                                            }
                                        }

                                    } else {
                                        Utils.showToast(getContext(), null);
                                    }
                                } else {

                                    // A top-level table is drawn only when both its right headers
                                    // and its right cell data are present; otherwise a toast is
                                    // shown instead.
                                    tableModal = new Gson().fromJson(result.getResponseText(), TableModal.class);
                                    if (tableModal != null && tableModal.getRightHeaders() != null &&
                                            tableModal.getRightCellsData() != null) {
                                        showData();
                                    } else {
                                        Utils.showToast(getContext(), null);
                                    }

                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Utils.showToast(getContext(), null);
                            }
                        }

                        @Override
                        public void failure(TwigmeAPI.CallResult result) {
                            // As on success, the dialog is dismissed before the context check. The
                            // failure text is joined to an empty string, so a null message shows
                            // as the word null.
                            showScanProgress(false);
                            if (getContext() == null)
                                return;
                            Utils.showToast(getContext(), "" + result.getFailureMessage());
                        }
                    });
        }
    }

}
