/*
 * Drives a home-screen widget that shows a QR code for the stored card number, a place name and
 * two remaining amounts. Each refresh or system update broadcast reaches onReceive, which reads
 * the saved login values in getWidgetData, sends a request, and draws the widget at once through
 * updateAppWidget. When the response arrives, mProcessor stores the two amounts in static fields
 * and calls updateAppWidget again for the widget id that onReceive saved. Static fields carry the
 * fetched values across broadcasts, because the provider object itself holds only the context and
 * widget id for the pending callback.
 */
package com.velravo.fsmobileticket;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.Nullable;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.velravo.fsmobileticket.common.HTTPConnectionHelper;
import com.velravo.fsmobileticket.common.KaonHttpResult;
import com.velravo.fsmobileticket.common.MeerueLog;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppWidgetProvider extends android.appwidget.AppWidgetProvider {

    static final String TAG= AppWidgetProvider.class.getSimpleName();
    /**
     * Action of the broadcast that each widget's refresh button sends back to this provider, which
     * onReceive handles the same way as a system update.
     */
    public static String REFRESH_ACTION = "com.velravo.fsmobileticket.widget.Refresh_Action";

    /**
     * Shared by every provider instance, so values read or fetched during one broadcast are still
     * there when a later broadcast redraws the widget.
     */
    private static String mAutoLogin;
    private static String mCardNo;
    private static String mId;
    private static String mBusiplnm_new;
    private static String mA1RemainAmt;
    private static String mRfRemainAmt;


    /**
     * Set by getWidgetData and onReceive so the response callback knows which context and widget
     * to redraw.
     */
    private Context mContext;
    private int receiveId;


    /**
     * Returns null instead of throwing when encoding or bitmap creation fails, and
     * setImageViewBitmap then receives null.
     */
    @Nullable
    public static Bitmap createQRCode(Context context, String data) {
        QRCodeWriter writer = new QRCodeWriter();
        // The fixed prefix is encoded together with the card number, so a scanner reads both.
        String writeData = "M01-"+data;

        Bitmap bitmap = null;
        try {

            // The 120 dp size becomes the square's side in pixels, for example 240 at density 2.0.
            int exportWidth = getpixels(context, 120);
            MeerueLog.d(TAG, "getpixels -> width : "+exportWidth);

            int exportHeight = getpixels(context, 120);
            MeerueLog.d(TAG, "getpixels -> height : "+exportHeight);

            BitMatrix bitMatrix = writer.encode(writeData, BarcodeFormat.QR_CODE, exportWidth, exportHeight);
            bitmap = Bitmap.createBitmap(exportWidth, exportHeight, Bitmap.Config.ARGB_8888);

            // Copies the matrix one module at a time, with x taken from i and y from j, making set
            // cells black and all others white.
            for(int i = 0; i < exportWidth; ++i) {
                for(int j = 0; j < exportHeight; ++j) {
                    bitmap.setPixel(i, j, bitMatrix.get(i, j) ? Color.BLACK : Color.WHITE);
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return bitmap;
    }



    /**
     * Formats the current time with the given pattern, so "yyyy", "MM" and "dd" give the year,
     * month and day as digit strings.
     */
    public static String getTime(String format) {
        long time = System.currentTimeMillis();
        SimpleDateFormat dayTime = new SimpleDateFormat(format);
        return dayTime.format(new Date(time));
    }



    /**
     * Adds 0.5 before truncating, which rounds to the nearest pixel: 120 dp at density 1.5 gives
     * 180.5, which becomes 180.
     */
    public static int getpixels(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int)(dp * density + 0.5F);
    }


    /**
     * Parses the whole string as an int, so "1234567" becomes "1,234,567", while non-numeric text
     * throws NumberFormatException.
     */
    public static String toComma(String s) {

        int formatData = Integer.parseInt(s);


        DecimalFormat format = new DecimalFormat("#,###");


        return format.format(formatData);
    }

    /**
     * Stretches the drawable to fill a new wi by hi bitmap by setting its bounds to the full
     * canvas before drawing.
     */
    public Bitmap convertToBitmap(Drawable d, int wi, int hi)
    {
        Bitmap b = Bitmap.createBitmap(wi, hi, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(b);
        d.setBounds(0, 0, wi, hi);
        d.draw(cv);
        return b;

    }


    /**
     * Loads the saved login values and, only when auto-login is "true", sends the request whose
     * response fills the amount fields.
     */
    public void getWidgetData(Context context){

        mContext = context;
        mAutoLogin = AppConfig.getInstance(context).getPreferString("autoLogin");
        MeerueLog.d(TAG, "mAutoLogin : "+mAutoLogin);

        if (mAutoLogin.equalsIgnoreCase("true")) {
            mId = AppConfig.getInstance(context).getPreferString("autoId");
            mCardNo = AppConfig.getInstance(context).getPreferString("CARD_NO");
            mBusiplnm_new = AppConfig.getInstance(context).getPreferString("BUSIPLNM_NEW");

            MeerueLog.d(TAG, "mId : "+mId);
            MeerueLog.d(TAG, "mCardNo : "+mCardNo);
            MeerueLog.d(TAG, "mBusiplnm_new : "+mBusiplnm_new);

            // request key derived from today's date
            int year = Integer.parseInt(this.getTime("yyyy"));
            int month = Integer.parseInt(this.getTime("MM"));
            int day = Integer.parseInt(this.getTime("dd"));
            // The key is the sum of year, month and day plus their product, so it changes daily
            // and must match what the server computes for the same date.
            String key = String.valueOf(year + month + day + year * month * day);

            HTTPConnectionHelper helper = new HTTPConnectionHelper(context, "https://service.example/FsMobile", mProcessor);
            helper.addParameter("KEY", key);
            helper.addParameter("GUBUN", "A1_INFO_S1");
            helper.addParameter("ID", mId);
            helper.addParameter("CARD_NO", mCardNo);
            helper.setMethod("GET");
            // The reply goes to mProcessor, which matches it on the same Request_A1_DATA id.
            helper.execute(HTTPConnectionHelper.Request_A1_DATA);

        }


    }


    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        MeerueLog.d(TAG, "onDeleted");
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        MeerueLog.d(TAG, "onDisabled");
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        MeerueLog.d(TAG, "onEnabled");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // For the system update action, the base class also dispatches to onUpdate, so those
        // broadcasts redraw the widgets twice.
        super.onReceive(context, intent);

        MeerueLog.d(TAG, "onReceive()");

        String action = intent.getAction();
        MeerueLog.d(TAG, "onReceive() action : "+action);

        if (action == null){

        }else if (action.equals(REFRESH_ACTION) || action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
            getWidgetData(context);

            // The system's update names its widgets under "appWidgetIds"; REFRESH_ACTION names one under "appWidgetId".
            int[] ids = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
            // When the system sends an array of ids, only the first one is redrawn here, and the
            // callback redraws that same one.
            int appWidgetId = ids != null ? ids[0] : intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            receiveId = appWidgetId;

            // Draws right away with whatever amounts are already stored, and the response callback
            // then redraws with fresh values.
            updateAppWidget(context, AppWidgetManager.getInstance(context), appWidgetId);
        }

    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        ArrayList<int[]> list = new ArrayList<>();
        list.add(appWidgetIds);
        MeerueLog.d(TAG, "onUpdate() : "+list);

        // Get all ids
        ComponentName thisWidget = new ComponentName(context,
                getClass());

        // Ignores the ids passed in and redraws every widget placed for this provider.
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        for (int i = 0; i < allWidgetIds.length; i++) {
            updateAppWidget(context, appWidgetManager,
                    allWidgetIds[i]);
        }
    }


    /**
     * Builds the whole layout each time, choosing either the QR code or the login button from the
     * saved values, then wires the refresh and launch buttons.
     */
    public void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId){
        MeerueLog.d(TAG, "updateAppWidget()");

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);

        // When auto-login was never read, the login-state block is skipped and only the two
        // buttons below are wired.
        if (mAutoLogin != null) {
            if (mAutoLogin.equalsIgnoreCase("true")) {

                if (mId != null && !mId.equals("")) {
                    if (mCardNo != null && !mCardNo.equals("")) {
                        // With an id but no card number, the image and button keep whatever
                        // visibility the layout gives them.
                        views.setImageViewBitmap(R.id.img_login, createQRCode(context, mCardNo));
                        views.setViewVisibility(R.id.img_login, View.VISIBLE);
                        views.setViewVisibility(R.id.btn_login, View.GONE);
                    }
                } else {
                    Intent intent = new Intent(context, LoginActivity.class);
                    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
                    views.setOnClickPendingIntent(R.id.btn_login, pendingIntent);
                    views.setViewVisibility(R.id.img_login, View.GONE);
                    views.setViewVisibility(R.id.btn_login, View.VISIBLE);

                    views.setTextViewText(R.id.text_place, "로그인");
                }

                //매장
                if (mBusiplnm_new != null && !mBusiplnm_new.equals("")) {
                    views.setTextViewText(R.id.text_place, mBusiplnm_new);
                }
                else {
                    views.setTextViewText(R.id.text_place, "");
                }

                // Empty or missing amounts blank the field instead of being passed to toComma,
                // which would throw on empty text.
                if (mRfRemainAmt != null && !mRfRemainAmt.equals("")){
                    views.setTextViewText(R.id.text_rf_mount, toComma(mRfRemainAmt));
                }else {
                    views.setTextViewText(R.id.text_rf_mount, "");
                }

                if (mA1RemainAmt != null && !mA1RemainAmt.equals("")){
                    views.setTextViewText(R.id.text_a1_mount, toComma(mA1RemainAmt));
                }else {
                    views.setTextViewText(R.id.text_a1_mount, "");
                }


            } else {
                // When auto-login is off, the widget shows only the login button and clears the
                // place and both amounts.
                Intent intent = new Intent(context, LoginActivity.class);
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
                views.setOnClickPendingIntent(R.id.btn_login, pendingIntent);
                views.setViewVisibility(R.id.img_login, View.GONE);
                views.setViewVisibility(R.id.btn_login, View.VISIBLE);

                //매장
                views.setTextViewText(R.id.text_place, "로그인");
                views.setTextViewText(R.id.text_place, "");
                views.setTextViewText(R.id.text_rf_mount, "");
                views.setTextViewText(R.id.text_a1_mount, "");
            }

        }

        // Broadcast back to this provider to refresh the widget
        Intent intent = new Intent(context, AppWidgetProvider.class);
        intent.setAction(REFRESH_ACTION);

        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

        // Using the widget id as the request code keeps a separate PendingIntent for each widget,
        // since intents that differ only in extras would otherwise match and share one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, appWidgetId, intent, 0);

        views.setOnClickPendingIntent(R.id.img_refresh, pendingIntent);
        views.setTextViewText(R.id.img_refresh, "새로고침");


        // Launch the app
        Intent appRun = new Intent(context, LoginActivity.class);
        PendingIntent pendingAppRun = PendingIntent.getActivity(context, 0, appRun, 0);

        views.setOnClickPendingIntent(R.id.img_app_run, pendingAppRun);
        views.setTextViewText(R.id.img_app_run, "어플실행");

        // Tell the AppWidgetManager to perform an update on the current app widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }



    /**
     * Handles the replies to getWidgetData's request, and errors are only logged.
     */
    private HTTPConnectionHelper.HttpProcessor mProcessor = new HTTPConnectionHelper.HttpProcessor() {

        @Override
        public void handleError(KaonHttpResult result) {
            if(result.requestID == HTTPConnectionHelper.Request_A1_DATA){
                MeerueLog.d(TAG, "handleError() -> Request_A1_DATA error");
            }

        }

        @Override
        public void handleResponse(KaonHttpResult result) {
            if (result.requestID == HTTPConnectionHelper.Request_A1_DATA){

                try {
                    String resultData = result.resultData;
                    JSONObject object = new JSONObject(resultData);
                    // Only a return code of "1" updates the amounts, and any other code leaves the
                    // widget as already drawn.
                    String returnCode = object.getString("return");
                    if (returnCode.equals("1")) {
                        JSONArray jsonArray = object.getJSONArray("list");
                        // Both amounts come from the first entry of "list", stored as strings for
                        // toComma to format.
                        mA1RemainAmt = jsonArray.getJSONObject(0).getString("A1_REMAIN_AMT");
                        mRfRemainAmt = jsonArray.getJSONObject(0).getString("RF_REMAIN_AMT");

                        // Uses the context and widget id saved by getWidgetData and onReceive,
                        // because this callback receives neither.
                        updateAppWidget(mContext, AppWidgetManager.getInstance(mContext), receiveId);

                    }

                } catch (JSONException e) {
                    // Malformed JSON or a missing key is printed and skips the redraw, so the
                    // widget keeps its previous amounts.
                    e.printStackTrace();
                }
            }

        }

    };
}
