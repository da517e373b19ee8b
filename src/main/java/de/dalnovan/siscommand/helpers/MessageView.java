/*
 * Shows one message as a card list item: title, creation date, optional channel name, shortened
 * body and unread badge. Its constructors inflate the layout into the card itself, find the child
 * views and attach a click handler. assignSISMessage then fills those views from a message. As a
 * Checkable, its checked state adds state_checked to the drawable state, so drawables can style
 * checked cards.
 */
package de.dalnovan.siscommand.helpers;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import de.dalnovan.siscommand.Constants;
import de.dalnovan.siscommand.R;
import de.dalnovan.sisframework.sfl.messaging.data.SISChannel;
import de.dalnovan.sisframework.sfl.messaging.data.SISMessage;
import de.dalnovan.sisframework.utils.SISTextUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class MessageView extends CardView implements Checkable {
    /**
     * Merged into the drawable state only while the view is checked.
     */
    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};

    private TextView mTitleView;
    private TextView mCreationDateView;
    private TextView mChannelView;


    public CardView cardview;
    private View mUnreadBadge;

    private SISMessage mMessage;
    private TextView mMsgBody;
    private CheckBox mDeleteCheckBox;
    private View mDeleteView;

    private boolean mIsChecked = false;
    private OnMessageRequestListener mOnMessageRequestListener;
    private Context context;
    /**
     * Captured once in initView, so every later binding compares against the moment the view was
     * built, not the current time.
     */
    Date today;
    public MessageView(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    public MessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    public MessageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initView();
    }

    private void initView() {
        today = Calendar.getInstance().getTime();
        // Attaching to this card makes the layout's children its own children, which findViews
        // then looks up by id.
        LayoutInflater
                .from(getContext())
                .inflate(R.layout.listitem_messages, this, true);

        findViews();
        confViews();
    }

    private void findViews() {
        cardview= (CardView)findViewById(R.id.msgCard);
        mTitleView = (TextView) findViewById(R.id.messageTitle);
        mCreationDateView = (TextView) findViewById(R.id.messageCreation);
        mMsgBody = (TextView) findViewById(R.id.messagePreview);
        mUnreadBadge = findViewById(R.id.unread_badge);
        mChannelView = (TextView) findViewById(R.id.messageChannel);

    }

    private void confViews() {
        // Any click on the card itself reaches mOnClickListener.
        setOnClickListener(mOnClickListener);

    }

    /**
     * Needs a non-null message with a non-null creation date. schannel is read only when
     * dashboardcall is true.
     */
    public void assignSISMessage(SISMessage message, Boolean checked, SISChannel schannel, boolean dashboardcall) {
        mMessage = message;
        String text = SISTextUtils.getText(mMessage.getText()).trim();

        mTitleView.setText(SISTextUtils.getText(mMessage.getTitle()));
        String latestString;
        Date datetemp=mMessage.getCreatedOnAsDate();
        // A date before the captured moment from an earlier calendar year uses
        // DATE_FORMAT_LAST_YEAR, and one from the same year uses DATE_FORMAT. Only a date at or
        // after that moment uses DATE_FORMAT_TODAY, so a message from earlier the same day still
        // gets DATE_FORMAT.
        if (datetemp.before(today)) {
            final Calendar cal = new GregorianCalendar();
            cal.setTime(today);
            int yearToday = cal.get(Calendar.YEAR);
            GregorianCalendar cal2 = new GregorianCalendar();
            cal2.setTime(datetemp);
            int yearMsg= cal2.get(Calendar.YEAR);
            if (yearToday>yearMsg) {
                latestString=Constants.DATE_FORMAT_LAST_YEAR.format(mMessage.getCreatedOnAsDate());
            } else {
                latestString=Constants.DATE_FORMAT.format(mMessage.getCreatedOnAsDate());
            }
        } else {
            latestString=Constants.DATE_FORMAT_TODAY.format(mMessage.getCreatedOnAsDate());
        }
        mCreationDateView.setText(latestString);

        //infos zum channel nur anzeigen wenn auch relevant ist
        if (dashboardcall){
            SISChannel channel = schannel;
            String chanDisplay= SISTextUtils.getText(channel.getName());
            mChannelView.setText(chanDisplay);
        } else {mChannelView.setVisibility(INVISIBLE);}

        // Caps the preview at 180 characters: a 200-character text becomes its first 177
        // characters plus "...", exactly 180.
        if (text.length() > 180) {
            text= text.substring(0, 177) + "...";
        }
        mMsgBody.setText(text);
        // Read messages get a normal title in the body text color and no badge. Unread ones get a
        // bold title and the badge, but the text color is left as it was.
        if (mMessage.isRead()) {
            mTitleView.setTypeface(null, Typeface.NORMAL);
            mTitleView.setTextColor(getResources().getColor(R.color.TextBodyCOlor));
            mUnreadBadge.setVisibility(INVISIBLE);
            } else {
            mTitleView.setTypeface(null, Typeface.BOLD);
            mUnreadBadge.setVisibility(VISIBLE);
        }
    }

    public SISMessage getSISMessage() {
        return mMessage;
    }




    public void setOnMessageRequestListener(OnMessageRequestListener l) {
        mOnMessageRequestListener = l;
    }



    /**
     * Forwards a checked change as a mark or unmark deletion request for the current message. It
     * skips the change when no listener is set.
     */
    private CompoundButton.OnCheckedChangeListener mOnCheckChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            if (mOnMessageRequestListener == null) {
                return;
            }

            if (checked) {
                mOnMessageRequestListener.onMessageMarkToDeletetionRequested(mMessage);
            } else {
                mOnMessageRequestListener.onMessageUnmarkDeletetionRequested(mMessage);
            }
        }
    };



    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mOnMessageRequestListener == null) {
                return;
            }

            // No id has its own case, so every click falls through to the default toast.
            switch (view.getId()) {



                default:
                    Toast.makeText(context, "MEssageshow",Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    @Override
    public boolean isChecked() {
        return mIsChecked;
    }

    @Override
    public void setChecked(boolean checked) {
        // Refreshes the drawable state only on a real change, which avoids redundant redraws.
        if (mIsChecked != checked) {
            mIsChecked = checked;
            refreshDrawableState();
        }
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Asks for one extra slot, so merging the single checked state fits in the returned array.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    @Override
    public void toggle() {
        setChecked(!isChecked());
    }

    /**
     * Callbacks through which the card asks its host to delete, open, or mark and unmark a message
     * for deletion.
     */
    public interface OnMessageRequestListener {
        public void onMessageDeleteRequested(SISMessage message);
        public void onMessageDetailsRequested(SISMessage message);
        public void onMessageMarkToDeletetionRequested(SISMessage message);
        public void onMessageUnmarkDeletetionRequested(SISMessage message);
    }
}
