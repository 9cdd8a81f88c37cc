package com.prirelin.floatingplayer;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

public class DialogUtils {


    public static void showAlertDialog(Context context, String message, Dialog.OnClickListener listener){
        final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppTheme_MaterialDialogTheme);
        builder.setTitle(R.string.app_name);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        final Dialog dialog = builder.create();
        // An overlay window type lets this dialog show from a context without an activity window,
        // such as a service. It needs the draw-over-other-apps permission; from Android O on only
        // TYPE_APPLICATION_OVERLAY is allowed for it.
        dialog.getWindow().setType((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dialog.show();

    }

    public static void showDeprecatedToast(Context context) {
        String message = "Youtube assistant has now been deprecated";
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        toast.show();

    }

    public static void doNothing(Context context) {
    }
}
