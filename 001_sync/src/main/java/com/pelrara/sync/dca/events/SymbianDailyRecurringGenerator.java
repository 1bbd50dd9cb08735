/*
 * Specializes the daily recurring generator only by fixing its maximum factor at 31.
 */
package com.pelrara.sync.dca.events;

public final class SymbianDailyRecurringGenerator extends DailyRecurringGenerator 
{
	@Override
	protected int getMaxFactor() {
		return 31;
	}
}
