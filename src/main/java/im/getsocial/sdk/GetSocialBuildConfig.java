/*
 * Resolves the API prefix, environment and version name once, when the class loads. It reads
 * public static String fields of im.getsocial.sdk.BuildConfig by reflection and falls back to
 * built-in defaults when that class or a field is missing or not accessible.
 */
package im.getsocial.sdk;

public class GetSocialBuildConfig
{
    public static final String API_PREFIX;
    public static final String ENVIRONMENT;
    public static final String VERSION_NAME;

    public static final String ENV_STAGING = "staging";
    public static final String ENV_TESTING = "testing";
    public static final String ENV_MASTER = "master";

    public static boolean isMasterEnvironment()
    {
    	// The comparison ignores case, so "MASTER" also counts as the master environment.
    	return ENVIRONMENT.equalsIgnoreCase(ENV_MASTER);
    }

    static
    {
        Class buildConfig = getBuildConfig();
        API_PREFIX = getField(buildConfig, "API_PREFIX", "v24");
        ENVIRONMENT = getField(buildConfig, "ENVIRONMENT", ENV_TESTING);
        VERSION_NAME = getField(buildConfig, "VERSION_NAME", "3.1.1");
    }

    private static Class getBuildConfig()
    {
        Class buildConfig;
        try
        {
            buildConfig = Class.forName("im.getsocial.sdk.BuildConfig");
        }
        catch (ClassNotFoundException e)
        {
            buildConfig = null;
        }
        return buildConfig;
    }

    private static String getField(Class buildConfig, String name, String defaultValue)
    {
        // When the BuildConfig class is missing, every field takes its default.
        if (buildConfig == null)
            return defaultValue;

        try
        {
            // get(null) reads a static field, so no instance is needed.
            return (String)buildConfig.getField(name).get(null);
        }
        catch (NoSuchFieldException e)
        {
        }
        catch (IllegalAccessException e)
        {
        }
        return defaultValue;
    }
}
