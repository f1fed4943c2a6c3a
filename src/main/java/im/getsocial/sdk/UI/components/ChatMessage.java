/*
 * Builds one row of a chat list. The row holds an avatar, a frame with either a text bubble or an
 * image, and a date line below them. Callers fill a row, which may be reused for another message,
 * through isMine (side and bubble style), setMessage, setDate and setAvatar. The date line gets
 * its position rules only from isMine, so isMine must run before the row is shown. Images load
 * through OperationHandler with a GetImage request; each view's tag holds the newest observer so
 * that late results for an earlier message are dropped, and loaded chat images go into the shared
 * ChatImageCache.
 */
package im.getsocial.sdk.UI.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import im.getsocial.sdk.GetSocial;
import im.getsocial.sdk.UI.drawable.NinePatchDrawable;
import im.getsocial.sdk.Utilities;
import im.getsocial.sdk.observers.OperationObserver;
import im.getsocial.sdk.operation.OperationBase;
import im.getsocial.sdk.operation.OperationHandler;
import im.getsocial.sdk.operations.GetImage;
import im.getsocial.sdk.quickblox.MessageWithDate;
import im.getsocial.sdk.strings.Localisation;
import im.getsocial.sdk.util.ChatImageCache;
import im.getsocial.sdk.util.CompatibilityManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ChatMessage extends RelativeLayout {
  /**
   * IDs are anchors for RelativeLayout rules. ID_MESSAGE is also set on messageTextView, but rules
   * in this layout resolve only among its direct children, so they refer to frameLayout.
   */
  private static final int ID_AVATAR = 1;
  private static final int ID_MESSAGE = 2;
  private static final int ID_DATE = 3;

  /**
   * Static, so it is read from the GetSocial configuration once, when the class is first
   * initialised, and shared by every row; the GetSocial instance must already be configured by
   * then.
   */
  private static final Bitmap imagePlaceholder = GetSocial.getInstance().getConfiguration().getBitmap("imagePlaceholder");
  private Utilities.Scaler scaler;

  private AvatarView avatar;
  private FrameLayout frameLayout;
  private TextView messageTextView;
  private ImageView messageImage;
  private TextView dateView;
  /**
   * The message type from the last setMessage; 4 means an image message.
   */
  private int type;
  /**
   * The image body of the current message, or null after a text message.
   */
  private String url;
  /**
   * False until the first isMine call, so that call always applies a side even though isMine
   * starts out false.
   */
  private boolean isMineWasCalled;
  private boolean isMine;

  public ChatMessage(Context context) {
    super(context);
    scaler = new Utilities.Scaler(getContext());
    // AbsListView layout params, because the row is added directly to a list view.
    setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));

    // AVATAR
    //**********************************************************************************************
    LayoutParams layoutParams = new LayoutParams(scaler.scale(36), scaler.scale(36));
    layoutParams.setMargins(scaler.scale(10), 0, 0, 0);
    // Keeps the avatar's bottom level with the message frame.
    layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, ID_MESSAGE);

    avatar = new AvatarView(context);
    avatar.setId(ID_AVATAR);
    avatar.setLayoutParams(layoutParams);
    avatar.setRoundSquare(true);

    addView(avatar);

    // MESSAGE
    //**********************************************************************************************
    frameLayout = new FrameLayout(getContext());
    frameLayout.setId(ID_MESSAGE);
    frameLayout.setLayoutParams(layoutParams);
    addView(frameLayout);

    layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    layoutParams.setMargins(scaler.scale(10), scaler.scale(10), scaler.scale(10), scaler.scale(5));
    layoutParams.addRule(RelativeLayout.RIGHT_OF, ID_AVATAR);

    messageTextView = new TextView(context);
    Utilities.setTextStyle(messageTextView, GetSocial.getInstance().getConfiguration().getTextStyle("content"));
    messageTextView.setId(ID_MESSAGE);
    messageTextView.setLayoutParams(layoutParams);
    frameLayout.addView(messageTextView);

    // Image messages get a fixed box of 182 by 140 scaled units, filled by center-crop.
    layoutParams = new LayoutParams(scaler.scale(182), scaler.scale(140));
    layoutParams.setMargins(scaler.scale(10), 0, scaler.scale(10), 0);

    messageImage = new ImageView(getContext());
    messageImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
    // The placeholder is shown until setImage supplies a real bitmap.
    messageImage.setImageBitmap(imagePlaceholder);
    messageImage.setLayoutParams(layoutParams);
    frameLayout.addView(messageImage);

    // DATE
    //**********************************************************************************************
    dateView = new TextView(context);
    Utilities.setTextStyle(dateView, GetSocial.getInstance().getConfiguration().getTextStyle("timestamp"));
    dateView.setId(ID_DATE);
    dateView.setPadding(scaler.scale(1), scaler.scale(1), scaler.scale(1), scaler.scale(1));
    // Added without position rules; isMine sets them for either side.
    addView(dateView);
  }

  // ISMINE
  //**************************************************************************************************
  public void isMine(boolean isMine) {

    //TO MINE
    //*********************************************************************************
    if (((!isMineWasCalled && isMine) || (!this.isMine && isMine))) {
      // The side is rebuilt only on the first call or when it changes. For example, isMine(true)
      // on a row already set to true matches neither branch and only calls requestLayout.
      setGravity(Gravity.RIGHT);

      // The nine-patch paddings are scaled and applied as text padding, so the text sits inside
      // the bubble's content area.
      NinePatchDrawable npd = NinePatchDrawable.createFromAsset(getResources(), "myChatNormal");

      CompatibilityManager.viewSetBackground(messageTextView, npd);
      messageTextView.setPadding(scaler.scale(npd.paddings.left), scaler.scale(npd.paddings.top),
          scaler.scale(npd.paddings.right), scaler.scale(npd.paddings.bottom));

      Utilities.setTextStyle(messageTextView, GetSocial.getInstance().getConfiguration().getTextStyle("myChatNormal"));

      avatar.setVisibility(GONE);
      // Own messages show no avatar, and the old bitmap is dropped.
      avatar.setBitmap(null);

      //frameLayout
      //************************************************
      LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      layoutParams.setMargins(scaler.scale(8), scaler.scale(4), scaler.scale(8), 0);
      layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

      frameLayout.setLayoutParams(layoutParams);

      //dateView
      //************************************************
      layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      layoutParams.setMargins(scaler.scale(12), scaler.scale(2), scaler.scale(12), scaler.scale(4));
      layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      // The date sits under the frame, with its right edge matching the bubble's.
      layoutParams.addRule(RelativeLayout.BELOW, ID_MESSAGE);
      layoutParams.addRule(RelativeLayout.ALIGN_RIGHT, ID_MESSAGE);

      dateView.setLayoutParams(layoutParams);
    }

    //TO OTHER
    //*********************************************************************************
    else if ((!isMineWasCalled && !isMine) || (this.isMine && !isMine)) {
      setGravity(Gravity.LEFT);

      NinePatchDrawable npd = NinePatchDrawable.createFromAsset(getResources(), "theirChatNormal");
      CompatibilityManager.viewSetBackground(messageTextView, npd);
      messageTextView.setPadding(scaler.scale(npd.paddings.left), scaler.scale(npd.paddings.top),
          scaler.scale(npd.paddings.right), scaler.scale(npd.paddings.bottom));

      Utilities.setTextStyle(messageTextView, GetSocial.getInstance().getConfiguration().getTextStyle("theirChatNormal"));

      // Only visibility is restored here; the picture itself comes from setAvatar.
      avatar.setVisibility(VISIBLE);

      //frameLayout
      //************************************************
      LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      layoutParams.setMargins(scaler.scale(8), scaler.scale(4), scaler.scale(8), 0);
      layoutParams.addRule(RelativeLayout.RIGHT_OF, ID_AVATAR);

      frameLayout.setLayoutParams(layoutParams);

      //dateView
      //************************************************
      layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      layoutParams.setMargins(scaler.scale(12), scaler.scale(2), scaler.scale(12), scaler.scale(4));
      layoutParams.addRule(RelativeLayout.RIGHT_OF, ID_AVATAR);
      layoutParams.addRule(RelativeLayout.BELOW, ID_MESSAGE);
      layoutParams.addRule(RelativeLayout.ALIGN_LEFT, ID_MESSAGE);

      dateView.setLayoutParams(layoutParams);
    }

    // Recorded after the branches, because their conditions compare against the previous side.
    isMineWasCalled = true;
    this.isMine = isMine;
    requestLayout();
  }

  // AVATAR
  //**************************************************************************************************
  public void setAvatar(String url) {
    // A recycled row shows no avatar until this author's loads.
    avatar.setBitmap(null);
    GetImage getImage = new GetImage(url, avatar.getWidth(), avatar.getHeight());
    OperationObserver operationObserver = new OperationObserver(true) {
      @Override protected void onSuccess(OperationBase operation) {
        // The tag is replaced by every setAvatar call, so only the newest request's result is
        // drawn.
        if (avatar.getTag() == this)
          avatar.setBitmap(((GetImage) operation).bitmap);
      }

      // On failure the avatar stays empty.
      @Override protected void onFailure(OperationBase operation) {

      }
    };
    getImage.setObserver(operationObserver);
    // The tag is set before sending, so the newest observer already matches when its result
    // arrives.
    avatar.setTag(operationObserver);
    OperationHandler.getInstance().sendOperation(getImage);
  }

  // MESSAGE
  //**************************************************************************************************
  public void setMessage(MessageWithDate message) {
    type = message.getType();
    // Type 4 is shown as an image whose body is passed to setImage as its URL; any other type is
    // shown as text.
    switch (type) {
      case 4:
        messageTextView.setVisibility(GONE);
        messageImage.setVisibility(VISIBLE);
        setImage(message.getMessage().getBody());
        break;
      default:
        messageTextView.setVisibility(VISIBLE);
        messageImage.setVisibility(GONE);
        setText(message.getMessage().getBody());
        break;
    }
  }

  // DATE
  //**************************************************************************************************
  public void setDate(String authorName, long date) {
    // These are whole local days: the default time zone's offset is added
    // first, so a message counts as today from local midnight on.
    long now = System.currentTimeMillis();
    // The offset shifts UTC time into local time before dividing into days. For example, at UTC+2,
    // a message sent at 23:50 local time on one day and read at 00:30 the next gives a difference
    // of 1, so it is shown as yesterday.
    long systemDays = (now + TimeZone.getDefault().getOffset(now)) / DateUtils.DAY_IN_MILLIS;
    long messageDays = (date + TimeZone.getDefault().getOffset(date)) / DateUtils.DAY_IN_MILLIS;
    long difference = systemDays - messageDays;
    String dateString;
    // A date in the future gives a negative difference and falls through to the full day-and-month
    // format.
    if (difference == 0) {
      dateString = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(date));
    } else if (difference == 1) {
      dateString = new SimpleDateFormat("HH:mm, ", Locale.getDefault()).format(new Date(date)) + " " + Localisation.getStrings().ChatViewTimestampYesterday;
    } else {
      dateString = new SimpleDateFormat("HH:mm, d LLL", Locale.getDefault()).format(new Date(date));
    }
    // With no author name, only the time string is shown.
    if(authorName == null) {
      dateView.setText(dateString);
    } else {
      dateView.setText(authorName + ", " + dateString);
    }
  }

  private void setText(String text) {
    // Clearing url keeps the field set only for image messages.
    url = null;
    messageTextView.setText(text);
  }

  private void setImage(final String url) {
    this.url = url;
    // A cache hit is shown at once with no padding, and a request still pending for an earlier
    // message of a recycled row no longer matches the tag.
    if (ChatImageCache.get(url) != null) {
      // Clearing the tag makes any request still pending for this row fail its tag check, so it
      // cannot replace the cached image.
      messageImage.setTag(null);
      messageImage.setPadding(0, 0, 0, 0);
      messageImage.setImageBitmap(ChatImageCache.get(url));
    } else {
      // The large padding shrinks the placeholder into the middle of the box while the image
      // loads.
      messageImage.setPadding(scaler.scale(66), scaler.scale(50), scaler.scale(66), scaler.scale(50));
      messageImage.setImageBitmap(imagePlaceholder);

      GetImage getImage = new GetImage(url, messageImage.getWidth(), messageImage.getHeight());
      OperationObserver operationObserver = new OperationObserver(true) {
        @Override protected void onSuccess(OperationBase operation) {
          if (messageImage.getTag() == this) {
            // The image is cached only when this request is still the current one, keyed by the
            // URL the request was made with.
            ChatImageCache.add(url, ((GetImage) operation).bitmap);

            messageImage.setPadding(0, 0, 0, 0);
            messageImage.setImageBitmap(((GetImage) operation).bitmap);
          }
        }

        @Override protected void onFailure(OperationBase operation) {

        }
      };
      getImage.setObserver(operationObserver);
      messageImage.setTag(operationObserver);
      OperationHandler.getInstance().sendOperation(getImage);
    }
  }
}
