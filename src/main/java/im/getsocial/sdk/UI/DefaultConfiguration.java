/*
 * Writes the stock dimensions, colours and text styles into the configuration held by the
 * GetSocial instance, all inside one beginTransaction and endTransaction pair. Dimensions are
 * plain design units that components read back through getDimension with a Scaler. Colours are
 * ARGB ints, and each text style combines a typeface, a size and a colour.
 */
package im.getsocial.sdk.UI;

import android.content.Context;
import android.graphics.Typeface;

import im.getsocial.sdk.GetSocial;

/**
 * The default look: a white window under a dark header, dark text on light panels. Images come
 * from the bundled /assets/getsocial/ placeholders. Runs inside Configuration.clear(), also from
 * the GetSocial constructor, so it only stores values.
 */
public class DefaultConfiguration {

    /**
     * These colours are shared so that styles meant to match change together; ENTITY_NAME, both
     * chat bubbles and the input field all use TEXT_DARK.
     */
    private static final int TEXT = 0xff333333;
    private static final int TEXT_DARK = 0xff222222;
    private static final int TEXT_LIGHT = 0xff888888;
    private static final int LINK = 0xff2a6ebb;

    public static void load(Context applicationContext) {
        Configuration c = GetSocial.getInstance().getConfiguration();
        // Every setter below goes to c between this call and the endTransaction call at the end of
        // load.
        c.beginTransaction();

        // frame: 48 high header; the content starts below it, since the header is drawn over it
        c.setDimension(Property.HEADER, 48);
        c.setDimension(Property.TITLE_MARGIN_TOP, 12);
        c.setDimension(Property.BACK_BUTTON_MARGIN_LEFT, 6);
        c.setDimension(Property.BACK_BUTTON_MARGIN_TOP, 5);
        c.setDimension(Property.CLOSE_BUTTON_MARGIN_TOP, 5);
        c.setDimension(Property.CLOSE_BUTTON_MARGIN_RIGHT, 6);
        c.setDimension(Property.CONTENT_MARGIN_LEFT, 0);
        // This must stay equal to HEADER (48), or the content slides under the header or leaves a
        // gap below it.
        c.setDimension(Property.CONTENT_MARGIN_TOP, 48);
        c.setDimension(Property.CONTENT_MARGIN_RIGHT, 0);
        c.setDimension(Property.CONTENT_MARGIN_BOTTOM, 0);
        c.setColor(Property.WINDOW, 0xffffffff);
        c.setColor(Property.HEADER, 0xff2f3b4c);
        // An alpha of 0x99 out of 0xff makes this black about 60 percent opaque, which dims
        // whatever lies behind the window.
        c.setColor(Property.MODAL, 0x99000000);
        c.setTextStyle(Property.HEADER, Typeface.DEFAULT_BOLD, 18, 0xffffffff);

        // common
        c.setDimension(Property.DIVIDER, 1);
        c.setColor(Property.DIVIDER, 0xffdddddd);
        c.setColor(Property.FLOAT, 0xfff2f2f2);
        // List rows alternate between these two backgrounds by position, and unread rows get their
        // own tinted background.
        c.setColor(Property.LIST_ITEM_ODD, 0xffffffff);
        c.setColor(Property.LIST_ITEM_EVEN, 0xfff6f6f6);
        c.setColor(Property.LIST_ITEM_READ, 0xffffffff);
        c.setColor(Property.LIST_ITEM_UNREAD, 0xffe6effb);
        c.setColor(Property.TOOLTIP, 0xfffff6cc);
        c.setDimension(Property.AVATAR_BORDER_SIZE, 1);
        c.setColor(Property.AVATAR_BORDER_COLOR, 0xffcccccc);
        c.setDimension(Property.AVATAR_RADIUS, 6);
        // AssetButton shifts its text down by these offsets after scaling: 0 in the normal state
        // and 1 unit while pressed.
        c.setDimension(Property.CALL_TO_ACTION_TEXT_Y_OFFSET_NORMAL, 0);
        c.setDimension(Property.CALL_TO_ACTION_TEXT_Y_OFFSET_PRESSED, 1);

        c.setTextStyle(Property.CONTENT, Typeface.DEFAULT, 14, TEXT);
        c.setTextStyle(Property.ENTITY_NAME, Typeface.DEFAULT_BOLD, 14, TEXT_DARK);
        c.setTextStyle(Property.TIMESTAMP, Typeface.DEFAULT, 11, TEXT_LIGHT);
        c.setTextStyle(Property.LINK, Typeface.DEFAULT_BOLD, 13, LINK);
        c.setTextStyle(Property.CALL_TO_ACTION, Typeface.DEFAULT_BOLD, 16, LINK);
        c.setTextStyle(Property.OVERSCROLL, Typeface.DEFAULT, 13, TEXT_LIGHT);
        c.setTextStyle(Property.PLACEHOLDER_TITLE, Typeface.DEFAULT_BOLD, 18, 0xff444444);
        c.setTextStyle(Property.PLACEHOLDER_CONTENT, Typeface.DEFAULT, 14, 0xff777777);

        // chat
        c.setTextStyle(Property.MY_CHAT_NORMAL, Typeface.DEFAULT, 14, TEXT_DARK);
        c.setTextStyle(Property.THEIR_CHAT_NORMAL, Typeface.DEFAULT, 14, TEXT_DARK);
        c.setTextStyle(Property.INPUT_FIELD, Typeface.DEFAULT, 14, TEXT_DARK);
        // Input takes only this style's colour, for the hint; the typed text uses the INPUT_FIELD
        // style instead.
        c.setTextStyle(Property.HINT, Typeface.DEFAULT, 14, 0xffaaaaaa);
        // Input builds its rounded field background from this fill colour and the border size,
        // border colour and radius below.
        c.setColor(Property.INPUT_FIELD_COLOR, 0xffffffff);
        c.setDimension(Property.INPUT_FIELD_BORDER_SIZE, 1);
        c.setColor(Property.INPUT_FIELD_BORDER_COLOR, 0xffbbbbbb);
        c.setDimension(Property.INPUT_FIELD_RADIUS, 4);

        c.endTransaction();
    }
}
