/*
 * Shows one chat conversation: a message list that fills from the bottom, a text input below it,
 * and a tooltip bubble for the cases where there is nothing to show. The three public constructors
 * reach a Conversation in different ways. One loads a user from a guid through a GetUser
 * operation, one asks the quickBlox singleton for the conversation with an entity, and one takes a
 * conversation directly. Every path ends in setConversation, which binds the list adapter, title,
 * input and change listener. Pulling past the top of the list runs OverscrollView to load older
 * messages, a long press offers to copy a message, and onDestroy detaches the change listener.
 */
package im.getsocial.sdk.UI.content;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.ClipboardManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import im.getsocial.sdk.GetSocial;
import im.getsocial.sdk.UI.ContentView;
import im.getsocial.sdk.UI.components.Input;
import im.getsocial.sdk.UI.components.LoadingIndicator;
import im.getsocial.sdk.UI.components.MultiTextView;
import im.getsocial.sdk.UI.components.OverscrollingListView;
import im.getsocial.sdk.Utilities;
import im.getsocial.sdk.observers.OperationObserver;
import im.getsocial.sdk.operation.OperationBase;
import im.getsocial.sdk.operation.OperationHandler;
import im.getsocial.sdk.operations.GetUser;
import im.getsocial.sdk.quickblox.Conversation;
import im.getsocial.sdk.quickblox.QuickBlox;
import im.getsocial.sdk.resources.Entity;
import im.getsocial.sdk.strings.Localisation;
import im.getsocial.sdk.util.SimpleStringAdapter;

/**
 * Silences lint's ViewConstructor check, since this view has no constructor taking an AttributeSet
 * and is only built in code.
 */
@SuppressLint("ViewConstructor")
public class Chat extends ContentView implements AdapterView.OnItemLongClickListener {

    /**
     * Shared singleton through which conversations are fetched and messages are sent.
     */
    private QuickBlox quickBlox = QuickBlox.getInstance();

    /**
     * Stays null until setConversation receives a conversation. While it is null, submitting text
     * does nothing and a pull at the top of the list snaps back without loading.
     */
    private Conversation conversation;

    private OverscrollingListView overscrollingListView;
    private Input input;
    private MultiTextView emptyView;
    private Utilities.Scaler scaler = new Utilities.Scaler(getContext());
    /**
     * Records that some title has been set, so that setConversation(null) only falls back to the
     * generic chat title when nothing better is shown.
     */
    private boolean hasTitle;

    /**
     * Starts in the loading state and resolves the guid to a user first. On success it shows the
     * user's name and then fetches the conversation. On failure it goes to the null-conversation
     * tooltip state.
     */
    public Chat(Context context, String guid) {
        this(context);

        setLoading(true);

        GetUser operation = new GetUser();
        operation.guid = guid;
        operation.setObserver(new OperationObserver(true) {

            @Override
            protected void onSuccess(OperationBase operation) {
                final Entity user = ((GetUser) operation).user;

                setTitle(user.getEntityBasic().getDisplayName());
                hasTitle = true;

                // Keeps the indicator on across the second async step; it is turned off only in
                // the conversation callback.
                setLoading(true);

                quickBlox.retrieveConversation(user, new QuickBlox.OnConversationListener() {

                    @Override
                    public void onConversation(Conversation conversation) {
                        setLoading(false);
                        setConversation(conversation);
                    }
                });
            }

            @Override
            protected void onFailure(OperationBase operation) {
                setLoading(false);
                // Failing to load the user ends in the same state as having no conversation:
                // tooltip shown, input disabled.
                setConversation(null);
            }
        });
        OperationHandler.getInstance().sendOperation(operation);
    }

    /**
     * The entity's display name is shown as the title right away, while the conversation is still
     * loading.
     */
    public Chat(Context context, Entity entity) {
        this(context);

        setTitle(entity.getEntityBasic().getDisplayName());
        hasTitle = true;

        setLoading(true);

        quickBlox.retrieveConversation(entity, new QuickBlox.OnConversationListener() {

            @Override
            public void onConversation(Conversation conversation) {
                setConversation(conversation);
                setLoading(false);
            }
        });
    }

    /**
     * The conversation may be null; ChatList passes null when a picked friend has no guid.
     */
    public Chat(Context context, Conversation conversation) {
        this(context);
        setConversation(conversation);
    }

    /**
     * Builds the layout shared by all constructors: a frame holding the tooltip and the list, and
     * the input added after it.
     */
    private Chat(Context context) {
        super(context);

        // Height 0 with weight 1 lets the frame, in a LinearLayout parent, take whatever height
        // the input below it leaves.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);

        FrameLayout layout = new FrameLayout(context);
        layout.setLayoutParams(params);
        addStaticView(layout);

        // Tooltip bubble, 213 by 85 scaled units, anchored to the bottom centre of the frame and
        // 10 units above its edge. It is added before the list, so the list is stacked above it.
        FrameLayout.LayoutParams emptyParams = new FrameLayout.LayoutParams(scaler.scale(213), scaler.scale(85), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        emptyParams.bottomMargin = scaler.scale(10);

        emptyView = new MultiTextView(context);
        emptyView.setLayoutParams(emptyParams);
        emptyView.setPadding(scaler.scale(10), 0, scaler.scale(10), scaler.scale(10));
        emptyView.setMaxLines(3);
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setVisibility(View.GONE);
        emptyView.setBackgroundDrawable(GetSocial.getInstance().getConfiguration().getDrawable("tooltip"));
        layout.addView(emptyView);

        FrameLayout.LayoutParams chatParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        overscrollingListView = new OverscrollingListView(context, new OverscrollView(context), null);
        overscrollingListView.setLayoutParams(chatParams);
        // Normal transcript mode scrolls to new items only when the list is already at the bottom.
        // Stacking from the bottom keeps a short history against the input, as a chat expects.
        overscrollingListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
        overscrollingListView.setStackFromBottom(true);
        overscrollingListView.setDivider(null);
        overscrollingListView.setOnItemLongClickListener(this);
        // A transparent cache colour hint lets the background show through while the list scrolls.
        overscrollingListView.setCacheColorHint(0);
        layout.addView(overscrollingListView);

        // This spacer header takes a list position. onItemLongClick and onReleasedAt both offset
        // by 2 when mapping between list positions and conversation items, and scale(16) reappears
        // in the scroll offset after loading older messages.
        AbsListView.LayoutParams absListViewParams = new AbsListView.LayoutParams(0, scale(16));
        View spacer = new View(context);
        spacer.setLayoutParams(absListViewParams);
        overscrollingListView.addHeaderView(spacer, null, false);

        // On submit, sends only when a conversation exists, clears the field, and, if the tooltip
        // is showing, fades and shrinks it away.
        input = new Input(getContext(), Localisation.getStrings().ChatInputFieldPlaceholder, new Input.OnSubmitListener() {

            @Override
            public void onSubmit(Input field, String text) {
                if (conversation != null) {
                    quickBlox.sendMessage(1, text, conversation);

                    field.clear();

                    if (emptyView.getVisibility() == View.VISIBLE) {
                        AnimationSet animationSet = new AnimationSet(false);

                        Animation.AnimationListener listener = new Animation.AnimationListener() {

                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            // A view animation does not change the view's real visibility. Without
                            // setting GONE here, the tooltip would be drawn again once the
                            // animation finishes.
                            @Override
                            public void onAnimationEnd(Animation animation) {
                                emptyView.setVisibility(View.GONE);
                            }
                        };
                        animationSet.setAnimationListener(listener);

                        // The set is built with false, so each child keeps its own interpolator: a
                        // 400 ms linear fade and a 500 ms overshoot scale about the centre. The
                        // set's end callback follows the longer, 500 ms one.
                        AlphaAnimation animation = new AlphaAnimation(1, 0);
                        animation.setDuration(400);
                        animation.setInterpolator(new LinearInterpolator());
                        animationSet.addAnimation(animation);

                        ScaleAnimation scaleAnimation = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        scaleAnimation.setDuration(500);
                        scaleAnimation.setInterpolator(new OvershootInterpolator());
                        animationSet.addAnimation(scaleAnimation);

                        emptyView.startAnimation(animationSet);
                    }
                }
            }
        });
        // The input stays hidden until setConversation shows it. Text is capped at 1000
        // characters, and the keyboard stays open after each send.
        input.setVisibility(View.GONE);
        input.setContentDescription("Post Text Field");
        input.setKeepKeyBoardOpen(true);
        input.setLimit(1000);
        input.showTopDivider();
        addStaticView(input);
    }

    /**
     * Any title set through this method also marks hasTitle, so later fallbacks do not overwrite
     * it.
     */
    @Override
    public void setTitle(String title) {
        hasTitle = true;
        super.setTitle(title);
    }

    /**
     * A null conversation shows the update-game tooltip and a visible but disabled input. A real
     * one becomes the list's adapter and sets the title, and an empty history triggers one fetch
     * of older messages.
     */
    private void setConversation(final Conversation conversation) {
        this.conversation = conversation;

        if (conversation == null) {
            if (!hasTitle) {
                // This is reached only when no constructor step set a title, for example the
                // direct constructor called with null.
                setTitle(Localisation.getStrings().ChatListTitle);
            }

            emptyView.clear();
            emptyView.addText(Localisation.getStrings().ChatMessageUpdateGame, GetSocial.getInstance().getConfiguration().getTextStyle("content"));
            emptyView.setVisibility(View.VISIBLE);

            AnimationSet animationSet = new AnimationSet(false);

            AlphaAnimation animation = new AlphaAnimation(0, 1);
            animation.setDuration(400);
            animation.setInterpolator(new LinearInterpolator());
            animationSet.addAnimation(animation);

            ScaleAnimation scaleAnimation = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            scaleAnimation.setDuration(500);
            scaleAnimation.setInterpolator(new OvershootInterpolator());
            animationSet.addAnimation(scaleAnimation);

            emptyView.startAnimation(animationSet);

            // The field is shown but disabled, so the chat looks complete but cannot send;
            // onSubmit also checks for null.
            input.setVisibility(View.VISIBLE);
            input.setEnabled(false);
        } else {
            // The conversation itself is the adapter, so list positions past the leading ones map
            // to its items.
            overscrollingListView.setAdapter(conversation);

            setTitle(conversation.getName());
            hasTitle = true;

            // With nothing loaded yet, fetches older history once. If that also returns 0
            // messages, the new-chat tooltip is shown, with the other user's display name put in
            // place of the placeholder.
            if (conversation.getCount() == 0) {
                conversation.retrieveOlder(new Conversation.OnOlderRetrievedListener() {

                    @Override
                    public void onOlderRetrieved(int count) {
                        if (count == 0) {
                            emptyView.clear();
                            emptyView.addText(Localisation.getStrings().NewChatToolTip.replace("[OTHER_USER_DISPLAY_NAME]", conversation.getOther().getEntityBasic().getDisplayName()), GetSocial.getInstance().getConfiguration().getTextStyle("content"));
                            emptyView.setVisibility(View.VISIBLE);

                            AnimationSet animationSet = new AnimationSet(false);

                            AlphaAnimation animation = new AlphaAnimation(0, 1);
                            animation.setDuration(400);
                            animation.setInterpolator(new LinearInterpolator());
                            animationSet.addAnimation(animation);

                            ScaleAnimation scaleAnimation = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                            scaleAnimation.setDuration(500);
                            scaleAnimation.setInterpolator(new OvershootInterpolator());
                            animationSet.addAnimation(scaleAnimation);

                            emptyView.startAnimation(animationSet);
                        }
                    }
                });
            }

            // Replaces any earlier listener on this conversation. Removal shows a toast and goes
            // back with previous(), and a rename updates the title. onDestroy clears this
            // listener.
            conversation.setOnConversationChangedListener(new Conversation.OnConversationChangedListener() {

                @Override
                public void onRemovedFromConversation() {
                    Toast.makeText(getContext(), "You we're removed from this conversation.", Toast.LENGTH_LONG).show();
                    previous();
                }

                @Override
                public void onConversationChanged() {
                    // This reads the field rather than the captured parameter; they are the same
                    // object unless setConversation has been called again.
                    setTitle(Chat.this.conversation.getName());
                    hasTitle = true;
                }
            });

            input.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Detaches the listener so the conversation no longer calls into this view once it is gone.
     */
    @Override
    public void onDestroy() {
        if (conversation != null) {
            conversation.setOnConversationChangedListener(null);
        }
    }

    /**
     * Header shown when the list is pulled past its top. point, 64 scaled pixels, is both the
     * header height used while loading and the pull distance that triggers a load.
     */
    private class OverscrollView extends LinearLayout implements OverscrollingListView.OnOverscrollListener {

        private TextView textView;
        private LoadingIndicator progressBar;
        /**
         * With a scale of 1, point is 64: a pull of 40 pixels asks to pull further, and a pull of
         * 70 asks to release.
         */
        private int point = scaler.scale(64);

        public OverscrollView(Context context) {
            super(context);
            setOrientation(LinearLayout.VERTICAL);
            setGravity(Gravity.BOTTOM);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, point);
            textView = new TextView(context);
            Utilities.setTextStyle(textView, GetSocial.getInstance().getConfiguration().getTextStyle("overscroll"));
            textView.setLayoutParams(params);
            textView.setGravity(Gravity.CENTER);
            addView(textView);

            params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, point);
            progressBar = new LoadingIndicator(getContext());
            progressBar.setLayoutParams(params);
            progressBar.setPadding(scale(8), scale(8), scale(8), scale(8));
            progressBar.setVisibility(View.GONE);
            addView(progressBar);
        }

        /**
         * Called as the visible pull distance changes. It always switches back to the text and
         * hides the spinner, then picks the prompt by comparing against point.
         */
        public void onVisiblePixelsChanged(int pixels) {
            textView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);

            if (pixels < point) {
                textView.setText(Localisation.getStrings().PullDownToRefresh);
            } else {
                textView.setText(Localisation.getStrings().ReleaseToRefresh);
            }
        }

        /**
         * Returns how many pixels the header stays open: point while older messages load, or 0 to
         * collapse when released short of the threshold or with no conversation (yet) to load.
         */
        public int onReleasedAt(int pixels, final OverscrollingListView.OnOverscrollActionDoneListener listener) {
            // Loads only when the pull reached point and a conversation exists. The spinner
            // replaces the text until older messages arrive.
            if (pixels >= point && conversation != null) {
                textView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);

                conversation.retrieveOlder(new Conversation.OnOlderRetrievedListener() {

                    @Override
                    public void onOlderRetrieved(int count) {
                        progressBar.setVisibility(View.GONE);

                        // Moves the list so it stays where the reader was. With count 20, position
                        // 22, past the 2 leading positions, is placed point + scale(16) pixels
                        // from the top.
                        overscrollingListView.setSelectionFromTop(count + 2, point + scale(16));

                        // Posting defers the done callback until after the current UI pass that
                        // applies the new selection.
                        overscrollingListView.post(new Runnable() {

                            @Override
                            public void run() {
                                listener.onOverscrollActionDone();
                            }
                        });
                    }
                });

                return point;
            }

            return 0;
        }
    }

    /**
     * Offers a single Copy item and puts the long-pressed message's body on the clipboard. The
     * item is looked up at position - 2 to skip the leading list positions. Returning true
     * consumes the press, so no click follows. The lint suppression covers the API-level branch
     * below.
     */
    @SuppressLint({ "InlinedApi", "NewApi" })
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
        final String[] items = new String[] { "Copy" };
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setAdapter(new SimpleStringAdapter(getContext(), items), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Below Honeycomb only the older text clipboard exists; from Honeycomb on, the
                // text is set as a plain-text ClipData.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setText(conversation.getItem(position - 2).getMessage().getBody());
                } else {
                    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("Copied Text", conversation.getItem(position - 2).getMessage().getBody());
                    clipboard.setPrimaryClip(clip);
                }
            }
        });

        builder.create().show();
        return true;
    }
}
