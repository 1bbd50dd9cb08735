package com.pelrara.sync.TSS.SyncMLServer.imc;

import com.pelrara.sync.TSS.Util.StringUtil;

import java.util.Locale;

/**
 * 	An iCalendar/vCalendar Parameter
 */
public class Parameter
{

		/**
		 * 	Create Parameter
		 */
		public Parameter( final String inName, final String inValue ) {
				// The name is stored in upper case with a fixed locale, so a case change never
				// depends on the default locale.
				name = inName.toUpperCase(Locale.ENGLISH);

				value = inValue;
		}

		/**
		 * 	Get Parameter Name
		 */
		public String getName() {
				return (name);
		}

		/**
		 * 	Compare name.
		 */
		public boolean hasName( final String inName ) {
				return (name.equalsIgnoreCase(inName));
		}

		/**
		 * 	Get value.
		 */
		public String getValue() {
				return (value);
		}

		/**
		 * 	Compare value
		 */
		public boolean hasValue( final String inValue ) {
				return (value.equalsIgnoreCase(inValue));
		}

		/**
		 * 	Check for identical parameters
		 */
		@Override
		public boolean equals( final Object object ) {
				if (object instanceof Parameter == false) {
						return (false);
				}
				final Parameter parameter = (Parameter) object;

				// Names match exactly and values ignore case. hashCode folds the value's case the
				// same way, so equal parameters hash alike.
				return (name.equals(parameter.name) && value
					.equalsIgnoreCase(parameter.value));
		}

		/**
		 * 	Calculate Hash code
		 */
		@Override
		public int hashCode() {
				return (31 * name.hashCode() + StringUtil.foldedHash(String.valueOf(value)));
		}

		/**
		 * 	Return String representation
		 */
		@Override
		public String toString() {
				return (getName() + "=" + getValue());
		}

		/** Name of parameter. */
		private final String	name;

		/** Parameter Value */
		private final String	value;
}
