/*
 * A Dialog with a title, a message and one OK button, built from R.layout.one_button_dialog.
 * Tapping OK runs an optional Runnable and then dismisses the dialog. Title and content are held
 * until onCreate inflates the layout. setClickListener works any time before the tap, because the
 * click handler reads the field when it runs.
 */
package com.belmevex.vn.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.belmevex.vn.R;

public class OneButtonDialog extends Dialog {
    private String title;
    private String content;
    private Runnable clickListener;

    public OneButtonDialog(@NonNull Context context, String title, String content) {
        super(context);

        this.title = title;
        this.content = content;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, because window features cannot be requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.one_button_dialog);

        // A transparent window background lets the layout's own background shape show.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView tvTitle = findViewById(R.id.one_button_dialog_title);
        // A null or empty title hides both the title view and its divider, leaving a message-only
        // dialog.
        if(title == null || "".equals(title)) {
            tvTitle.setVisibility(View.GONE);
            ImageView divider = findViewById(R.id.one_button_dialog_divider);
            divider.setVisibility(View.GONE);
        }else {
            tvTitle.setText(title);
        }
        TextView tvContent = findViewById(R.id.one_button_dialog_content);
        tvContent.setText(content);

        Button btnOK = findViewById(R.id.one_button_dialog_btn_ok);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener runs before dismiss, so it executes while the dialog is still
                // showing.
                if (clickListener != null) {
                    clickListener.run();
                }

                dismiss();
            }
        });
    }

    public void setClickListener(Runnable clickListener) {
        this.clickListener = clickListener;
    }
}
