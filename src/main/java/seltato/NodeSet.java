package seltato;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Collection of a set of nodes.
 */
public class NodeSet extends Value {

   /**
    * The list keeps document order and the hash set gives fast contains; every mutator must update
    * both together.
    */
   private List<Node> nodes;
   private HashSet<Node> nodeSet;

   /**
    * The string value of the node set is the
    * string value of the first element of the node set or the
    * empty string if the node set is empty.
    */
   @Override
   public StringValue asString() {
      Node node=null;
      if (!isEmpty()) {
         node=this.get(0);
      }
      if (node!=null) {
         return new StringValue(stringValue(node));
      } else {
         return new StringValue("");
      }
   }

   /**
    * Return true when the node set is not empty.
    */
   @Override
   public BooleanValue asBoolean() {
      return new BooleanValue(!isEmpty());
   }

   /**
    * Returns the number value of the string value of the node set.
    */
   @Override
   public NumberValue asNumber() {
      return asString().asNumber();
   }
   
   @Override
   public NodeSet asNodeSet() {
      return this;
   }

   

   /**
    * Add the given node to list if the node does not already exist in list. 
    */
   public boolean addUnique(Node node) {
      // Duplicates are rejected through the hash set; plain add below skips this check.
      if (!contains(node)) {
         return this.add(node);
      } else {
         return false;
      }
   }

   /**
    * Appends without a duplicate check, so a caller can break the uniqueness of the list.
    */
   public boolean add(Node node) {
      if (null==nodes) {
         nodes = new ArrayList<Node>();
         nodeSet = new HashSet<Node>();
      }
      nodes.add(node);
      nodeSet.add((node));
      return true;
   }

   /**
    * A node already present is silently ignored and keeps its old position.
    */
   public void insert(int i, Node nd) {
      if (!this.contains(nd)) {
         if (null==nodes) {
            nodes = new ArrayList<Node>();
            nodeSet = new HashSet<Node>();
         }
         nodes.add(i,nd);
         nodeSet.add((nd));
      } 
   }

   public void prepend(Node nd) {
      this.insert(0,nd);
   }

   public boolean addAll(NodeSet nds) {
      Iterator<Node> it = nds.iterator();
      boolean added = false;
      while(it.hasNext()) {
         added |= this.addUnique(it.next());
      }
      return added;
   }

   /**
    * Replaces the contents with a copy of another set's list; returns false when the source is
    * empty.
    */
   public boolean assign(NodeSet nds) {
      if (null==nodes) {
         nodes = new ArrayList<Node>();
         nodeSet = new HashSet<Node>();
      } else {
         nodes.clear();
         nodeSet.clear();
      }
      // an empty source may not have its list yet
      if (null==nds.nodes) {
         return false;
      }
      boolean b = nodes.addAll(nds.nodes); 
      nodeSet.addAll(nds.nodes);
      return b;
   }


   public Iterator<Node> iterator() {
      if (null==nodes) {
         return new EmptyIterator();
      }
      return nodes.iterator();
   }

   /**
    * Calling this on an empty set creates the backing collections as a side effect.
    */
   public boolean contains(Object nd) {
      if (null==nodes) {
         nodes = new ArrayList<Node>();
         nodeSet = new HashSet<Node>();
      }
      return nodeSet.contains(nd);
   }

   /**
    * Returns null when the set has never held nodes, but an index out of range still throws.
    */
   public Node get(int i) {
      if (null==nodes) {
         return null;
      }
      return nodes.get(i);   
   }

   public boolean remove(Object nd) {
      if (null==nodes) {
         return false;
      }
      boolean b = nodes.remove(nd);
      nodeSet.remove((nd));
      return b;      
   }

   public void clear() {
      if (null==nodes) {
         return;
      }
      nodes.clear();
      nodeSet.clear();
   }


   public int size() {
      return null==nodes ? 0 : nodes.size();
   }

   /**
    * Returns -1 for an absent node before searching the list.
    */
   public int indexOf(Element nd) {
      if (!this.contains(nd)) {
         return -1;
      }
      return nodes.indexOf(nd);
   }

   /**
    * Returns null, not an empty array, for a set that never held nodes.
    */
   public Element[] toArray() {
      if (null==nodes){
         return null;
      }
      return nodes.toArray(new Element[nodes.size()]);
   }

   public boolean isEmpty() {
      return null==nodes || nodes.isEmpty();
   }

   /**
    * Returns true, if a node of this NodeSet exists, that 
    * has the same string value as a node of the argument node set.
    */
   @Override
   public BooleanValue compareEqual(NodeSet os) {
      // Existential comparison: true if any pair of nodes has equal string values; O(n*m).
      Iterator<Node> it = iterator();
      while(it.hasNext()) {
         Node node=it.next();
         Iterator<Node> it2 = os.iterator();
         while(it2.hasNext()) {
            Node node2=it2.next();
            if (stringValue(node).equals(stringValue(node2))) {
               return new BooleanValue(true);
            }
         }
      }
      return new BooleanValue(false);
   }

   /*
    * (non-Javadoc)
    * @see seltato.Value#compareWith(seltato.BooleanValue, int)
    */
   @Override
   public BooleanValue compareWith(BooleanValue other, int operator) throws ParseException  {
      // Existential comparison with the operator (XPath 1.0, 3.4).
      return (BooleanValue) compare(other, operator);
   }

   /* (non-Javadoc)
    * @see seltato.Value#compareWith(seltato.NumberValue, int)
    */
   @Override
   public BooleanValue compareWith(NumberValue other, int operator) throws ParseException  {
      return (BooleanValue) compare(other, operator);
   }

   /* (non-Javadoc)
    * @see seltato.Value#compareWith(seltato.StringValue, int)
    */
   @Override
   public BooleanValue compareWith(StringValue other, int operator) throws ParseException  {
      return (BooleanValue) compare(other, operator);
   }

   @Override
   public String getTypeName() {
      return "node set";
   }

   /**
    * a.intersect(b)
    */
   public static NodeSet intersect(NodeSet a, NodeSet b) {
      NodeSet c = new NodeSet();
      Iterator<Node> it = a.iterator();
      while(it.hasNext()) {
         Node nd = it.next();
         if (b.contains(nd)) {
            c.addUnique(nd);
         }
      }
      return c;      
   }

   /**
    * a.exclude(b)
    */
   public static NodeSet difference(NodeSet a, NodeSet b) {
      NodeSet c = new NodeSet();
      Iterator<Node> it = a.iterator();
      while(it.hasNext()) {
         Node nd = it.next();
         if (!b.contains(nd)) {
            c.addUnique(nd);
         }
      }
      return c;      
   }

   /**
    * a.union(b)
    */
   public static NodeSet union(NodeSet a, NodeSet b) {
      NodeSet c = new NodeSet();
      c.addAll(a);
      c.addAll(b);
      return c;
   }

   
   /**
    * Used when no list exists yet; next returns null rather than throwing.
    */
   public class EmptyIterator implements Iterator<Node> {

      public boolean hasNext() {
         return false;
      }

      public Node next() {
         return null;
      }

      public void remove() {
      }
   }

}
