/*
 * Shows an image over a text input and sends both, together with the tags, as one
 * UploadActivityWithImage operation. A submit first goes through
 * Authenticator.ensureAuthenticatedUser, and only its callback starts the upload. The bitmap sent
 * is whatever setImageBitmap last stored when the upload starts, and it is null if setImageBitmap
 * was never called.
 */
package im.getsocial.sdk.UI.content;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import im.getsocial.sdk.UI.ContentView;
import im.getsocial.sdk.UI.components.Input;
import im.getsocial.sdk.observers.OperationObserver;
import im.getsocial.sdk.operation.OperationBase;
import im.getsocial.sdk.operations.UploadActivityWithImage;
import im.getsocial.sdk.strings.Localisation;
import im.getsocial.sdk.util.Authenticator;

/**
 * Posts an image with a text to the game's feed under the given tags. On success it returns to the
 * page below (the feed, which reloads on resume); on failure the text stays for another try.
 */
@SuppressLint("ViewConstructor")
public class PostView extends ContentView {

    /**
     * Passed unchanged with every upload from this view.
     */
    private String tags;
    private Bitmap bitmap;
    private ImageView imageView;

    public PostView(Context context, String tags) {
        super(context);
        this.tags = tags;

        setTitle(Localisation.getStrings().PostTitle);

        imageView = new ImageView(context);
        imageView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setPadding(scale(10), scale(10), scale(10), scale(10));
        addStaticView(imageView);

        Input input = new Input(context, Localisation.getStrings().PostInputPlaceholder, new Input.OnSubmitListener() {
            @Override
            public void onSubmit(final Input field, final String text) {
                // Nothing is sent until the authenticated-user callback fires, so a user who is
                // not signed in goes through authentication first.
                Authenticator.getInstance().ensureAuthenticatedUser(new Authenticator.OnAuthenticatedUserCallback() {
                    @Override
                    public void onAuthenticatedUser() {
                        upload(field, text);
                    }
                });
            }
        });
        input.showTopDivider();
        addStaticView(input);
    }

    /**
     * Stores the bitmap for upload as well as showing it, so the image sent is the one on screen.
     */
    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        imageView.setImageBitmap(bitmap);
    }

    /**
     * The input is disabled while the upload runs, so the post is not sent twice.
     */
    private void upload(final Input field, String text) {
        field.setEnabled(false);
        setLoading(true);

        UploadActivityWithImage uploadActivityWithImage = new UploadActivityWithImage();
        uploadActivityWithImage.text = text;
        uploadActivityWithImage.bitmap = bitmap;
        uploadActivityWithImage.tags = tags;
        uploadActivityWithImage.setObserver(new OperationObserver(true) {
            @Override
            protected void onSuccess(OperationBase operation) {
                setLoading(false);
                // On success the view pops back to the page below it.
                previous();
            }

            @Override
            protected void onFailure(OperationBase operation) {
                setLoading(false);
                // Re-enabling the input allows another submit with the same text.
                field.setEnabled(true);
            }
        });
        operationHandler.sendOperation(uploadActivityWithImage);
    }
}
