/*
 * Holds one XML element as a tree of XmlNode objects. read() parses a stream or file with the
 * platform DOM parser and copies the root element, recursively, into this node. write() serialises
 * the tree back as UTF-8 text. The accessors read and change name, attributes, text and children
 * in place. Attribute and child order follow the document, so reading and then writing keeps them.
 */
package com.solvalio.android.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * An XML element: its qualified name, attributes, text and child elements; read from and written to a stream.
 */
public class XmlNode {
	private String name;
	private String text;
	/**
	 * Insertion-ordered, so attributes are written back in the order they were read or set.
	 */
	private final Map<String, String> attributes = new LinkedHashMap<String, String>();
	private final Vector children = new Vector();

	public XmlNode() {
	}

	public XmlNode(String name) {
		this.name = name;
	}

	/**
	 * Reads the document's root element into this node. A document type declaration is refused where the parser
	 * can refuse it (Android's own parser has no such feature).
	 */
	public void read(InputStream in) throws IOException, XmlException {
		Document doc;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			try {
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); //$NON-NLS-1$
			} catch (ParserConfigurationException e) {
			}
			doc = factory.newDocumentBuilder().parse(in);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new XmlException(e.getMessage());
		}
		// Reading into a node that already holds data adds to its attributes and children rather
		// than replacing them.
		load(doc.getDocumentElement());
	}

	public void read(File file) throws IOException, XmlException {
		InputStream in = new FileInputStream(file);
		try {
			read(in);
		} finally {
			in.close();
		}
	}

	private void load(Element element) {
		name = element.getTagName();
		NamedNodeMap attrs = element.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			attributes.put(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
		}
		StringBuilder buf = null;
		NodeList nodes = element.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			// Child elements become new nodes, loaded recursively; comments and processing
			// instructions are skipped.
			if (node instanceof Element) {
				XmlNode child = new XmlNode();
				child.load((Element) node);
				children.add(child);
			} else if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
				if (buf == null) {
					buf = new StringBuilder();
				}
				buf.append(node.getNodeValue());
			}
		}
		// Text is kept for a leaf even when blank, or when it holds non-space characters;
		// whitespace alone between child elements is dropped, leaving text null.
		if (buf != null && (children.isEmpty() || buf.toString().trim().length() > 0)) {
			text = buf.toString();
		}
	}

	public void write(OutputStream out) throws IOException {
		// The writer is flushed, not closed, so the caller's stream stays open.
		Writer writer = new OutputStreamWriter(out, "UTF-8"); //$NON-NLS-1$
		writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"); //$NON-NLS-1$
		write(writer);
		writer.flush();
	}

	private void write(Writer writer) throws IOException {
		writer.write("<" + name); //$NON-NLS-1$
		for (Map.Entry<String, String> attr : attributes.entrySet()) {
			writer.write(" " + attr.getKey() + "=\"" + escape(attr.getValue()) + "\""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		// An element with no text and no children is written as a self-closing tag.
		if (text == null && children.isEmpty()) {
			writer.write("/>\n"); //$NON-NLS-1$
			return;
		}
		writer.write(">"); //$NON-NLS-1$
		// Text is written before all children, so mixed content that was read in comes back with
		// its pieces joined ahead of the child elements.
		if (text != null) {
			writer.write(escape(text));
		}
		if (!children.isEmpty()) {
			writer.write("\n"); //$NON-NLS-1$
			for (int i = 0; i < children.size(); i++) {
				((XmlNode) children.get(i)).write(writer);
			}
		}
		writer.write("</" + name + ">\n"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static String escape(String s) {
		// The ampersand is replaced first; otherwise the & of a &lt; just produced would become
		// &amp;lt;.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
	}

	public String getName() {
		return name;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getAttribute(String key) {
		return attributes.get(key);
	}

	public String getAttributeOr(String key, String dflt) {
		String value = attributes.get(key);
		return value != null ? value : dflt;
	}

	public int getIntAttribute(String key, int dflt) {
		try {
			// A missing attribute (null) and a non-number both give dflt.
			return Integer.parseInt(attributes.get(key).trim());
		} catch (RuntimeException e) {
			return dflt;
		}
	}

	public void setAttribute(String key, Object value) {
		// A null value removes the attribute; any other value is stored as its toString().
		if (value == null) {
			attributes.remove(key);
		} else {
			attributes.put(key, value.toString());
		}
	}

	/**
	 * The first child element of this name, or null.
	 */
	public XmlNode getChild(String childName) {
		for (int i = 0; i < children.size(); i++) {
			XmlNode child = (XmlNode) children.get(i);
			if (childName.equals(child.name)) {
				return child;
			}
		}
		return null;
	}

	public XmlNode getChildAt(int index) {
		return (XmlNode) children.get(index);
	}

	public int getChildCount() {
		return children.size();
	}

	public Vector getChildren() {
		return children;
	}

	/**
	 * A new list of the matching children in document order; changing it leaves this node alone.
	 */
	public Vector getChildren(String childName) {
		Vector named = new Vector();
		for (int i = 0; i < children.size(); i++) {
			if (childName.equals(((XmlNode) children.get(i)).name)) {
				named.add(children.get(i));
			}
		}
		return named;
	}

	public void addChild(XmlNode child) {
		children.add(child);
	}
}
