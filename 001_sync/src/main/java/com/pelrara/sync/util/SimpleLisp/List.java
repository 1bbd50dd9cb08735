package com.pelrara.sync.util.SimpleLisp;

import com.pelrara.sync.logging.XLog;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.StringTokenizer;

/**
 List is our local form of general lisp expresssion.

@see EvalSpace
@see LispParser
*/
public class List extends Expression {
	/**
	 * Shared empty list; changing it changes every user of NIL.
	 */
	public static final List NIL = new List();

/**
 List container object for this List.
*/
	private java.util.List<Object> elements;

/**
 Index location to try sublisting.
*/
	private int start = 0;

/**
 Create an empty list.
*/
	public List() {
		// A LinkedList keeps adding at either end cheap.
		elements = newList();
	}
/**
 Create a list that can be extended.
*/
	private final java.util.List<Object> newList() {
		return new LinkedList<Object>();
	}

/**
 Create a list from the space separated tokens of a string.
*/
	public List(String parseString) {
		elements = newList();
		StringTokenizer st = new StringTokenizer(parseString, " ");
		while (st.hasMoreTokens())
			elements.add(st.nextToken());
	}

/**
 Copy constructor.
*/
	public List(List list) {
		elements = newList();
		// Shallow copy: the elements themselves are shared with the source.
		elements.addAll(list.elements);
	}

/**
 Get the starting offset into the elements.
*/
	public int getStart() {
		return start;
	}

/**
 Set the starting offset location for this list.
*/
	public void setStart(int aStart) {
		start = aStart;
	}

/**
 Set the underlying java elements that represent this object.
*/
	public void setElements(java.util.List<Object> aElements) {
		// The given list is used in place, not copied.
		elements = aElements;
	}

/**
 Add a new object to the end of the list.
*/
  	public void add(Expression item) {
		elements.add(item);
  	}

/**
 Add all elements of another list onto this one.
*/

  	public List addAll(List addlist) {
  		Iterator<Object> li = addlist.getIterator();
  		List l = this;
  		
  		while (li.hasNext())
  			elements.add(li.next());
  		return l;
  	}

/**
 Add an object at the front of the list.
*/
	public List addFirst(Expression atom) {
		// Inserts at the start offset, not at index 0, so it goes in front of the visible part.
		elements.add(start, atom);
		return this;
	}

/**
 Add an object at the end of a list.
*/
	public List addLast(Expression atom) {
		add(atom);
		return this;
	}

/**
 Clone (deep copy) this object.
*/
	public Object clone() {
		// The copy made by the constructor is thrown away and refilled so nested lists can be
		// cloned too.
		List l = new List(this);
		l.elements = newList();
		Iterator<Object> li = getIterator();
		
		// deep copy the elements
		while (li.hasNext()) {
			Expression e = (Expression)li.next();
			// Only nested lists (type 20) are cloned; atoms stay shared.
			if (e.getType() == LISP_LIST)
				e = (Expression)e.clone();
			l.elements.add(e);
		}
		
		return l;
  	}

/**
 Evaluate==calculate this expression.
 The first element must resolve to a procedure, which is
 then run. Unless the procedure is a macro, the remaining
 elements are evaluated before being passed to it.
 An empty list evaluates to itself.
@see Constant
@see Symbol
*/
	public Expression eval(EvalSpace space) throws Exception {
		if (!isNil()) {

			// resolve the head of the list to a procedure
			Expression first = eval1(space);

			// Types -1 and below are procedures; anything else in head position is an error.
			if (first.getType() > -1)
				throw new UndefinedFunction(getFirst().toString(), "List.eval");

			LispProcedure p = (LispProcedure)first;
			if (!p.checkParameters(this))
				throw new LispException("Procedure call contains wrong number of parameters");

			if (!p.isMacro()) {
				// Macros don't get their arguments evaluated
				List calc = new List();
				Iterator<Object> en = getIterator();
				// The head is passed on as is; only the arguments are evaluated, left to right.
				if (en.hasNext())
					calc.add((Expression)en.next());
				while (en.hasNext())
					calc.add(((Expression)en.next()).eval(space));

				return p.eval(space, calc);
			}

			// Macros get the list unevaluated, head included.
			return p.eval(space, this);
		}

		// just return this
		return this;
	}

/**
 Just evaluate the first element of this list.
 All others remain the same yet.
@see Constant
@see Symbol
*/
	public Expression eval1(EvalSpace space) throws Exception {
		Expression first = getFirst(), feval;

		if (first != null) {

			// if this is already a procedure, then return it
			if (first.getType() <= -1)
				return first;
			else {
				// evaluate the list's parameter
				if (first.getType() == LISP_SYMBOL) {
					feval = space.getProcedure(((Symbol)first).getName());

					if (feval == null) {
						if (XLog.isLoggable(XLog.SEVERE))
							XLog.zIMPLerror("com.pelrara.sync.util.SimpleLisp", "List", "eval1", 288, 0, "  **&& Problem evaluating first Symbol in list " + first + "-->" + feval);
						// An unresolved symbol is returned unchanged, so the caller's type check
						// reports it as undefined.
						return first;
					} else
						return feval;
				} else {
					feval = first.eval(space);

					if (feval == null) {
						if (XLog.isLoggable(XLog.SEVERE))
							XLog.zIMPLerror("com.pelrara.sync.util.SimpleLisp", "List", "eval1", 298, 0, "  **&& Problem evaluating first item in list " + first + "-->" + feval);
						return first;
					} else
						return feval;
				}
			}
		}

		return null;
	}
/**
 Get the first element, or null if the list is empty.
*/
	public Expression getFirst() {
		if (!elements.isEmpty())
			return (Expression)elements.get(0);
		else
			return null;
	}

  /** This returns an iterator over all the elements.
  */
	public Iterator<Object> getIterator() {
		return elements.iterator();
	}

/**
 Get the last element, or null if the list is empty.
*/
	public Expression getLast() {
		if (!elements.isEmpty())
			return (Expression)elements.get(elements.size() - 1);
		else
			return null;
	}

/**
 Get the element at position n past the start offset,
 or null if n is beyond the size of the list.
*/
  public Expression getNth(int n) {
  		// n is counted from the start offset; a negative n is not checked.
  		if (n >= size())
			return null;
  		else
  			return (Expression)elements.get(n + start);
  	}

/**
 Get our type.
*/
	public int getType() {
		return LISP_LIST;
	}

/**
 Get our type name.
*/
 	public String getTypeName() {
		return "CONS";
	}

/**
 Is this nil (an empty list or null list).
*/
 	public boolean isNil() {
		// size respects the start offset, so a list whose offset passes its end counts as nil.
		return ((elements == null || size() == 0));
 	}

/**
 Return the length of this list.
 We'll subtract the starting offset.
*/
	public LispNumber length() {
		return new BaseNumber(size());
	}

/**
 Remove the first element from this list.
*/
	public void removeFirst() {
		// Removes at index 0 regardless of the start offset.
		elements.remove(0);
	}

/**
 Remove the last element from this list.
*/
	public void removeLast() {
		elements.remove(elements.size() - 1);
	}

/**
 Set the contents of this list object to the reference
 of another list, starting at the given offset.
*/
	public void set(List list, int starting_location) {
		// Shares the elements with the other list, so later changes show in both.
		elements = list.elements;
		start = starting_location;
	}

/**
 Return the size of the list past the starting offset.
*/
	public int size() {
		int truesize = trueSize();

		if (truesize == 0)
			return 0;
		else {
			truesize -= start;
			// An offset past the end gives 0, never a negative size.
			return (truesize >= 0) ? truesize : 0;
		}
	}

/**
 Return a string representation of the list
 including the enclosing parens.
*/
	public String toString() {
		return toStringBuilder(new StringBuilder()).toString();
	}
/**
 Append a string representation of the list
 including the enclosing parens, or nil if empty.
*/
	public StringBuilder toStringBuilder(StringBuilder sb) {
		if (!isNil() && (start < trueSize()))
			sb.append('(');
		else {
			sb.append("nil");
			return sb;
		}
		// The iterator covers every element, start offset included.
		Iterator<Object> en = getIterator();
		if (en.hasNext()) {
			Expression ex = (Expression)en.next();
			ex.toStringBuilder(sb);
		}
		while (en.hasNext()) {
			sb.append(' ');
			Expression ex = (Expression)en.next();
			ex.toStringBuilder(sb);
		}
		sb.append(')');

		return sb;
	}

/**
 Return the number of all underlying elements, ignoring the starting offset.
*/
	public int trueSize() {
		// Null elements count as empty.
		return (elements == null) ? 0 : elements.size();
	}
}
