package garriRel.Utils;

/**
 * The Class TypesUtils.
 */
public class TypesUtils {
	
	/**
	 * Checks if it is numeric.
	 *
	 * @param s the string number
	 * @return true, if string is numeric
	 */
	public static boolean isNumeric(String s){
		boolean is=false;
		try {
		  // This accepts forms such as "NaN", "1e3", "2f" and surrounding spaces; null throws
		  // NullPointerException, which is not caught.
		  Float.parseFloat(s);
		  is=true;
		} catch(NumberFormatException e) {
		  is=false;
		}
		return is;
	}
	
	/**
	 * Checks if it is a double.
	 *
	 * @param s the string number
	 * @return true, if string is a double number
	 */
	public static boolean isDouble(String s){
		boolean is=false;
		try {
			Double.parseDouble(s);
		  is=true;
		} catch(NumberFormatException e) {
		  is=false;
		}
		return is;
	}
	
	/**
	 * Checks if it is an integer.
	 *
	 * @param s the string number
	 * @return true, if string is an integer number
	 */
	public static boolean  isInt (String s){
		boolean is=false;
		// Decimals and values outside the int range are rejected.
		try{Integer.parseInt(s); is=true;}catch(NumberFormatException e){is=false;}
		return is;
	}
	
	/**
	 * Checks if it is a float.
	 *
	 * @param s the string number
	 * @return true, if string is float number
	 */
	public static boolean isFloat(String s){
		boolean is=false;
		try{Float.parseFloat(s); is=true;}catch(NumberFormatException e){is=false;}
		return is;
	}
	
	/**
	 * Checks if is Boolean.
	 *
	 * @param s the string number
	 * @return true, if string is boolean
	 */
	public static boolean isBoolean(String s){
		// Matching is case-sensitive: "TRUE" and null give false.
		return ("true".equals(s) || "false".equals(s) )?true:false;
	}

}
