/*
 * Drives one ShareHelper on a Robolectric activity through a fixed sequence: follow, default-image
 * share, any-app share, invitation, gallery save and resume. After each step it prints the intent
 * the shadow activity captured and the newest toast. The shadow's start queue is consumed in
 * order, so each report must come right after its own call.
 */
package com.unity3d.player.helpers.share;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

/**
 * Does the Unity player's part, which is not rebuilt here: creates the helper with its activity,
 * runs each job once and forwards results as the host activity does, then prints what Android was
 * asked to do. Started by the README's command with -Dimage=... -Dmessage=...; it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareHelperExample {

    @Test
    public void run() {
        String image = System.getProperty("image");
        String message = System.getProperty("message");
        // setup() runs the activity up to resumed, so its shadow records started intents and shown
        // dialogs.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowActivity shadowActivity = shadowOf(activity);
        ShareHelper helper = new ShareHelper(activity);
        helper.setShareHelperInterface(offerType -> System.out.println("  listener: ShareFinished(" + offerType + ")"));

        helper.CallFolowOnInstagram();
        report("Follow on Instagram", shadowActivity.getNextStartedActivity());

        helper.ShareDeafultImage(ShareHelper.OfferType.DEFAULT_IMAGE_TWITTER_SHARE, message);
        report("Share the default image to Twitter", shadowActivity.getNextStartedActivity());

        // An empty package string leaves the send unpinned, so the printed package is null.
        helper.ShareImageWithPackage(image, "", message);
        report("Share " + image + " to any app", shadowActivity.getNextStartedActivity());

        helper.CallGoogleInvite();
        ShadowActivity.IntentForResult invite = shadowActivity.getNextStartedActivityForResult();
        // invite is null when nothing was started for result; the report then prints only the step
        // and the toast.
        report("Google invitation, request " + (invite == null ? "-" : invite.requestCode), invite == null ? null : invite.intent);
        if (invite != null) {
            // Replays the result the host activity would forward, OK with no data, which makes the
            // helper call the listener.
            helper.onActivityResult(invite.requestCode, Activity.RESULT_OK, null);
        }

        helper.SaveImageToGallery(image);
        // Saving starts no activity, so null skips the intent line.
        report("Save " + image + " to the gallery", null);
        // The folder the tests find saved copies in, under the public DCIM directory.
        File gallery = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "HISTORY_QUIZ");
        System.out.println("  written: " + Arrays.toString(gallery.listFiles()));

        helper.onResume();
        System.out.println("onResume\n  spinner showing: " + ShadowDialog.getLatestDialog().isShowing());
    }

    private void report(String step, Intent intent) {
        System.out.println(step);
        if (intent != null) {
            System.out.println("  started: " + intent.getAction() + " package=" + intent.getPackage()
                    + " data=" + intent.getData() + " text=" + intent.getStringExtra(Intent.EXTRA_TEXT)
                    + " stream=" + intent.getParcelableExtra(Intent.EXTRA_STREAM));
        }
        // getTextOfLatestToast keeps the last toast shown, so a step that shows none reprints the
        // previous text.
        System.out.println("  latest toast: " + ShadowToast.getTextOfLatestToast());
    }
}
