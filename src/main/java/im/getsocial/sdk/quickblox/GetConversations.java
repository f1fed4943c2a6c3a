/*
 * Reloads the current user's conversations from QuickBlox custom objects and merges them into the
 * QuickBlox singleton's conversation map. The request asks for up to 100 Conversation objects that
 * list the user as a participant, matched on the current game's GUID and the configured filter. On
 * a successful response the merge is posted to the controller. Known conversations found again are
 * refreshed and reloaded, known ones not returned are dropped, and the remaining objects become
 * new conversations.
 */
package im.getsocial.sdk.quickblox;

import com.quickblox.core.QBCallback;
import com.quickblox.core.result.Result;
import com.quickblox.internal.module.custom.request.QBCustomObjectRequestBuilder;
import com.quickblox.module.custom.QBCustomObjects;
import com.quickblox.module.custom.model.QBCustomObject;
import com.quickblox.module.custom.result.QBCustomObjectLimitedResult;

import im.getsocial.sdk.GetSocial;
import im.getsocial.sdk.Session;
import im.getsocial.sdk.util.Blocker;
import im.getsocial.sdk.util.Log;

import java.util.Iterator;
import java.util.List;

public class GetConversations extends Blocker.BlockerRunnable {

    @Override
    public void run() {
        final QBCustomObjectRequestBuilder request = new QBCustomObjectRequestBuilder();
        request.setPagesLimit(100);
        request.in("participants", QuickBlox.getInstance().quickBloxUser.getId());
        request.or("gameGuid", Session.getInstance().get(Session.Entity.Type.GAME).getGuid());
        // An empty filter string is handled the same way as no filter.
        if (QuickBlox.filter != null && !QuickBlox.filter.isEmpty()) {
            request.or("filter", QuickBlox.filter);
        } else {
            request.or("filter", (String) null);
        }

        QBCustomObjects.getObjects("Conversation",
            request,
            new QBCallback() {
                @Override
                public void onComplete(final Result result, final Object context) {
                    // Calls that arrive on the two-argument variant are forwarded, so both
                    // variants share one handler.
                    Log.w(logTag, "Wrong QBCallback onComplete called, calling through");
                    onComplete(result);
                }

                @Override
                public void onComplete(final Result result) {
                    try{
                        if (result.isSuccess()) {
                            // The cast assumes a successful result is a
                            // QBCustomObjectLimitedResult; if it is not, the ClassCastException is
                            // caught below and reported as failure.
                            final List<QBCustomObject> qbCustomObjects =
                                ((QBCustomObjectLimitedResult) result).getCustomObjects();

                            GetSocial.getController().post(new Runnable() {
                                @Override
                                public void run() {
                                    // The count is taken before matched objects are removed from
                                    // the list, so the success message shows how many objects the
                                    // server returned, not how many are new.
                                    int size = qbCustomObjects.size();

                                    for (final Iterator<String> iterator =
                                        QuickBlox.getInstance().conversations.keySet().iterator(); iterator.hasNext();) {

                                        final String id = iterator.next();
                                        // Known conversations are kept only if still returned with more than one participant
                                        boolean keep = false;
                                        for (int i = 0, length = qbCustomObjects.size(); i < length; ++ i) {
                                            if (!qbCustomObjects.get(i).getCustomObjectId().equals(id)) {
                                                continue;
                                            }

                                            final Conversation conversation = QuickBlox.getInstance().conversations.get(id);
                                            conversation.setCustomObject(qbCustomObjects.get(i));
                                            if (conversation.getParticipants().size() > 1) {
                                                // The kept conversation's cached contents are
                                                // cleared and observers notified before
                                                // retrieveOlder(null) starts refilling it.
                                                conversation.clear();
                                                conversation.notifyDataSetChanged();
                                                conversation.retrieveOlder(null);

                                                // Removing the matched object, and stepping i and
                                                // length back with it, leaves in the list only the
                                                // objects that have no kept conversation; the next
                                                // loop adds those. A matched object whose
                                                // conversation has one participant or fewer stays in
                                                // the list, so its old entry is dropped here and a
                                                // fresh Conversation is built from it below.
                                                qbCustomObjects.remove(i);
                                                -- i;
                                                -- length;
                                                keep = true;
                                            }
                                            break;
                                        }
                                        if (!keep) {
                                            // Removal goes through the iterator because the map's
                                            // key set is being walked at this point.
                                            iterator.remove();
                                        }
                                    }

                                    for (final QBCustomObject qbCustomObject : qbCustomObjects) {
                                        try {
                                            // The constructor may reject an object with
                                            // IllegalArgumentException; that object is skipped but
                                            // is still counted in the success message.
                                            final Conversation conversation = new Conversation(qbCustomObject);
                                            QuickBlox.getInstance().conversations.put(
                                                conversation.getCustomObjectId(),
                                                conversation);
                                        } catch (final IllegalArgumentException ignored) {}
                                    }
                                    success("Conversations retrieved, count: " + size);
                                }
                            });
                        } else {
                            failure("QBCustomObjects.getObjects did not yield a successful response");
                        }
                    } catch (final Exception e) {
                        failure(e);
                    }
                }
            }, null);
    }

}
