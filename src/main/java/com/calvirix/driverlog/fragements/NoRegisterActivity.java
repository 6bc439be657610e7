/*
 * Shows a modal attention screen with a repeating beep, and the user cannot dismiss it with Back
 * or an outside touch. A background thread checks once a second and closes the screen when the
 * unit is disconnected or the GPS speed is not above zero; onDestroy then stops the beep stream.
 */
package com.calvirix.driverlog.fragements;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;

import com.calvirix.driverlog.R;
import com.calvirix.driverlog.extDevices.UnitConnectorBase;
import com.calvirix.driverlog.utils.Beeper;

public class NoRegisterActivity extends Activity {

    /**
     * Stream handle returned by the beeper, kept so onDestroy can stop that exact sound.
     */
    int streamId;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.activity_no_register);
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_dialog_alert);
        setFinishOnTouchOutside(false);
        setTitle(getString(R.string.attention));
        streamId = Beeper.get_beeper(this).play(Beeper.BEEP_BEEP,
                    1000);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Loops until an exit condition is met or the thread is interrupted; a NaN speed
                // also fails the "> 0" test and closes the screen.
                while (true){
                    try {
                        Thread.sleep(1000);
                        if(!UnitConnectorBase.isUnitConnectedBase()){
                            NoRegisterActivity.this.finish();
                            break;
                        }
                        if(!(ActionDetailActivity.getmGPS().getSpeed(false) > 0)){
                            NoRegisterActivity.this.finish();
                            break;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                }
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Beeper.get_beeper(this).stop(streamId);
    }

    /**
     * Back is kept from the default handler, so the alert stays up until the thread closes it.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }


}
