package com.calvirix.driverlog.fragements;

import android.app.Activity;
import android.media.ToneGenerator;
import android.os.CountDownTimer;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;
import com.calvirix.driverlog.R;
import com.calvirix.driverlog.utils.ToastCompat;

public class ActionDriverLogActivity extends WLIBaseLogActivity implements View.OnClickListener {
    // 是否正在显示警告提示窗口
    public static boolean showingWarningToast;
    // 警报铃声
    ToneGenerator toneGenerator;
    
    /**
     * 静态方法显示toast
     *
     * @param activity 显示提示窗口的Activity
     * @param toastStr 提示窗口显示的消息
     */
    public static void showToast(Activity activity, String toastStr) {
        try {
            // Ordinary toasts are suppressed while a warning cycle is running.
            if (ActionDriverLogActivity.showingWarningToast) {
                return;
            }
            if (activity == null) {
                return;
            }
            if (activity.isDestroyed() || activity.isFinishing() || toastStr == null) {
                return;
            }
            LayoutInflater inflater = activity.getLayoutInflater();
            View layout = inflater.inflate(R.layout.toast_layout, (ViewGroup) activity.findViewById(R.id.custom_toast_layout));
            TextView text = layout.findViewById(R.id.textToShow);
            text.setText(Html.fromHtml(toastStr));
            // The text is empty because setView replaces the default content with the inflated
            // layout.
            Toast toast = ToastCompat.makeText(activity, "", Toast.LENGTH_LONG);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, 0);
            toast.setView(layout);
            toast.show();
        } catch (Exception e) {
        }
    }
    
    /**
     *  显示警告Toast窗口
     * @param toastStr toast窗口显示的文字信息。
     */
    public void showWarningToast(String toastStr) {
        try {
            if (thisActivity == null || thisActivity.isFinishing() || thisActivity.isDestroyed()) {
                return;
            }
            showWarningToast(thisActivity, toneGenerator, toastStr);
        } catch (Exception e) {
        }
    }
    
    /**
     * 显示警报窗口，同时发出声音警告
     * @param currActivity 提示窗口所在的Activity
     * @param toneGenerator 发出声音警告的Tone
     * @param toastStr 提示窗口显示的内容
     */
    public void showWarningToast(final Activity currActivity, final ToneGenerator toneGenerator, String toastStr) {
        
        // Nothing is shown and the flag is left untouched when the program is exiting.
        if (programIsExiting() ) {
            return;
        }
        
        if(currActivity.isFinishing() || currActivity.isDestroyed()) {
            return;
        }

        if (toastStr == null)
            return;
        
        LayoutInflater inflater = currActivity.getLayoutInflater();
        View layout = inflater.inflate(R.layout.toast_wrn_layout, (ViewGroup) currActivity.findViewById(R.id.custom_toast_wrn_layout));
        TextView text = (TextView) layout.findViewById(R.id.textToShow);
        text.setText(Html.fromHtml(toastStr));
        Toast toast = ToastCompat.makeText(currActivity, "", Toast.LENGTH_LONG);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, 0);
        toast.setView(layout);
        
        if (toneGenerator != null) {
            toneGenerator.startTone(93, 200);
        }
        
        // Static flag shared by all instances. It stays set for the whole 15-second cycle, and
        // while set, showToast silently drops ordinary toasts rather than queueing them.
        ActionDriverLogActivity.showingWarningToast = true;
        
        toast.cancel();
        if(!currActivity.isDestroyed() && !currActivity.isFinishing()) {
            toast.show();
        }
        
        // 15秒内重复显示警告窗口并定时响铃，结束时清除警告标志
        new CountDownTimer(15000, 1000) {
            // The counter belongs to each timer, so each warning starts its own tone cadence from
            // zero.
            int count = 0;
            
            @Override
            public void onTick(long millisUntilFinished) {
                try {
                    if (programIsExiting() || currActivity.isFinishing() || currActivity.isDestroyed()) {
                        return;

                    }
                    // Ticks come every 1000 ms, so the tone sounds on ticks 0, 3, 6, …, roughly
                    // every 3 seconds. onFinish adds one more tone.
                    if (count++ % 3 == 0) {
                        if (toneGenerator != null) {
                            toneGenerator.startTone(93, 200);
                        }
                    }
                    // The activity is checked again right before showing, because the tone call
                    // sits between the first check and the show.
                    if(currActivity.isFinishing() || currActivity.isDestroyed()) {
                        return;
                    }
                    // Showing again on each tick keeps the warning visible for the full 15
                    // seconds.
                    toast.show();
                } catch (Exception e) {
                }
            }
            
            @Override
            public void onFinish() {
                try {
                    // Cleared before the exit checks, so the flag is reset even when the activity
                    // is gone.
                    ActionDriverLogActivity.showingWarningToast = false;
                    if (programIsExiting() || currActivity.isFinishing() || currActivity.isDestroyed()) {
                        return;
                    }
                    if (toneGenerator != null) {
                        toneGenerator.startTone(93, 200);
                    }
                    if(currActivity.isFinishing() || currActivity.isDestroyed()) {
                        return;
                    }
                    toast.show();
                } catch (Exception e) {
                }
            }
        }.start();
    }
}
