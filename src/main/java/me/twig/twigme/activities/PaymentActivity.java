/*
 * Shows a payment summary from the JSON in the "payment_data" extra. On a button press it opens
 * Razorpay Checkout with that JSON plus prefilled contact details. Checkout reports back through
 * the PaymentResultListener methods. On success, the payment ID is added to the "jsondata" body
 * and sent through TwigmeAPI to the "url" extra using the "method" extra, and the server response
 * becomes the activity result. On error, only a toast is shown. The progress dialog goes up at the
 * button press and comes down when Checkout fails to open, reports an error, or the follow-up call
 * ends.
 */
package me.twig.twigme.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.razorpay.Checkout;
import com.razorpay.PaymentResultListener;
import com.squareup.picasso.Picasso;

import me.twig.twigme.R;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.helpers.TransparentProgressDialog;
import me.twig.twigme.util.Utils;

import org.json.JSONObject;

public class PaymentActivity extends BaseActivity implements PaymentResultListener {
    private static final String TAG = "PaymentActivity";

    private Button btn_pay;

    /**
     * Settings for the follow-up request, used only after a successful payment; a missing extra
     * leaves its field null.
     */
    private String targetActionUrl = null;
    private String targetMethod = null;
    private String targetJsondata = null;
    /**
     * Raw JSON used both for the on-screen summary and as the Checkout options.
     */
    private String payment_data = null;


    private TransparentProgressDialog transparentProgressDialog;
    private ImageView payment_img;
    private TextView txt_payment_name,txt_payment_desc,txt_payment_amt;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);

        btn_pay = (Button) findViewById(R.id.btn_pay);

        // The listener is attached before initViews creates the dialog, but it only runs on a
        // click, after onCreate has finished.
        btn_pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showProgressDialog(true);
                showProgressMessage(getString(R.string.please_wait_while_payment_process));
                startPayment();
            }
        });

        // Extras must be read before displayData parses payment_data.
        initParam();
        initViews();
        displayData();

    }

    private void initParam() {
        targetActionUrl = getIntent().getStringExtra("url");
        targetMethod = getIntent().getStringExtra("method");
        targetJsondata = getIntent().getStringExtra("jsondata");

        payment_data = getIntent().getStringExtra("payment_data");
    }

    private void initViews() {
        payment_img = (ImageView)findViewById(R.id.img_payment);
        txt_payment_name = (TextView)findViewById(R.id.txt_payment_name);
        txt_payment_desc = (TextView)findViewById(R.id.txt_payment_desc);
        txt_payment_amt = (TextView)findViewById(R.id.txt_payment_amt);

        // setStatusBarColor checks the version again itself, so this guard only skips the color
        // lookup on older devices.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            //set status bar color
            setStatusBarColor(ContextCompat.getColor(getApplicationContext(), R.color.razorPayMainBG));
        }
        transparentProgressDialog = new TransparentProgressDialog(this , R.drawable.progress_dialog);
        transparentProgressDialog.setCancelable(false);
    }

    public synchronized void showProgressDialog(boolean On) {
        if (On) {
            transparentProgressDialog.show();
        }else {
            transparentProgressDialog.dismiss();
        }
    }

    private void showProgressMessage(String text) {
        transparentProgressDialog.setProgressMessage(text);
    }

    /**
     * Every key is optional, and a view is made visible only when its key is present. If
     * payment_data is absent or not JSON, the catch only prints the trace and the views keep their
     * layout defaults.
     */
    private void displayData(){
        try{
            JSONObject payment_object = new JSONObject(payment_data);
            if(payment_object.has("image")){
                Picasso.with(this).load(payment_object.getString("image")).into(payment_img);
            }
            if(payment_object.has("name")){
                txt_payment_name.setVisibility(View.VISIBLE);
                txt_payment_name.setText(payment_object.getString("name"));
            }
            if(payment_object.has("description")){
                txt_payment_desc.setVisibility(View.VISIBLE);
                txt_payment_desc.setText(Html.fromHtml(payment_object.getString("description")));
            }
            if(payment_object.has("currency") && payment_object.has("amount")){
                txt_payment_amt.setVisibility(View.VISIBLE);
                // Integer division by 100 drops the remainder, so an amount of "49950" with
                // currency "INR" is shown as "INR 499".
                int amt = Integer.parseInt(payment_object.getString("amount")) / 100;
                txt_payment_amt.setText(payment_object.getString("currency").concat(" ").concat(String.valueOf(amt)));
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * adds color to status bar
     * @param color
     */
    public void setStatusBarColor(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // The color is passed through Utils.makeColorDarkLight with factor 0.6 before being
            // applied to the status bar.
            window.setStatusBarColor(Utils.makeColorDarkLight(color,0.6f));
        }
    }

    /**
     * Passes the payment_data JSON to Checkout as the options, adding a prefill object built from
     * userEmail and userMobileNumber; a missing key gives an empty string. The original keys stay
     * in the options alongside prefill.
     */
    public void startPayment() {
        final Activity activity = this;

        final Checkout co = new Checkout();

        try {
            JSONObject options = new JSONObject(payment_data);
            String email = "";
            String mobileNo = "";
            if(options.has("userEmail")){
                email = options.getString("userEmail");
            }
            if(options.has("userMobileNumber")){
                mobileNo = options.getString("userMobileNumber");
            }
            JSONObject preFill = new JSONObject();
            preFill.put("email",email);
            preFill.put("contact",mobileNo);
            options.put("prefill",preFill);


            // Control passes to Checkout, which later calls onPaymentSuccess or onPaymentError;
            // the progress dialog stays up until then.
            co.open(activity, options);
        } catch (Exception e) {
            // The exception message is appended to the errorInPayment string, and the dialog and
            // its message are cleared so the user can retry.
            Toast.makeText(activity,getApplicationContext().getResources().getString(R.string.errorInPayment)+ e.getMessage(), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            showProgressDialog(false);
            showProgressMessage(null);
        }
    }

    /**
     * Sends the Razorpay payment ID to the target endpoint.
     */
    @SuppressWarnings("unused")
    @Override
    public void onPaymentSuccess(String razorpayPaymentID) {
        try {
            Toast.makeText(this, getApplicationContext().getResources().getString(R.string.paymentSuccessful) + razorpayPaymentID, Toast.LENGTH_SHORT).show();
            Log.e("TwigMe", "Payment Successful: " + razorpayPaymentID);
            try {
                JSONObject param = null;
                // A null or empty body becomes {}. Otherwise the payment ID is added to the given
                // body, e.g. {"order":"a"} becomes {"order":"a","razorpayPaymentID":"<id>"}.
                if (targetJsondata == null || targetJsondata.length() == 0) {
                    param = new JSONObject();
                } else {
                    param = new JSONObject("" + targetJsondata);
                }
                param.put("razorpayPaymentID", razorpayPaymentID);
                TwigmeAPI.fetch(this, targetActionUrl, targetMethod, param.toString(), false, new TwigmeAPI.IAPICallback() {
                    @Override
                    public void success(TwigmeAPI.CallResult result) {
                        showProgressDialog(false);
                        showProgressMessage(null);
                        finishActivity(result.getResponseText());
                    }

                    @Override
                    public void failure(TwigmeAPI.CallResult result) {
                        showProgressDialog(false);
                        showProgressMessage(null);
                        Utils.showToast(getApplicationContext(), result.getFailureMessage());
                        // When the follow-up call fails, the activity closes without setting a
                        // result.
                        finish();
                    }
                });
            } catch (Exception e) {
                showProgressDialog(false);
                showProgressMessage(null);
                e.printStackTrace();
            }
        } catch (Exception e) {
            showProgressDialog(false);
            showProgressMessage(null);
            Log.e(TAG, "Exception in onPaymentSuccess", e);
        }
    }


    @SuppressWarnings("unused")
    @Override
    public void onPaymentError(int code, String response) {
        try {
            // The activity stays open after a payment error, so the pay button can be pressed
            // again.
            showProgressDialog(false);
            showProgressMessage(null);
            Toast.makeText(this, getApplicationContext().getResources().getString(R.string.paymentFailed) + response, Toast.LENGTH_SHORT).show();
            Log.e("TwigMe", "Payment failed: " + code + " " + response);
        } catch (Exception e) {
            showProgressDialog(false);
            showProgressMessage(null);
            Log.e(TAG, "Exception in onPaymentError", e);
        }
    }

    /**
     * Hands the server response to the caller under "result" with RESULT_OK, then closes the
     * activity.
     */
    public void finishActivity(String responseText){
        Intent iData = new Intent();
        iData.putExtra("result", responseText);
        this.setResult(RESULT_OK, iData);
        finish();
    }
}
