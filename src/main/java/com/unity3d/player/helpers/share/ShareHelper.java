/*
 * Launches outbound social actions from a host activity: opening profile or page links, sending an
 * image with text through a share intent, starting an invite flow, and copying an image into the
 * public gallery. Link methods pick an app-scheme URI when a matching package is installed,
 * otherwise a web URL, then fire ACTION_VIEW and swallow any failure. Share methods write a bitmap
 * into an app-private folder, expose it as a FileProvider content URI and fire ACTION_SEND,
 * optionally pinned to one package. One lazily built progress dialog covers sharing and saving,
 * and after a successful share it stays up until the host calls onResume.
 */
package com.unity3d.player.helpers.share;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.android.gms.appinvite.AppInviteInvitation;
import com.unity3d.player.R;
import com.unity3d.player.helpers.utils.UtilsHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ShareHelper {

    /**
     * ShareDeafultImage branches on the three per-app image share values, and onActivityResult
     * reports GOOGLE_INVITE to the listener.
     */
    public enum OfferType {
        GOOGLE_INVITE, DEFAULT_IMAGE_FACEBOOK_SHARE, DEFAULT_IMAGE_TWITTER_SHARE, DEFAULT_IMAGE_INSTAGRAM_SHARE, DEFAULT_IMAGE_DEFAULT_SHARE, VISIT_COMPANY_PAGE, VISIT_GAME_PAGE, SUBSCRIBE_YOUTUBE, FOLLOW_TWITTER, FOLLOW_VIBER, FOLLOW_VK, FOLLOW_LINE, FOLLOW_INSTAGRAM
    }

    /**
     * In the shown code this callback fires only after the invite flow returns RESULT_OK.
     */
    public interface ShareHelperInterface {
        void ShareFinished(OfferType offerType);
    }

    /**
     * Stays null until setShareHelperInterface is called, and onActivityResult checks for null
     * before using it.
     */
    ShareHelperInterface shareHelperInterface = null;
    /**
     * Passed to startActivityForResult in CallGoogleInvite and matched again in onActivityResult,
     * where any other request code is ignored.
     */
    private final int REQUEST_GOOGLE_INVITE    = 1000;
    private final String GOOGLE_INVITE_CUSTOM_IMAGE_LINK = "https://images.example/feature-ENG.png";

    private final String FACEBOOK_appurlCompany   = "fb://page/000000000000000";
    private final String FACEBOOK_weburlCompany   = "https://www.facebook.com/examplegamestudio/";

    private final String FACEBOOK_appurlPage       = "fb://page/000000000000000";
    private final String FACEBOOK_weburlPage       = "https://www.facebook.com/examplegamestudio/";
    private final String YOUTUBE_url               = "https://www.youtube.com/channel/UC0000000000000000000000";
    private final String TWITTER_url               = "https://twitter.com/examplegamestudio";
    private final String VK_url               = "https://vk.com/id000000000";
    private final String LINE_url               = "http://line.me/ti/p/%40examplegamestudio";
    private final String Instagram_weburlPage      = "https://www.instagram.com/examplegamestudio/";
    private final String Instagram_appurlCompany    = "instagram://user?username=examplegamestudio";
    private final String Viber_url              = "http://hyperurl.co/examplegamestudioviber";
    private final String Telegram_weburl           = "https://t.me/examplegamestudio";
    private final String Telegram_url             = "tg://resolve?domain=examplegamestudio";



    /**
     * Context for every intent, resource lookup, toast and dialog in this class, set once in the
     * constructor.
     */
    private Activity activityInstance = null;
    /**
     * Created on first use by ShowProgressDialog and reused afterwards, so the helper never holds
     * more than one dialog.
     */
    ProgressDialog progresDialog;



    public ShareHelper(Activity activity)
    {
        activityInstance = activity;

    }

    public void setShareHelperInterface(ShareHelperInterface shareHelperInterface_) {
        shareHelperInterface = shareHelperInterface_;
    }


    /**
     * If no installed app handles the URL, startActivity throws and the exception is dropped
     * without any feedback to the user.
     */
    public void CallSubscribeViber() {
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse(Viber_url));
            activityInstance.startActivity(browserIntent);
        } catch (Exception e) {
        }
    }

    public void CallFolowOnInstagram() {
        try {
            String url = Instagram_weburlPage;
            // The package check decides between the app deep link and the browser page, so the web
            // URL is used whenever the check returns false.
            boolean installed = UtilsHelper.isPackageInstalled("com.instagram.android", activityInstance.getApplicationContext());
            if (installed) {
                url = Instagram_appurlCompany;
            }

            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse(url));
            activityInstance.startActivity(browserIntent);
        } catch (Exception e) {
        }
    }

    public void CallFolowOnTelegram() {
        try
        {
            // Use the app link if any known Telegram client is installed, otherwise the web link
            String url = Telegram_weburl;
            boolean installed = UtilsHelper.isPackageInstalled("org.telegram.messenger", activityInstance.getApplicationContext());
            if(installed)
            {
                url = Telegram_url;
            }
            else
            {
                installed = UtilsHelper.isPackageInstalled("org.thunderdog.challegram", activityInstance.getApplicationContext());
                if(installed)
                {
                    url = Telegram_url;
                }
                else
                {
                    installed = UtilsHelper.isPackageInstalled("org.telegram.multi", activityInstance.getApplicationContext());
                    if(installed)
                    {
                        url = Telegram_url;
                    }
                    else
                    {
                        installed = UtilsHelper.isPackageInstalled("ru.telegramrus.call", activityInstance.getApplicationContext());
                        if(installed)
                        {
                            url = Telegram_url;
                        }
                    }
                }

            }


            Intent browserIntent = new Intent(Intent.ACTION_VIEW);

            browserIntent.setData(Uri.parse(url));
            activityInstance.startActivity(browserIntent);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Same pattern as the other plain link methods: no package check, and a missing handler is
     * swallowed silently.
     */
    public void CallFollowVK() {
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse(VK_url));
            activityInstance.startActivity(browserIntent);
        } catch (Exception e) {
        }
    }

    public void CallFollowLine() {
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse(LINE_url));
            activityInstance.startActivity(browserIntent);
        } catch (Exception e) {
        }
    }

    public void CallFollowOnTwitter() {
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse(TWITTER_url));
            activityInstance.startActivity(browserIntent);
        } catch (Exception e) {
        }
    }

    public void CallSubscribeYoutube() {
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse(YOUTUBE_url));
            activityInstance.startActivity(browserIntent);
        } catch (Exception e) {
        }
    }

    public void CallFBLikeCompany()
    {



        try
        {
            String url = FACEBOOK_weburlCompany;

            // Both Facebook methods share this check and differ only in which pair of URL
            // constants they read.
            boolean installed = UtilsHelper.isPackageInstalled("com.facebook.katana", activityInstance.getApplicationContext());
            if(installed)
            {
                url = FACEBOOK_appurlCompany;
            }

            Intent browserIntent = new Intent(Intent.ACTION_VIEW);

            browserIntent.setData(Uri.parse(url));
            activityInstance.startActivity(browserIntent);
        }
        catch (Exception e)
        {
            DismissProgresDialog();
        }
    }

    public void CallFBLikePage()
    {
        try
        {
            String url = FACEBOOK_weburlPage;

            boolean installed = UtilsHelper.isPackageInstalled("com.facebook.katana", activityInstance.getApplicationContext());
            if(installed)
            {
                url = FACEBOOK_appurlPage;

            }

            Intent browserIntent = new Intent(Intent.ACTION_VIEW);

            browserIntent.setData(Uri.parse(url));
            activityInstance.startActivity(browserIntent);

        }
        catch (Exception e)
        {

        }


    }
    /**
     * After a successful launch the progress dialog stays visible until onResume, while any
     * exception on the way hides it in the catch below.
     */
    public void ShareDeafultImage(OfferType offer_type, String message)
    {
        Log.i("test_za_share","offer type:"+offer_type.toString() +"text "+message);
        ShowProgressDialog();
        try
        {
            Bitmap myBitmap = BitmapFactory.decodeResource(activityInstance.getResources(), R.drawable.default_share_image);
            File filesDir = activityInstance.getApplicationContext().getFilesDir();
            File createFolder = new File(filesDir.getAbsolutePath() + "/PixelQuiz");
            // mkdirs creates the folder on the first call and does nothing once it exists.
            createFolder.mkdirs();

            // The name is fixed, so each call overwrites the image written by the previous call.
            File outputFile = new File(createFolder, "Quiz.png");
            FileOutputStream out = new FileOutputStream(outputFile);

            myBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/jpg");
            intent.putExtra(Intent.EXTRA_SUBJECT, activityInstance.getResources().getString(R.string.app_name));
            intent.putExtra(Intent.EXTRA_TEXT, message);
            // The receiving app cannot read this app's private files directly, so the path is
            // converted into a grantable content URI.
            intent.putExtra(Intent.EXTRA_STREAM, getUriForShare(outputFile.getAbsolutePath()));

            // Only the three per-app offer types pin a package, and every other type leaves the
            // intent open to any share target. If the pinned app is missing, startActivity throws
            // ActivityNotFoundException, which lands in the catch.
            if(offer_type == OfferType.DEFAULT_IMAGE_FACEBOOK_SHARE) {
                intent.setPackage("com.facebook.katana");
            }
            else if(offer_type == OfferType.DEFAULT_IMAGE_TWITTER_SHARE) {
                intent.setPackage("com.twitter.android");
            }
            else if(offer_type == OfferType.DEFAULT_IMAGE_INSTAGRAM_SHARE) {
                intent.setPackage("com.instagram.android");
            }
            activityInstance.startActivity(intent);
        }
        catch (Exception e)
        {
            DismissProgresDialog();
        }

    }

    public void CallGoogleInvite()
    {
        try {
            // Failures while building or launching the invite are shown as a toast that carries
            // the exception message.
            Intent intent = new AppInviteInvitation.IntentBuilder(activityInstance.getString(R.string.invitation_title))
                    .setMessage(activityInstance.getString(R.string.app_name) + Html.fromHtml("\u2665"))
                    .setCustomImage(Uri.parse(GOOGLE_INVITE_CUSTOM_IMAGE_LINK))
                    .setCallToActionText(activityInstance.getString(R.string.invitation_cta))
                    .build();
            // The result arrives in the host activity, which has to forward it to this class's
            // onActivityResult for the listener to run.
            activityInstance.startActivityForResult(intent, REQUEST_GOOGLE_INVITE);
        }
        catch (Exception exception)
        {
            ToastMessage(activityInstance.getString(R.string.send_failed) + exception.getMessage());
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the invite request is handled: RESULT_OK notifies the listener if one is set, and
        // cancel or any other result shows the failure toast.
        if (requestCode == REQUEST_GOOGLE_INVITE) {

                if (resultCode == Activity.RESULT_OK) {
                    if(shareHelperInterface!=null)
                    {
                        shareHelperInterface.ShareFinished(OfferType.GOOGLE_INVITE);
                    }
                } else {
                    ToastMessage(activityInstance.getString(R.string.send_failed));
                }
            }
    }
    public void ShareImageWithPackage(String imagePath,String packageName, String message) {
        ShowProgressDialog();

        try
        {
            // decodeFile returns null for a missing or undecodable file, so the later compress
            // call throws and control reaches the catch that hides the dialog.
            Bitmap myBitmap = BitmapFactory.decodeFile(imagePath, null);

            try {
                // Cache clearing is best effort, and its failure must not stop the share.
                UtilsHelper.ClearCache(activityInstance);
            } catch (Exception exception) {
            }

            // File names have one-second resolution, so two shares within the same second write to
            // the same file.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HH_mm_ss");
            String timestamp = dateFormat.format(new Date());

            File filesDir = activityInstance.getApplicationContext().getFilesDir();
            File createFolder = new File(filesDir.getAbsolutePath() + "/PixelQuiz");
            createFolder.mkdirs();

            File outputFile = new File(createFolder, "/" + timestamp + ".jpg");

            // try-with-resources closes the stream even when compress throws.
            try (FileOutputStream out = new FileOutputStream(outputFile)) {
                myBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/jpg");

            intent.putExtra(Intent.EXTRA_SUBJECT, activityInstance.getResources().getString(R.string.app_name));
            intent.putExtra(Intent.EXTRA_TEXT, message);
            intent.putExtra(Intent.EXTRA_STREAM, getUriForShare(outputFile.getAbsolutePath()));

            // An empty package name leaves the intent unrestricted, while any other value limits
            // it to that one app.
            if (!packageName.equals("")) {
                intent.setPackage(packageName);
            }
            activityInstance.startActivity(intent);
        }
        catch (Exception e)
        {
            DismissProgresDialog();
        }

    }

    /**
     * Copies the file byte for byte into a folder under the public DCIM directory, registers it
     * with MediaStore and asks the media scanner to index it. The work is synchronous, so the
     * dialog is dismissed at the end whether it succeeded or failed.
     */
    public void SaveImageToGallery(String imagePath)
    {
        ShowProgressDialog();

        File finalFile = new File(imagePath);

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        String timestamp = dateFormat.format(new Date());

        String fileName = timestamp + ".png";
        File galleryDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);

        File myDir = new File(galleryDir, "HISTORY_QUIZ");
        // If the folder cannot be created, the copy below throws and control reaches the logging
        // catch.
        if (!myDir.exists()) {
            myDir.mkdirs();
        }

        File dest = new File(myDir.getAbsolutePath() + File.separator + fileName);

        try {
            copy(finalFile, dest);

            String path = dest.getAbsolutePath();

            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, "HISTORY_QUIZ");
            values.put(MediaStore.Images.Media.DESCRIPTION, "HISTORY_QUIZ");
            // The value is in milliseconds since the epoch, the unit this column expects.
            values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
            values.put(MediaStore.Images.ImageColumns.BUCKET_ID, "HISTORY_QUIZ");
            values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, "HISTORY_QUIZ");
            // The raw "_data" column holds the absolute path that the new media row points to.
            values.put("_data", path);

            ContentResolver cr = activityInstance.getContentResolver();
            cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

            // The scanner broadcast lets gallery apps pick up the new file.
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(Uri.fromFile(dest));
            activityInstance.sendBroadcast(intent);

            ToastMessage(activityInstance.getString(R.string.diploma_saved));


        } catch (Exception ex) {

            // Failures are only logged under the tag "Unity", and no toast tells the user.
            String problem = "Problem saving diploma " + ex.toString();
            Log.i("Unity", problem);
        }
        DismissProgresDialog();

    }



    /**
     * A share that launched successfully hides its progress dialog only here, so the host has to
     * forward its own onResume.
     */
    public void onResume() {
        DismissProgresDialog();
    }

    /**
     * Does nothing when no dialog has been created yet.
     */
    private void DismissProgresDialog() {
        if (progresDialog != null) {
            progresDialog.dismiss();
        }
    }

    /**
     * The dialog is an indeterminate spinner that neither the back key nor an outside touch can
     * close, so only code can dismiss it.
     */
    private  void ShowProgressDialog() {

        if (progresDialog == null) {
            progresDialog = new ProgressDialog(activityInstance);
            progresDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progresDialog.setMessage(activityInstance.getString(R.string.please_wait));
            progresDialog.setIndeterminate(true);
            progresDialog.setCanceledOnTouchOutside(false);
            progresDialog.setCancelable(false);
        }
        progresDialog.show();
    }

    private void ToastMessage(String message)
    {
        Toast.makeText(activityInstance, message, Toast.LENGTH_SHORT).show();


    }


    /**
     * Copies the whole file in one channel transfer, from position 0 for inChannel.size() bytes.
     * FileOutputStream creates dst or truncates it, and try-with-resources closes both streams.
     */
    public void copy(File src, File dst) throws IOException {
        try (FileInputStream inStream = new FileInputStream(src);
             FileOutputStream outStream = new FileOutputStream(dst)) {
            FileChannel inChannel = inStream.getChannel();
            FileChannel outChannel = outStream.getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
        }
    }






    private Uri getUriForShare(final String path) {

        File file = new File(path);
        return FileProvider.getUriForFile(activityInstance, "com.historyquiz.triviagame.fileProvider", file);
    }




}
