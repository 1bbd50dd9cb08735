/*
 * Specializes the weekly recurring generator only by fixing its maximum factor at 10.
 */
package com.pelrara.sync.dca.events;

public class SymbianWeeklyRecurringGenerator extends WeeklyRecurringGenerator
{
	@Override
	protected int getMaxFactor() {
		return 10;
	}

}
