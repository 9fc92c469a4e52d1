package com.solvalio.android.pdf.form.fields;

import com.solvalio.android.xml.XmlNode;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Wraps a template element in an XDP document, and provides
 * operations for binding children and resolving data instances.
 * Only certain node types will maintain references to their
 * children; non-container node types do not need a reference
 * to a "children" structure.
 */
public class TemplateNode {
	/**
	 * Tag constants are lower case, and buildChildren lowercases names before checking
	 * CONTAINER_TAGS.
	 */
	private static final String PAGE_SET = "pageset";

	private static final String PAGE_AREA = "pagearea";

	private static final String EXCL_GROUP = "exclgroup";

	private static final String FIELD = "field";

	private static final String SUBFORM_SET = "subformset";

	private static final String AREA = "area";

	private static final String SUBFORM = "subform";

	private XmlNode template;

	private Hashtable childrenByName;

	private Hashtable childrenByTag;

	private TemplateNode parent;

	private XmlNode boundData;

	private static HashSet CONTAINER_TAGS = new HashSet();
	static {
		CONTAINER_TAGS.add(SUBFORM);
		CONTAINER_TAGS.add(SUBFORM_SET);
		CONTAINER_TAGS.add(AREA);
		CONTAINER_TAGS.add(EXCL_GROUP);
		CONTAINER_TAGS.add(PAGE_SET);
		CONTAINER_TAGS.add(PAGE_AREA);
	}
	
	/**
	 * Only containers register children. Leaf field nodes keep both maps null.
	 */
	public TemplateNode(TemplateNode parent, XmlNode templateNode, boolean isContainer) {
		this.template = templateNode;
		this.parent = parent;
		if (isContainer) {
			buildChildren();
		}
	}
	
	/**
	 * A missing occur element or max attribute means one instance, and createInstance treats -1 as
	 * unlimited.
	 */
	private int getMaxOccurrences(XmlNode template) {
		XmlNode occur = template.getChild("occur");
		if (occur != null) {
			return occur.getIntAttribute("max", 1);
		}
		return 1;
	}

	/**
	 * Follows a dot-separated path one child per segment, skipping "$record" segments. For
	 * example, "$record.a.b" gives dataRef's child a, then a's child b. Returns null at the first
	 * missing segment.
	 */
	private XmlNode resolvePath(String path, XmlNode dataRef) {
		XmlNode n = dataRef;
		StringTokenizer tok = new StringTokenizer(path,	".");
		while (tok.hasMoreTokens()) {
			String element = tok.nextToken();
			if (element.equalsIgnoreCase("$record")) {
				continue;
			} else {
				n = n.getChild(element);
			}
			if (n == null) {
				return null;
			}
		}
		return n;
	}

	/**
	 * instance is zero-based. Children are searched depth-first only when this node has no child
	 * registered under name. As each subtree fails, instance is reduced by that subtree's named
	 * count, so the index counts across the whole walk.
	 */
	private TemplateNode findInstance(String name, int instance, boolean create, boolean filterUnbound) {
		if (this.childrenByName != null) {
			Vector v = (Vector) this.childrenByName.get(name);
			if (v != null) {
				Vector matches = v;
				if (filterUnbound) {
					matches = filterBound(v);
				}
				if (matches.size() > instance) {
					return (TemplateNode) matches.get(instance);
				} else if (create) {
					// A new instance reuses the template of the first existing sibling.
					TemplateNode sibling = (TemplateNode) v.get(0);
					return createInstance(name, sibling.template);
				} else {
					// Check to see if another instance of this named node
					// can be
					// returned.
					if (getMaxOccurrences(this.template) < instance) {
						return (TemplateNode) v.get(v.size() - 1);
					} else {
						// Do not create a new instance
						return null;
					}
				}
			}
		}
		if (this.childrenByTag != null) {
			Enumeration e = this.childrenByTag.elements();
			while (e.hasMoreElements()) {
				Vector v = (Vector) e.nextElement();
				for (int i = 0; i < v.size(); ++i) {
					TemplateNode child = (TemplateNode) v.get(i);
					TemplateNode n = child.findInstance(name, instance, create, filterUnbound);
					if (n == null) {
						instance -= child.countNamed(name);
					} else {
						return n;
					}
				}
			}
		}
		return null;
	}

	/**
	 * The registry is created lazily, so callers must store the returned table. Entries under one
	 * key keep insertion order.
	 */
	private Hashtable addChild(Hashtable registry, String key, TemplateNode child) {
		if (registry == null) {
			registry = new Hashtable();
		}
		Vector existing = (Vector) registry.get(key);
		if (existing == null) {
			existing = new Vector();
			registry.put(key, existing);
		}
		existing.add(child);
		return registry;
	}

	private Vector filterBound(Vector matches) {
		if (matches != null) {
			Vector boundOnly = new Vector();
			for (int i = 0; i < matches.size(); ++i) {
				TemplateNode match = (TemplateNode) matches.get(i);
				if (isBound(match)) {
					boundOnly.add(match);
				}
			}
			return boundOnly;
		}
		return null;
	}

	/**
	 * A node counts as bound unless its bind element has match="none" in any case. A node with no
	 * bind element counts as bound.
	 */
	private boolean isBound(TemplateNode match) {
		XmlNode bind = match.template.getChild("bind");
		return bind == null || !"none".equalsIgnoreCase(bind.getAttribute("match"));
	}

	private XmlNode getChild(String name, XmlNode data) {
		return data.getChild(name);
	}

	private int countInstances(XmlNode t) {
		String name = t.getAttribute("name");
		Vector n;
		if (name != null) {
			n = (Vector) this.childrenByName.get(name);
		} else {
			n = (Vector) this.childrenByTag.get(t.getName());
		}
		if (n != null) {
			return n.size();
		} else {
			return 0;
		}
	}

	/**
	 * Adds an instance here if t's max is not reached. Otherwise it adds another copy of this node
	 * in the parent, within the parent's limit, and returns the first instance of name inside that
	 * copy. Returns null when neither is allowed.
	 */
	private TemplateNode createInstance(String name, XmlNode t) {
		int maxOccurs = getMaxOccurrences(t);
		int count = countInstances(t);
		TemplateNode node = null;
		if (maxOccurs == -1 || count < maxOccurs) {
			node = addNode(t, true);
		} else {
			// The specified maximum number of instances has been
			// reached. It may be possible to create additional
			// instances at a higher level in the document.
			if (parent != null) {
				int parentMaxOcc = parent.getMaxOccurrences(this.template);
				int parentCount = parent.countInstances(this.template);
				if (parentMaxOcc == -1 || parentCount < parentMaxOcc) {
					node = parent.addNode(this.template, true);
					return node.getInstance(name, 0, true);
				}
			}
		}

		return node;
	}

	private void bindChildren(String childTag, XmlNode data) {
		Vector children = (Vector) this.childrenByTag.get(childTag);
		if (children != null) {
			for (int i = 0; i < children.size(); ++i) {
				TemplateNode child = (TemplateNode) children.get(i);
				child.bindData(data);
			}
		}
	}

	/**
	 * Returns the form template used for this node.
	 */
	public XmlNode getTemplate() {
		return this.template;
	}

	/**
	 * Resolves an instance associated with the specified data node. This method
	 * first resolves to the data instance with the specified name in the
	 * corresponding template. A binding is established between the two, and the
	 * instance is returned.
	 */
	public TemplateNode resolveInstance(XmlNode dataNode, int position) {
		TemplateNode n;
		// A data name starting with '#' is looked up by tag, without the '#', rather than by name.
		if (dataNode.getName().charAt(0) == '#') {
			n = getInstanceByName(dataNode.getName().substring(1), position, true);
		} else {
			n = findInstance(dataNode.getName(), position, true, true);
		}
		if (n != null && isBound(n)) {
			n.boundData = dataNode;
		}
		return n;
	}

	/**
	 * Adds a node to the current container. Containers and leaf nodes have
	 * references to children, so that data can be propagated and bound.
	 */
	public TemplateNode addNode(XmlNode n, boolean isParent) {
		TemplateNode child = new TemplateNode(this, n, isParent);
		String name = n.getAttribute("Name");
		if (name != null) {
			this.childrenByName = addChild(this.childrenByName, name, child);
		}
		// Every child is registered by tag, and named children are registered by name as well.
		this.childrenByTag = addChild(this.childrenByTag, n.getName(), child);
		return child;
	}

	public TemplateNode getInstanceByName(String name, int instanceIdx, boolean allowCreation) {
		if (this.childrenByTag == null) {
			return null;
		}
		Vector instances = (Vector) this.childrenByTag.get(name);
		if (instances != null) {
			if (instances.size() > instanceIdx) {
				return (TemplateNode) instances.get(instanceIdx);
			}

			if (allowCreation) {
				TemplateNode sibling = (TemplateNode) instances.get(0);
				return createInstance(name, sibling.template);
			}

			if (getMaxOccurrences(this.template) < instanceIdx) {
				return (TemplateNode) instances.get(instances.size() - 1);
			}
		}
		return null;
	}

	public Vector getInstancesByName(String name) {
		return (Vector) this.childrenByTag.get(name);
	}

	public int countNamed(String name) {
		if (this.childrenByName != null) {
			Vector v = (Vector) this.childrenByName.get(name);
			if (v != null) {
				return v.size();
			}
		}
		return 0;
	}

	public XmlNode getData() {
		return this.boundData;
	}

	public TemplateNode getInstance(String name, int instance, boolean doCreate) {
		return findInstance(name, instance, doCreate, false);
	}

	/**
	 * Fields that already have data keep it. A "dataref" bind resolves ref from data, and a
	 * "global" bind takes data's child with the field's name. Recursion then covers subform,
	 * subformset, area and exclgroup, but not pageset or pagearea.
	 */
	public void bindData(XmlNode data) {
		if (this.childrenByTag == null || this.childrenByTag.size() == 0) {
			return;
		}

		// We don't care where the fields are, just give them
		// the data
		Vector field = (Vector) this.childrenByTag.get(FIELD);
		if (field != null) {
			for (int i = 0; i < field.size(); ++i) {
				TemplateNode fld = (TemplateNode) field.get(i);
				if (fld.boundData == null) {
					XmlNode bind = fld.template.getChild("bind");
					if (bind != null) {
						if ("dataref".equalsIgnoreCase(bind
								.getAttribute("match"))) {
							// Find the matching node by following the
							// reference
							String ref = bind.getAttribute("ref");
							if (ref != null) {
								fld.boundData = resolvePath(ref, data);
							}
						}
						if ("global".equalsIgnoreCase(bind
								.getAttribute("match"))) {
							// Find the matching node at the root of the data
							fld.boundData = getChild(fld.getTemplate().getAttribute("name"), data);
						}
					}
				}
			}
		}

		// Do containers
		bindChildren(SUBFORM, data);
		bindChildren(SUBFORM_SET, data);
		bindChildren(AREA, data);
		bindChildren(EXCL_GROUP, data);
	}

	/**
	 * Extracts child nodes for the current_template node, and adds them to
	 * children, so that data can be propagated recursively from containers.
	 */
	public void buildChildren() {
		for (int i = 0; i < this.template.getChildCount(); ++i) {
			XmlNode n = this.template.getChildAt(i);
			// Unnamed children are skipped. Elements that are neither containers nor fields are
			// never registered.
			if (n.getName() == null) {
				continue;
			}
			if (CONTAINER_TAGS.contains(n.getName().toLowerCase())) {
				addNode(n, true);
			} else {
				// The fields always need to be referenced to a container.
				if (FIELD.equalsIgnoreCase(n.getName())) {
					addNode(n, false);
				}
			}
		}

	}

	public void setData(XmlNode n) {
		this.boundData = n;
	}

	@Override
	public String toString() {
		StringBuffer s = new StringBuffer();

		s.append("[Template - ");

		// output template name
		String name = this.template.getAttribute("Name");
		if (name != null) {
			s.append(name);
		} else {
			s.append(this.template.getName());
		}

		// output data name
		s.append(", Data - ");
		if (boundData == null) {
			s.append("null");
		} else {
			s.append(boundData.getName());
		}

		// ending tag
		s.append("]");

		return s.toString();
	}
}
