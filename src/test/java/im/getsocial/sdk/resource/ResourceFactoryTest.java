/*
 * Builds a LikesSummary from a single-resource JSON and attaches a change observer. It then builds
 * a page whose data array holds the same uri with a new count. The factory must return the very
 * first instance, now showing 2 likes, with its observer told exactly once.
 */
package im.getsocial.sdk.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import im.getsocial.sdk.observers.ResourceChangedObserver;
import im.getsocial.sdk.resources.LikesSummary;

import org.json.JSONObject;
import org.junit.Test;

/**
 * Every holder of a resource sees its latest answer: one instance per uri, updated in place.
 */
public class ResourceFactoryTest {

    @Test
    public void sameUriGivesSameInstanceUpdatedWithObserversTold() throws Exception {
        String uri = "activities/a1/likes_summary";
        LikesSummary first = new ResourceFactory<LikesSummary>(LikesSummary.class,
                new JSONObject("{\"uri\":\"" + uri + "\",\"data\":{\"numberOfLikes\":1}}")).get(0);
        // An int array, so the anonymous observer can increment a counter it captures as final.
        final int[] told = new int[1];
        first.addResourceChangedObserver(new ResourceChangedObserver(false) {
            @Override
            protected void onResourceChanged() {
                told[0]++;
            }
        });

        // Here data is an array rather than a single object, so the match to the first instance
        // rests on the uri alone, across both JSON shapes.
        ResourceFactory<LikesSummary> page = new ResourceFactory<LikesSummary>(LikesSummary.class,
                new JSONObject("{\"data\":[{\"uri\":\"" + uri + "\",\"data\":{\"numberOfLikes\":2}}]}"));

        assertSame(first, page.get(0));
        assertEquals(2, first.getNumberOfLikes());
        assertEquals(1, told[0]);
    }
}
