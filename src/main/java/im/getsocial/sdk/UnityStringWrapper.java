/*
 * Holds one string so that a Unity callback receives it as an object.
 */
package im.getsocial.sdk;

public class UnityStringWrapper
{
    public String data;

    public UnityStringWrapper(String data)
    {
        this.data = data;
    }
}
