/*
 * Parses an XML file into a DOM Document with a fresh default DocumentBuilderFactory;
 * ServerXMLConverter then reads the settings out of that Document.
 */
package obvifen.common;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Reads the XML settings files.
 */
public class XMLConverter {
	public static Document readXML(File file) throws IOException, SAXException, ParserConfigurationException {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
	}
}
