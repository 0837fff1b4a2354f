package com.elralio.smarthome.ui.main;

import android.app.Activity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.elralio.smarthome.R;
import com.elralio.smarthome.support.view.dialog.CommonDialog;
import com.elralio.smarthome.ui.login.AgreementActivity;

/**
 * The privacy consent asked on the first start: a CommonDialog whose text links the user
 * agreement and the privacy policy (the pages in assets/h5/agreement, opened in
 * AgreementActivity). The caller adds the two buttons; like every CommonDialog it closes only
 * through them.
 */
public class PrivacyAgreementDialog extends CommonDialog {

    private static final String AGREEMENT_PAGE = "agreement/agreement_zh_cn.html";
    private static final String PRIVACY_PAGE = "agreement/privacy_agreement_zh_cn.html";

    public PrivacyAgreementDialog(@NonNull final Activity activity) {
        super(activity);
        title(R.string.privacy_agreement_dialog_title);

        String content = activity.getString(R.string.privacy_agreement_dialog_content);
        SpannableString text = new SpannableString(content);
        link(activity, text, content, activity.getString(R.string.privacy_agreement_dialog_link_agreement),
                activity.getString(R.string.agreement_title), AGREEMENT_PAGE);
        link(activity, text, content, activity.getString(R.string.privacy_agreement_dialog_link_privacy),
                activity.getString(R.string.privacy_title), PRIVACY_PAGE);
        TextView tv_content = getContentTextView();
        tv_content.setText(text);
        tv_content.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Makes the first occurrence of linkText in content open the page titled title.
     */
    private static void link(final Activity activity, SpannableString text, String content, String linkText,
                             final String title, final String page) {
        int start = content.indexOf(linkText);
        if (start < 0) {
            return;
        }
        final int color = ContextCompat.getColor(activity, R.color.colorPrimary);
        text.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                AgreementActivity.start(activity, title, page);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setColor(color);
                ds.setUnderlineText(false);
            }
        }, start, start + linkText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
