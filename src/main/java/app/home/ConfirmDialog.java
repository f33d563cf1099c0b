/*
 * Shows a message in a title-less dialog that can't be cancelled, with proceed and decline
 * buttons. Proceed closes the dialog and runs the callback. Decline finishes the host activity.
 * Call setMessage before the dialog is first shown, because onCreate copies the message into the
 * text view only once.
 */
package app.home;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.dravalor.capitec.masterpass.R;

public class ConfirmDialog extends Dialog implements  android.view.View.OnClickListener {

    private Runnable callback;
    private String message;
    private Context context;
    public ConfirmDialog(Context context) {
        super(context);
        this.context = context;
    }

    public void setMessage(String message){
        this.message = message;
    }

    public void setCallback(Runnable callback){
        this.callback = callback;
    }

    @Override
    public void onClick(View v) {

        if(v.getId() == R.id.proceed){
            dismiss();
            // The dialog is dismissed before the callback runs. setCallback must have been called
            // before proceed is tapped.
            callback.run();
        }else if(v.getId() == R.id.no_thanks){
            // The cast needs the context passed to the constructor to be an Activity.
            if(context!= null)
                ((Activity)context).finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_alert);
        setCancelable(false);

        findViewById(R.id.proceed).setOnClickListener(this);
        findViewById(R.id.no_thanks).setOnClickListener(this);

        ((TextView)findViewById(R.id.textView)).setText(message);
    }
}
