/*
 * Stand-in for outside code: the PDF reader (EBookDroid), not rebuilt. Only the types of the
 * multimedia links of a page, as MultimediaActivity compares them.
 */
package org.ebookdroid.core.codec;

public class PageLink {

	public static final String VIDEO = "video";
	public static final String NEWS = "news";
	public static final String FILE = "file";
	public static final String FOTO = "foto";
}
