/*
 * Collects a one-time code from the user and submits it to a server endpoint. The endpoint's URL,
 * method, base JSON body, prompt text, digit count, expiry time and resend endpoint all arrive as
 * a JSON string in the "otp_verify" intent extra. onCreate parses that extra into fields.
 * initializeVariables then binds views, shows the prompt, starts a countdown to the expiry and
 * caps the input length. The resend button fetches a fresh "otp_verify" block, reparses it in
 * regenerateOTPData and reruns initializeVariables so the timer and limits reset. The OK button
 * adds the typed code to the body, sends it, and on success returns the response text as the
 * activity result.
 */
package me.twig.twigme.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.twig.twigme.R;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.helpers.TransparentProgressDialog;
import me.twig.twigme.util.Utils;

import org.json.JSONObject;

public class OTPDynamicActivity extends BaseActivity {

    /**
     * Settings for the verification and resend requests, plus the raw "otp_verify" JSON they are
     * parsed from; each stays null when its key is absent from that JSON.
     */
    private String url,method,json_data,otp_verify_json,resend_otp_url,resend_otp_method,resend_otp_json_data;
    private String otp_top_message,otp_server_valid_time,otp_trap_number;
    /**
     * -1 means no size was supplied; then no input length filter is set and parseCode falls back
     * to four digits.
     */
    private int otp_size = -1;
    EditText edtOTP;
    Button btnOTPOk,btnResendOTP;
    TextView txt_main_message;
    Activity thisActivity;
    TextView txt_otp_timer;

    private CountDownTimer countDownTimer;
    /**
     * Set true when the countdown starts, and false when it is cancelled or reaches onFinish.
     */
    private boolean timerHasStarted = false;
    /**
     * Tick period in milliseconds, so the timer label is refreshed once a second.
     */
    private final long interval = 1000;

    private TransparentProgressDialog transparentProgressDialog;

    /**
     * Seconds left until the server-given expiry, measured when the timer was last set up.
     */
    private long expirySeconds;
    private int resendCount = 0;

    /**
     * Set true by MyCountDownTimer.onFinish when the countdown reaches zero.
     */
    private boolean isValidityExpired = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_otp_dynamic);


        // Kept so the API callbacks can show toasts against this activity rather than the
        // application context.
        thisActivity = this;

        // Order matters: the extra must be parsed before initializeVariables reads the message,
        // expiry and size fields, and views must be bound before listeners are attached to the
        // buttons.
        getParams_2();
        initializeVariables();
        setOnClickListener();

        // The dialog is only touched from click handlers and onDestroy, so creating it after the
        // listeners are attached still comes before any use.
        transparentProgressDialog = new TransparentProgressDialog(this , R.drawable.progress_dialog);
        transparentProgressDialog.setCancelable(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops further ticks from writing to the views of a destroyed activity.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            timerHasStarted = false;
        }
        if (transparentProgressDialog != null) {
            transparentProgressDialog.dismiss();
        }
    }

    /**
     * Both progress methods are synchronized on the activity; showScanProgress just forwards here.
     */
    public synchronized void showScanProgressDialog(boolean On) {
        if (On) {
            transparentProgressDialog.show();
        }else {
            transparentProgressDialog.dismiss();
        }
    }

    public synchronized void showScanProgress(boolean state){
        showScanProgressDialog(state);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    /**
     * Finds standalone runs of exactly otp_size digits (four when no size is known), bounded by
     * word boundaries. It returns the last match, or an empty string when none match. For example,
     * with otp_size 6 and the message "Code 123456, ref 42", the pattern matches only "123456".
     */
    private String parseCode(String message){
        Pattern p;
        if(otp_size != -1){
            p = Pattern.compile("\\b\\d{"+otp_size+"}\\b");
        }else{
            p = Pattern.compile("\\b\\d{4}\\b");
        }

        Matcher m = p.matcher(message);
        String code = "";
        // Each find overwrites code, so when several runs match, the last one wins.
        while (m.find()) {
            code = m.group(0);
        }
        return code;
    }

    /**
     * Copies each key present in the "otp_verify" extra into its field; absent keys leave the
     * field unchanged. If the extra is missing or is not JSON, parsing fails, the catch only
     * prints the trace, and the fields keep their defaults.
     */
    private void getParams_2()
    {
        Intent intent = getIntent();
        if(intent.hasExtra("otp_verify"))
            otp_verify_json = intent.getStringExtra("otp_verify");
        try{
            JSONObject otp_verify_jobj = new JSONObject(otp_verify_json);
            if(otp_verify_jobj.has("url"))
                url  = otp_verify_jobj.getString("url");
            if(otp_verify_jobj.has("method"))
                method  = otp_verify_jobj.getString("method");
            if(otp_verify_jobj.has("json_data"))
                json_data  = otp_verify_jobj.getString("json_data");
            if(otp_verify_jobj.has("message"))
                otp_top_message  = otp_verify_jobj.getString("message");
            if(otp_verify_jobj.has("otp_size"))
                otp_size  = Integer.parseInt(otp_verify_jobj.getString("otp_size"));
            if(otp_verify_jobj.has("otp_valid_time"))
                otp_server_valid_time  = otp_verify_jobj.getString("otp_valid_time");
            if(otp_verify_jobj.has("otp_trap_number"))
                otp_trap_number  = otp_verify_jobj.getString("otp_trap_number");
            //resend_otp options
            if(otp_verify_jobj.has("resend_otp")){
                // resend_otp is read with getString and parsed again, so a nested object and an
                // embedded JSON string are both accepted.
                JSONObject resend_otp = new JSONObject(otp_verify_jobj.getString("resend_otp"));
                if(resend_otp.has("url"))
                    resend_otp_url = resend_otp.getString("url");
                if(resend_otp.has("method"))
                    resend_otp_method = resend_otp.getString("method");
                if(resend_otp.has("json_data"))
                    resend_otp_json_data = resend_otp.getString("json_data");
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Binds views and applies the currently parsed fields to them. It runs on create and again
     * after each successful resend, which is why any earlier timer is cancelled before a new one
     * starts.
     */
    private void initializeVariables()
    {
        txt_main_message = (TextView)findViewById(R.id.txt_main_message);
        edtOTP = (EditText)findViewById(R.id.edtOTP);
        txt_otp_timer = (TextView)findViewById(R.id.txt_otp_timer);
        btnResendOTP = (Button)findViewById(R.id.btnResendOTP);
        btnOTPOk = (Button)findViewById(R.id.btnOTPRegister);

        if(otp_top_message != null)
            txt_main_message.setText(Html.fromHtml(otp_top_message));
        if(otp_server_valid_time != null)
        {
            // otp_valid_time is treated as an absolute time in epoch seconds, so subtracting the
            // current epoch seconds gives the remaining lifetime. For example, a valid time of
            // 1000 with the clock at 940 gives 60, so a 60000 ms timer starts and the label first
            // shows "60".
            long otp_valid_date_seconds = Integer.parseInt(otp_server_valid_time) ;
            long current_seconds = System.currentTimeMillis()/1000;

            expirySeconds = otp_valid_date_seconds - current_seconds;
            if (expirySeconds > 0){
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                    timerHasStarted = false;
                }

                countDownTimer = new OTPDynamicActivity.MyCountDownTimer(expirySeconds*1000, interval);
                // Equals expirySeconds; this plain number is shown until the first tick replaces
                // it with formatted text.
                long countdownInSeconds =  (expirySeconds*1000) / 1000;
                txt_otp_timer.setText(String.valueOf(countdownInSeconds));
                countDownTimer.start();
                timerHasStarted = true;

            }else{
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                    timerHasStarted = false;
                }
                txt_otp_timer.setText("");
            }

        }
        if(otp_size != -1) {
            // Limit the OTP field to the expected number of digits
            InputFilter otpSizeFilter = new InputFilter.LengthFilter(otp_size);
            // Replaces any filters already set on the field with this single length cap.
            edtOTP.setFilters((new InputFilter[]{otpSizeFilter}));
        }
    }


    private void setOnClickListener(){
        btnResendOTP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    try {
                        // The dialog stays up until one of the callbacks, or the catch below,
                        // hides it.
                        showScanProgress(true);
                            TwigmeAPI.fetch(getApplicationContext(), resend_otp_url, resend_otp_method, resend_otp_json_data, false, new TwigmeAPI.IAPICallback() {
                                @Override
                                public void success(TwigmeAPI.CallResult result) {
                                    showScanProgress(false);
                                    try {
                                        // The resend response carries a new otp_verify block. It
                                        // is reparsed into the fields, then initializeVariables
                                        // restarts the timer and reapplies the prompt and size
                                        // limit.
                                        regenerateOTPData(result.getResponseText());
                                        initializeVariables();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Utils.showToast(getApplicationContext(), null);
                                    }
                                }

                                @Override
                                public void failure(TwigmeAPI.CallResult result) {
                                    showScanProgress(false);
                                    // Prefixing with "" turns a null failure message into the text
                                    // "null" rather than passing null.
                                    Utils.showToast(thisActivity, "" + result.getFailureMessage());
                                    Utils.logComplete("" + result.getFailureMessage());
                                }
                            });
                    } catch (Exception e) {
                        showScanProgress(false);
                        Utils.showToast(getApplicationContext(), null);
                        e.printStackTrace();
                    }

                }
        });

        btnOTPOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkAndProceed();
            }
        });

    }

    /**
     * Expects a response of the form {message, data:{otp_verify}}. It shows the message, replaces
     * otp_verify_json with the new block and reparses it by the same key-by-key rules as
     * getParams_2. Without a data key it shows a toast and leaves every field as it was.
     */
    private void regenerateOTPData(String resendOTPString){
        try{
            JSONObject resend_json_data = new JSONObject(resendOTPString);
            if(resend_json_data.has("message")){
                Utils.showToast(getApplicationContext(),resend_json_data.getString("message"));
            }
            if(resend_json_data.has("data")){
                JSONObject resend_data = new JSONObject(resend_json_data.getString("data"));
                // If data lacks otp_verify, the previous otp_verify_json is parsed again, so the
                // fields end up unchanged.
                if(resend_data.has("otp_verify")){
                    otp_verify_json = resend_data.getString("otp_verify");
                }
            }else{
                Utils.showToast(getApplicationContext(),null);
                return;
            }


            JSONObject otp_verify_jobj = new JSONObject(otp_verify_json);
            if(otp_verify_jobj.has("url"))
                url  = otp_verify_jobj.getString("url");
            if(otp_verify_jobj.has("method"))
                method  = otp_verify_jobj.getString("method");
            if(otp_verify_jobj.has("json_data"))
                json_data  = otp_verify_jobj.getString("json_data");
            if(otp_verify_jobj.has("message"))
                otp_top_message  = otp_verify_jobj.getString("message");
            if(otp_verify_jobj.has("otp_size"))
                otp_size  = Integer.parseInt(otp_verify_jobj.getString("otp_size"));
            if(otp_verify_jobj.has("otp_valid_time"))
                otp_server_valid_time  = otp_verify_jobj.getString("otp_valid_time");
            if(otp_verify_jobj.has("otp_trap_number"))
                otp_trap_number  = otp_verify_jobj.getString("otp_trap_number");
            //resend_otp options
            if(otp_verify_jobj.has("resend_otp")){
                JSONObject resend_otp = new JSONObject(otp_verify_jobj.getString("resend_otp"));
                if(resend_otp.has("url"))
                    resend_otp_url = resend_otp.getString("url");
                if(resend_otp.has("method"))
                    resend_otp_method = resend_otp.getString("method");
                if(resend_otp.has("json_data"))
                    resend_otp_json_data = resend_otp.getString("json_data");
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Checks that a code was typed, builds the request body from json_data with an "otp" key
     * added, and sends it to url using method.
     */
    private void checkAndProceed(){
        String otpvalue = edtOTP.getText().toString().trim();

        if(otpvalue.length() == 0){
            Utils.showToast(getApplicationContext(),getApplicationContext().getResources().getString(R.string.pleaseEnterOTP));
            return;
        }

        try {
            JSONObject jsonObject;
            // json_data may be null, blank or the literal text "null"; each of these yields a body
            // holding only the code, e.g. {"otp":"1234"}. Otherwise the code is added to the
            // server's body, replacing any existing otp key.
            if(json_data == null || json_data.trim().length() == 0 || json_data.equalsIgnoreCase("null")){
                jsonObject = new JSONObject();
                jsonObject.put("otp",otpvalue);
            }else{
                jsonObject = new JSONObject(json_data);
                jsonObject.put("otp",otpvalue);
            }


            showScanProgress(true);

            // Progress is shown just before this call and hidden in both callbacks; a body that
            // fails to parse above skips the call and goes to the catch instead.
            TwigmeAPI.fetch(getApplicationContext(), url, method, jsonObject.toString(), false, new TwigmeAPI.IAPICallback() {
                @Override
                public void success(TwigmeAPI.CallResult result) {
                    showScanProgress(false);
                    try {
                        // The response must be JSON; if it is not, the exception is only printed
                        // and the activity stays open with no result set.
                        JSONObject response_data_object = new JSONObject(result.getResponseText());
                        if(response_data_object.has("message")) {
                            Utils.showToast(getApplicationContext(),response_data_object.getString("message"));
                        }else{
                            Utils.showToast(getApplicationContext(),getApplicationContext().getResources().getString(R.string.verificationSuccessful));
                        }
                        Intent iData = new Intent();
                        // The caller receives the raw response text under "result" with RESULT_OK.
                        iData.putExtra("result", result.getResponseText());
                        OTPDynamicActivity.this.setResult(RESULT_OK, iData);
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                        finish();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }

                @Override
                public void failure(TwigmeAPI.CallResult result) {
                    showScanProgress(false);
                    Utils.showToast(thisActivity, "" + result.getFailureMessage());
                    Utils.logComplete("" + result.getFailureMessage());
                }
            });

        }catch (Exception e){
            Utils.showToast(getApplicationContext(),null);
            e.printStackTrace();
            showScanProgress(false);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }


    /**
     * Inner class, so it can update txt_otp_timer and the expiry flags of the enclosing activity.
     */
    public class MyCountDownTimer extends CountDownTimer {
        /**
         * @param millisInFuture    The number of millis in the future from the call
         *                          to {@link #start()} until the countdown is done and {@link #onFinish()}
         *                          is called.
         * @param countDownInterval The interval along the way to receive
         *                          {@link #onTick(long)} callbacks.
         */
        public MyCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            txt_otp_timer.setText("");
            isValidityExpired = true;
            timerHasStarted = false;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Builds text such as "2 Minutes 5 Seconds" from the remaining time, then appends the
            // remainingOTPToExpire string. For 125000 ms, the minutes are 2 and the leftover
            // seconds are 125-120=5. For 45000 ms, the minutes are 0, so only "45 Seconds" is
            // shown.
            String format = "";
            if (TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) > 1) {
                format  = "%d Minutes";
            }else if (TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) == 1) {
                format = "%d Minute";
            }

            String secondsFormat = "%d Second";
            // Seconds remaining within the current minute; the plural form is used only above one,
            // so a remainder of 0 or 1 keeps "Second".
            if((TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))) > 1) {
                secondsFormat = "%d Seconds";
            }
            format = format.concat(" ").concat(secondsFormat);

            // With zero whole minutes, the minutes part is left out and only secondsFormat is
            // used.
            if(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) != 0) {
                txt_otp_timer.setText(String.format(format,
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished),
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)))+ getApplicationContext().getResources().getString(R.string.remainingOTPToExpire));
            }else{
                txt_otp_timer.setText(String.format(secondsFormat,
                    TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))) + getApplicationContext().getResources().getString(R.string.remainingOTPToExpire));
            }
        }
    }

}
