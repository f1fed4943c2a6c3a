/*
 * Fills the QuickBlox singleton's GUID-to-QuickBlox-ID and ID-to-participant maps for any of the
 * given GetSocial entities not yet mapped. Their GUIDs are sent as QuickBlox logins in pages of
 * ten. Each returned user is stored against the entity that has that login. A countdown across the
 * pages notifies the singleton and marks the job successful once every page has answered; when
 * there is nothing to look up, both happen at once.
 */
package im.getsocial.sdk.quickblox;

import com.quickblox.core.QBCallback;
import com.quickblox.core.result.Result;
import com.quickblox.internal.core.request.QBPagedRequestBuilder;
import com.quickblox.module.users.QBUsers;
import com.quickblox.module.users.model.QBUser;
import com.quickblox.module.users.result.QBUserPagedResult;

import im.getsocial.sdk.resource.ResourceFactory;
import im.getsocial.sdk.resources.Entity;
import im.getsocial.sdk.util.Blocker;
import im.getsocial.sdk.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class GetQuickBloxIds extends Blocker.BlockerRunnable {

    private QuickBlox quickBlox = QuickBlox.getInstance();
    private ResourceFactory<Entity> entities;
    /**
     * Holds the GUIDs that still lack a QuickBlox ID, sent as QuickBlox logins; a GUID shared by
     * two entities is added twice.
     */
    private ArrayList<String> logins = new ArrayList<String>();
    /**
     * Maps each of those GUIDs to its entity so that a returned login can be turned back into the
     * entity; for a repeated GUID the later entity wins.
     */
    private HashMap<String, Entity> mappedEntities = new HashMap<String, Entity>();
    private int countdown;

    public GetQuickBloxIds(final ResourceFactory<Entity> entities) {
        this.entities = entities;
    }

    @Override
    public void run() {
        for (final Entity entity : entities) {
            if (quickBlox.getQuickBloxIdNow(entity.getEntityBasic().getGuid()) == null) {
                logins.add(entity.getEntityBasic().getGuid());
                mappedEntities.put(entity.getEntityBasic().getGuid(), entity);
            }
        }

        final QBCallback qbCallback = new QBCallback() {

            @Override
            public void onComplete(final Result result, final Object arg1) {
                Log.w(logTag, "Wrong QBCallback onComplete called, calling through");
                onComplete(result);
            }

            @Override
            public void onComplete(final Result result) {
                try{
                    if (result.isSuccess()) {
                        final ArrayList<QBUser> qbUsers = ((QBUserPagedResult) result).getUsers();

                        for (final QBUser qbUser : qbUsers) {
                            // These maps are written on whatever thread delivers the QuickBlox
                            // callback; nothing here posts to the controller.
                            QuickBlox.getInstance().setQuickBloxIdNow(qbUser.getLogin(), String.valueOf(qbUser.getId()));
                            QuickBlox.getInstance().setParticipantNow(
                                String.valueOf(qbUser.getId()), mappedEntities.get(qbUser.getLogin()));
                        }
                    } else {
                        failure("QBUsers.getUsersByLogins did not yield a successful result");
                        return;
                    }
                    // Counts down after a successful page only, so a failed job never reports success.
                    decrement();
                } catch (final Exception e) {
                    failure(e);
                }
            }

        };

        if (logins.size() == 0) {
            QuickBlox.getInstance().notifyDataSetChanged();
            success("QuickBlox IDs retrieved");
        } else {
            // Requesting logins in pages of 10; the count held over the loop keeps an early
            // answer from reaching zero before every page is counted.
            increment();
            // The page bound is the same as in GetParticipants: 10 logins give i = 0 and 1, so
            // pages 1 and 2 are requested.
            for (int i = 0; i <= (logins.size() / 10); ++ i) {
                increment();
                QBUsers.getUsersByLogins(logins, new QBPagedRequestBuilder(10, i + 1), qbCallback);
            }
            decrement();
        }
    }

    private synchronized void increment() {
        ++ countdown;
    }

    private synchronized void decrement() {
        -- countdown;

        // Completion runs directly on the thread that made the last decrement, inside this
        // synchronized method.
        if (countdown == 0) {
            QuickBlox.getInstance().notifyDataSetChanged();
            success("QuickBlox IDs retrieved");
        }
    }

}
