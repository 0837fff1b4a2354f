/*
 * Drives the key list of one lock; subclasses only choose which key types appear and in what
 * order. initData takes deviceId from the arguments and closes the activity if the device is not
 * cached; otherwise it loads. getData fetches the keys, and setData rebuilds the title and key
 * rows for the adapter. Each edit runs the same way: the adapter calls back here, a dialog or the
 * picker collects input, an API call saves it, and a successful save reloads with getData(true).
 * All requests share one loading dialog tag. For avatars, the chosen key is held in avatarKey
 * until the picker returns; then the image is uploaded and the new URL is saved together with the
 * key's current name.
 */
package com.elralio.smarthome.ui.device.lock.manage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.LockApiUnit;
import com.elralio.smarthome.support.api.bean.AvatarUrlBean;
import com.elralio.smarthome.support.api.bean.lock.LockKeyBean;
import com.elralio.smarthome.support.api.bean.lock.LockKeyListBean;
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.support.image.ImageHelper;
import com.elralio.smarthome.support.util.ImageFilePath;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.PtrLayout;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.support.view.dialog.ConfirmDialog;
import com.elralio.smarthome.support.view.dialog.DialogUtil;
import com.elralio.smarthome.support.view.dialog.EditDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 钥匙管理 of one lock (argument "deviceId"): its keys from LockApiUnit.getLockKeyDetails, grouped
 * under the key types the lock has (getKeyTypes). A tap on a key renames it, a tap on its avatar
 * uploads a picture from the album as its avatar (both saved with saveLockKeyDetails), a long press
 * removes the key's user (removeLockKey). The list reloads after each change and on pull.
 */
public abstract class LockKeysFragment extends BaseSupportFragment implements LockKeysAdapter.LockKeysAdapterListener {
    /**
     * Tag of the loading dialog. Every request here and in MMLockKeysFragment uses it, so one
     * dismissDialog closes whichever request's dialog is showing.
     */
    protected static final String GET_DATA = "get_data";
    /**
     * Lets onActivityResult tell the album picker's result apart from other results.
     */
    private static final int REQUEST_AVATAR_ALBUM = 301;

    private TitleView titleView;
    private PtrLayout ptr_layout;
    private RecyclerView rv_list;
    private LockKeysAdapter adapter;

    /**
     * Filled from the "deviceId" argument in initData and sent with every lock API call made here
     * and in subclasses.
     */
    protected String deviceId;
    /** The key whose avatar is being chosen. */
    private LockKeyBean avatarKey;

    /** The key types of this lock, in the order their groups show (LockKeyBean.KEY_TYPE_...). */
    protected abstract int[] getKeyTypes();

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_lock_keys;
    }

    @Override
    public void initView() {
        titleView = rootView.findViewById(R.id.title_view);
        titleView.title(getString(R.string.lock_key_manage))
                .left(R.mipmap.icon_back, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((BaseSupportActivity) _mActivity).onBackPressedSupport();
                    }
                });
        ptr_layout = rootView.findViewById(R.id.ptr_layout);
        rv_list = rootView.findViewById(R.id.rv_list);
        rv_list.setLayoutManager(new LinearLayoutManager(_mActivity));
        // This fragment is the adapter's listener, so row taps arrive in onKeyClick,
        // onKeyLongClick and onAvatarClick.
        adapter = new LockKeysAdapter(this);
        rv_list.setAdapter(adapter);
        ptr_layout.setOnRefreshListener(new PtrLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull reloads without the loading dialog, since the pull indicator already
                // shows progress.
                getData(false);
            }
        });
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Without arguments, deviceId stays null.
            deviceId = bundle.getString("deviceId");
        }
        Device device = MainApplication.getApplication().getDeviceCache().get(deviceId);
        // A device missing from the cache finishes the whole host activity, not just this
        // fragment, and no request is sent.
        if (device == null) {
            _mActivity.finish();
            return;
        }
        getData(true);
    }

    protected TitleView getTitleView() {
        return titleView;
    }

    @Override
    public void onClickView(View v) {
    }

    /**
     * Loading after an edit passes true; saveKey, removeKey and addTemporaryUser leave their
     * dialog open on success, and this fetch's callbacks then dismiss it under the same tag.
     */
    protected void getData(boolean showLoading) {
        if (showLoading) {
            DialogUtil.showLoadingDialog(_mActivity, GET_DATA);
        }
        LockApiUnit.getInstance().getLockKeyDetails(deviceId, new CommonApiListener<LockKeyListBean>() {
            @Override
            public void onSuccess(LockKeyListBean bean) {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                // Called in both callbacks so the pull indicator stops whether or not this load
                // came from a pull.
                ptr_layout.setRefreshing(false);
                // A null response gives the rows of an empty lock: one title per type, each
                // showing the no-data hint.
                setData(bean == null ? null : bean.keys);
            }

            @Override
            public void onFail(int errorCode, String errorMsg) {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                ptr_layout.setRefreshing(false);
                // On failure the adapter keeps the rows it already had.
                ToastUtil.show(errorMsg);
            }
        });
    }

    /**
     * One group per key type of the lock: its title row, then its keys; a type without keys
     * shows the no-data hint on its title row.
     */
    private void setData(List<LockKeyBean> keys) {
        // The rows are rebuilt from scratch on each load, so no title or flag from an earlier load
        // survives.
        List<LockKeyBean> rows = new ArrayList<>();
        for (int keyType : getKeyTypes()) {
            LockKeyBean title = new LockKeyBean();
            title.itemType = LockKeysAdapter.ITEM_TYPE_TITLE;
            title.keyType = keyType;
            // The title row reuses LockKeyBean; its keyName holds the type's display text, which
            // the adapter shows and unnamed keys below use as a prefix.
            title.keyName = getString(getKeyTypeName(keyType));
            rows.add(title);
            LockKeyBean last = null;
            if (keys != null) {
                // The full key list is scanned once per type, keeping the server's order within
                // each group. A key whose keyType is not among getKeyTypes gets no row.
                for (LockKeyBean key : keys) {
                    if (key.keyType == keyType) {
                        key.itemType = LockKeysAdapter.ITEM_TYPE_KEY;
                        // The server's beans are changed in place. For example, an unnamed
                        // password key with keyId "3" shows the password title text followed by
                        // "3"; with a null keyId it shows the title text alone. key.name stays as
                        // the server sent it.
                        key.keyName = TextUtils.isEmpty(key.name) ? title.keyName + (key.keyId == null ? "" : key.keyId) : key.name;
                        // Every key starts underlined; after the scan, only the group's last key
                        // loses its underline.
                        key.showUnderline = true;
                        rows.add(key);
                        last = key;
                    }
                }
            }
            // last stays null exactly when no key matched this type.
            if (last == null) {
                title.showNoData = true;
            } else {
                last.showUnderline = false;
            }
        }
        adapter.setData(rows);
    }

    /**
     * Maps a key type to its title string. Any type not listed, including unknown values, gets the
     * fastener name.
     */
    protected static int getKeyTypeName(int keyType) {
        switch (keyType) {
            case LockKeyBean.KEY_TYPE_PASSWORD:
                return R.string.lock_key_type_password;
            case LockKeyBean.KEY_TYPE_FINGERPRINT:
                return R.string.lock_key_type_fingerprint;
            case LockKeyBean.KEY_TYPE_CARD:
                return R.string.lock_key_type_card;
            case LockKeyBean.KEY_TYPE_REALKEY:
                return R.string.lock_key_type_realkey;
            case LockKeyBean.KEY_TYPE_REMOTE:
                return R.string.lock_key_type_remote;
            default:
                return R.string.lock_key_type_fastener;
        }
    }

    @Override
    public void onKeyClick(final LockKeyBean key) {
        // The dialog starts from key.name, the stored name, not the generated keyName shown in the
        // row.
        DialogUtil.getEditDialog(_mActivity, getString(R.string.lock_key_rename), key.name,
                getString(R.string.lock_key_name_hint), new EditDialog.OkCallback() {
                    @Override
                    public void ok(String name) {
                        // A name of only spaces is refused, and the trimmed text is what gets
                        // saved.
                        if (TextUtils.isEmpty(name.trim())) {
                            ToastUtil.show(R.string.lock_key_name_empty);
                            return;
                        }
                        // The current avatar is passed unchanged, so only the name changes.
                        saveKey(key, name.trim(), key.avatar);
                    }
                })
                .lengthLimit(12)
                .show();
    }

    @Override
    public void onKeyLongClick(final LockKeyBean key) {
        final ConfirmDialog dialog = new ConfirmDialog(_mActivity);
        // The confirmation names the key by its displayed keyName, so an unnamed key is still
        // identifiable.
        dialog.setMessage(getString(R.string.lock_key_remove_confirm, key.keyName))
                .setNegativeButton(R.string.cancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // removeKey sends only deviceId and the key's userId, not keyId or
                        // keyType.
                        removeKey(key);
                    }
                })
                .show();
    }

    @Override
    public void onAvatarClick(LockKeyBean key) {
        // Remembers the key while the picker activity is open; onActivityResult ignores the result
        // if this is null.
        avatarKey = key;
        startActivityForResult(new Intent(Intent.ACTION_PICK,
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_AVATAR_ALBUM);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, an empty result or an unknown request code does nothing.
        if (requestCode == REQUEST_AVATAR_ALBUM && resultCode == Activity.RESULT_OK
                && data != null && data.getData() != null && avatarKey != null) {
            String path = ImageFilePath.getPath(_mActivity, data.getData());
            // A URI that ImageFilePath cannot turn into a file path is dropped without a message.
            if (path != null) {
                uploadAvatar(avatarKey, path);
            }
        }
    }

    private void uploadAvatar(final LockKeyBean key, String path) {
        DialogUtil.showLoadingDialog(_mActivity, GET_DATA);
        // The compressed image is uploaded first; its returned URL is what saveKey stores as the
        // avatar.
        LockApiUnit.getInstance().uploadAvatar(ImageHelper.compressAvatar(path), new CommonApiListener<AvatarUrlBean>() {
            @Override
            public void onSuccess(AvatarUrlBean bean) {
                // A success without a URL is shown as a service error. The dialog is dismissed
                // here because no further request follows.
                if (bean == null || TextUtils.isEmpty(bean.url)) {
                    DialogUtil.dismissDialog(_mActivity, GET_DATA);
                    ToastUtil.show(R.string.Service_Error);
                    return;
                }
                // The stored key.name is passed, not the generated keyName, so giving a new avatar
                // to an unnamed key does not save a generated name.
                saveKey(key, key.name, bean.url);
            }

            @Override
            public void onFail(int errorCode, String errorMsg) {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                ToastUtil.show(errorMsg);
            }
        });
    }

    /**
     * Each save sends the whole record: name, userId, avatar, keyType and keyId. The caller passes
     * the current value of whichever field it is not changing.
     */
    private void saveKey(LockKeyBean key, String name, String avatar) {
        DialogUtil.showLoadingDialog(_mActivity, GET_DATA);
        LockApiUnit.getInstance().saveLockKeyDetails(deviceId, name, key.userId, avatar, key.keyType, key.keyId, new CommonApiListener<Object>() {
            @Override
            public void onSuccess(Object o) {
                // The dialog is not dismissed here; the reload shows it under the same tag and
                // dismisses it when the fetch ends.
                getData(true);
            }

            @Override
            public void onFail(int errorCode, String errorMsg) {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                ToastUtil.show(errorMsg);
            }
        });
    }

    private void removeKey(LockKeyBean key) {
        DialogUtil.showLoadingDialog(_mActivity, GET_DATA);
        // On success the list reloads; the removed key disappears only if the server's list no
        // longer has it.
        LockApiUnit.getInstance().removeLockKey(deviceId, key.userId, new CommonApiListener<Object>() {
            @Override
            public void onSuccess(Object o) {
                getData(true);
            }

            @Override
            public void onFail(int errorCode, String errorMsg) {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                ToastUtil.show(errorMsg);
            }
        });
    }
}
