package garriRel.ContentCenter;

/**
 * Content types known to the content center, each with a prefix for matching incoming type
 * strings, a short url type name and a flag for types served only from the app.
 */
public enum MIME {

	/************************** PUBLIC **************************/
	
	
	 JPEG("image/jpeg", "bitmap")
	,PNG("image/png", "bitmap")
	,BITMAP("image/bmp", "bitmap")
	,NINE_PATCH("image/png", "bitmap")
	,IMAGE("image", "bitmap")
	,PDF("application/pdf", "pdf")
	,JSON("application/json", "json")
	,HTML("text/html", "html")
	,XML("text/xml", "xml")
	
	/************************** LOCAL **************************/
	
	,DRAWABLE("image", "drawable", true)
	,TYPEFACE("application/typeface", "typeface", true)
	
	
	/************************** WEIRD **************************/
	
	,THUMB_L("virtualpress/thumb.l", "bitmap")
	
	,TEXT("text/plain", "text")
	,UNKNOWNTYPE ("", "");
	
	

	private String type = null;
	private String urlType = null;
	/**
	 * Both constructors set this, so the initial true is always replaced.
	 */
	private boolean onlyLocal = true;
	
	MIME(String type, String urlType, boolean onlyLocal){
		this.type = type;
		this.urlType = urlType;
		this.onlyLocal = onlyLocal;
	}
		
	MIME(String type, String urlType){
		this(type, urlType, false);
	}
	
	public String getUrlType(){
		return urlType;
	}

	public boolean isImage(){
		return type.startsWith("image") ? true : false;
	}
	
	public boolean isOnlyLocal(){
		return onlyLocal;
	}

	/**
	 * Matches case-insensitively by prefix, also with "application" swapped for "text":
	 * "Application/XML" becomes "text/xml" and matches XML. UNKNOWNTYPE's empty prefix accepts any
	 * non-null string.
	 */
	public boolean isValid(String incomingType){
		return incomingType != null  
			   && (incomingType.toLowerCase().startsWith(type) 
				   || incomingType.toLowerCase().replace("application", "text").startsWith(type)) ;
	}
}
