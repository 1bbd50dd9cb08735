package com.pelrara.sync.caf.util;

/**	EvalStackItem data structure definition.
*/
public class EvalStackItem
{
	/**	Position of an optional restriction data node
	*	in a set of optional restriction data nodes
	*/
	public int matchPos;

	/**	Number of items checked in the stack
	*/
	public int checkPos;

	/**	Create as a copy of another item.
	*	@param esi other item to be copied
	*/
	public EvalStackItem(EvalStackItem esi)
	{
		// Copies both counters, so later changes to either item do not affect the other.
		matchPos = esi.matchPos;
		checkPos = esi.checkPos;
	}

	/**	Create with given values.
	*	@param i initial value for matchPos
	*	@param j initial value for checkPos
	*/
	public EvalStackItem(int i,int j)
	{
		matchPos = i;
		checkPos = j;
	}

}
