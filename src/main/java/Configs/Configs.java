/*
 * Holds two fixed strings as enum constants whose toString returns the stored value, plus a debug
 * switch that always returns false.
 */
package Configs;

public enum Configs
{
	URLCONFIG("http://apps.newsreader.example/appfirststart/?package=mio.prova.corcomo2&versioned=true"),
	KEY("YOUR_KEY_HERE");
	
	private String value = null;
	
	private Configs(String value)
	{
		this.value = value;
	}
	
	@Override
	public String toString()
	{
		return value;
	}

    public static boolean debugActive()
    {
        return false;
    }
}
