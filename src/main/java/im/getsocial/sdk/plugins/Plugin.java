package im.getsocial.sdk.plugins;

import android.content.Context;

/**
 * Base of every plugin: the state shared by auth and invite plugins. Subclasses need a public
 * no-argument constructor, because the built-in ones are created by reflection.
 *
 * A plugin starts disabled, with an empty title and description and display order 0; the invite
 * providers the backend lists set these (see PluginManager.registerInvitePlugins).
 */
public abstract class Plugin
{
    private String title = "";
    private String description = "";
    private String imageUrl;
    private int displayOrder;
    private boolean enabled;

    /**
     * @return true if this plugin can be used on this device now
     */
    public abstract boolean isAvailableForDevice(Context context);

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getImageUrl()
    {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl)
    {
        this.imageUrl = imageUrl;
    }

    /**
     * Plugins are listed in ascending display order, equal orders by title.
     */
    public int getDisplayOrder()
    {
        return displayOrder;
    }

    public void setDisplayOrder(int displayOrder)
    {
        this.displayOrder = displayOrder;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }
}
