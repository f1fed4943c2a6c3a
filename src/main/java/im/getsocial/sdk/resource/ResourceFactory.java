/*
 * Keeps an ordered, iterable list of Resource objects of one type, built from JSON and backed by a
 * static registry keyed by uri that holds weak references. While the resource for a uri is still
 * reachable, parsing that uri again updates and reuses the same object, so lists built from
 * different responses share instances. The JSON constructor accepts either an object whose "data"
 * array gives one item per element, or a single item. The list methods change only this instance's
 * own list, never the registry.
 */
package im.getsocial.sdk.resource;

import im.getsocial.sdk.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResourceFactory<X extends Resource> implements Iterable<X> {
    
    /**
     * This map is shared by every factory of every type. An entry whose referent has been
     * collected stays in the map until the same uri is parsed again and its entry is replaced.
     */
    private static HashMap<String, WeakReference<Resource>> resources = new HashMap<String, WeakReference<Resource>>();
    
    public static boolean contains(String uri) {
        WeakReference<Resource> weakResourceReference = resources.get(uri);
        // Returns true only while the registered object is still reachable, not merely while the
        // key exists.
        return (weakResourceReference != null && weakResourceReference.get() != null);
    }
    
    private Class<X> type;
    private ArrayList<X> myResources = new ArrayList<X>();

    public ResourceFactory(Class<X> type) {
        this.type = type;
    }

    public ResourceFactory(Class<X> type, JSONObject jsonObject) throws ParsingException {
        this.type = type;
        // A null argument, or an object without a "data" array, goes to instance() as a single
        // item. Passing null gives a list of size 1 holding null.
        JSONArray jsonArray = (jsonObject == null ? null : jsonObject.optJSONArray("data"));
        try {
            if (jsonArray == null) {
                instance(jsonObject);
            } else {
                int length = jsonArray.length();
                for (int i = 0; i < length; i++) {
                    // The variable is reassigned so that the catch block logs the element that
                    // failed, not the wrapper object.
                    jsonObject = jsonArray.getJSONObject(i);
                    instance(jsonObject);
                }
            }
        } catch (Exception exc) {
            // A ParsingException passes through unchanged. Any other exception is logged and then
            // wrapped.
            if(exc instanceof ParsingException) {
                throw (ParsingException) exc;
            }
            
            // The logging has its own try because jsonObject may be null or lack "uri". Either
            // way, the original exception is what gets wrapped.
            try {
                Log.e(ResourceFactory.class.getSimpleName(), "ResourceFactory encountered an exception during instancing for the following data");
                Log.e(ResourceFactory.class.getSimpleName(), jsonObject.getString("uri"));
                Log.e(ResourceFactory.class.getSimpleName(), jsonObject.toString(4));
            } catch(Exception e2) {
                // whatever broke, we'll rethrow the original
            }
            
            throw new ParsingException(exc);
        }
    }

    @SuppressWarnings("unchecked")
    private void instance(JSONObject jsonObject) throws Exception {
        if (jsonObject == null) {
            myResources.add(null);
        } else {
            X resource;
            // getString throws when "uri" is missing, which aborts the whole constructor as a
            // ParsingException.
            String uri = jsonObject.getString("uri");
            WeakReference<Resource> weakResourceReference = resources.get(uri);
            if (weakResourceReference != null && weakResourceReference.get() != null) {
                // The cast is unchecked, so the object returned is whatever type first registered
                // this uri.
                resource = (X)weakResourceReference.get();
            } else {
                try {
                    // This needs an accessible no-argument constructor. Its failure is wrapped in
                    // a RuntimeException, which the constructor's catch wraps again in a
                    // ParsingException.
                    resource = type.newInstance();
                    resources.put(uri, new WeakReference<Resource>(resource));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
            // Both reused and new objects are updated from the nested "data" object, which is null
            // when that key is absent.
            resource.update(jsonObject.optJSONObject("data"));
            myResources.add(resource);
        }
    }
    
    public int size() {
        return myResources.size();
    }
    
    public X get(int index) {
        return myResources.get(index);
    }

    public boolean has(X t) {
        // Membership is tested with equals, through indexOf.
        return (myResources.indexOf(t) != -1);
    }
    
    public boolean add(X t) {
        return myResources.add(t);
    }
    
    public boolean addAll(int i, ResourceFactory<? extends X> resourceFactory) {
        // Inserts the other factory's elements at index i. The objects are shared between both
        // lists, not copied.
        return myResources.addAll(i, resourceFactory.myResources);
    }
    
    public boolean prepend(ResourceFactory<? extends X> resourceFactory) {
        return myResources.addAll(0, resourceFactory.myResources);
    }
    
    public boolean append(ResourceFactory<? extends X> resourceFactory) {
        return myResources.addAll(resourceFactory.myResources);
    }

    public boolean remove(X t) {
        return myResources.remove(t);
    }
    
    public boolean removeAll(Collection<? extends X> xs) {
        return myResources.removeAll(xs);
    }

    public void clear() {
        myResources.clear();
    }

    public void reverse() {
        Collections.reverse(myResources);
    }
    
    public Iterator<X> iterator() {
        return myResources.iterator();
    }
}
