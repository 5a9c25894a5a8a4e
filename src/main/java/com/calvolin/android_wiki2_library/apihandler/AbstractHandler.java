/*
 * SAX handler base that keeps a stack of open element names and joins it into a dotted path such
 * as "geonames.entry.title". Element starts pass that path and the attributes to startTag, and
 * element ends pass it with the trimmed text to endTag. Both hooks are empty here for subclasses
 * to override.
 */
package com.calvolin.android_wiki2_library.apihandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

// This is the abstract SAX XML parsing base class.
public abstract class AbstractHandler extends DefaultHandler
{
	protected int mNestLevel = -1;
	/**
	 * Indexed by mNestLevel, which is -1 when no element is open; it holds at most 16 nested
	 * levels.
	 */
	protected String [] mTagStack = new String [16];
	
	protected String mFullTagName;
	private StringBuffer  characters = new StringBuffer();
	
	@Override
	public void startElement(String namespaceURI, String sName, String qName, Attributes attrs) throws SAXException
	{
		String nameToUse = qName.length() > 0 ? qName : sName;
		mNestLevel++;
		mTagStack[mNestLevel] = nameToUse;
		
		// Build the dotted path of all open tags, e.g. "geonames.entry.title".
		String fullTagName = "";
		for (int i=0; i<=mNestLevel; i++)
		{
			fullTagName += ((i != 0) ? "." : "") + mTagStack[i];
		}
		startTag(fullTagName, attrs);
	}
	
	public void startTag(String tagName, Attributes attrs)
	{
		
	}

	@Override
	public void characters(char buf [], int offset, int len) throws SAXException
	{ 	
		characters.append(buf, offset, len); 
	}
	
	@Override
	public void endElement(String namespaceURI, String sName, String qName) throws SAXException
	{
		String fullTagName = "";
		for (int i=0; i<=mNestLevel; i++)
		{
			fullTagName += ((i != 0) ? "." : "") + mTagStack[i];
		}
		String text = characters.toString();
		// Cleared only at element ends, so text that comes before a child element is reported with
		// that child, not with its parent.
		characters.delete(0, characters.length());
		text = text.trim();
		
		endTag(fullTagName, text);
		
		mNestLevel--;
	}
	
	public void endTag(String tagName, String text)
	{
	}
	
	public static String GetLowestTag (String tagName)
	{
		int period = tagName.lastIndexOf('.');
		period++; // so we skip past it
		return tagName.substring(period);
	}
}
