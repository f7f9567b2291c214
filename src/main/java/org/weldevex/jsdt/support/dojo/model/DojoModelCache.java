package org.weldevex.jsdt.support.dojo.model;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.jobs.ILock;
import org.eclipse.core.runtime.jobs.Job;

/**
 * The cached model information for the relations and attributes of Dojo widgets.
 */
public class DojoModelCache {

  /**
   * The qualified name of the base class for all widgets.
   */
  public static final String WIDGET_BASE_CLASS = "dijit._Widget";

  /**
   * The empty <code>String</code> array.
   */
  private static final String[] EMPTY_ARRAY = new String[0];

  /**
   * The lock used for concurrent access to the singleton instance.
   */
  private static final ILock INSTANCE_LOCK = Job.getJobManager().newLock();

  /**
   * The singleton instance of the Dojo model cache.
   */
  private static DojoModelCache instance;

  /**
   * Returns the singleton instance of the Dojo model cache.
   * 
   * @return the singleton instance of the Dojo model cache
   */
  public static DojoModelCache getInstance() {
    // Creation is done while holding the lock, so concurrent first calls still produce one shared
    // instance.
    INSTANCE_LOCK.acquire();
    try {
      if (instance == null) {
        instance = new DojoModelCache();
      }
      return instance;
    } finally {
      INSTANCE_LOCK.release();
    }
  }

  /**
   * The lock used by this cache for concurrent access to the attribute
   * information.
   */
  private final ILock attributesLock = Job.getJobManager().newLock();

  /**
   * Mapping from widget names to the attributes that each widget supports.
   */
  private Map<String, Set<String>> attributesByWidget = new HashMap<String, Set<String>>();

  /**
   * The lock used by this cache for concurrent access to the relation
   * information.
   */
  private final ILock relationsLock = Job.getJobManager().newLock();

  /**
   * Mapping from the widget names to their direct children.
   */
  private Map<String, Set<String>> childrenByParent = new HashMap<String, Set<String>>();

  /**
   * Mapping from the widget names to their direct parents.
   */
  private Map<String, Set<String>> parentsByChild = new HashMap<String, Set<String>>();
  
  public static int revision = 0;

  /**
   * Discourage instantiation.
   */
  private DojoModelCache() {
    // intentionally empty
  }

  /**
   * Returns all the attributes that the named widget offers
   * 
   * @param widget the fully qualified name of the widget
   * 
   * @return all the attributes that the named widget offers
   */
  public String[] getAttributeNames(String widget) {
    // collect all child widgets for the widget
    Set<String> attributeNames = new HashSet<String>();

    // foreach child widget...
    for (String child : getParents(widget)) {
      // add all attributes for the widget
      for (String attribute : getAttributes(child)) {
        // Underscore-prefixed attributes are left out, so their names are never suggested.
        if (!attribute.startsWith("_")) {
          attributeNames.add(attribute);
        }
      }
    }

    // The widget itself is part of the traversal, so its own attributes are included. Attributes
    // shared along the hierarchy appear once because they go through a set.
    return attributeNames.toArray(new String[attributeNames.size()]);
  }

  public String[] getWidgetNames() {
    // This follows parentsByChild from the base class. The result includes the base class name
    // itself.
    return getChildren(WIDGET_BASE_CLASS);
  }

  /**
   * Adds a relation for a given widget.
   * 
   * @param parent the qualified name of the parent
   * @param child  the qualified name of the child
   */
  public void addRelation(String parent, String child) {

    relationsLock.acquire();
    try {
      // An existing set is changed in place. The put is only needed when a new set was just
      // created. Re-adding the same pair changes nothing.
      Set<String> widgetList = childrenByParent.get(parent);
      if (widgetList == null) {
        widgetList = new HashSet<String>();
      }
      widgetList.add(child);
      childrenByParent.put(parent, widgetList);
      // Both maps are updated under the same lock, so they always mirror each other: child is in
      // childrenByParent[parent] exactly when parent is in parentsByChild[child].
      widgetList = parentsByChild.get(child);
      if (widgetList == null) {
        widgetList = new HashSet<String>();
      }
      widgetList.add(parent);
      parentsByChild.put(child, widgetList);
    } finally {
        relationsLock.release();
    }
    if (revision != 0) {
      DojoDataTypes.EmptyDefaultValueDataDype.toggled = !DojoDataTypes.EmptyDefaultValueDataDype.toggled;
    }
  }

  /**
   * Returns the fully qualified names of all parent widgets of the given widget.
   * 
   * @param name the fully qualified name of the widget to get the parents for,
   *          which may be <code>null</code>
   * 
   * @return the <code>String</code> array of parent names
   */
  public String[] getParents(final String name) {
    relationsLock.acquire();
    try {
      // This follows childrenByParent from the given name: the name itself, plus every node
      // recorded as a child under it in addRelation, transitively. A null name produces an array
      // holding just null.
      return collectReachable(name, childrenByParent);
    } finally {
      relationsLock.release();
    }
  }

  /**
   * Returns the fully qualified names of all child widgets of the given widget.
   * 
   * @param name the fully qualified name of the widget to get the children for
   * 
   * @return the <code>String</code> array of child names
   */
  public String[] getChildren(final String name) {
    relationsLock.acquire();
    try {
      // This follows parentsByChild from the given name: the name itself, plus every node recorded
      // as a parent of it in addRelation, transitively.
      return collectReachable(name, parentsByChild);
    } finally {
      relationsLock.release();
    }
  }
  
  /**
	 * Traverses all reachable nodes breadth-first and returns all nodes
	 * reached from the initial node, including the initial node itself.
	 * 
	 * @param name the initial node the traversal will start from.
	 * @param successors the map from each node to its directly reachable nodes
	 * @return a <code>String</code> array containing all nodes reached from
	 *         the initial node.
	 */
  private String[] collectReachable(String name, Map<String, Set<String>> successors) {
    // Nodes already visited are not queued again, so cycles terminate. A node may still be queued
    // twice before it is visited, and the set absorbs the repeat.
    Set<String> relations = new HashSet<String>();
    LinkedList<String> queue = new LinkedList<String>();
    queue.addLast(name);
    while (!queue.isEmpty()) {
      String current = queue.removeFirst();
      relations.add(current);
      Set<String> children = successors.get(current);
      if (children != null) {
        for (String c : children) {
          if (!relations.contains(c)) {
            queue.addLast(c);
          }
        }
      }
    }
    // The result is a new array in set order, so callers cannot change the maps through it.
    return relations.toArray(new String[relations.size()]);
  }

  /**
   * Adds attributes for a given widget.
   * 
   * @param widget the qualified name of the widget
   * @param attributes the attributes to add.
   */
  public void addAttributes(String widget, Collection<String> attributes) {
    attributesLock.acquire();
    try {
      // New attributes are merged into any earlier ones for the widget. Duplicates collapse in the
      // set.
      Set<String> attributeList = attributesByWidget.get(widget);
      if (attributeList == null) {
        attributeList = new HashSet<String>();
      }
      attributeList.addAll(attributes);
      attributesByWidget.put(widget, attributeList);
    } finally {
      attributesLock.release();
    }
    if (DojoDataTypes.EmptyDefaultValueDataDype.toggled) {
      revision += 1;
    }
  }

  /**
   * Returns the attributes names declared for the given widget.
   * 
   * @param name the fully qualified name of the widget
   * 
   * @return the <code>String</code> array of attribute names
   */
  public String[] getAttributes(final String name) {
    attributesLock.acquire();
    try {
      Set<String> attributes = attributesByWidget.get(name);
      // A copy is returned while the lock is still held, so callers never iterate the live set.
      return attributes == null ? EMPTY_ARRAY
          : attributes.toArray(new String[attributes.size()]);
    } finally {
      attributesLock.release();
    }
  }
}
