/*
 * Holds one DocumentBuilder, created at class load with external entities and external DTD loading
 * switched off, and routes all parsing and new-document creation through it.
 */
package subzero.lib.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

import subzero.lib.exceptions.NASRuntimeException;

public class XMLUtils {
	private static final DocumentBuilder s_builder;
	
	static{
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			s_builder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			// A configuration failure aborts class initialization, so every later use of the class
			// fails.
			throw new NASRuntimeException(e);
		}	
	}
	
	/**
	 * Returns the shared instance itself, so settings a caller changes on it apply to every later
	 * parse.
	 */
	public static DocumentBuilder getStandardDocumentBuilder() {
		return s_builder;
	}

	public static Document parse(InputStream is) throws IOException, SAXException{
		return s_builder.parse(is);
	}
	
	public static Document parse(File f) throws IOException, SAXException {
		return s_builder.parse(f);
	}
	
	public static Document newDocument(){
		return s_builder.newDocument();
	}
}
