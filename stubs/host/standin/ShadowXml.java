// Stand-in for tests and the start: a Robolectric shadow of android.util.Xml's parse methods.
// Not Android's parser; the host lacks the native expat library, so the JDK's SAX parser does the work.
package standin;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

@Implements(Xml.class)
public class ShadowXml {

	@Implementation
	public static void parse(String xml, ContentHandler contentHandler) throws SAXException {
		try {
			parseSource(new InputSource(new StringReader(xml)), contentHandler);
		} catch (IOException e) {
			// a StringReader does not fail; keep the declared exception
			throw new SAXException(e);
		}
	}

	@Implementation
	public static void parse(InputStream in, Xml.Encoding encoding, ContentHandler contentHandler) throws IOException, SAXException {
		InputSource source = new InputSource(in);
		source.setEncoding(encoding.name().replace('_', '-'));
		parseSource(source, contentHandler);
	}

	// namespace-aware JDK parser, so handlers see qNames like "gml:pos" and local names
	private static void parseSource(InputSource source, ContentHandler handler) throws IOException, SAXException {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XMLReader reader;
		try {
			reader = factory.newSAXParser().getXMLReader();
		} catch (ParserConfigurationException e) {
			throw new SAXException(e);
		}
		reader.setContentHandler(handler);
		reader.parse(source);
	}
}
