package garriRel.Utils;

import android.graphics.Color;

/**
 * The Class RGBColor.
 * Class to handle color triplets
 */
public class RGBColor {
	
	/** The r. */
	private int r=0;		// Red
	
	/** The g. */
	private int g=0;		//Green
	
	/** The b. */
	private int b=0;		//Blue

	
	/**
	 * Instantiates a new RGBColor.
	 */
	public RGBColor(){}
	
	/**
	 * Instantiates a new RGBColor.
	 *
	 * @param hexcolor the hexcolor
	 */
	public RGBColor(String hexcolor){
		// Input works with or without '#'; parseColor throws on formats it does not know, and any
		// alpha is dropped.
		if (!hexcolor.startsWith("#")) hexcolor="#" + hexcolor;
		r=Color.red(Color.parseColor(hexcolor));
		g=Color.green(Color.parseColor(hexcolor));
		b=Color.blue(Color.parseColor(hexcolor));
	}
	
	/**
	 * Sets the value starting from the ID suffix.
	 *
	 * @param id the id
	 * @param num the num
	 */
	public void setValueFromString(String id,int num){
		// The suffix match ignores case; an id with no matching suffix changes nothing.
		if(id.toLowerCase().endsWith("_r")) r=num;
		if(id.toLowerCase().endsWith("_g")) g=num;
		if(id.toLowerCase().endsWith("_b")) b=num;
	}
	
	/**
	 * Sets the r.
	 *
	 * @param r the new r
	 */
	public void setR(int r) {
		this.r = r;
	}
	
	/**
	 * Sets the g.
	 *
	 * @param g the new g
	 */
	public void setG(int g) {
		this.g = g;
	}
	
	/**
	 * Sets the b.
	 *
	 * @param b the new b
	 */
	public void setB(int b) {
		this.b = b;
	}

    /**
     * Gets the hexadecimal string.
     * @return Hexadecimal string
     */
	public String toHexString(){
		// Width-2 padding uses spaces, which become zeros: 5,171,0 gives "#05AB00". Components
		// must be in 0..255 to keep six digits.
		String hex="#"+String.format("%1$2x",r).replace(" ", "0")+String.format("%1$2x",g).replace(" ", "0")+String.format("%1$2x",b).replace(" ", "0");
		return hex.toUpperCase();
	}
	
	/**
	 * Gets the color.
	 *
	 * @return the color
	 */
	public int getColor(){
		// The hex string has no alpha, so the color is fully opaque.
		return Color.parseColor(this.toHexString());
	}
	
	@Override
	public String toString() {
		return this.toHexString();
	}
	
	/**
	 * Checks if a string holds the correct suffix for an RGB Color triplet
	 *
	 * @param tag the tag
	 * @return true, if provided string is a Color
	 */
	public static boolean isColor(String tag){
		// This uses the same suffix rule as setValueFromString.
		return tag.toLowerCase().endsWith("_r") || tag.toLowerCase().endsWith("_g") || tag.toLowerCase().endsWith("_b");
	}
	
	
	

}
