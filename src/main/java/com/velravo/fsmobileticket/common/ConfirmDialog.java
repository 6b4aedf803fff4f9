/*
 * Builds a title-less dialog from the popup_confirm layout, with a message and two text buttons, a
 * transparent window background and no dismissal on outside touches. Both constructors run init,
 * which sets the content view and then wires the views, so the setters that return this can be
 * chained straight after construction. The id passed in is only stored and handed back by
 * getConfirmID.
 */
package com.velravo.fsmobileticket.common;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.velravo.fsmobileticket.R;

/**
 * {@link Context} context = this;<br>
 * {@link ConfirmDialog} aDialog = new {@link ConfirmDialog}(context, {@link ConfirmDialog}.{@link #ConfirmOKBtn_ID}, "메세지");
 * aDialog.show();<br>
 *
 */
public class ConfirmDialog extends Dialog{

    private TextView mBtnOK, mBtnCancel;
    private TextView mMessageView;
    private String mMessage;
    private int mConfirmID;
    /**
     * Lets callers pass a layout button id as confirmBtn_Id; the dialog does not use that id to
     * choose a button.
     */
    public final static int ConfirmOKBtn_ID = R.id.confirm_ok;
    public final static int ConfirmCancelBtn_ID = R.id.confirm_cancel;

    private Context mContext;
    private View.OnClickListener mOKListener;

    /** 생성자 */
    public ConfirmDialog(Context context, int confirmBtn_Id, String message) {
        super(context);
        this.init(context, confirmBtn_Id, message);
    }

    public ConfirmDialog(Context context, int confirmBtn_Id, String message, View.OnClickListener OKlistener) {
        super(context);
        this.mOKListener = OKlistener;
        this.init(context, confirmBtn_Id, message);
    }

    /** Layout의 id값 변경은 불가. */
    private void init(Context context, int confirmBtn_Id, String message){
        // requestWindowFeature must come before setContentView, or Android throws at runtime.
        this.requestWindowFeature( Window.FEATURE_NO_TITLE );
        this.setContentView(R.layout.popup_confirm);

        // Replaces the default dialog background so that only what the layout draws is visible.
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.setCanceledOnTouchOutside(false ); // Touch outside area does not close the dialog.
        mContext = context;
        mMessage = message;
        mConfirmID = confirmBtn_Id;
        initView();
    }

    /**
     * Needs the content view set in init first, since findViewById finds nothing before that.
     */
    private void initView(){
        mBtnOK = (TextView)findViewById(R.id.confirm_ok);
        mBtnCancel = (TextView)findViewById(R.id.confirm_cancel);
        mMessageView = (TextView)findViewById(R.id.message);


        // combine 2 button's listener.
        View.OnClickListener l = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Both buttons share this listener, so a tap on either one invokes mOKListener
                // when one was given, then dismisses the dialog and calls System.exit(0).
                if(mOKListener != null) mOKListener.onClick(v);
                ConfirmDialog.this.dismiss();

                System.exit(0);
            }
        };

        mBtnOK.setOnClickListener(l);
        mBtnCancel.setOnClickListener(l);
        // Each button carries its dialog as a tag, so code holding only the clicked view can reach
        // the dialog.
        mBtnOK.setTag(this);
        mBtnCancel.setTag(this);

        mMessageView.setText(mMessage);
    }

    /**
     * A null argument leaves that button's current text unchanged.
     */
    public ConfirmDialog setButtonText(String action, String cancel){
        if(action !=null)
            mBtnOK.setText(action);
        if(cancel !=null)
            mBtnCancel.setText(cancel);
        return this;
    }

    public int getConfirmID(){
        return mConfirmID;
    }

    /**
     * Updates both the stored text and the visible view.
     */
    public ConfirmDialog setMessage(String message){
        mMessage = message;
        mMessageView.setText(message);
        return this;
    }

    /**
     * state is a View visibility constant such as View.GONE.
     */
    public ConfirmDialog setCancelButtonVisibility(int state){
        mBtnCancel.setVisibility(state);
        return this;
    }

    @Override
    public void setCancelable(boolean flag) {
        super.setCancelable(flag);
    }
}
