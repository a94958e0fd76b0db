/*
 * Shows a title-less, non-cancelable dialog with the progress layout on a transparent window; the
 * no-title feature is requested before setContentView, as Android requires.
 */
package com.dalvolix.ekaraoke.control;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.Window;

import com.dalvolix.ekaraoke.R;

public class WorkingDialog extends Dialog {

    public WorkingDialog(@NonNull Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.progress_dialog);
        setCancelable(false);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }
}
