/*
 * Runs ShareHelper against a Robolectric activity and checks what it asked Android to do: started
 * intents and their extras, the spinner dialog, toasts, files under the app's files, cache and
 * public DCIM folders, content-resolver inserts and scan broadcasts. Each test gets a fresh
 * activity and helper from setUp, and resetFileProviderRoots clears FileProvider's static cache
 * afterwards. The helpers below read the shadow activity's start queue, and every read consumes
 * one entry.
 */
package com.unity3d.player.helpers.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.unity3d.player.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ShareHelperTest {

    private Activity activity;
    private ShadowActivity shadowActivity;
    private ShareHelper helper;

    @Before
    public void setUp() {
        // setup() drives the activity to resumed before the helper gets it, so dialogs and started
        // intents are recorded by its shadow.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowActivity = shadowOf(activity);
        helper = new ShareHelper(activity);
    }

    /**
     * FileProvider keeps parsed path roots in a static map keyed by authority; each test gets a
     * new activity and files directory, so a root cached by an earlier test could point at the
     * wrong folder.
     */
    @After
    public void resetFileProviderRoots() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /**
     * Registers a package with the shadow package manager so installed-package lookups find it,
     * which switches the follow calls to app links.
     */
    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    /**
     * Pops the next started intent, so two calls in a row check two separate starts; with nothing
     * started it fails with a null pointer.
     */
    private String openedUrl() {
        Intent intent = shadowActivity.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    /**
     * Looks at the most recently created dialog, taken here to be the helper's spinner.
     */
    private boolean spinnerShowing() {
        return ShadowDialog.getLatestDialog().isShowing();
    }

    /**
     * Writes an 8 by 8 PNG filled with one opaque colour, giving the share and save paths a real
     * decodable image; PNG ignores the quality value.
     */
    private File writeImage() throws Exception {
        File image = new File(activity.getFilesDir(), "diploma.png");
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff2060c0);
        try (FileOutputStream out = new FileOutputStream(image)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return image;
    }

    /**
     * Checks one share intent in full: ACTION_SEND of image/jpg, the expected package (null when
     * unpinned), the app name as subject, the message, and a content URI from the fileProvider
     * authority that the resolver can open and read at least one byte from.
     */
    private Intent assertShare(String packageName, String message) throws Exception {
        Intent intent = shadowActivity.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("image/jpg", intent.getType());
        assertEquals(packageName, intent.getPackage());
        assertEquals(activity.getString(R.string.app_name), intent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(message, intent.getStringExtra(Intent.EXTRA_TEXT));
        Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals("com.historyquiz.triviagame.fileProvider", stream.getAuthority());
        assertTrue(activity.getContentResolver().openInputStream(stream).read() >= 0);
        return intent;
    }

    /**
     * With none of the apps installed, every follow call falls back to an http or https page; both
     * Facebook calls use the same URL.
     */
    @Test
    public void followOpensEachPageOnTheWeb() {
        helper.CallSubscribeViber();
        assertEquals("http://hyperurl.co/examplegamestudioviber", openedUrl());
        helper.CallFolowOnInstagram();
        assertEquals("https://www.instagram.com/examplegamestudio/", openedUrl());
        helper.CallFolowOnTelegram();
        assertEquals("https://t.me/examplegamestudio", openedUrl());
        helper.CallFollowVK();
        assertEquals("https://vk.com/id000000000", openedUrl());
        helper.CallFollowLine();
        assertEquals("http://line.me/ti/p/%40examplegamestudio", openedUrl());
        helper.CallFollowOnTwitter();
        assertEquals("https://twitter.com/examplegamestudio", openedUrl());
        helper.CallSubscribeYoutube();
        assertEquals("https://www.youtube.com/channel/UC0000000000000000000000", openedUrl());
        helper.CallFBLikeCompany();
        assertEquals("https://www.facebook.com/examplegamestudio/", openedUrl());
        helper.CallFBLikePage();
        assertEquals("https://www.facebook.com/examplegamestudio/", openedUrl());
    }

    @Test
    public void followTakesTheAppLinkWhenTheAppIsInstalled() {
        install("com.instagram.android");
        install("com.facebook.katana");
        install("org.telegram.multi");
        helper.CallFolowOnInstagram();
        assertEquals("instagram://user?username=examplegamestudio", openedUrl());
        helper.CallFolowOnTelegram();
        assertEquals("tg://resolve?domain=examplegamestudio", openedUrl());
        helper.CallFBLikeCompany();
        assertEquals("fb://page/000000000000000", openedUrl());
        helper.CallFBLikePage();
        assertEquals("fb://page/000000000000000", openedUrl());
    }

    @Test
    public void shareDefaultImageSendsItToTwitterUntilTheUserComesBack() throws Exception {
        helper.ShareDeafultImage(ShareHelper.OfferType.DEFAULT_IMAGE_TWITTER_SHARE, "I scored 10!");

        // The spinner is shown with the please_wait text before the share, and only the later
        // onResume hides it again.
        assertTrue(spinnerShowing());
        // Reads the dialog's private mMessageView field by reflection to see the text it shows.
        TextView spinnerText = ReflectionHelpers.getField(ShadowDialog.getLatestDialog(), "mMessageView");
        assertEquals(activity.getString(R.string.please_wait), spinnerText.getText().toString());
        assertShare("com.twitter.android", "I scored 10!");
        // The default image is written as Quiz.png under PixelQuiz in the files directory before
        // it is shared.
        assertTrue(new File(activity.getFilesDir(), "PixelQuiz/Quiz.png").length() > 0);

        helper.onResume();
        assertFalse(spinnerShowing());
    }

    /**
     * Facebook and Instagram offers pin their packages; the default offer leaves the package null
     * so any app can take the send.
     */
    @Test
    public void shareDefaultImagePinsOnlyTheNamedNetworks() throws Exception {
        helper.ShareDeafultImage(ShareHelper.OfferType.DEFAULT_IMAGE_FACEBOOK_SHARE, "a");
        assertShare("com.facebook.katana", "a");
        helper.ShareDeafultImage(ShareHelper.OfferType.DEFAULT_IMAGE_INSTAGRAM_SHARE, "b");
        assertShare("com.instagram.android", "b");
        helper.ShareDeafultImage(ShareHelper.OfferType.DEFAULT_IMAGE_DEFAULT_SHARE, "c");
        assertShare(null, "c");
    }

    @Test
    public void shareDefaultImageHidesTheSpinnerWhenNoAppTakesIt() {
        // checkActivities(true) makes startActivity throw when no activity resolves the intent, so
        // this takes the helper's failure path: nothing is queued and the spinner is hidden again.
        shadowOf(activity.getApplication()).checkActivities(true);
        helper.ShareDeafultImage(ShareHelper.OfferType.DEFAULT_IMAGE_FACEBOOK_SHARE, "a");
        assertNull(shadowActivity.getNextStartedActivity());
        assertFalse(spinnerShowing());
    }

    @Test
    public void shareImageWithPackageClearsTheCacheAndSendsAJpg() throws Exception {
        // A nested stale file shows the whole cache tree is cleared, not just top-level entries;
        // list() below needs the cache directory itself to remain.
        File cached = new File(activity.getCacheDir(), "old/left.tmp");
        cached.getParentFile().mkdirs();
        cached.createNewFile();

        helper.ShareImageWithPackage(writeImage().getPath(), "org.example.chat", "Look at my diploma");

        assertTrue(spinnerShowing());
        assertShare("org.example.chat", "Look at my diploma");
        assertEquals(0, activity.getCacheDir().list().length);
        String[] written = new File(activity.getFilesDir(), "PixelQuiz").list();
        assertEquals(1, written.length);
        // The copy is named from the current time: eight date digits, then hours, minutes and
        // seconds in two-digit groups, with a .jpg suffix.
        assertTrue(written[0].matches("\\d{8}_\\d\\d_\\d\\d_\\d\\d\\.jpg"));
    }

    @Test
    public void shareImageWithPackageBranches() throws Exception {
        helper.ShareImageWithPackage(writeImage().getPath(), "", "any app");
        assertShare(null, "any app");

        // A path to a missing file starts nothing and leaves no spinner showing.
        helper.ShareImageWithPackage(new File(activity.getFilesDir(), "missing.png").getPath(), "", "x");
        assertNull(shadowActivity.getNextStartedActivity());
        assertFalse(spinnerShowing());
    }

    @Test
    public void googleInviteReportsASentInvitation() {
        List<ShareHelper.OfferType> finished = new ArrayList<>();
        helper.setShareHelperInterface(finished::add);

        // The invite starts for result with request code 1000 and the App Invite action, carrying
        // the title and button text from resources.
        helper.CallGoogleInvite();
        ShadowActivity.IntentForResult started = shadowActivity.getNextStartedActivityForResult();
        assertEquals(1000, started.requestCode);
        assertEquals("com.google.android.gms.appinvite.ACTION_APP_INVITE", started.intent.getAction());
        assertEquals(activity.getString(R.string.invitation_title),
                started.intent.getStringExtra("com.google.android.gms.appinvite.TITLE"));
        assertEquals(activity.getString(R.string.invitation_cta),
                started.intent.getStringExtra("com.google.android.gms.appinvite.BUTTON_TEXT"));

        // An OK result for that code reports GOOGLE_INVITE to the listener once and shows no
        // toast.
        helper.onActivityResult(started.requestCode, Activity.RESULT_OK, null);
        assertEquals(List.of(ShareHelper.OfferType.GOOGLE_INVITE), finished);
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void googleInviteFailures() {
        List<ShareHelper.OfferType> finished = new ArrayList<>();
        helper.setShareHelperInterface(finished::add);
        String sendFailed = activity.getString(R.string.send_failed);

        // A different request code is ignored entirely; code 1000 with a cancelled result toasts
        // send_failed without notifying the listener.
        helper.onActivityResult(1001, Activity.RESULT_OK, null);
        assertNull(ShadowToast.getLatestToast());

        helper.onActivityResult(1000, Activity.RESULT_CANCELED, null);
        assertEquals(sendFailed, ShadowToast.getTextOfLatestToast());
        assertTrue(finished.isEmpty());

        // When no activity can take the invite intent, the toast is send_failed followed by extra
        // text; the check only requires it to be longer.
        shadowOf(activity.getApplication()).checkActivities(true);
        helper.CallGoogleInvite();
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast.startsWith(sendFailed) && toast.length() > sendFailed.length());
    }

    @Test
    public void saveImageToGalleryCopiesRegistersAndScansTheFile() throws Exception {
        File image = writeImage();
        helper.SaveImageToGallery(image.getPath());

        // Gallery copies are named year, month, day, hour, minute, second joined by underscores
        // with a .png suffix, and must match the source byte for byte.
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                "HISTORY_QUIZ").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("\\d{4}_\\d\\d_\\d\\d_\\d\\d_\\d\\d_\\d\\d\\.png"));
        assertArrayEquals(Files.readAllBytes(image.toPath()), Files.readAllBytes(saved[0].toPath()));

        // Exactly one MediaStore insert registers the copy by its absolute path in the _data
        // column, and the first broadcast asks the media scanner to scan the same file.
        List<ShadowContentResolver.InsertStatement> inserts =
                shadowOf(activity.getContentResolver()).getInsertStatements();
        assertEquals(1, inserts.size());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, inserts.get(0).getUri());
        assertEquals(saved[0].getAbsolutePath(), inserts.get(0).getContentValues().getAsString("_data"));

        Intent scan = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(saved[0]), scan.getData());
        assertEquals(activity.getString(R.string.diploma_saved), ShadowToast.getTextOfLatestToast());
        assertFalse(spinnerShowing());
    }

    /**
     * A missing source writes nothing, inserts nothing, shows no toast and leaves the spinner
     * hidden.
     */
    @Test
    public void saveImageToGalleryOfAMissingFileShowsNoToast() {
        helper.SaveImageToGallery(new File(activity.getFilesDir(), "missing.png").getPath());
        assertNull(ShadowToast.getLatestToast());
        assertTrue(shadowOf(activity.getContentResolver()).getInsertStatements().isEmpty());
        assertFalse(spinnerShowing());
    }
}
