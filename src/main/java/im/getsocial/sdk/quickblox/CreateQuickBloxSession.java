/*
 * Opens a QuickBlox API session, stores its token on the QuickBlox singleton for later calls, and
 * then ends the blocker job with success or failure.
 */
package im.getsocial.sdk.quickblox;

import com.quickblox.core.QBCallbackImpl;
import com.quickblox.core.result.Result;
import com.quickblox.module.auth.QBAuth;

import im.getsocial.sdk.util.Blocker;

import org.json.JSONObject;

public class CreateQuickBloxSession extends Blocker.BlockerRunnable {

    @Override
    public void run() {
        QBAuth.createSession(new QBCallbackImpl() {
            @Override
            public void onComplete(final Result result) {
                try{
                    if (result.isSuccess()) {
                        // The token is read from the raw response body at session.token; a body
                        // without that path throws a JSONException, which the catch below turns
                        // into a failure instead of leaving the job open.
                        QuickBlox.getInstance().quickBloxSessionToken = new JSONObject(result.getRawBody())
                            .getJSONObject("session").getString("token");

                        success("QuickBlox session created, session token received");
                    } else {
                        failure("Could not create QuickBlox session, result:isSuccess(): false");
                    }
                } catch(Exception e) {
                    failure(e);
                }
            }
        });
    }

}
