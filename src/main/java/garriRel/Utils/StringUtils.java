/*
 * Pads an integer with a leading zero, keeping its last n characters.
 */
package garriRel.Utils;

public class StringUtils {

	public final static String zeroPad(int d,int n){
		String s="0"+d;
		// For d=7 and n=2, "07"; for d=12, "012" gives "12".
		return s.substring(s.length()-n);
	}
	
}
