/*
 * Shows one message whose id arrives as the MESSAGE string extra: it looks the message up in the
 * messaging library, marks it read, and fills in the title, relative date, body, image slideshow
 * and an optional read-more button. The lookup runs twice, first among broadcast messages and then
 * among location-based ones. Both passes write into the same views, so when both succeed, the
 * second pass's content is what stays on screen. Each pass has its own catch, so a failure in one
 * does not stop the other.
 */
package de.dalnovan.siscommand.ui.messaging;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import de.dalnovan.siscommand.R;
import de.dalnovan.siscommand.adapter.SlideShowAdapter;
import de.dalnovan.sisframework.sfl.messaging.SISMessagingSFLLibrary;
import de.dalnovan.sisframework.sfl.messaging.data.SISMessage;
import de.dalnovan.sisframework.utils.SISTextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class MessageDetailActivity extends AppCompatActivity {
    private static final String TAG = MessageDetailActivity.class.getSimpleName();
    /**
     * Intent extra key under which callers such as the message list put the message id as a
     * String.
     */
    public static final String MESSAGE = "MESSAGE";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_detail_message);

        final ActionBar ab = getSupportActionBar();
        // requireNonNull throws before any view is filled if the activity has no support action
        // bar.
        Objects.requireNonNull(ab).setDisplayHomeAsUpEnabled(true);
        ab.setTitle(getString(R.string.messaging_inbox));

        TextView titleTextView = findViewById(R.id.tv_message_title);
        TextView dateTextView = findViewById(R.id.tv_message_date);
        TextView bodyTextView = findViewById(R.id.tv_message_body);
        final ViewPager imgViewPager = findViewById(R.id.vp_message_images);
        Button readMoreButton = findViewById(R.id.btn_message_read_more);

        try {
            String messageId = getIntent().getStringExtra(MESSAGE);
            // Any exception from here to the end of the block skips the remaining steps of this
            // pass and is only printed by the catch below.
            final SISMessage message = SISMessagingSFLLibrary.getInstance(this).getBroadcastMessage(messageId);
            SISMessagingSFLLibrary.getInstance(this).markMessageAsRead(message);

            titleTextView.setText(SISTextUtils.getText(message.getTitle()));
            // The date is shown relative to now, so a message created two hours ago reads like "2
            // hours ago" instead of a timestamp.
            dateTextView.setText(DateUtils.getRelativeTimeSpanString(
                    message.getCreatedOnAsDate().getTime())
            );
            bodyTextView.setText(SISTextUtils.getText(message.getText()));

            List images = new ArrayList<>();

            // Copying into a fresh list lets a null image list be handled the same way as an empty
            // one.
            if(message.getImages() != null)
                images.addAll(message.getImages());

            if (!images.isEmpty()) {
                Log.d(TAG, "Images: " + images.isEmpty() + ", " + images.toString());
                // The adapter gets two parallel string lists built from the same images, one with
                // the image values and one with their captions.
                SlideShowAdapter messageImagesSlideShowAdapter =
                        new SlideShowAdapter(this,
                                SlideShowAdapter.getImagesAsString(images),
                                SlideShowAdapter.getImagesCaptionAsString(images), true);
                imgViewPager.setAdapter(messageImagesSlideShowAdapter);
            } else {
                // With no images the pager is removed from the layout, so it takes no space.
                imgViewPager.setVisibility(View.GONE);
            }

            if (message.getUri() != null) {
                Log.d(TAG, "URI " + message.getUri());
                // The button is only ever made visible, so a message without a URI leaves it as
                // the layout defines it.
                readMoreButton.setVisibility(View.VISIBLE);
                readMoreButton.setOnClickListener(v -> {
                    String url = message.getUri().getUrl();
                    if (!url.startsWith("http://") && !url.startsWith("https://"))
                        url = "https://" + url;
                    Intent urlIntent = new Intent(Intent.ACTION_VIEW);
                    urlIntent.setData(Uri.parse(url));
                    startActivity(urlIntent);
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Same steps for location-based messages; whatever this pass sets replaces what the
        // broadcast pass wrote into the shared views and listener.
        try {
            String messageId = getIntent().getStringExtra(MESSAGE);
            final SISMessage message =
                    SISMessagingSFLLibrary.getInstance(this).getLocationBasedMessage(messageId);
            SISMessagingSFLLibrary.getInstance(this).markMessageAsRead(message);

            titleTextView.setText(SISTextUtils.getText(message.getTitle()));
            dateTextView.setText(DateUtils.getRelativeTimeSpanString(
                    message.getCreatedOnAsDate().getTime())
            );
            bodyTextView.setText(SISTextUtils.getText(message.getText()));

            List images = new ArrayList<>();

            if(message.getImages() != null)
                images.addAll(message.getImages());

            if (!images.isEmpty()) {
                Log.d(TAG, "Images: " + images.isEmpty() + ", " + images.toString());
                SlideShowAdapter messageImagesSlideShowAdapter =
                        new SlideShowAdapter(this,
                                SlideShowAdapter.getImagesAsString(images),
                                SlideShowAdapter.getImagesCaptionAsString(images), true);
                imgViewPager.setAdapter(messageImagesSlideShowAdapter);
            } else {
                imgViewPager.setVisibility(View.GONE);
            }

            if (message.getUri() != null) {
                Log.d(TAG, "URI " + message.getUri());
                readMoreButton.setVisibility(View.VISIBLE);
                readMoreButton.setOnClickListener(v -> {
                    String url = message.getUri().getUrl();
                    if (!url.startsWith("http://") && !url.startsWith("https://"))
                        url = "https://" + url;
                    Intent urlIntent = new Intent(Intent.ACTION_VIEW);
                    urlIntent.setData(Uri.parse(url));
                    startActivity(urlIntent);
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


}
