/*
 * Checks XMLParser's parsing of text into a DOM and its lookup of an element's nth child text,
 * with null for bad, missing or unreachable input.
 */
package com.veltazo.xmlparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;

@RunWith(RobolectricTestRunner.class)
public class XMLParserTest {

	private final XMLParser parser = new XMLParser();

	@Test
	public void readsTheNthElementAndGivesNullForWhatIsMissing() {
		Element ch = (Element) parser.getDomElement("<R><CH_INFO><ID>3</ID><URI>ch03/0</URI><URI>ch03/1</URI></CH_INFO></R>")
				.getElementsByTagName("CH_INFO").item(0);
		assertEquals("3", parser.getValue(ch, "ID"));
		// The index is 1-based, so 1 is the first URI; an index past the last one gives null, as
		// do a missing tag and a null element.
		assertEquals("ch03/0", parser.getValue(ch, "URI", 1));
		assertEquals("ch03/1", parser.getValue(ch, "URI", 2));
		assertNull(parser.getValue(ch, "URI", 3));
		assertNull(parser.getValue(ch, "PTZ"));
		assertNull(parser.getValue(null, "ID"));
	}

	@Test
	public void malformedOrMissingTextGivesNoDocument() {
		assertNull(parser.getDomElement("<R><ID>1</R>"));
		assertNull(parser.getDomElement(null));
		// A fetch from a loopback port with no server yields null rather than throwing.
		assertNull(parser.getXmlFromUrl("http://127.0.0.1:1/device_info.xml"));
	}
}
