/*
 * Builds three kinds of bytes in memory. An image is a shape filled in the seed's colour, with
 * each text line drawn in white at an even share of the height; a line wider than 85% of the image
 * gets a smaller font. A PDF's objects are numbered catalog, pages tree, font, then one page and
 * one content stream for each page, and the byte offset of each object is kept for the xref table.
 * A tar.gz is made from named byte arrays.
 */
package stubserver;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

/**
 * Stub server media made on the fly: placeholder images (a solid shape in a colour of its seed,
 * words drawn on it), minimal PDFs with one text page per entry, and tar.gz archives.
 */
class Media {

	/** A colour of its own for each seed: the hue from the seed's MD5. */
	static Color colour(String seed) {
		return Color.getHSBColor((UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).getMostSignificantBits() >>> 40) / 16777216f, 0.6f, 0.7f);
	}

	static byte[] image(int w, int h, String shape, String seed, boolean jpg, String... lines) throws IOException {
		BufferedImage img = new BufferedImage(w, h, jpg ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		if (jpg) {
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, w, h);
		}
		g.setColor(colour(seed));
		if ("circle".equals(shape)) g.fillOval(0, 0, w - 1, h - 1);
		else if ("round".equals(shape)) g.fillRoundRect(0, 0, w, h, w / 4, h / 4);
		else g.fillRect(0, 0, w, h);
		try {
			g.setColor(Color.WHITE);
			int n = lines.length;
			for (int i = 0; i < n; i++) {
				Font f = new Font(Font.SANS_SERIF, Font.BOLD, Math.max(6, h * 2 / (3 * (n + 1))));
				FontMetrics fm = g.getFontMetrics(f);
				int width = Math.max(1, fm.stringWidth(lines[i]));
				if (width > w * 0.85f) f = f.deriveFont(f.getSize2D() * w * 0.85f / width);
				g.setFont(f);
				fm = g.getFontMetrics();
				g.drawString(lines[i], (w - fm.stringWidth(lines[i])) / 2, h * (i + 1) / (n + 1) + fm.getAscent() / 3);
			}
		} catch (Throwable noFonts) {
			// a machine without fonts gets the shape alone
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, jpg ? "jpg" : "png", out);
		return out.toByteArray();
	}

	/** A valid PDF of w x h points, one page per entry, each showing its lines in Helvetica. */
	static byte[] pdf(int w, int h, List<String[]> pages) {
		List<String> objs = new ArrayList<String>();
		StringBuilder kids = new StringBuilder();
		for (int i = 0; i < pages.size(); i++) kids.append(4 + 2 * i).append(" 0 R ");
		objs.add("<</Type/Catalog/Pages 2 0 R>>");
		objs.add("<</Type/Pages/Kids[" + kids + "]/Count " + pages.size() + ">>");
		objs.add("<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>");
		for (int i = 0; i < pages.size(); i++) {
			StringBuilder s = new StringBuilder("0.93 0.95 1 rg 30 30 " + (w - 60) + " " + (h - 60) + " re f 0 0 0 rg BT /F1 26 Tf 60 " + (h - 120) + " Td");
			for (String line : pages.get(i)) s.append(" (").append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj 0 -40 Td");
			s.append(" ET");
			objs.add("<</Type/Page/Parent 2 0 R/MediaBox[0 0 " + w + " " + h + "]/Resources<</Font<</F1 3 0 R>>>>/Contents " + (5 + 2 * i) + " 0 R>>");
			objs.add("<</Length " + latin1(s.toString()).length + ">>\nstream\n" + s + "\nendstream");
		}
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
		List<Integer> offsets = new ArrayList<Integer>();
		for (int i = 0; i < objs.size(); i++) {
			offsets.add(pdf.length());
			pdf.append(i + 1).append(" 0 obj\n").append(objs.get(i)).append("\nendobj\n");
		}
		int xref = pdf.length();
		pdf.append("xref\n0 ").append(objs.size() + 1).append("\n0000000000 65535 f \n");
		for (int off : offsets) pdf.append(String.format("%010d 00000 n \n", off));
		pdf.append("trailer\n<</Size ").append(objs.size() + 1).append("/Root 1 0 R>>\nstartxref\n").append(xref).append("\n%%EOF\n");
		return latin1(pdf.toString());
	}

	/** One byte a character (others become '?'), so string lengths are byte offsets. */
	private static byte[] latin1(String s) {
		return s.replaceAll("[^\\x00-\\xff]", "?").getBytes(StandardCharsets.ISO_8859_1);
	}

	static byte[] tgz(Map<String, byte[]> entries) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GZIPOutputStream(out))) {
			for (Map.Entry<String, byte[]> e : entries.entrySet()) {
				TarArchiveEntry entry = new TarArchiveEntry(e.getKey());
				entry.setSize(e.getValue().length);
				tar.putArchiveEntry(entry);
				tar.write(e.getValue());
				tar.closeArchiveEntry();
			}
		}
		return out.toByteArray();
	}
}
