/*
 * Shows a Gantt chart built from card JSON that either arrives directly through the first factory
 * or is fetched from a URL given to the second factory, following any redirect the server returns.
 * The main JSON may list further APIs; when it does, each one is fetched and all their responses
 * are combined, and otherwise the main JSON itself is the only response. The chart range runs from
 * the earliest card start date to the latest card end date across all responses, and each card
 * with both dates becomes one task in a table adapter. The main JSON (gzipped) and the loaded flag
 * are saved with the instance state, so a recreated view rebuilds from the JSON instead of
 * fetching the main URL again.
 */
package me.twig.twigme.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Date;

import me.twig.libs.charts.ganttchartlibrary.adapter.GanttTableAdapter;
import me.twig.libs.charts.ganttchartlibrary.model.GanttData;
import me.twig.libs.charts.ganttchartlibrary.model.Milestone;
import me.twig.libs.charts.ganttchartlibrary.model.Project;
import me.twig.libs.charts.ganttchartlibrary.model.Task;
import me.twig.libs.tablefixheaders.TableFixHeaders;
import me.twig.twigme.R;
import me.twig.twigme.activities.MainActivity;
import me.twig.twigme.api.Constants;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.logger.Log;
import me.twig.twigme.models.CardModel;
import me.twig.twigme.models.UrlMethodJsonDataModel;
import me.twig.twigme.providers.ApiResponseCardListSource;
import me.twig.twigme.util.Utils;

import org.json.JSONObject;

public class GanntViewFragment extends Fragment {

    /**
     * Main card JSON: set by the first factory, by a successful main fetch, or restored in
     * onCreate; it supplies the list of extra APIs and, without them, the single chart response.
     */
    String cardsJsonMain;
    /**
     * Main request description, read from the arguments in onCreateView; all three fields are
     * replaced when the server answers with a redirect.
     */
    private String fetchAfterLoadUrl;
    private String fetchAfterLoadMethod;
    private String fetchAfterLoadJsonData;
    /**
     * Chart range, widened response by response and reset before every build.
     */
    private Date startDate = null;
    private Date endDate = null;
    boolean loadDataInitially = false;
    TableFixHeaders tableFixHeaders;
    Project project;
    /**
     * Response bodies in the order the calls finished, not the order of arrAPIS.
     */
    ArrayList<String> allAPIResponses;
    ArrayList<UrlMethodJsonDataModel> arrAPIS;
    ArrayList<Task> tasks;
    ArrayList<Milestone> milestones;
    private GanttData ganttData;
    /**
     * Becomes true when a main fetch succeeds or when no URL is given; it is saved and restored so
     * that a recreated view does not start the main fetch again.
     */
    boolean dataLoadedInsideGantt = false;
    /**
     * Number of extra API calls that have finished, whether they succeeded or failed; compared
     * with arrAPIS.size() to detect the last one.
     */
    private int finishedApiCalls = 0;

    public GanntViewFragment() {
        // Required empty public constructor
    }

    /**
     * The JSON goes into a field, not the arguments bundle, so after recreation it only survives
     * through onSaveInstanceState.
     */
    public static GanntViewFragment createInstance(String cardsJson,
                                                boolean samePage, boolean retainState,
                                                String bgImgUrl, String toolbarBgImgUrl,
                                                String orgZviceID){
        GanntViewFragment fragment = new GanntViewFragment();
        Bundle args = new Bundle();
        fragment.setCardsJsonMain(cardsJson);
        args.putBoolean("samePage",samePage);
        args.putBoolean("retainState",retainState);
        args.putString("bgimgurl",bgImgUrl);
        args.putString("toolbarbgimgurl",toolbarBgImgUrl);
        args.putString("orgZviceID",orgZviceID);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Only this variant sets fetchAfterLoadUrl, which sends onCreateView down the fetch path.
     */
    public static GanntViewFragment createInstance(String url, String method, String jsonData,
                                                boolean loadDataInitially,
                                                boolean samePage, boolean retainState,
                                                String bgImgUrl, String toolbarBgImgUrl,
                                                String orgZviceID){
        GanntViewFragment fragment = new GanntViewFragment();
        Bundle args = new Bundle();
        args.putString("fetchAfterLoadUrl",url);
        args.putString("fetchAfterLoadMethod",method);
        args.putString("fetchAfterLoadJsonData",jsonData);
        args.putBoolean("loadDataInitially",loadDataInitially);
        args.putBoolean("samePage",samePage);
        args.putBoolean("retainState",retainState);
        args.putString("bgimgurl",bgImgUrl);
        args.putString("toolbarbgimgurl",toolbarBgImgUrl);
        args.putString("orgZviceID",orgZviceID);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(savedInstanceState!=null){
            if(savedInstanceState.getByteArray("cardsJsonMain")!=null){
                try {
                    // If unzipping fails, cardsJsonMain stays null, and a URL-based fragment then
                    // shows nothing until fetchAndLoadDataFromAPI is called.
                    cardsJsonMain = Utils.ungzip(savedInstanceState.getByteArray("cardsJsonMain"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            dataLoadedInsideGantt = savedInstanceState.getBoolean("dataLoadedInsideGantt",false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_gannt_view, container, false);
        tableFixHeaders = (TableFixHeaders)view.findViewById(R.id.ganntViewTable);
        Bundle args = getArguments();
        if(args!=null){
            fetchAfterLoadUrl = args.getString("fetchAfterLoadUrl");
            fetchAfterLoadMethod = args.getString("fetchAfterLoadMethod");
            fetchAfterLoadJsonData = args.getString("fetchAfterLoadJsonData");
            loadDataInitially = args.getBoolean("loadDataInitially");
        }
        // With a URL: fetch when asked to load initially and nothing is loaded yet, rebuild from
        // the kept JSON when it is loaded, and otherwise leave the table empty until
        // fetchAndLoadDataFromAPI is called.
        if(fetchAfterLoadUrl!=null) {
            if(loadDataInitially && !dataLoadedInsideGantt)
                fetchAndLoadDataFromAPI();
            else if(dataLoadedInsideGantt && cardsJsonMain!=null)
                initializeScreen();
        } else {
            // No URL, so the JSON passed to the first factory is drawn at once.
            initializeScreen();
            dataLoadedInsideGantt = true;
        }
        return view;
    }

    /**
     * Fetches the main JSON; a redirect response starts another fetch with the new URL, method and
     * body, and a normal response is stored and drawn.
     */
    public void fetchAndLoadDataFromAPI(){
        String fetchUrl = fetchAfterLoadUrl;
        // Only a MainActivity host adds the users parameter; if building it throws, the plain URL
        // is requested.
        if(getActivity() instanceof MainActivity) {
            try {
                JSONObject usersObj = new JSONObject();
                usersObj.put("selected",((MainActivity) getActivity()).getCurrentSelectedContextData());
                Uri uri = Uri.parse(fetchAfterLoadUrl);
                // Uses "?" only when the URL has no query yet; otherwise it adds "&". The JSON is
                // appended encoded, to a copy of the URL.
                if(uri.getQueryParameterNames().size()==0)
                    fetchUrl = fetchAfterLoadUrl.concat("?users="+Uri.encode(usersObj.toString()));
                else
                    fetchUrl = fetchAfterLoadUrl.concat("&users="+Uri.encode(usersObj.toString()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        TwigmeAPI.fetch(getContext(), fetchUrl, fetchAfterLoadMethod, fetchAfterLoadJsonData, false, new TwigmeAPI.IAPICallback() {
            @Override
            public void failure(TwigmeAPI.CallResult result) {
                Utils.showToast(getContext(), "" + result.getFailureMessage());
            }

            @Override
            public void success(TwigmeAPI.CallResult result) {
                try {
                    // Set before parsing, so a redirect or a parse failure also counts as loaded.
                    dataLoadedInsideGantt = true;
                    JSONObject obj = new JSONObject(result.getResponseText());
                    if(obj.has("is_redirect") && obj.getBoolean("is_redirect")){
                        fetchAfterLoadUrl = obj.getString("redirect_url");
                        fetchAfterLoadMethod = obj.getString("redirect_method");
                        // With no redirect_json_data the next request is sent with a null body.
                        fetchAfterLoadJsonData = obj.has("redirect_json_data")?obj.getString("redirect_json_data"):null;
                        fetchAndLoadDataFromAPI();
                    } else {
                        cardsJsonMain = result.getResponseText();
                        initializeScreen();
                        // Drawing starts before the keyboard is hidden and the toolbar collapsed;
                        // if initializeScreen throws, both steps are skipped.
                        Utils.hideKeyboard(getActivity());
                        if(getActivity() instanceof MainActivity){
                            ((MainActivity)getActivity()).expandToolBar(false);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Rebuilds arrAPIS from cardsJsonMain, then draws either from the extra APIs or from the main
     * JSON alone.
     */
    public void initializeScreen() {
        getApiArr();
        if(arrAPIS!=null && arrAPIS.size()>0){
            fetchDataFromServer();
        } else {
            // Without extra APIs the main JSON is the single response, at index 0.
            allAPIResponses = new ArrayList<>();
            allAPIResponses.add(cardsJsonMain);
            makeCardArr();
        }
    }

    /**
     * Starts from a fresh list, so the list is empty when the JSON is null, has no data, or has no
     * apis.
     */
    private void getApiArr() {
        arrAPIS = new ArrayList<>();
        Gson gson = new Gson();
        ApiResponseCardListSource gsonReadObj = gson.fromJson(cardsJsonMain, ApiResponseCardListSource.class);
        if(gsonReadObj!=null && gsonReadObj.data!=null && gsonReadObj.data.apis!=null && gsonReadObj.data.apis.size()>0){
            for(UrlMethodJsonDataModel urlMethodJsonDataModel : gsonReadObj.data.apis){
                arrAPIS.add(urlMethodJsonDataModel);
            }
        }
    }

    /**
     * Starts one call per extra API with its index and collects the bodies of the successful ones.
     * For example, with three APIs where one fails, two bodies are kept, the counter reaches 3,
     * and the chart is drawn from those two.
     */
    private void fetchDataFromServer() {
        allAPIResponses = new ArrayList<>();
        finishedApiCalls = 0;
        for(int i=0; i<arrAPIS.size(); i++) {
            UrlMethodJsonDataModel apiModel = arrAPIS.get(i);
            TwigmeAPI.fetch(getContext(), i, apiModel.getUrl(), apiModel.getMethod(), apiModel.getJsonData(), false, null, new TwigmeAPI.IAPICallback() {
                @Override
                public void failure(TwigmeAPI.CallResult result) {
                    Utils.showToast(getContext(), "" + result.getFailureMessage());
                    // A failure still counts towards completion; otherwise the chart would never
                    // be built after any failure.
                    if(++finishedApiCalls == arrAPIS.size())
                        makeCardArr();
                }

                @Override
                public void success(TwigmeAPI.CallResult result) {
                    allAPIResponses.add(result.getResponseText());
                    // The chart is built once every call has either succeeded or failed.
                    if(++finishedApiCalls == arrAPIS.size())
                        makeCardArr();
                }
            });
        }
    }

    /**
     * Nothing is drawn when there are no responses, for example when every extra API call failed.
     */
    private void makeCardArr(){
        if(allAPIResponses!=null && allAPIResponses.size()>0) {
            startDate = null;
            endDate = null;
            for(String apiResponse : allAPIResponses){
                generateStartAndEndDateOfChart(apiResponse);
            }
            makeAndShowGanttTable();
        }
    }

    /**
     * Widens the chart range across responses. A response with no dates returns null and leaves
     * the range as it is. makeCardArr resets the range before each build.
     */
    private void generateStartAndEndDateOfChart(String apiResponse){
        Date sDate = getStartDate(apiResponse);
        Date eDate = getEndDate(apiResponse);
        if(startDate==null) startDate = sDate;
        else if(sDate!=null && sDate.before(startDate)) startDate = sDate;
        if(endDate==null) endDate = eDate;
        else if(eDate!=null && eDate.after(endDate)) endDate = eDate;
    }

    /**
     * Returns the earliest metadata start date among the cards, parsed as yyyy-MM-dd, or null when
     * no card has one.
     */
    private Date getStartDate(String apiResponse){
        Gson gson = new Gson();
        ApiResponseCardListSource gsonReadObj = gson.fromJson(apiResponse, ApiResponseCardListSource.class);
        Date startDate = null;
        if(gsonReadObj!=null && gsonReadObj.data!=null && gsonReadObj.data.elements!=null && gsonReadObj.data.elements.size()>0){
            for(int i=0; i<gsonReadObj.data.elements.size(); i++){
                CardModel cardModel = gsonReadObj.data.elements.get(i);
                if(cardModel.getCardMetaModel()!=null && cardModel.getCardMetaModel().getStartDate()!=null ){
                    Date sDate = Utils.convertDateStringToDate(cardModel.getCardMetaModel().getStartDate(), "yyyy-MM-dd");
                    if(startDate==null)
                        startDate = sDate;
                    else if(startDate!=null && sDate.before(startDate))
                        startDate = sDate;
                }
            }
        }
        return startDate;
    }

    /**
     * Returns the latest metadata end date among the cards, parsed as yyyy-MM-dd, or null when no
     * card has one.
     */
    private Date getEndDate(String apiResponse){
        Gson gson = new Gson();
        ApiResponseCardListSource gsonReadObj = gson.fromJson(apiResponse, ApiResponseCardListSource.class);
        Date endDate = null;
        if(gsonReadObj!=null && gsonReadObj.data!=null && gsonReadObj.data.elements!=null && gsonReadObj.data.elements.size()>0){
            for(int i=0; i<gsonReadObj.data.elements.size(); i++){
                CardModel cardModel = gsonReadObj.data.elements.get(i);
                if(cardModel.getCardMetaModel()!=null && cardModel.getCardMetaModel().getEndDate()!=null ){
                    Date eDate = Utils.convertDateStringToDate(cardModel.getCardMetaModel().getEndDate(), "yyyy-MM-dd");
                    if(endDate==null)
                        endDate = eDate;
                    else if(endDate!=null && eDate.after(endDate))
                        endDate = eDate;
                }
            }
        }
        return endDate;
    }

    /**
     * Both range ends are needed to build the project; the task and milestone lists are recreated,
     * so each build starts from nothing.
     */
    private void makeAndShowGanttTable() {
        if(startDate!=null && endDate!=null){
            tasks = new ArrayList<>();
            milestones = new ArrayList<>();
            for(int j=0; j<allAPIResponses.size(); j++){
                // Each call passes its response index as apiId, so cards at the same index in
                // different responses get different ids.
                makeGanntView(allAPIResponses.get(j), j);
            }
            showGanttTable();
        } else {
            Log.e("TwigMe", "Start date and end date of graph should not be null");
            Utils.showToast(getContext(), null);
        }
    }

    /**
     * Adds one task per card that has both a start and an end date; cards with only one of them
     * still widen the range but get no bar. The id is the card index for response 0 and
     * "apiId_index" for later ones, so card 2 becomes "2" in response 0 and "1_2" in response 1.
     */
    private void makeGanntView(String apiResponse, int apiId){
        Gson gson = new Gson();
        ApiResponseCardListSource gsonReadObj = gson.fromJson(apiResponse, ApiResponseCardListSource.class);
        if(gsonReadObj!=null && gsonReadObj.data!=null && gsonReadObj.data.elements!=null && gsonReadObj.data.elements.size()>0){
            for(int i=0; i<gsonReadObj.data.elements.size(); i++){
                CardModel cardModel = gsonReadObj.data.elements.get(i);
                if(cardModel.getCardMetaModel()!=null &&
                        cardModel.getCardMetaModel().getStartDate()!=null &&
                        cardModel.getCardMetaModel().getEndDate()!=null) {
                    String descText = "";
                    // The description is the subtitle, then "<br>" and the content; a card with
                    // only content gets "<br>" followed by the content.
                    if(cardModel.getSubTitle()!=null)
                        descText = cardModel.getSubTitle();
                    if(cardModel.getContent()!=null)
                        descText = descText.concat("<br>").concat(cardModel.getContent());
                    // Status, percent completed and the critical flag come from the card metadata,
                    // and the card model itself goes along with the task.
                    Task task = new Task(apiId==0 ? String.valueOf(i) : apiId+"_"+i, cardModel.getTitle(),
                            cardModel.getCardMetaModel().getStartDate(), cardModel.getCardMetaModel().getEndDate(),
                            cardModel.getCardMetaModel().getStatus(), null,
                            cardModel.getCardMetaModel().getPercentCompleted(), descText, cardModel.getCardMetaModel().isCritical(),
                            cardModel);
                    tasks.add(task);
                }
            }
        }
    }

    /**
     * The project always has id "1" and the app name, with the range written back as yyyy-MM-dd
     * strings. initGanttData must run before getGanttData, because the adapter reads the data set
     * through that static accessor.
     */
    private void showGanttTable() {
        project = new Project("1", Constants.APP_NAME, Utils.convertDateToStringDate(startDate, "yyyy-MM-dd"), Utils.convertDateToStringDate(endDate, "yyyy-MM-dd"));
        GanttData.initGanttData(project, tasks, milestones);
        GanttTableAdapter adapter = new GanttTableAdapter(getActivity(), GanttData.getGanttData());
        tableFixHeaders.setAdapter(adapter);
    }

    public String getCardsJsonMain() {
        return cardsJsonMain;
    }

    public void setCardsJsonMain(String cardsJsonMain) {
        this.cardsJsonMain = cardsJsonMain;
    }

    public boolean isDataLoadedInsideGantt() {
        return dataLoadedInsideGantt;
    }

    /**
     * Setting this to true before the view is created makes a URL-based fragment rebuild from
     * cardsJsonMain instead of fetching.
     */
    public void setDataLoadedInsideGantt(boolean dataLoadedInsideGantt) {
        this.dataLoadedInsideGantt = dataLoadedInsideGantt;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        try {
            // JSON is saved for both variants whenever present, so it survives recreation.
            if (cardsJsonMain != null)
                outState.putByteArray("cardsJsonMain", Utils.gzip(cardsJsonMain));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Read back in onCreate together with the zipped JSON.
        outState.putBoolean("dataLoadedInsideGantt", dataLoadedInsideGantt);
        super.onSaveInstanceState(outState);
    }
}
