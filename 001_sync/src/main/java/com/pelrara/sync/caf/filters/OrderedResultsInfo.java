/*
 * Pairs an item with the output position, counted from zero, at which an ordered-results filter
 * must emit it.
 */
package com.pelrara.sync.caf.filters;

class OrderedResultsInfo
{
	private final Object item;
	private final int order;

	public OrderedResultsInfo (final Object item, final int order)
	{
		this.item = item;
		this.order = order;
	}

	public Object getItem ()
	{
		return item;
	}

	public int getOrder ()
	{
		return order;
	}
}
