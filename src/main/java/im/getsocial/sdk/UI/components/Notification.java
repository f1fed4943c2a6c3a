/*
 * Builds one row of a notification list. An avatar sits on the left; a header line holds the
 * styled notification text, and a footer line below it holds a type icon and a time. A bottom
 * spacer and a divider follow. Callers fill a row, which may be reused, through setText, setIcon,
 * setTime and setAvatar. setAvatar loads the user's picture through OperationHandler and uses the
 * avatar's tag to drop results from earlier requests.
 */
package im.getsocial.sdk.UI.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import im.getsocial.sdk.GetSocial;
import im.getsocial.sdk.UI.Configuration;
import im.getsocial.sdk.UI.content.Chat;
import im.getsocial.sdk.Utilities;
import im.getsocial.sdk.observers.OperationObserver;
import im.getsocial.sdk.operation.OperationBase;
import im.getsocial.sdk.operation.OperationHandler;
import im.getsocial.sdk.operations.GetImage;
import im.getsocial.sdk.resources.UserForLists;

public class Notification extends RelativeLayout {

  private Configuration configuration;
  private Utilities.Scaler scaler;


  /**
   * Anchors for the RelativeLayout rules below; each value is distinct among this row's views.
   */
  public static int HEADER_ID = 99;
  public static int NOTIFICATION_ID = 100;
  public static int AVATAR_ID = 101;
  public static int CONTENT_ID = 104;
  public static int TIME_ID = 105;
  public static int STATUS_ID = 106;
  public static int NOTIFICATION_TYPE = 107;
  public static int FOOTER_ID = 108;

  private AvatarView avatar;
  private ImageView icon;
  private MultiTextView content;
  private MultiTextView time;

  public Notification(Context context) {
    super(context);
    configuration = GetSocial.getInstance().getConfiguration();
    scaler = new Utilities.Scaler(getContext());
    setId(NOTIFICATION_ID);
    setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
    // Keeps a row at least 72 scaled units tall even when its text is short.
    setMinimumHeight(scaler.scale(72));

    //avatar
    //**********************************************************************************************
    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(scaler.scale(36), scaler.scale(36));
    layoutParams.setMargins(scaler.scale(10), scaler.scale(10), scaler.scale(10), scaler.scale(10));

    avatar = new AvatarView(getContext());
    avatar.setId(AVATAR_ID);
    avatar.setLayoutParams(layoutParams);
    // The default avatar shows until setAvatar loads a user's picture.
    avatar.setBitmap(GetSocial.getInstance().getConfiguration().getBitmap("defaultAvatar"));
    addView(avatar);

    // header
    //**********************************************************************************************
    layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    // The header fills the width to the right of the avatar and holds the notification text.
    layoutParams.addRule(RelativeLayout.RIGHT_OF, AVATAR_ID);
    layoutParams.setMargins(0, scaler.scale(10), scaler.scale(8), 0);

    LinearLayout header = new LinearLayout(getContext());
    header.setOrientation(LinearLayout.HORIZONTAL);
    header.setLayoutParams(layoutParams);
    header.setId(HEADER_ID);
    addView(header);

    //content
    //**********************************************************************************************
    layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

    content = new MultiTextView(getContext());
    content.setLayoutParams(layoutParams);
    content.setId(CONTENT_ID);
    header.addView(content);

    //footer
    //**********************************************************************************************
    layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    // The footer starts under the header, in the same column as the text.
    layoutParams.addRule(RelativeLayout.BELOW, HEADER_ID);
    layoutParams.addRule(RelativeLayout.RIGHT_OF, AVATAR_ID);
    layoutParams.setMargins(0, scaler.scale(2), 0, 0);

    LinearLayout footer = new LinearLayout(getContext());
    footer.setOrientation(LinearLayout.HORIZONTAL);
    footer.setGravity(Gravity.CENTER_VERTICAL);
    footer.setLayoutParams(layoutParams);
    footer.setId(FOOTER_ID);
    addView(footer);

    //type icon
    //**********************************************************************************************
    LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(scaler.scale(16), LinearLayout.LayoutParams.MATCH_PARENT);
    linearLayoutParams.gravity = Gravity.CENTER_VERTICAL;
    linearLayoutParams.setMargins(0, 0, scaler.scale(4), 0);
    icon = new ImageView(getContext());
    icon.setId(NOTIFICATION_TYPE);
    icon.setLayoutParams(linearLayoutParams);
    footer.addView(icon);

    //time
    //**********************************************************************************************
    layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, NOTIFICATION_TYPE);

    time = new MultiTextView(getContext());
    time.setLayoutParams(layoutParams);
    time.setId(TIME_ID);
    footer.addView(time);

    //bottom gap
    //**********************************************************************************************
    layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, scaler.scale(8));
    layoutParams.addRule(RelativeLayout.BELOW, FOOTER_ID);

    View view = new View(getContext());
    view.setLayoutParams(layoutParams);
    addView(view);

    //divider
    //**********************************************************************************************
    layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, configuration.getDimension("divider", scaler));
    // The divider is pinned to the row's bottom; its height and colour come from the
    // configuration.
    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    view = new View(getContext());
    view.setLayoutParams(layoutParams);
    view.setBackgroundColor(configuration.getColor("divider"));
    addView(view);

  }

  //setText
  //**********************************************************************************************
  public void setText(String text, String userName) {
    // text must contain this marker. Otherwise indexOf returns -1 and substring(0, -1) throws.
    // Only the first occurrence is replaced. For example, "**[OTHER_USER_DISPLAY_NAME]** liked
    // your post" gives textBefore "", then userName, then "liked your post".
    String entity = "**[OTHER_USER_DISPLAY_NAME]**";
    String textBefore = text.substring(0, text.indexOf(entity)).trim();
    String textAfter = text.substring(text.indexOf(entity) + entity.length()).trim();
    // Clearing first keeps a reused row from adding to the previous text.
    content.clear();
    content.addText(textBefore, GetSocial.getInstance().getConfiguration().getTextStyle("content"));
    // The user name gets the "entity" style, while the text around it uses "content".
    content.addText(userName, GetSocial.getInstance().getConfiguration().getTextStyle("entity"));
    content.addText(textAfter, GetSocial.getInstance().getConfiguration().getTextStyle("content"));
  }

  //setIcon
  //**********************************************************************************************
  public void setIcon(Bitmap icon) {
    // Passing null leaves the icon empty.
    this.icon.setImageBitmap(icon);
  }

  //setTime
  //**********************************************************************************************
  public void setTime(String time) {
    // Cleared first so a reused row shows only the new time.
    this.time.clear();
    this.time.addText(time, GetSocial.getInstance().getConfiguration().getTextStyle("timestamp"));
  }

  //setAvatar
  //**********************************************************************************************
  public void setAvatar(Context context, final UserForLists entity) {
    // The listener is replaced on each call, so a click always uses the latest user's GUID.
    avatar.setOnClickListener(new OnClickListener() {
      @Override public void onClick(View v) {
        final String userID = entity.getUser().getGuid();
        // The Chat view for this user opens only when onOpenProfileIntent returns true.
        if (GetSocial.getInstance().onOpenProfileIntent(userID)) 
        GetSocial.getController().showContentView(new Chat(getContext(), userID));
      }
    });
    // A recycled row shows the default avatar again until this user's loads.
    avatar.setBitmap(GetSocial.getInstance().getConfiguration().getBitmap("defaultAvatar"));
    GetImage getImage = new GetImage(entity.getUser().getAvatar(), avatar.getWidth(), avatar.getHeight());
    OperationObserver operationObserver = new OperationObserver(true) {
      @Override protected void onSuccess(OperationBase operation) {
        // Only the newest request's result is drawn. Round-square mode starts with the first
        // loaded picture and is never reset, so it stays on when the row is reused.
        if (avatar.getTag() == this) {
          avatar.setRoundSquare(true);
          avatar.setBitmap(((GetImage) operation).bitmap);
        }
      }

      @Override protected void onFailure(OperationBase operation) {

      }
    };
    getImage.setObserver(operationObserver);
    // The tag is set before sending, so the newest observer already matches when its result
    // arrives.
    avatar.setTag(operationObserver);
    OperationHandler.getInstance().sendOperation(getImage);
  }
}
