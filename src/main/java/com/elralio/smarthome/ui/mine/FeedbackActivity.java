/*
 * Collects feedback text and an email from two input fields and sends them to the server through
 * AppApiUnit. A counter label is refreshed on every text change. A click on the submit button
 * starts the request. A loading dialog, registered under GET_DATA, stays up until either callback
 * dismisses it. Success closes the screen, while failure keeps it open and shows the server's
 * description.
 */
package com.elralio.smarthome.ui.mine;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.support.api.AppApiUnit;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.ButtonSkinWrapper;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.support.view.dialog.DialogUtil;

public class FeedbackActivity extends BaseSupportActivity {
    /**
     * Key that ties the loading dialog shown before the request to the dismiss call in each
     * callback; both sides must use the same value or the dialog stays on screen.
     */
    private static final String GET_DATA = "get_data";
    private TitleView titleView;
    private ButtonSkinWrapper submitWrapper;
    private TextView tv_input_count;
    private EditText et_content;
    private EditText et_email;
    private TextView btn_submit;

    @Override
    protected int getContentResId() {
        return R.layout.activity_feedback;
    }

    @Override
    protected void initView() {
        titleView = (TitleView) findViewById(R.id.title_view);
        titleView.title(getString(R.string.feedback)).enableBack(this);

        et_content = (EditText)findViewById(R.id.et_content);
        et_content.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every edit, so the counter follows typing, pasting and deletion alike.
                updateInputCount();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        et_email = (EditText)findViewById(R.id.et_email);
        tv_input_count = (TextView) findViewById(R.id.tv_input_count);
        btn_submit = (TextView) findViewById(R.id.btn_submit);
        btn_submit.setOnClickListener(this);
        submitWrapper = new ButtonSkinWrapper(btn_submit);
        submitWrapper.setSimpleStateWatcher(et_content);

        // Fills the counter once at startup; before any edit it shows the length of the text
        // already in et_content.
        updateInputCount();
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public void onClickView(View v) {
        if(v == btn_submit) {
            String content = et_content.getText().toString();
            // Empty content sends nothing and shows no dialog; text made only of spaces is not
            // empty and is still sent.
            if(TextUtils.isEmpty(content))
                return;
            DialogUtil.showLoadingDialog(FeedbackActivity.this, GET_DATA);
            // The email text is passed as typed, with no format check, and may be empty.
            AppApiUnit.getInstance().feedback(content, et_email.getText().toString(), new CommonApiListener() {
                @Override
                public void onSuccess(Object bean) {
                    DialogUtil.dismissDialog(FeedbackActivity.this, GET_DATA);
                    FeedbackActivity.this.finish();
                }

                @Override
                public void onFail(int errorCode, String desc) {
                    DialogUtil.dismissDialog(FeedbackActivity.this, GET_DATA);
                    // The screen stays open with the typed text intact, so the user can submit
                    // again.
                    ToastUtil.show(desc);
                }
            });
        }
    }

    private void updateInputCount() {
        // The character count is turned into a string and placed into the tip's format pattern;
        // for example, the content "hello" inserts "5".
        tv_input_count.setText(String.format(getString(R.string.feedback_input_count_tip), String.valueOf(et_content.getText().length())));
    }

    @Override
    public boolean finishWhenLogout() {
        return true;
    }

}
