/*
 * Loads the GetSocial users behind a set of QuickBlox IDs and caches them on the QuickBlox
 * singleton. The IDs come from the caller, from one conversation, or, with no arguments, from all
 * cached conversations without duplicates. They are requested from QuickBlox in pages of ten. Each
 * returned user's login is looked up as a GUID with a GetUser operation and stored both as GUID to
 * QuickBlox ID and as QuickBlox ID to participant. A shared countdown tracks the work still open;
 * at zero the singleton is notified, the optional listener is called and the job succeeds.
 */
package im.getsocial.sdk.quickblox;

import com.quickblox.core.QBCallback;
import com.quickblox.core.result.Result;
import com.quickblox.internal.core.request.QBPagedRequestBuilder;
import com.quickblox.module.users.QBUsers;
import com.quickblox.module.users.model.QBUser;
import com.quickblox.module.users.result.QBUserPagedResult;

import im.getsocial.sdk.GetSocial;
import im.getsocial.sdk.observers.OperationObserver;
import im.getsocial.sdk.operation.OperationBase;
import im.getsocial.sdk.operation.OperationHandler;
import im.getsocial.sdk.operations.GetUser;
import im.getsocial.sdk.resources.Entity;
import im.getsocial.sdk.util.Blocker;
import im.getsocial.sdk.util.Log;

import java.util.ArrayList;
import java.util.Collection;

public class GetParticipants extends Blocker.BlockerRunnable {

    private QuickBlox quickBlox = QuickBlox.getInstance();
    private Conversation conversation;
    private ArrayList<String> quickBloxIds;
    private QuickBlox.OnParticipantsListener onParticipantsListener;
    /**
     * Counts the pages and user lookups still outstanding, plus one hold kept while pages are
     * being sent; it changes only through the synchronized increment and decrement.
     */
    private int countdown;

    public GetParticipants() {}

    public GetParticipants(final Conversation conversation) {
        this.conversation = conversation;
    }

    public GetParticipants(final ArrayList<String> quickBloxIds, final QuickBlox.OnParticipantsListener onParticipantsListener) {
        this.quickBloxIds = quickBloxIds;
        this.onParticipantsListener = onParticipantsListener;
    }

    @Override
    public void run() {
        if (quickBloxIds == null) {
            if (conversation != null) {
                quickBloxIds = conversation.getParticipants();
            } else {
                quickBloxIds = new ArrayList<String>();
                final Collection<Conversation> conversations = quickBlox.conversations.values();

                for (final Conversation conversation : conversations) {
                    for (final String quickBloxId : conversation.getParticipants()) {
                        // indexOf keeps each ID only once, even when it appears in several
                        // conversations.
                        if (quickBloxIds.indexOf(quickBloxId) == -1) {
                            quickBloxIds.add(quickBloxId);
                        }
                    }
                }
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
                            // Each user is counted before its lookup is sent, and the page's own
                            // count is released only after the loop. So countdown cannot reach
                            // zero while users of this page are pending. One page of 3 users adds
                            // 3 to its own 1, then counts down 4 times.
                            increment();

                            final GetUser getUser = new GetUser();
                            // The QuickBlox login is used as the GetSocial GUID, which matches
                            // GetQuickBloxIds querying QuickBlox users by GUID.
                            getUser.guid = qbUser.getLogin();
                            getUser.setObserver(new OperationObserver(true) {
                                @Override
                                protected void onSuccess(final OperationBase operation) {
                                    final Entity getSocialUser = ((GetUser) operation).user;

                                    GetSocial.getController().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Both maps are updated through the controller, and
                                            // decrement comes after them, so the final
                                            // notification sees this user's entries.
                                            quickBlox.setQuickBloxIdNow(
                                                getSocialUser.getEntityBasic().getGuid(),
                                                String.valueOf(qbUser.getId()));
                                            quickBlox.setParticipantNow(String.valueOf(qbUser.getId()), getSocialUser);
                                            decrement();
                                        }
                                    });
                                }

                                @Override
                                protected void onFailure(final OperationBase operation) {
                                    // A failed lookup still counts down, so one missing user does
                                    // not keep the job open; that user is simply not cached.
                                    decrement();
                                }
                            });
                            OperationHandler.getInstance().sendOperation(getUser);
                        }

                        decrement();
                    } else {
                        failure("QBUsers.getUsersByIDs did not yield a successful result");
                    }
                } catch (final Exception e) {
                    failure(e);
                }
            }
        };

        final ArrayList<Integer> quickBloxIdsAsIntegers = new ArrayList<Integer>();

        for (final String quickBloxId : quickBloxIds) {
            // Integer.valueOf throws NumberFormatException on a non-numeric ID, and the exception
            // leaves run before any page is requested.
            quickBloxIdsAsIntegers.add(Integer.valueOf(quickBloxId));
        }

        // Requesting participants in pages of 10; the count held over the loop keeps an early
        // answer from reaching zero before every page is counted.
        increment();
        // Pages run from 1 to size / 10 + 1. For example, 25 IDs give i = 0, 1 and 2, which are
        // pages 1 to 3; an empty list still sends one request for page 1.
        for (int i = 0; i <= (quickBloxIdsAsIntegers.size() / 10); ++ i) {
            increment();
            QBUsers.getUsersByIDs(quickBloxIdsAsIntegers, new QBPagedRequestBuilder(10, i + 1), qbCallback);
        }
        // With 25 IDs the countdown is 4 before this line and 3 after it, so it reaches zero only
        // after every page and user has answered.
        decrement();
    }

    private synchronized void increment() {
        ++ countdown;
    }

    private synchronized void decrement() {
        -- countdown;

        // The completion work is posted, so it runs through the controller rather than on the
        // thread that made the last decrement.
        if (countdown == 0) {
            GetSocial.getController().post(new Runnable() {
                @Override
                public void run() {
                    quickBlox.notifyDataSetChanged();

                    // Only the ID-list constructor sets a listener; the other two leave it null.
                    if (onParticipantsListener != null) {
                        onParticipantsListener.onParticipants();
                    }
                    success("Participants retrieved");
                }
            });
        }
    }

}
