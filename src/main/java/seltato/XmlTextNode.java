package seltato;

import java.text.ParseException;

/**
 * An instance of this class represents a text node in an XML document.
 */
public class XmlTextNode extends Node
{
	
	/**
	 * The node's content.
	 */
	private String text;
	
	/**
	 * Constructor.
	 * 
	 * @param text The node's content.
	 */
	public XmlTextNode(final String text)
	{
		this(text, false);
	}
	
	/**
	 * Constructor for plain text: if escape is set, the characters &amp;, &lt; and &gt; are escaped,
	 * since a text node holds the escaped form.
	 */
	public XmlTextNode(final String text, final boolean escape)
	{
		this.text = escape ? StringUtil.escape(text) : text;
		if (null == text)
		{
			throw new NullPointerException("Text of XmlTextNode is null.");
		}
	}
	
	/**
	 * Delivers the text of this node.
	 * 
	 * @return The text of this node.
	 */
	public String getText()
	{
		return text;
	}
	
	/**
	 * Delivers the text of this node after trimming and unescaping it.
	 * 
	 * @return This text of this node unescaped.
	 */
	public String getUnescapedText()
	{
		// text is null only after detach().
		return null == text ? null : StringUtil.unescapeText(text.trim());
	}
	
	/**
	 * Only return an empty node set.
	 * 
	 * @return An empty node set.
	 * @see Node#getChildren()
	 */
	@Override
	public NodeSet getChildren()
	{
		return new NodeSet();
	}
	
	/**
	 * This node has no attributes, hence we return an empty list.
	 * 
	 * @see Node#getAttributeNodes()
	 */
	@Override
	public NodeSet getAttributeNodes()
	{
		return new NodeSet();
	}
	
	/**
	 * Gets the text in an encoding mode; a plain text node has the same
	 * text in every mode.
	 */
	public String getTextAt(final int mode) throws ParseException
	{
		// mode is ignored, and the whole text is returned.
		return text;
	}
	
	/**
	 * Makes a deep clone of this node.
	 * 
	 * @return A deep clone of this node.
	 * @see Node#clone()
	 */
	@Override
	public Object clone()
	{
		// The copy is built from the already stored text, so it is not unescaped a second time.
		return new XmlTextNode(text);
	}
	
	/**
	 * Returns the text of this node.
	 * 
	 * @return The text of this node.
	 * @see Node#toString()
	 */
	@Override
	public String toString()
	{
		return getText();
	}
	
	/**
	 * Detaches this node from its parent node.
	 */
	@Override
	public void detach()
	{
		super.detach();
		// After detach(), getText() and toString() return null.
		text = null;
	}
}
