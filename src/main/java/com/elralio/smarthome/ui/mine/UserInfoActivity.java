/*
 * Shows the logged-in user's phone, nickname and avatar, parsed from the cached account JSON, and
 * lets the user edit the nickname, open password reset or replace the avatar. Avatar changes
 * follow one chain of activity results: the picture dialog leads to the camera (after a permission
 * check) or the gallery, then to a square UCrop crop into IMAGE_CROP_PATH, then to compression and
 * upload. The request codes PORTRAIT_IMAGE_TAKE, PORTRAIT_IMAGE_ALBUM and UCrop.REQUEST_CROP tell
 * onActivityResult which step has finished. After a nickname or avatar upload succeeds,
 * getUserInfo is called. The screen itself redraws only in initView and when an AccountEvent with
 * action 1 arrives.
 */
package com.elralio.smarthome.ui.mine;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSON;
import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.UserApiUnit;
import com.elralio.smarthome.support.api.bean.UserBean;
import com.elralio.smarthome.support.event.AccountEvent;
import com.elralio.smarthome.support.image.GlideUtil;
import com.elralio.smarthome.support.image.ImageHelper;
import com.elralio.smarthome.support.preference.Preference;
import com.elralio.smarthome.support.util.FileUtil;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.support.view.dialog.ChoosePictureDialog;
import com.elralio.smarthome.support.view.dialog.DialogUtil;
import com.elralio.smarthome.support.view.dialog.EditDialog;
import com.elralio.smarthome.ui.login.ResetPasswordActivity;
import com.yalantis.ucrop.UCrop;

import java.io.File;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UserInfoActivity extends BaseSupportActivity {
    private TitleView titleView;
    private View item_user_id, item_edit_avatar, item_edit_nickname, item_edit_password;
    private ImageView iv_avatar;
    private TextView tv_user_id, tv_user_nickname;

    /**
     * Shares the value 1 with PORTRAIT_IMAGE_TAKE, but permission results and activity results
     * come through separate callbacks, so the two never clash.
     */
    private static final int PERMISSION_CAMERA_REQUEST_CODE = 1;
    private static final int PORTRAIT_IMAGE_TAKE = 1;
    private static final int PORTRAIT_IMAGE_ALBUM = 2;
    private static final String PERMISSION_CAMERA = Manifest.permission.CAMERA;
    /**
     * Fixed paths in the temp directory, built once when the class loads; each capture or crop
     * overwrites the file left by the previous one.
     */
    private static final String IMAGE_CAPTURE_PATH = FileUtil.getTempDirectoryPath() + "/avatarCache.jpg";
    private static final String IMAGE_CROP_PATH = FileUtil.getTempDirectoryPath() + "/tempCrop.jpg";
    private static final String GET_DATA = "get_data";

    /**
     * Created on first use and then reused, so its click listener is set only once.
     */
    private ChoosePictureDialog choosePictureDialog;

    @Override
    protected void initView() {
        titleView = findViewById(R.id.title_view);
        titleView.title(getString(R.string.edit_user_info))
                .enableBack(this);
        iv_avatar = findViewById(R.id.iv_avatar);
        tv_user_id = findViewById(R.id.tv_user_id);
        tv_user_nickname = findViewById(R.id.tv_user_nickname);
        item_user_id = findViewById(R.id.item_user_id);
        item_edit_avatar = findViewById(R.id.item_edit_avatar);
        item_edit_nickname = findViewById(R.id.item_edit_nickname);
        item_edit_password = findViewById(R.id.item_edit_password);

        item_user_id.setOnClickListener(this);
        item_edit_avatar.setOnClickListener(this);
        item_edit_nickname.setOnClickListener(this);
        item_edit_password.setOnClickListener(this);

        showUserInfo();
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    protected int getContentResId() {
        return R.layout.activity_user_info;
    }


    @Override
    public void onClickView(View v) {
        if (v == item_edit_avatar) {
            if (choosePictureDialog == null) {
                choosePictureDialog = new ChoosePictureDialog(this);
                choosePictureDialog.setPopupClickListener(new ChoosePictureDialog.OnPopupClickListener() {
                    @Override
                    public void onTakePhoto() {
                        checkCameraPermission();
                    }

                    @Override
                    public void onAlbum() {
                        startAlbum();
                    }
                });
            }
            // Prevents a second show while the dialog is already visible.
            if (!choosePictureDialog.isShowing()) {
                choosePictureDialog.show();
            }
        } else if (v == item_edit_nickname) {
            // Prefills the dialog with the current nickname and limits input to 6 characters;
            // changeNickname returns early on empty input.
            DialogUtil.getEditDialog(this, getString(R.string.edit_nickname),
                    tv_user_nickname.getText().toString(),
                    getString(R.string.input_nickname),
                    new EditDialog.OkCallback() {
                        @Override
                        public void ok(String content) {
                            changeNickname(content);
                        }
                    })
                    .lengthLimit(6)
                    .show();
        } else if (v == item_edit_password) {
            startActivity(new Intent(this, ResetPasswordActivity.class));
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AccountEvent event) {
        // Only action 1 reloads the views; other account actions are ignored here.
        if (event.action == 1) {
            showUserInfo();
        }
    }

    @Override
    public boolean isEventBusEnable() {
        return true;
    }

    private void showUserInfo() {
        // When not logged in, or when the cached JSON fails to parse (the exception is only
        // printed), bean stays null and the views keep what they last showed.
        if (Preference.getPreferences().isLogin()) {
            UserBean bean = null;
            try {
                bean = JSON.parseObject(Preference.getPreferences().getCurrentAccountInfo(), UserBean.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (bean != null) {
                tv_user_id.setText(bean.phone);
                tv_user_nickname.setText(bean.nick);
                GlideUtil.loadAvatar(this, bean.avatar, iv_avatar);
            }
        }
    }

    private void changeNickname(String name) {
        if (TextUtils.isEmpty(name)) {
            return;
        }
        DialogUtil.showLoadingDialog(this, GET_DATA);
        // Only the new name is sent; the loading dialog is dismissed in both callbacks.
        UserApiUnit.getInstance().updateUserInfo(name, new CommonApiListener<Object>() {
            @Override
            public void onSuccess(Object bean) {
                DialogUtil.dismissDialog(UserInfoActivity.this, GET_DATA);
                ToastUtil.show(R.string.change_success);
                getUserInfo();
            }

            @Override
            public void onFail(int code, String msg) {
                DialogUtil.dismissDialog(UserInfoActivity.this, GET_DATA);
                ToastUtil.show(msg);
            }
        });
    }

    /**
     * Requests the user record; both callbacks are empty, so nothing on this screen changes from
     * the reply.
     */
    private void getUserInfo() {
        UserApiUnit.getInstance().getUserInfo(new CommonApiListener<UserBean>() {
            @Override
            public void onSuccess(UserBean bean) {

            }

            @Override
            public void onFail(int code, String msg) {

            }
        });
    }

    //拍照获取头像
    private void checkCameraPermission() {
        // If permission is already granted the camera opens directly; otherwise the request's
        // answer arrives in onRequestPermissionsResult, which opens the camera on grant.
        if (ContextCompat.checkSelfPermission(this,
                PERMISSION_CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    PERMISSION_CAMERA)) {
                ActivityCompat.requestPermissions(this, new String[]{PERMISSION_CAMERA},
                        PERMISSION_CAMERA_REQUEST_CODE);
            } else {
                // 申请授权。
                ActivityCompat.requestPermissions(this, new String[]{PERMISSION_CAMERA},
                        PERMISSION_CAMERA_REQUEST_CODE);
            }
        } else {
            startCamera();
        }
    }

    private void startCamera() {
        // 用于保存调用相机拍照后所生成的文件
        File file = new File(IMAGE_CAPTURE_PATH);
        // 跳转到调用系统相机
        Uri imageUri = FileProvider.getUriForFile(MainApplication.getApplication(),
                MainApplication.getApplication().getPackageName() + ".fileprovider", file);
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // With EXTRA_OUTPUT the camera writes the photo to the file and may return no data, so
        // onActivityResult reads IMAGE_CAPTURE_PATH instead of the intent.
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(captureIntent, PORTRAIT_IMAGE_TAKE);
    }

    private void startAlbum() {
        startActivityForResult(new Intent(Intent.ACTION_PICK,
                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
                PORTRAIT_IMAGE_ALBUM);
    }

    /**
     * Crops the source into IMAGE_CROP_PATH at a 16:16 ratio, which is square (1:1); the result
     * comes back to onActivityResult under UCrop.REQUEST_CROP.
     */
    public void startPhotoZoom(final Uri uri) {

        final File file = new File(IMAGE_CROP_PATH);
        UCrop.of(uri, Uri.fromFile(file))
                .withAspectRatio(16, 16)
                .start(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_CAMERA_REQUEST_CODE) {
            // grantResults can be empty when the request is interrupted; that case is treated as a
            // denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCamera();
            } else {
                //拒绝授权
                ToastUtil.show(R.string.Toast_Permission_Denied);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK, such as the user backing out of the camera, gallery or
        // crop, ends the flow without a message.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == PORTRAIT_IMAGE_TAKE) {
                // Reads the photo from the fixed capture file rather than from data, which can be
                // null here.
                final Uri uri = Uri.fromFile(new File(IMAGE_CAPTURE_PATH));
                // 跳转至剪裁页面
                startPhotoZoom(uri);
            } else if (requestCode == PORTRAIT_IMAGE_ALBUM && data != null) {
                // The gallery returns the chosen image's URI in data, so a null intent is skipped
                // by the check above.
                startPhotoZoom(data.getData());
            } else if (requestCode == UCrop.REQUEST_CROP) {
                // Reads the crop from the fixed output path it was given, not from data.
                changeAvatar(IMAGE_CROP_PATH);
            }
        }
    }

    private void changeAvatar(String path) {
        // The compressed copy is uploaded, not the crop file itself.
        String compressPath = ImageHelper.compressAvatar(path);
        DialogUtil.showLoadingDialog(this, GET_DATA);
        UserApiUnit.getInstance().uploadAvatar(compressPath, new CommonApiListener<Object>() {
            @Override
            public void onSuccess(Object bean) {
                DialogUtil.dismissDialog(UserInfoActivity.this, GET_DATA);
                ToastUtil.show(R.string.change_success);
                getUserInfo();
            }

            @Override
            public void onFail(int code, String msg) {
                DialogUtil.dismissDialog(UserInfoActivity.this, GET_DATA);
                ToastUtil.show(msg);
            }
        });
    }

    @Override
    public boolean finishWhenLogout() {
        return true;
    }
}
