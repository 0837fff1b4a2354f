/*
 * Robolectric tests of the user info screen against the cloud that CloudRule provides. Each test
 * logs in, caches the account's info, then opens the screen and drives it by clicking its views
 * and dialogs. Results are checked in three places: on the screen, in the cloud's user state, and
 * in toasts. The avatar tests play the outside activities the screen starts (camera, album, crop).
 * They write picture files themselves and hand results back with receiveResult. The camera test
 * must call sharePhotoFolder() before its first click and crop() after the camera result.
 */
package com.elralio.smarthome.ui.mine;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.TextView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.support.api.UserApiUnit;
import com.elralio.smarthome.support.preference.Preference;
import com.elralio.smarthome.support.view.dialog.EditDialog;
import com.elralio.smarthome.testing.CloudRule;
import com.elralio.smarthome.ui.login.ResetPasswordActivity;
import com.yalantis.ucrop.UCropActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.concurrent.atomic.AtomicReference;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode gives Bitmap compress, decode and draw real pixels, which the avatar size
 * checks read.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UserInfoActivityTest {
    /**
     * Provides the cloud the screen talks to; its state, reached through cloud().state(), is where
     * nickname and avatar changes are checked.
     */
    @Rule
    public CloudRule cloudRule = new CloudRule();

    private UserInfoActivity screen;

    @Before
    public void loginAndOpen() {
        cloudRule.login();
        // as the login screen does: the account, then its info
        Preference.getPreferences().saveCurrentAccountID(CloudRule.PHONE);
        // The info is fetched and awaited before the screen is built, so the nickname is already
        // there when it opens; shows_account_andOpensChangePassword asserts it without waiting.
        AtomicReference<Object> info = new AtomicReference<>();
        UserApiUnit.getInstance().getUserInfo(CloudRule.listener(info));
        CloudRule.waitFor("user info", () -> info.get() != null);
        // setup() takes the activity through create, start and resume, so its views are filled and
        // clickable.
        screen = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
    }

    private TextView nickname() {
        return screen.findViewById(R.id.tv_user_nickname);
    }

    @Test
    public void shows_account_andOpensChangePassword() {
        assertEquals(CloudRule.PHONE, ((TextView) screen.findViewById(R.id.tv_user_id)).getText().toString());
        assertEquals("测试用户", nickname().getText().toString());
        // Clicking the password item must start ResetPasswordActivity; getNextStartedActivity
        // takes the intent the screen started.
        screen.findViewById(R.id.item_edit_password).performClick();
        assertEquals(ResetPasswordActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Opens the nickname dialog, types nick and confirms; the latest dialog right after the item
     * click is the edit dialog it opened.
     */
    private void enterNickname(String nick) {
        screen.findViewById(R.id.item_edit_nickname).performClick();
        EditDialog dialog = (EditDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_dialog_content)).setText(nick);
        dialog.findViewById(R.id.btn_dialog_active).performClick();
    }

    @Test
    public void nickname_changed_emptyOneNotSent() {
        enterNickname("");
        // nothing sent: no loading dialog over the closed edit dialog
        assertTrue(ShadowDialog.getLatestDialog() instanceof EditDialog);

        // A non-empty name goes to the cloud: the screen's text is awaited because the request is
        // asynchronous, then the cloud user's nick is checked.
        enterNickname("小明");
        CloudRule.waitFor("new nickname shown", () -> "小明".equals(nickname().getText().toString()));
        assertEquals("小明", cloudRule.cloud().state().user.getString("nick"));
    }

    @Test
    public void avatar_takenByCamera_croppedSquare_uploaded() throws Exception {
        // Runs before the click, so the path the screen hands to the camera lies in a folder this
        // test can write.
        String photo = sharePhotoFolder();
        // With the permission already granted, the take-photo button starts the capture intent at
        // once instead of asking for it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        screen.findViewById(R.id.item_edit_avatar).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_take_photo).performClick();
        Intent capture = shadowOf(screen).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());

        // the camera writes a 300x200 photo where the screen asked (the file behind the shared uri)
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output URI must name the very photo file, so the bytes written below are the ones
        // the screen reads back.
        assertTrue(output.getPath().endsWith(new File(photo).getName()));
        try (OutputStream out = new FileOutputStream(photo)) {
            picture(300, 200).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The camera's result carries no data, as the picture is read from the file it was told to
        // write.
        shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, null);

        // crop() confirms the crop screen this result started and hands its output back, after
        // which the screen uploads.
        crop();
        CloudRule.waitFor("avatar uploaded", () -> cloudRule.cloud().state().user.getString("avatar") != null);
        // The uploaded image is fetched from its URL: 200x200 is a square as tall as the 300x200
        // photo, the shorter of its sides.
        try (InputStream in = new URL(cloudRule.cloud().state().user.getString("avatar")).openStream()) {
            Bitmap uploaded = BitmapFactory.decodeStream(in);
            assertEquals(200, uploaded.getWidth());
            assertEquals(200, uploaded.getHeight());
        }
        // The success toast comes after the upload answer, so it is awaited rather than read at
        // once.
        CloudRule.waitFor("toast", () -> screen.getString(R.string.change_success).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void avatar_cameraDenied_toast_albumPickGoesToCrop() throws Exception {
        screen.findViewById(R.id.item_edit_avatar).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_take_photo).performClick();
        // The camera permission is not granted here; a denial is fed straight into the permission
        // callback, and the screen answers with the denied toast.
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(screen.getString(R.string.Toast_Permission_Denied), ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.item_edit_avatar).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_album).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The picked image is a 100x160 PNG in the cache folder, returned as a file URI in the
        // result's data.
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        try (OutputStream out = new FileOutputStream(picked)) {
            picture(100, 160).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        // A picked picture also goes to the crop screen; this test stops at the crop request.
        Intent cropRequest = shadowOf(screen).getNextStartedActivity();
        assertEquals(UCropActivity.class.getName(), cropRequest.getComponent().getClassName());
    }

    /** Plays the crop screen the app starts: "确定" writes the crop, its result goes back. */
    private void crop() {
        Intent cropRequest = shadowOf(screen).getNextStartedActivity();
        assertEquals(UCropActivity.class.getName(), cropRequest.getComponent().getClassName());
        // The crop activity is built from the very intent the screen started, so it crops what the
        // screen asked for.
        UCropActivity cropper = Robolectric.buildActivity(UCropActivity.class, cropRequest).setup().get();
        // clickText finds the confirm label anywhere in the crop window; the assertion fails if no
        // such view handles a click.
        assertTrue(clickText(cropper.getWindow().getDecorView(), "确定"));
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        // The crop's result intent is passed to the screen unchanged, as the system would deliver
        // it.
        shadowOf(screen).receiveResult(cropRequest, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
    }

    /**
     * Depth-first search in child order: the first TextView whose text equals text is clicked, and
     * performClick's result is returned. That result is true only when the view had a click
     * listener. A tree with no match gives false.
     */
    private static boolean clickText(android.view.View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view.performClick();
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (clickText(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A solid blue ARGB_8888 bitmap of the given size, compressed into the files the tests hand to
     * the screen.
     */
    private static Bitmap picture(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        return bitmap;
    }

    /**
     * The screen fixes its photo path when its class first loads, in whichever test's files folder
     * that was, while the file provider shares this test's folder: point the first at this one.
     */
    private static String sharePhotoFolder() throws Exception {
        // Reads the screen's private static photo path by reflection; it was set when the class
        // loaded, possibly under an earlier test's folder.
        Field field = UserInfoActivity.class.getDeclaredField("IMAGE_CAPTURE_PATH");
        field.setAccessible(true);
        String photo = (String) field.get(null);
        // Both paths are cut after their external-files segment: the fixed one from the screen,
        // the current one from this test's application.
        Path fixed = externalFiles(photo);
        Path current = externalFiles(RuntimeEnvironment.getApplication().getExternalFilesDir(null).getPath());
        if (!fixed.equals(current)) {
            if (Files.exists(fixed)) {
                // An old folder is removed deepest path first, because reverse order puts children
                // before parents and a non-empty folder can't be deleted. A link at its place then
                // points to this test's folder.
                try (Stream<Path> files = Files.walk(fixed)) {
                    files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
                }
            }
            Files.createDirectories(fixed.getParent());
            Files.createSymbolicLink(fixed, current);
        }
        // The photo's own folder is created so the FileOutputStream in the camera test can open
        // the file.
        Files.createDirectories(Paths.get(photo).getParent());
        return photo;
    }

    private static Path externalFiles(String path) {
        // Keeps the path up to and including "/external-files"; the path must contain it, else
        // indexOf gives -1 and only the first 14 characters are kept.
        return Paths.get(path.substring(0, path.indexOf("/external-files") + "/external-files".length()));
    }
}
