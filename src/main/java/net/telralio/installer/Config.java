/*
 * Holds the five installer settings, which Gson fills from the bundled assets/config.json by
 * matching keys to field names such as jar_name; a missing key leaves its getter returning null.
 */
package net.telralio.installer;

public final class Config
{
	public static final String PATH = "assets/config.json";
	
	private final String client_name = null;
	private final String client_version = null;
	private final String jar_name = null;
	private final String mc_base = null;
	private final String mc_compatibility = null;
	
	private Config()
	{}
	
	public String getClientName()
	{
		return client_name;
	}
	
	public String getClientVersion()
	{
		return client_version;
	}
	
	public String getJarName()
	{
		return jar_name;
	}
	
	public String getMcBase()
	{
		return mc_base;
	}
	
	public String getMcCompatibility()
	{
		return mc_compatibility;
	}
}
