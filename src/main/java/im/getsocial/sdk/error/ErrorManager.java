/*
 * Turns an error kind into localised text and shows it as a short toast. The toast runs at once
 * when called on the main thread, and is posted to the main looper from any other thread.
 */
package im.getsocial.sdk.error;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import im.getsocial.sdk.strings.Localisation;

/**
 * Tells the user of an error with a short toast on the UI thread.
 */
public class ErrorManager {
    public enum Error {
        NoInternetConnection
    }

    public static void error(final Context context, Error error) {
        final String text;
        switch (error) {
            case NoInternetConnection:
                text = Localisation.getStrings().ConnectionLostTitle + "\n" + Localisation.getStrings().ConnectionLostMessage;
                break;
            // A kind without a case returns with no toast. This branch also makes text definitely
            // assigned, which the anonymous Runnable needs in order to capture it.
            default:
                return;
        }
        Runnable show = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            new Handler(Looper.getMainLooper()).post(show);
        }
    }
}
