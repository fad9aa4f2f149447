/*
 * Sells in-app billing items and reports a completed purchase, with the buyer's email, to a web
 * endpoint. onCreate calls initBilling, which sets up the billing helper and then asynchronously
 * queries the details of the SKUs in items. Only after that query succeeds is inv filled, the
 * spinner given an adapter that reads from inv, and the buy button enabled. A buy click checks the
 * email field, then launches the purchase flow for the SKU at the spinner's selected position. A
 * successful purchase starts SubmitPayment, which calls the endpoint on a background thread and
 * shows a toast with the result; onDestroy disposes the helper.
 */
package it.talbelor.tsutag;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import it.talbelor.tsutag.utility.vending.IabHelper;
import it.talbelor.tsutag.utility.vending.IabResult;
import it.talbelor.tsutag.utility.vending.Inventory;
import it.talbelor.tsutag.utility.vending.Purchase;
import it.talbelor.tsutag.utility.vending.SkuDetails;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class SponsorActivity extends ActionBarActivity {
    /**
     * SkuDetails in the same order as items, so one spinner position indexes both; it stays empty
     * until the inventory query succeeds.
     */
    List<SkuDetails> inv =  new ArrayList<>();
    /**
     * SKU ids that are queried and offered; their order fixes the spinner positions and the order
     * of inv.
     */
    String[] items = {"tts3d","tts2d"};
    // The helper object
    public IabHelper mHelper;
    private String TAG = "Sponsor";

    /**
     * The button is captured as final so the nested query listener can enable it, which it does
     * only after inv has been filled.
     */
    private void initBilling(){
        final Button b = (Button) findViewById(R.id.buy_bt);
        String base64EncodedPublicKey = "";
        mHelper = new IabHelper(this, base64EncodedPublicKey);
        // Setup completes asynchronously, so the inventory query can only be issued from inside
        // this callback, once setup has reported success.
        mHelper.startSetup(new
                                   IabHelper.OnIabSetupFinishedListener() {
                                       public void onIabSetupFinished(IabResult result)
                                       {
                                           // On failure only a log line is written; no query runs,
                                           // so inv stays empty and this code never enables the
                                           // button.
                                           if (!result.isSuccess()) {
                                               Log.d(TAG, "Problem setting up In-app Billing: " + result);
                                           }else{

                                               List<String> additionalSkuList = new ArrayList<>();
                                               Collections.addAll(additionalSkuList, items);

                                               IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
                                                   public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                                                       // Appends one SkuDetails per id, walking items in
                                                       // order, so inv.get(i) matches items[i].
                                                       if (!result.isFailure()) {
                                                           for(String skuc : items)
                                                               inv.add(inventory.getSkuDetails(skuc));
                                                           Spinner mySpinner = (Spinner) findViewById(R.id.item);

                                                           // The adapter receives items only to fix the row
                                                           // count; getCustomView takes each row's title and
                                                           // price from inv at the same position.
                                                           BillingAdapter m2Adapter = new BillingAdapter(SponsorActivity.this, R.layout.row_sponsor,items);
                                                           mySpinner.setAdapter(m2Adapter);
                                                           b.setEnabled(true);
                                                       }
                                                   }
                                               };

                                               // The true argument asks the helper for SKU details
                                               // of the listed ids as well as owned purchases; the
                                               // listener above runs when the query finishes.
                                               mHelper.queryInventoryAsync(true,additionalSkuList,mQueryFinishedListener);
                                           }
                                       }
                                   });
    }

    /**
     * The helper consumes the result of the purchase flow it launched with request code 10001; any
     * other result goes to the superclass.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, data))
            // not handled by the billing helper, so pass it on
            super.onActivityResult(requestCode, resultCode, data);

        else
            Log.i(TAG, "onActivityResult handled by IABUtil.");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sponsor);

        initBilling();
        final Spinner mySpinner = (Spinner) findViewById(R.id.item);

        findViewById(R.id.buy_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new listener is built on each click; on success it reads the email field when
                // the purchase finishes, not when the button was pressed.
                IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener
                        = new IabHelper.OnIabPurchaseFinishedListener() {
                    public void onIabPurchaseFinished(IabResult result, Purchase purchase)
                    {
                        if(result.isFailure()) {
                            Toast.makeText(getBaseContext(), getString(R.string.sponsor_buy_failed), Toast.LENGTH_SHORT).show();
                            Log.d(TAG,"Error purchasing: " + result);
                        }
                        else
                            new SubmitPayment(purchase.getSku(),((EditText) findViewById(R.id.email)).getText().toString()).execute();
                    }
                };

                // An empty or whitespace-only email shows a toast and blocks the purchase;
                // otherwise the SKU at the selected spinner position is bought with request code
                // 10001.
                if(((EditText) findViewById(R.id.email)).getText().toString().trim().length() == 0)
                    Toast.makeText(getBaseContext(), getString(R.string.sponsor_buy_email_empty), Toast.LENGTH_SHORT).show();
                else
                mHelper.launchPurchaseFlow(SponsorActivity.this,inv.get(mySpinner.getSelectedItemPosition()).getSku(),10001,
                        mPurchaseFinishedListener,"bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");
            }
        });
    }

    /**
     * getView and getDropDownView both delegate to getCustomView, so the closed spinner and its
     * dropdown show identical rows; each call inflates a fresh row instead of reusing convertView.
     */
    public class BillingAdapter extends ArrayAdapter<String> {

        public BillingAdapter(Context ctx, int txtViewResourceId, String[] objects) {
            super(ctx, txtViewResourceId, objects);
        }

        @Override
        public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
            return getCustomView(position, cnvtView, prnt);
        }
        @Override
        public View getView(int pos, View cnvtView, ViewGroup prnt) {
            return getCustomView(pos, cnvtView, prnt);
        }
        public View getCustomView(int position, View convertView, ViewGroup parent) {
            View row = getLayoutInflater().inflate(R.layout.row_sponsor, parent, false);
            TextView mainText = (TextView) row.findViewById(R.id.title);
            mainText.setText(inv.get(position).getTitle());
            TextView subText = (TextView) row.findViewById(R.id.price);
            // The price string gets a period suffix from resources, so a row shows the price
            // followed by that text.
            subText.setText(inv.get(position).getPrice() + getString(R.string.sponsot_buy_period));
            return row;
        }
    }

    /**
     * One-shot task: doInBackground runs the request off the UI thread and sets state, and
     * onPostExecute reads state on the UI thread to pick the toast.
     */
    public class SubmitPayment extends AsyncTask<Void, Void, Void> {
        private String item;
        private String email;

        private SubmitPayment(String item, String email) {
            this.item = item;
            this.email = email;
        }
        /**
         * 0 means failure and 1 success; it becomes 1 only when the response text contains
         * "success".
         */
        public int state = 0;
        @Override
        protected Void doInBackground(Void... voids) {
            StringBuilder text = new StringBuilder();
            try{
                // Only the email is URL-encoded; the locale and SKU are inserted as they are, e.g.
                // an Italian locale gives lang=it_IT.
                URL url = new URL("http://app.example/notify.php?lang=" + Locale.getDefault().toString() + "&type=" + item + "&email=" + URLEncoder.encode(email, "UTF-8"));
                InputStream is = url.openStream();
                InputStreamReader inr = new InputStreamReader(is);
                BufferedReader in = new BufferedReader(inr);
                String line = null;
                // Lines are concatenated without separators; only the presence of "success"
                // matters afterwards.
                while ((line = in.readLine()) != null) {
                    text.append(line);
                }
                in.close();
            } catch (IOException e) {
                // A connection or read error leaves text empty or partial, so state normally stays
                // 0 and the failure toast appears.
                e.printStackTrace();
            }
            if(text.toString().contains("success"))
                state = 1;
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            if (state == 1)
                Toast.makeText(getBaseContext(), getString(R.string.sponsor_buy_success), Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(getBaseContext(), getString(R.string.sponsor_buy_failed), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the billing connection; clearing the field afterwards leaves no disposed helper
        // reachable.
        if (mHelper != null) mHelper.dispose();
        mHelper = null;
    }
}
