/*
 * Decides on each call whether to prompt for a rating and, when due, runs a chain of dialogs.
 * rateIfDue keeps a call count and the first call's time in private preferences and passes its
 * editor to showRatingDialog. The closing button of each second-level dialog sets the opt-out flag
 * through that editor, after which rateIfDue returns at once. Dialogs do not block, so rateIfDue
 * commits the counters before the user answers.
 */
package com.example.ChessOpeningMaster.chess;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AppRater {

    public static void rateIfDue(final Context context) {

        // All counters and the opt-out flag live in the "apprater" file.
        final SharedPreferences prefs =
                context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        if(prefs.getBoolean("dontshowagain", false)) { return ; }

        final SharedPreferences.Editor editor = prefs.edit();

        // Increment launch counter
        long launch_count = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launch_count);

        // Get date of first launch
        Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
        // Zero means nothing is stored yet. The first counted call saves the current time, and
        // later calls keep that value.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstLaunch);
        }

        // Wait for at least 3 launches and 2 days after the first launch

            if(launch_count >= 3) {
                // Two days is 2 × 86,400,000 = 172,800,000 ms, which is still within int range.
                // Example: the third call, made three days after the first, shows the dialog; the
                // third call on day one does not. The prompt repeats on each later call until the
                // flag is set.
                if (System.currentTimeMillis() >= date_firstLaunch +
                        (86400000 * 2)) {
                    showRatingDialog(context, editor);
                }
            }

        // This runs as soon as the dialog is shown, so the counters are saved whether or not the
        // user ever answers.
        editor.commit();
    }

    /**
     * YES opens a review dialog with RATE NOW and NO THANKS; NO opens a feedback dialog with a
     * mail link and OK. Only those inner buttons set the flag. Closing a dialog any other way, or
     * tapping YES or NO alone, leaves it unset.
     */
    private static void showRatingDialog(final Context context, final SharedPreferences.Editor editor) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Do you like Chess Opening Master?");
        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Please leave a review and let us know why! :)");
                builder.setPositiveButton("RATE NOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the store page through the market scheme; without an app that
                        // handles that scheme nothing opens.
                        try {
                            // The exception is ignored, so the flag is still set and the dialog
                            // still closes.
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                    .parse("market://details?id=com.ChessOpeningMasterFree")));
                        } catch (ActivityNotFoundException e) {
                        }
                        if (editor != null) {
                            editor.putBoolean("dontshowagain", true);
                            editor.commit();
                        }
                        dialog.dismiss();
                    }
                });
                builder.setNeutralButton("NO THANKS", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (editor != null) {
                            editor.putBoolean("dontshowagain", true);
                            editor.commit();
                        }
                        dialog.dismiss();
                    }
                });
                AlertDialog reviewDialog = builder.create();
                reviewDialog.show();
                // AlertDialog creates its buttons only when it is shown, so getButton is used
                // after show(); before that the buttons would be null.
                reviewDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(Color.parseColor("#8c8c8c"));
                reviewDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextSize(16);
                reviewDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(16);

            }
        });
        builder.setNeutralButton("NO", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(" :( Why not? ");

                TextView viewhyperlink = new TextView(context);
                viewhyperlink.setText(Html.fromHtml("<a href=\"mailto:feedback@mail.example\">Send Feedback</a>"));
                // LinkMovementMethod makes the mail link respond to taps.
                viewhyperlink.setMovementMethod(LinkMovementMethod.getInstance());
                viewhyperlink.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                viewhyperlink.setTextSize(18);
                viewhyperlink.setPadding(0, 0, 0, 0);
                viewhyperlink.setGravity(Gravity.CENTER);
                viewhyperlink.setTextColor(Color.BLACK);

                builder.setView(viewhyperlink);

                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (editor != null) {
                            editor.putBoolean("dontshowagain", true);
                            editor.commit();
                        }
                        dialog.dismiss();
                    }
                });

                AlertDialog feedbackDialog = builder.create();
                feedbackDialog.show();
                feedbackDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#8c8c8c"));
                feedbackDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(16);
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(Color.parseColor("#8c8c8c"));
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextSize(16);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(16);



    }
}
