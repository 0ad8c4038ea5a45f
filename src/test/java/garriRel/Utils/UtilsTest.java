/*
 * Unit checks for the utility classes, each against an independent reference where one exists: the
 * JDK's Base64 MIME encoder and DES cipher, known MD5 values, a parsed XML document, Android
 * colour values and the stock sort. They also cover how MIME matches content-type strings, and how
 * ContentRequest takes its type from a URL scheme and its identity from URL and MIME. The
 * orientation test sets a global instancer and clears it again at the end.
 */
package garriRel.Utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.Surface;

import garriRel.ContentCenter.ContentRequest;
import garriRel.ContentCenter.MIME;
import garriRel.Helper.UniversalGetter;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UtilsTest {

	@Test
	public void base64RoundTripsAndMatchesTheJdkEncoding() {
		// A fixed seed keeps the data the same on each run. Lengths 0 to 119 cover every padding
		// remainder and inputs longer than one 76-character line, which holds 57 bytes.
		Random random = new Random(1);
		for (int n = 0; n < 120; n++) {
			byte[] data = new byte[n];
			random.nextBytes(data);
			String encoded = Encryptor.encode(data);
			// Lines of 76 characters like MIME; a full last line also gets its line break
			assertEquals(Base64.getMimeEncoder().encodeToString(data), encoded.replaceAll("\r\n$", ""));
			assertArrayEquals(data, Encryptor.decode(encoded));
		}
	}

	@Test
	public void base64RejectsBadPadding() {
		// Each string is invalid in a different way: a length that is not a multiple of four,
		// padding in the middle, padding after a full group, and a character outside the alphabet.
		for (String bad : new String[] { "QUI", "QQ=A", "QUJD=", "QU*D" })
			assertThrows(bad, IllegalArgumentException.class, () -> Encryptor.decode(bad));
	}

	@Test
	public void aesRoundTripsAndMd5IsZeroPaddedHex() {
		String secret = Encryptor.encryptAes("utente 42", "chiave");
		assertNotEquals("utente 42", secret);
		assertEquals("utente 42", Encryptor.decryptAes(secret, "chiave"));
		// a failure gives no text, not the exception's as if it were the plaintext
		assertNull(Encryptor.decryptAes("QUJD", "chiave"));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Encryptor.MD5("abc"));
		// This digest begins with two zero digits, so it checks that leading zeros are kept in the
		// 32 hex characters.
		assertEquals("00411460f7c92d2124a67ea0f4cb5f85", Encryptor.MD5("363"));
	}

	/** Turned 90 degrees from a portrait's natural position, the screen is landscape. */
	@Test
	@Config(qualifiers = "land")
	public void screenOrientationIsTheConfigurationsNotTheRotation() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		UniversalGetter.setInstancer(activity);
		// Rotation is 90 while the configuration is landscape; the result must follow the
		// configuration.
		shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		assertEquals(Configuration.ORIENTATION_LANDSCAPE, DeviceUtils.getScreenOrientation());
		// Cleared so later tests do not reach this activity through UniversalGetter.
		UniversalGetter.setInstancer(null);
	}

	@Test
	public void desEncryptsWithTheFirstEightBytesOfTheKey() throws Exception {
		String secret = new DesEncryptor("chiave12-sessione").encrypt("user42");
		// Keys that share their first eight bytes give the same ciphertext.
		assertEquals(secret, new DesEncryptor("chiave12").encrypt("user42"));
		// A separate JDK DES cipher using the eight-byte key decrypts the result, which pins the
		// mode to ECB with PKCS5 padding.
		Cipher des = Cipher.getInstance("DES/ECB/PKCS5Padding");
		des.init(Cipher.DECRYPT_MODE, new SecretKeySpec("chiave12".getBytes("UTF-8"), "DES"));
		assertEquals("user42", new String(des.doFinal(Base64.getMimeDecoder().decode(secret)), "UTF-8"));
	}

	@Test
	public void xmlUtilsReadValuesAttributesAndLists() throws Exception {
		String xml = "<conf><checksum>ab12</checksum><empty/><tabs><tab id=\"home\" label=\"Home\"/><tab id=\"shop\"/></tabs></conf>";
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
		assertEquals("ab12", XMLUtils.getValueInTag(doc.getElementsByTagName("checksum")));
		// An empty element and a missing tag both give the empty string rather than null.
		assertEquals("", XMLUtils.getValueInTag(doc.getElementsByTagName("empty")));
		assertEquals("", XMLUtils.getValueInTag(doc.getElementsByTagName("missing")));
		Element tab = (Element) doc.getElementsByTagName("tab").item(0);
		// Missing attributes come back as empty strings, in the order they were asked for.
		assertArrayEquals(new String[] { "home", "Home", "" }, XMLUtils.getAttributesOutOfElement(tab, "id", "label", "hidden"));
		// One inner list per tab element, values in attribute order, with a missing label as the
		// empty string.
		assertEquals(List.of(List.of("home", "Home"), List.of("shop", "")),
				XMLUtils.getListOutOfNode(doc.getElementsByTagName("tabs"), "tab", new String[] { "id", "label" }));
		assertEquals(2, XMLUtils.nodeListToListOfNodes(doc.getElementsByTagName("tab")).size());
	}

	@Test
	public void typesUtilsTellNumbersAndBooleans() {
		assertTrue(TypesUtils.isInt("-12"));
		assertFalse(TypesUtils.isInt("1.5"));
		assertTrue(TypesUtils.isFloat("1.5") && TypesUtils.isDouble("1e3") && TypesUtils.isNumeric("0.25"));
		assertFalse(TypesUtils.isNumeric("12px"));
		assertTrue(TypesUtils.isBoolean("false"));
		// Only the lowercase spelling counts as a boolean.
		assertFalse(TypesUtils.isBoolean("TRUE"));
	}

	@Test
	public void rgbColorParsesBuildsAndFormats() {
		RGBColor parsed = new RGBColor("0a10ff");
		assertEquals("#0A10FF", parsed.toHexString());
		assertEquals(Color.rgb(10, 16, 255), parsed.getColor());
		RGBColor built = new RGBColor();
		built.setValueFromString("sfondo_R", 255);
		// The suffix picks the channel regardless of case, here blue set to 8, so with green left
		// at 0 the colour is #FF0008.
		built.setValueFromString("sfondo_b", 8);
		assertEquals("#FF0008", built.toString());
		assertTrue(RGBColor.isColor("Sfondo_G"));
		assertFalse(RGBColor.isColor("sfondo"));
	}

	@Test
	public void mimeAcceptsItsTypeByPrefixAndApplicationAsText() {
		// Matching is by prefix and ignores case, so parameters after the type are allowed.
		assertTrue(MIME.JSON.isValid("application/json; charset=UTF-8"));
		assertTrue(MIME.XML.isValid("application/xml"));
		assertTrue(MIME.HTML.isValid("Text/HTML"));
		assertTrue(MIME.IMAGE.isValid("image/png"));
		assertFalse(MIME.JPEG.isValid("image/png"));
		assertFalse(MIME.JSON.isValid("text/html"));
		// A null content type is rejected rather than throwing.
		assertFalse(MIME.TEXT.isValid(null));
		// UNKNOWNTYPE accepts any content type.
		assertTrue(MIME.UNKNOWNTYPE.isValid("anything/else"));
	}

	@Test
	public void contentRequestTakesItsMimeFromTheUrlAndIsIdentifiedByUrlAndMime() {
		ContentRequest local = new ContentRequest("drawable://splash");
		assertEquals(MIME.DRAWABLE, local.mime);
		assertTrue(local.isLocal());
		// The scheme is stripped off, leaving the resource name.
		assertEquals("splash", local.filteredUrl());
		// an asset path keeps its own case
		assertEquals("fonts/Titolo.ttf", new ContentRequest("typeface://fonts/Titolo.ttf").filteredUrl());
		assertEquals(ContentRequest.CacheStates.CACHE, local.cache);
		assertEquals(MIME.JSON, new ContentRequest("json://h/e").mime);
		ContentRequest web = new ContentRequest("http://h/p.png");
		// An http URL gets UNKNOWNTYPE despite its .png ending; the type comes from the scheme
		// only, as with drawable and json.
		assertEquals(MIME.UNKNOWNTYPE, web.mime);
		assertFalse(web.isLocal());

		ContentRequest a = new ContentRequest("http://h/e.json", MIME.JSON);
		ContentRequest b = new ContentRequest("http://h/e.json", MIME.JSON);
		b.syncRequest = true;
		b.save = ContentRequest.FileSystemStates.SAVE;
		// Same URL and MIME make a and b equal keys despite different sync and save settings, so
		// their hash codes must agree as well.
		Map<ContentRequest, String> map = new HashMap<ContentRequest, String>();
		map.put(a, "a");
		assertEquals("a", map.get(b));
		assertNotEquals(a, new ContentRequest("http://h/e.json", MIME.TEXT));
	}

	@Test
	public void arraysModSortsWhereCollectionsSortRejectsTheComparator() {
		// CacheManager's comparator shape: the conditions are OR-ed, so a pair can be "greater" both ways
		Comparator<int[]> inconsistent = (l, r) -> (l[0] < r[0] || l[1] > r[1]) ? 1 : (l[0] > r[0] || l[1] < r[1]) ? -1 : 0;
		Random random = new Random(3);
		List<int[]> items = new ArrayList<int[]>();
		for (int i = 0; i < 500; i++)
			items.add(new int[] { random.nextInt(40), random.nextInt(40), i });
		// With this seed, TimSort finds that the comparisons contradict each other and throws
		// IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> Collections.sort(new ArrayList<int[]>(items), inconsistent));

		List<int[]> sorted = new ArrayList<int[]>(items);
		// ArraysMod.sort must finish on the same comparator without throwing; the order it leaves
		// is not checked.
		ArraysMod.sort(sorted, inconsistent);
		// Putting the items back in order of their original index must give the same elements, so
		// none were lost or duplicated.
		sorted.sort(Comparator.comparingInt(x -> x[2]));
		assertEquals(items, sorted);

		List<Integer> numbers = new ArrayList<Integer>(Arrays.asList(5, 3, 9, 1, 3));
		// With a consistent comparator it sorts normally and keeps duplicates.
		ArraysMod.sort(numbers, Comparator.naturalOrder());
		assertEquals(List.of(1, 3, 3, 5, 9), numbers);
	}
}
