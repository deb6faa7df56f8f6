package seltato;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;

/**
 * This parser decodes an XMP metadata element. An XMP element starts and ends
 * with XML processing instructions, hence XML parsing cannot decode them.
 */
public class XmpParser extends XmlParser
{
	
	/**
	 * Parses the given String as an XMP element.
	 * 
	 * @param xmpData The XML elements to parse from.
	 * @return The decoded element.
	 * @throws ParseException If the input does not contain a valid XML element.
	 */
	public static Element parseXmp(final String xmpData) throws ParseException
	{
		String xmpDecoded = xmpData;
		
		// remove leading and trailing XML processing instructions
		final int k = xmpData.indexOf("<?xpacket"); // this is the standard XMP identifier
		// If "<?xpacket" occurs, it must be closed by a later "?>". Otherwise parsing fails at
		// offset 0.
		if (0 <= k && 0 > xmpData.indexOf("?>", k))
		{
			throw new ParseException("End of XMP version tag not found", 0);
		}
		// The text between the first "?>" and the last "<?xpacket" is kept, if that comes after it.
		int e = xmpData.indexOf("?>");
		int p = xmpData.lastIndexOf("<?xpacket");
		if (e > -1 && p > e)
		{
			xmpDecoded = xmpDecoded.substring(e + 2, p);
		}
		p = 0;
		// Removes every remaining processing instruction, so the only declaration left is the one
		// added below.
		while (-1 < (p = xmpDecoded.indexOf("<?")))
		{
			e = xmpDecoded.indexOf("?>", p);
			if (e > -1 && e > p)
			{
				xmpDecoded = xmpDecoded.substring(0, p) + xmpDecoded.substring(e + 2);
			}
			else
			{
				// unterminated processing instruction, left to the XML parser
				break;
			}
		}
		
		try
		{
			// The input is encoded as UTF-8 to match the declared encoding.
			final String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + System.getProperty("line.separator") +
					xmpDecoded.trim();
			return parse(xml.getBytes("UTF-8"));
		}
		catch (final UnsupportedEncodingException ex)
		{
			throw new ParseException(
					"Cannot decode XMP, because UTF-8 is unknown: " + ex, 0);
		}
	}
}
