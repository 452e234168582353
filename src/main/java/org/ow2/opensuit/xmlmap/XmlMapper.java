package org.ow2.opensuit.xmlmap;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ow2.opensuit.core.util.ReflectionHelper;
import org.ow2.opensuit.xmlmap.annotations.XmlAncestor;
import org.ow2.opensuit.xmlmap.annotations.XmlAttribute;
import org.ow2.opensuit.xmlmap.annotations.XmlChild;
import org.ow2.opensuit.xmlmap.annotations.XmlChildren;
import org.ow2.opensuit.xmlmap.interfaces.IInitializable;
import org.ow2.opensuit.xmlmap.interfaces.IInitializationSupport;
import org.ow2.opensuit.xmlmap.interfaces.IInstantiationContext;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Builds an object tree from an XML document by the xmlmap annotations, then initializes it.
 */
public class XmlMapper implements IInitializationSupport, IInstantiationContext {

	// The element classes, by element name
	private Map<String, Class<?>> elementClasses = new HashMap<String, Class<?>>();

	// The built objects, in document order
	private List<Object> objects = new ArrayList<Object>();

	// The parent of each built object
	private Map<Object, Object> parents = new IdentityHashMap<Object, Object>();

	// The element path of each built object
	private Map<Object, String> paths = new IdentityHashMap<Object, String>();

	// The objects initialized so far
	private Set<Object> initialized = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());

	// The objects that have an error
	private Set<Object> invalid = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());

	// The validation messages
	private List<String> messages = new ArrayList<String>();

	public XmlMapper(Class<?>... iElementClasses) {
		for (Class<?> elementClass : iElementClasses) {
			// Classes are keyed by simple name, so two classes with the same simple name collide
			// and the last one wins.
			elementClasses.put(elementClass.getSimpleName(), elementClass);
		}
	}

	// Build the object tree from a document, then initialize its objects, parents first
	public Object load(InputStream iInput) throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(iInput).getDocumentElement();
		Class<?> rootClass = elementClasses.get(root.getNodeName());
		if (rootClass == null) {
			throw new Exception("Unknown root element '" + root.getNodeName() + "'.");
		}
		Object rootObj = build(root, rootClass, null);
		// objects is in document order with each parent before its children. A child that needs
		// another object ready must call initialize on it first.
		for (Object obj : new ArrayList<Object>(objects)) {
			initialize(obj);
		}
		return rootObj;
	}

	// Return the validation messages
	public List<String> getMessages() {
		return messages;
	}

	// Return whether an error was reported
	public boolean hasErrors() {
		return !invalid.isEmpty();
	}

	// Initialize an object if not done yet, and return whether it is valid
	public boolean initialize(Object iObject) {
		if (iObject == null) {
			return false;
		}
		// The set add makes this idempotent. The object is marked before its initialize runs, so a
		// cycle of initialize calls returns instead of recursing, and load's loop skips objects
		// initialized early.
		if (initialized.add(iObject) && iObject instanceof IInitializable) {
			((IInitializable) iObject).initialize(this, this);
		}
		// Validity reflects only the errors reported so far.
		return !invalid.contains(iObject);
	}

	// Report a validation message
	public void addValidationMessage(Object iObject, String iAttribute, int iLevel, String iMessage) {
		// Only level 1 marks the object invalid. Any other level is kept as a warning message.
		if (iLevel == 1) {
			invalid.add(iObject);
		}
		// Example: "WARNING /Application/Page/Table (SortAndPaginateLocaly): ...".
		messages.add((iLevel == 1 ? "ERROR " : "WARNING ") + paths.get(iObject) + " (" + iAttribute + "): " + iMessage);
	}

	// Build an object of the given type from an element: from its text when the type has a String constructor
	private Object build(Element iElement, Class<?> iType, Object iParent) throws Exception {
		Object obj;
		try {
			// A type with a String constructor is built from the trimmed element text, so <Header>
			// H </Header> gives "H". Otherwise the no-arg constructor is used. Either way the
			// fields are then mapped.
			obj = iType.getConstructor(String.class).newInstance(iElement.getTextContent().trim());
		} catch (NoSuchMethodException e) {
			obj = iType.getConstructor().newInstance();
		}
		// Each object is registered before its children are built. That keeps parents ahead of
		// children in objects and lets children's @XmlAncestor lookups find it.
		objects.add(obj);
		parents.put(obj, iParent);
		// Wrapper elements are not part of the path: a Table inside Page/Views inside Pages under
		// Application gets "/Application/Page/Table".
		paths.put(obj, (iParent == null ? "" : paths.get(iParent)) + "/" + iElement.getNodeName());

		Set<String> known = new HashSet<String>();
		// Superclasses are walked so inherited annotated fields map too, such as
		// BaseBeanProvider.parent.
		for (Class<?> c = iType; c != null; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				// map returns null for attribute, ancestor and unannotated fields, so known may
				// hold null.
				known.add(map(obj, iElement, field));
			}
		}
		for (Element child : elements(iElement)) {
			// Child elements not claimed by any @XmlChild or @XmlChildren field are errors.
			// Attributes are not checked this way.
			if (!known.contains(child.getNodeName())) {
				addValidationMessage(obj, child.getNodeName(), 1, "Unknown element.");
			}
		}
		return obj;
	}

	// Set a field from the element (or from the ancestors), and return the child element name it reads
	private String map(Object iObj, Element iElement, Field iField) throws Exception {
		iField.setAccessible(true);
		XmlAttribute attribute = iField.getAnnotation(XmlAttribute.class);
		XmlChild child = iField.getAnnotation(XmlChild.class);
		XmlChildren children = iField.getAnnotation(XmlChildren.class);
		if (iField.isAnnotationPresent(XmlAncestor.class)) {
			// The nearest enclosing object of a compatible type wins. With none, the field keeps
			// its default.
			for (Object parent = parents.get(iObj); parent != null; parent = parents.get(parent)) {
				if (iField.getType().isInstance(parent)) {
					iField.set(iObj, parent);
					break;
				}
			}
		} else if (attribute != null) {
			String value = iElement.getAttribute(attribute.name());
			// hasAttribute tells an absent attribute apart from an empty value.
			if (iElement.hasAttribute(attribute.name())) {
				try {
					iField.set(iObj, ReflectionHelper.parse2Type(value, iField.getType()));
				} catch (Exception e) {
					// On a parse failure the field keeps its default and the object is marked
					// invalid.
					addValidationMessage(iObj, attribute.name(), 1, "Invalid value '" + value + "'.");
				}
			} else if (attribute.required()) {
				addValidationMessage(iObj, attribute.name(), 1, "Missing required attribute.");
			}
		} else if (child != null) {
			// Only the first element of that name is used. Later duplicates are neither mapped nor
			// reported.
			Element element = getChild(iElement, child.name());
			if (element != null) {
				iField.set(iObj, build(element, iField.getType(), iObj));
			} else if (child.required()) {
				addValidationMessage(iObj, child.name(), 1, "Missing required element.");
			}
			return child.name();
		} else if (children != null) {
			Element wrapper = getChild(iElement, children.name());
			List<Object> list = new ArrayList<Object>();
			// A missing wrapper counts as zero elements, so minOccurs still applies. In that case
			// the field is left unset rather than given an empty array.
			for (Element element : wrapper == null ? new ArrayList<Element>() : elements(wrapper)) {
				Class<?> type = elementClasses.get(element.getNodeName());
				// An item must be a registered element class assignable to the array component
				// type. Other items are reported and skipped.
				if (type != null && iField.getType().getComponentType().isAssignableFrom(type)) {
					list.add(build(element, type, iObj));
				} else {
					addValidationMessage(iObj, children.name(), 1, "Unknown element '" + element.getNodeName() + "'.");
				}
			}
			// With the default minOccurs of 1, an empty wrapper is an error.
			if (list.size() < children.minOccurs()) {
				addValidationMessage(iObj, children.name(), 1, "At least " + children.minOccurs() + " element(s) expected.");
			}
			if (wrapper != null) {
				iField.set(iObj, ReflectionHelper.collection2Obj(list, iField.getType()));
			}
			return children.name();
		}
		return null;
	}

	// Return the first child element of that name
	private static Element getChild(Element iElement, String iName) {
		for (Element child : elements(iElement)) {
			if (child.getNodeName().equals(iName)) {
				return child;
			}
		}
		return null;
	}

	// Return the child elements
	private static List<Element> elements(Element iElement) {
		List<Element> elements = new ArrayList<Element>();
		// Only Element nodes are returned; text and comment nodes are skipped.
		for (Node node = iElement.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element) {
				elements.add((Element) node);
			}
		}
		return elements;
	}
}
