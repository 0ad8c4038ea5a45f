/*
 * Maps each setting to the key it is stored under in the configuration JSON and to the value used
 * when that key is absent, so one constant carries both. Defaults are typed per setting: strings,
 * a Long, Floats, Integers, RGBColor instances and JSONArrays, so a caller must cast getDefault to
 * the type of the constant it asked for. fromKey turns a key read from the JSON back into its
 * constant.
 */
package Configs;

import garriRel.Utils.RGBColor;

import org.json.JSONArray;

public enum ConfigsWithDefaults
{
	//Configs raw from config json
	CHECKSUM("Checksum", "0"),
	TIMESTAMP("Timestamp", new Long(0)),
	ESCAPED_NAME("escapedName", ""),
	NOME("Nome", ""),
	LAYOUT("Layout", ""),
	ACCOUNTCHECK("AccountCheck", ""),
	SERVER("Server", ""),
	CARTELLA("Cartella", ""),
	VERSIONE("Versione", ""),
	GOOGLE_CLIENT_ID("googleClientID", ""),
	GOOGLE_CLIENT_SECRET("googleSecretID", ""),
	FACEBOOK_API_KEY("facebookApiKey", ""),
	TABBAR_HOME_MINWIDTH("tabBarItemsHomeMinWidth", new Float(80)),
	TABBAR_HOME_HEIGHT("tabBarHomeHeight", new Float(65)),
	TABBAR_SFOGLIO_MINWIDTH("tabBarItemsSfoglioMinWidth", new Float(80)),
	TABBAR_SFOGLIO_HEIGHT("tabBarSfoglioHeight", new Float(55)),
	WEB("Web", ""),
	FONT("Font", ""),
	/**
	 * Each RGBColor default is one object created when the enum loads, and getDefault hands that
	 * same instance to every caller.
	 */
	COLOR("Color", new RGBColor("#000000")),
	VERSIONINGURL("VersioningUrl", ""),
	PAGEWIDTH("PageWidth", new Integer(0)),
	PAGEHEIGHT("PageHeight", new Integer(0)),
	PUSH_VENDOR_ID("AndroidPushNotificationVendorID",""),
	GETSESSION("GetSession", ""),
	STATSURL("StatsUrl", ""),
	THUMBWIDTH("ThumbWidth", new Integer(0)),
	THUMBHEIGHT("ThumbHeight", new Integer(0)),
	BGSPLASHSCREEN("BgSplashScreen", new RGBColor("#777777")),
	BGCOLORARTICLERSS("BgColorArticleRSS", new RGBColor("#000000")),
	BGCOLORINFO("BgColorInfo", new RGBColor("#FFFFFF")),
	FONTCOLORARTICLERSS("FontColorArticleRSS", new RGBColor("#FFFFFF")),
	FONTCOLORHOME("FontColorHome", new RGBColor("#FFFFFF")),
	
	// Configs from config json
	TABULRIMAORA("TabUltimaOra", ""),
	HELP_SHOP("help_shop", ""),
	FEEDREPLACE("FeedReplace", ""),
	SHOP_SINGOLA_EDIZIONE("shop_singola_edizione", ""),
	LOGOGR("LogoGr", ""),
	TABRICERCA("tabRicerca", ""),
	HELP_OTHER("help_other", ""),
	HELP_PREFER("help_prefer", ""),
	BOXRICERCA("BoxRicerca", ""),
	HELP_HOME("help_home", ""),
	ABB3("abb3", ""),
	ABB2("abb2", ""),
	ABB1("abb1", ""),
	BOXLOGIN("BoxLogin", ""),
	CONNESSIONEASSENTE("ConnessioneAssente", ""),
	TABPREFERITI("tabPreferiti", ""),
	DEFAULT("Default", ""),
	LOGOUT("LogOut", ""),
	SFMULTIMEDIA("sfmultimedia", ""),
	SHOP_ABBONAMENTO("shop_abbonamento", ""),
	BUTTONOK("ButtonOk", ""),
	DESCRIZIONEHELP("DescrizioneHelp", ""),
	REGISTRATI("Registrati", ""),
	SFSHARE("sfshare", ""),
	TABINFO("tabInfo", ""),
	INDIETRO("Indietro", ""),
	BGPREFERITI("bgPreferiti", ""),
	TABMYACCOUNT("tabMyAccount", ""),
	BOXEDIZIONE("BoxEdizione", ""),
	LOGO("Logo", ""),
	BOX2("box2", ""),
	SPIEGAZIONESHOP("SpiegazioneShop", ""),
	SHOP_PAYPAL("shop_paypal", ""),
	BACKGROUND("Background", ""),
	TABSHOP("tabShop", ""),
	TABPLUS("tabPlus", ""),
	MODIFICA("Modifica", ""),
	HELP_SEARCH("help_search", ""),
	TABHOME("tabHome", ""),
	VIDEOICON("VideoIcon", ""),
	SHOP_ONEBIP("shop_onebip", ""),
	LOGOVIRTUALCOM("LogoVirtualcom", ""),
	VAISITO("VaiSito", ""),
	HELP_ACCOUNT("help_account", ""),
	BUTTONEDIZIONE("ButtonEdizione", ""),
	ICON("icon", ""),
	BGPREFERITILAND("bgPreferitiLand", ""),
	SFPREFER("sfprefer", ""),
	DEFAULT1("Default1", ""),
	BACK("back", ""),
	DEFAULT2("Default2", ""),
	SFCLOSE("sfclose", ""),
	BUTTONSSHOP("ButtonsShop", ""),
	TABULTIMAORA("tabUltimaOra", ""),
	BOX("box", ""),
	SFPAG("sfpag", ""),
	DEFAULTPREFERITI("DefaultPreferiti", ""),
	/**
	 * The empty JSONArray default is a single shared instance; anything added to the array
	 * returned by getDefault is seen by every later caller.
	 */
	TABSSTRUCTURE("TabsStructure", new JSONArray()),
	
	/**
	 * These flags default to the strings "false" rather than Boolean objects.
	 */
	TESTATE_HOLDSELECTION("TestateHoldSelection", "false"),
	TESTATE_SHOWALWAYSLATESTCOVER("showAlwaysLatestCover", "false"),
	
	// Special config
	TABSSFOGLIOSTRUCTURE("__TABSSTRUCTURESFOGLIO", new JSONArray());
	
	private String key = null;
	private Object defaultValue = null;
	
	private ConfigsWithDefaults(String key, Object defaultValue)
	{
		this.key = key;
		this.defaultValue = defaultValue;
	}
	
	public String getKey()
	{
		return key;
	}
	
	public Object getDefault()
	{
		return defaultValue;
	}
	
	/**
	 * Scans values() in declaration order and compares keys with equalsIgnoreCase, so "SERVER" and
	 * "server" both give SERVER; a null or unknown key matches nothing and yields null, so callers
	 * must check the result.
	 */
	public static ConfigsWithDefaults fromKey(String key)
	{
		for(ConfigsWithDefaults item : ConfigsWithDefaults.values())
		{
			if(item.getKey().equalsIgnoreCase(key))
				return item;
		}
		return null;
	}
}
