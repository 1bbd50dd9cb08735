package com.pelrara.sync.TSS.SyncMLServer.imc;

import java.util.ArrayList;
import java.util.List;

/**
 *	Object representing a Calendar
 */
public class VCal extends CalObject
{
		/** Constructor */
		public VCal() {
				super("VCALENDAR", VERSION);

				// NOP
		}

		/**
		 * 	Create a Property.
		 */
		@Override
		protected Property newProperty( final String name, final String value ) {
				return (new VProperty(this, name, value));
		}

		/**
		 * 	Get array of vEvents. null to indicate no vEvents
		 *
		 * @return null if no vEvents()
		 */
		public VEvent[] getVEvents() {
				final List<CalEntity> list = new ArrayList<CalEntity>();
				final CalEntity entities[] = getEntities();

				for (int i = 0; i < entities.length; i++) {
						if (entities[i] instanceof VEvent) {
								list.add(entities[i]);
						}
				}
				if (list.isEmpty()) {
						return (null);
				}

				final VEvent events[] = new VEvent[list.size()];

				return (list.toArray(events));
		}

		/**
		 * 	Get vTodos and return, return null if no vTodos
		 * @return array of vTodos or null if none.
		 */
		public VTodo[] getVTodos() {
				final List<CalEntity> list = new ArrayList<CalEntity>();
				final CalEntity entities[] = getEntities();

				for (int i = 0; i < entities.length; i++) {
						if (entities[i] instanceof VTodo) {
								list.add(entities[i]);
						}
				}
				if (list.isEmpty()) {
						return (null);
				}

				final VTodo todos[] = new VTodo[list.size()];

				return (list.toArray(todos));
		}

		/**
		 * 	Decode a timezone offset.
		 * 
		 * 	@throws NumberFormatException
		 */
		public static int getTimeZoneOffset(final String string)
				throws NumberFormatException
		{
				// The first char is taken as the sign, so "0530" would be read as hours "53".
				// Example: "-05:30" gives -330 minutes.
				final int sign = (string.charAt(0) == '-') ? -1 : 1;
				final int hours = Integer.parseInt(string.substring(1, 3));
				int minutes = 0;

				// Minutes may follow with or without a colon: "+0530" and "+05:30" both give 330.
				if (string.length() > 3) {
						if (string.charAt(3) == ':') {
								minutes = Integer.parseInt(string.substring(4));
						} else {
								minutes = Integer.parseInt(string.substring(3));
						}
				}
				return (sign * ((hours * 60) + minutes));

		}

		/**
		 * 	Format a timeZone offset
		 */
		public static String formatTimeZoneOffset( int timeZoneOffset ) {
				final StringBuilder sb = new StringBuilder();

				if (timeZoneOffset < 0) {
						sb.append('-');
						timeZoneOffset = -timeZoneOffset;
				} else {
						sb.append('+');
				}

				if ((timeZoneOffset / (60 * 60 * 1000)) < 10) {
						sb.append('0');
				}

				sb.append(timeZoneOffset / (60 * 60 * 1000));

				// Minutes are written only when not zero, so whole hours give just "+HH".
				if ((timeZoneOffset % (60 * 60 * 1000)) != 0) {
						final int minutes = (timeZoneOffset % (60 * 60 * 1000)) / (60 * 1000);

						sb.append(':');
						if (minutes < 10) {
								sb.append('0');
						}
						sb.append(minutes);
				}
				return (sb.toString());
		}

		/** VCalendar version */
		public static final String VERSION = "1.0";
}
