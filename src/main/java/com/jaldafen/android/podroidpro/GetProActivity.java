/*
 * Runs a one-time in-app purchase through the Play Store in-app billing AIDL service at API
 * version 3, and keeps a pro flag in SharedPreferences. onCreate styles the button from the stored
 * flag and shows a warning dialog whose OK button binds the billing service. When the connection
 * is made, owned purchases are checked first; a product whose id contains "proad" sets the flag to
 * 1. Otherwise a buy intent for "proad" is launched with request code 1001, and onActivityResult
 * records the outcome. onDestroy unbinds the service if it is still connected.
 */
package com.jaldafen.android.podroidpro;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GetProActivity extends AppCompatActivity {

    Button pro_button;
    IInAppBillingService mService;
    /**
     * Both are created in onCreate. The billing callbacks that use them run only after the
     * dialog's OK button binds the service, so they are already set by then.
     */
    SharedPreferences sf;
    SharedPreferences.Editor editor;
    /**
     * Passed as the developer payload argument of getBuyIntent.
     */
    String key  = "YOUR_BASE64_PUBLIC_KEY";
    final static String TAG = "GetProActivity";
    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.e(TAG, "ServiceDisconnected");
            // Clearing the reference also makes onDestroy skip unbindService.
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
            Log.e(TAG, "ServiceConnected");
            try {
                // A null continuation token asks for the first page of owned in-app items only;
                // the returned token is read but not used for further pages.
                Bundle ownedItems = mService.getPurchases(3, getPackageName(), "inapp", null);

                int response = ownedItems.getInt("RESPONSE_CODE");
                Log.e(TAG, "response code = " + response);
                // 0 is the billing OK response; any other code skips straight to the purchase
                // request.
                if (response == 0) {
                    Log.e(TAG, "response is zero");
                    ArrayList<String> ownedSkus =
                            ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                    ArrayList<String>  purchaseDataList =
                            ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    ownedItems.getString("INAPP_CONTINUATION_TOKEN");

                    // The item list and the data list are parallel, so index i gives one product's
                    // id and its purchase JSON.
                    for (int i = 0; i < purchaseDataList.size(); ++i) {
                        String purchaseData = purchaseDataList.get(i);
                        String sku = ownedSkus.get(i);
                        Log.e(TAG, "i=" + i + purchaseData + sku);
                        try {
                            JSONObject jo = new JSONObject(purchaseData);
                            String token = jo.getString("purchaseToken");
                            Log.e(TAG, "token = " + token);
                            // Matching is by substring, so any product id containing "proad"
                            // counts as owned. Returning here skips the purchase request below.
                            if (jo.getString("productId").contains("proad")) {

                                Toast.makeText(getApplicationContext(), "already bought", Toast.LENGTH_LONG).show();

                                editor.putInt(String.format(getString(R.string.airpod_get_pro_version)), 1);
                                editor.commit();

                                String text = getString(R.string.activate);
                                pro_button.setText(text);
                                pro_button.setBackgroundResource(R.drawable.rounded_activate);
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                }
            }catch (RemoteException e) {
                e.printStackTrace();
            }

            ArrayList<String>skuList = new ArrayList<String> ();
            skuList.add("proad");
            Bundle querySkus = new Bundle();
            querySkus.putStringArrayList("proad", skuList);
            // The product requested for purchase is "proad".
            String text = "proad";


            if (mService != null)
                Log.e(TAG, "mService is not null");
            Log.e(TAG, "purchase strage");
            try {
                // The response bundle holds a PendingIntent under BUY_INTENT. A missing one is
                // only logged, and nothing is launched.
                Bundle buyIntentBundle = mService.getBuyIntent(3, GetProActivity.this.getPackageName(), text, "inapp", key);
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                if (pendingIntent == null) {
                    Log.e(TAG, "pending intent is null");
                } else {
                    try {
                        // Request code 1001 is the value onActivityResult matches. The three zeros
                        // are the flags mask, flag values and extra flags.
                        startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
                    } catch (IntentSender.SendIntentException e) {
                        e.printStackTrace();
                    }
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_pro);

        {
            // Binding to billing happens only when OK is pressed. If the dialog is dismissed
            // another way, no purchase check or buy flow starts.
            AlertDialog.Builder alert_question = new AlertDialog.Builder(this);
            alert_question.setTitle(getString(R.string.warning_before_buying_title))
                    .setMessage(getString(R.string.warning_before_buying_message))
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            Intent serviceIntent =
                                    new Intent("com.android.vending.billing.InAppBillingService.BIND");
                            serviceIntent.setPackage("com.android.vending");
                            bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

                        }
                    }).show();
        }

        // Mode 0 is MODE_PRIVATE.
        sf = getSharedPreferences(String.format(getString(R.string.airpod_settings_file)), 0);
        editor = sf.edit();
        // Defaults to 0 when the key has never been written.
        int is_pro = sf.getInt(String.format(getString(R.string.airpod_get_pro_version)), 0);

        // purchase
        pro_button = findViewById(R.id.pro_button);

        // The button shows the stored flag until a billing callback changes it.
        if(is_pro == 1){
            String text = getString(R.string.activate);
            pro_button.setText(text);
            pro_button.setBackgroundResource(R.drawable.rounded_activate);
        }else{
            String text = getString(R.string.inactivate);
            pro_button.setText(text);
            pro_button.setBackgroundResource(R.drawable.rounded_inactivate);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results from request code 1001 are handled. A non-OK result code leaves the stored
        // flag and the button as they were.
        if (requestCode == 1001) {
            String purchaseData = null;
            if(data != null)
                purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");

            if (resultCode == RESULT_OK) {
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    // getString throws JSONException when productId is absent, so purchase data
                    // without it goes to the failure path even though the result was OK.
                    String sku = jo.getString("productId");

                    Toast.makeText(getApplicationContext(), "bought complete", Toast.LENGTH_LONG).show();

                    editor.putInt(String.format(getString(R.string.airpod_get_pro_version)), 1);
                    editor.commit();

                    String text = getString(R.string.activate);
                    pro_button.setText(text);
                    pro_button.setBackgroundResource(R.drawable.rounded_activate);
                }
                catch (JSONException e) {
                    // All three catch blocks do the same thing: toast, store flag 0 and show the
                    // inactive button. A null intent, which leaves purchaseData null, ends up here
                    // as well.
                    Toast.makeText(getApplicationContext(), "bought failed", Toast.LENGTH_LONG).show();
                    e.printStackTrace();

                    editor.putInt(String.format(getString(R.string.airpod_get_pro_version)), 0);
                    editor.commit();

                    String text = getString(R.string.inactivate);
                    pro_button.setText(text);
                    pro_button.setBackgroundResource(R.drawable.rounded_inactivate);

                }
                catch (NullPointerException e) {
                    Toast.makeText(getApplicationContext(), "bought failed", Toast.LENGTH_LONG).show();
                    editor.putInt(String.format(getString(R.string.airpod_get_pro_version)), 0);
                    editor.commit();

                    String text = getString(R.string.inactivate);
                    pro_button.setText(text);
                    pro_button.setBackgroundResource(R.drawable.rounded_inactivate);
                }catch (Exception e){
                    Toast.makeText(getApplicationContext(), "bought failed", Toast.LENGTH_LONG).show();
                    editor.putInt(String.format(getString(R.string.airpod_get_pro_version)), 0);
                    editor.commit();

                    String text = getString(R.string.inactivate);
                    pro_button.setText(text);
                    pro_button.setBackgroundResource(R.drawable.rounded_inactivate);

                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds only while connected; when OK was never pressed or the service has disconnected,
        // mService is null and nothing is unbound.
        if (mService != null) {
            unbindService(mServiceConn);
            mService = null;
        }
    }
}
