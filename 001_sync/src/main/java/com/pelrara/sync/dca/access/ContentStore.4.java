package com.pelrara.sync.dca.access;
import com.pelrara.sync.caf.Status;
import com.pelrara.sync.dca.CAException;
import com.pelrara.sync.dca.IDominoConstants;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.CanceledSyncException;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.ISyncConstants;
import java.util.Date;
import java.util.List;
import lotus.domino.DateTime;
import lotus.domino.DocumentCollection;
import lotus.domino.Item;
import lotus.domino.NotesException;
import lotus.domino.RichTextItem;
import lotus.domino.ViewEntry;
import lotus.domino.ViewEntryCollection;

/**
 * Wraps Domino document and collection access for one server and database. Every Domino failure is
 * either a CanceledSyncException (mapped status 36) or a CAException carrying the mapped status
 * and the Notes text.
 */
public class ContentStore implements IDominoConstants
{

//**********************************************************************
// PUBLIC API
//**********************************************************************
	public String getFieldAsString(lotus.domino.Document document, String fieldName)
	throws CAException
	{

		final String	zMethod		= "getFieldAsString";

		// Stays null when the item is absent, so callers must tell "no field" (null) apart from an
		// empty value.
		String	value = null;

		try
		{

			if ((document == null))
			{

				String debugInfo =	"Invalid DOC=" + document +
									", field=" + fieldName + crlf + this;

				throw new CAException(	(short) 117, (short) 2,
										"", debugInfo );
			}

			if (document.hasItem(fieldName))
			{
				value = document.getItemValueString(fieldName);
			}

		}
		catch (NotesException notesEx)
		{
			String debugInfo =	"Notes Exception, DOC=" + document +
								", field=" + fieldName + crlf + this;

			// Status 36 means the sync was canceled. It is rethrown unlogged as
			// CanceledSyncException so that callers stop instead of treating it as a field error.
			short errcode = Status.getErrorCodeBasedOffDominoStatus( notesEx.id );
			if( 36 == errcode )
			{
				throw new CanceledSyncException( debugInfo, notesEx );
			}
			else
			{
				if ( XLog.isLoggable(XLog.SEVERE))
				{
					XLog.zIMPLerror( "com.pelrara.sync.dca.access", "ContentStore", zMethod, 2360, 0, debugInfo, notesEx );
				}

				throw new CAException(	(short) 117,
					errcode,
					notesEx.text,
					debugInfo,
					notesEx );
			}
		}

		return value;
	}

	/**
	 * puts the list of items back into a ;-delimited string.
	 */
	public String getFieldAsTextListString(lotus.domino.Document	document, String fieldName)
	throws CAException
	{
		final String	zMethod		= "getFieldAsTextListString";

		// An absent field yields "", not null. A list such as ["a","b","c"] becomes "a;b;c". Items
		// that themselves contain ';' cannot be split apart again.
		StringBuilder	value = new StringBuilder();

		try
		{
			if ((document == null))
			{

				String debugInfo =	"Invalid DOC=" + document +
									", field=" + fieldName + crlf + this;

				throw (new CAException(	(short) 117,
					(short) 2, "",
					debugInfo));
			}

			if (document.hasItem(fieldName))
			{
				boolean itemsInTheValue = false;

				List<String> items = document.getItemValue(fieldName);

				for (String item : items)
				{
					// A separator goes in only before the second and later items, so there is
					// never a leading or trailing ';'.
					if(itemsInTheValue)
					{
						value.append(';');
					}

					value.append(item);

					itemsInTheValue = true;
				}

			}
		}
		catch (NotesException notesEx)
		{

			String debugInfo =	"Notes Exception, DOC=" + document +
								", field=" + fieldName + crlf + this;

				short errcode = Status.getErrorCodeBasedOffDominoStatus( notesEx.id );
				if( 36 == errcode )
				{
					throw new CanceledSyncException( debugInfo, notesEx );
				}
				else
				{
					if ( XLog.isLoggable(XLog.SEVERE))
					{
						XLog.zIMPLerror( "com.pelrara.sync.dca.access", "ContentStore", zMethod, 2423, 0, debugInfo, notesEx );
					}

					throw new CAException(	(short) 117,
						errcode,
						notesEx.text,
						debugInfo,
						notesEx);
				}
		}

		return value.toString();
	}

	/**
	 * Return the first Document in the specified DocumentCollection. Note that this
	 * is a "smart" method in that it automatically skips over documents that have a
	 * $Conflict field, unless the "returnConflicts" parameter is set.
	 */
	public lotus.domino.Document getFirstDocument(DocumentCollection collection)
	throws CAException
	{
		return getFirstDocument( collection, false );
	}

	public lotus.domino.Document getFirstDocument(DocumentCollection collection, boolean returnInvalidDocs)
	throws CAException
	{
			return getFirstDocument( collection, returnInvalidDocs, false );
	}

	/**
	 * Walks forward from the first document until one is acceptable, and returns null when the
	 * collection runs out. An invalid document is either returned as it is or raises error 2,
	 * depending on returnInvalidDocs.
	 */
	public lotus.domino.Document getFirstDocument(	DocumentCollection collection,
										boolean returnInvalidDocs,
										boolean	returnConflicts )
    throws CAException
	{
			final String	zMethod	=	"getFirstDocument";

			lotus.domino.Document doc = null;

    		try
    		{
    			if(collection == null)
    			{

					String debugInfo =	"Invalid Collection=" + collection + ", DOC=" + doc
										+ crlf + this;

					throw (new CAException( (short) 118,
											(short) 2,
											"",
											debugInfo ));

    			}

    			doc = collection.getFirstDocument();
    			while (doc != null)
				{
					if (doc.isValid() == false)
					{
						if( returnInvalidDocs )
						{
							return doc;
						}
						else
						{
							String debugInfo =	"Invalid DOC=" + doc + crlf + this;

							throw (new CAException( (short) 118,
													(short) 2,
													"",
													debugInfo ));
						}
					}

					if( returnConflicts || (hasField(doc, "$Conflict") == false) )
						break;

					// Moves the collection's own cursor with the same flags, so the next loop pass
					// checks the document getNextDocument already accepted. That document may be
					// null, which ends the loop.
					doc = getNextDocument(collection, returnInvalidDocs, returnConflicts);
				}
			}
			catch (NotesException e)
			{
				String debugInfo =	"Notes Exception, Collection=" + collection + ", DOC=" + doc
									+ crlf + this;

				short errcode = Status.getErrorCodeBasedOffDominoStatus( e.id );

				if( 36 == errcode )
				{
					throw new CanceledSyncException( debugInfo, e );
				}
				else
				{
					if ( XLog.isLoggable(XLog.SEVERE))
					{
						XLog.zIMPLerror( "com.pelrara.sync.dca.access", "ContentStore", zMethod, 2502, 0, debugInfo, e );
					}

					throw (new CAException( (short) 118,
											errcode,
											e.text,
											debugInfo,
											e ));
				}
			}

			// Runs even when doc is null, because an empty collection or all-conflict collection
			// reaches here with no document.
			addDominoObject( doc );

			return doc;
    }

	/**
	 * Unlike the DocumentCollection version, an invalid document always raises error 23 here, and
	 * conflict documents are always skipped.
	 */
	public lotus.domino.Document getFirstDocument(ViewEntryCollection collection)
	throws CAException
	{
			final String	zMethod	=	"getFirstDocument";

			lotus.domino.Document doc = null;

    		try
    		{
    			if(collection == null)
    			{
					String debugInfo =	"Invalid Collection=" + collection + ", DOC=" + doc
										+ crlf + this;


					throw (new CAException( (short) 118,
											(short) 2,
											"",
											debugInfo ));

    			}

    			ViewEntry ve = collection.getFirstEntry();

				if(ve != null)
					doc = ve.getDocument();

				if(doc != null)
				{
					if (doc.isValid() == false)
					{
						String debugInfo =	"Invalid DOC=" + doc + crlf + this;

						throw (new CAException( (short) 118,
											(short) 23,
											"",
											debugInfo ));
					}

					// getNextDocument keeps skipping any further conflict documents, so a run of
					// several conflicts in a row at the start is handled.
					if(hasField(doc, "$Conflict"))
					{
						// this is an RR-conflict document, skip it.
						doc = getNextDocument(collection);
					}
				}
			}
			catch (NotesException e)
			{

				String debugInfo =	"Notes Exception, Collection=" + collection + ", DOC=" + doc
									+ crlf + this;


				short errcode = Status.getErrorCodeBasedOffDominoStatus( e.id );
				if( 36 == errcode )
				{
					throw new CanceledSyncException( debugInfo, e );
				}
				else
				{
					if ( XLog.isLoggable(XLog.SEVERE))
					{
						XLog.zIMPLerror( "com.pelrara.sync.dca.access", "ContentStore", zMethod, 2566, 0, debugInfo, e );
					}

					throw (new CAException( (short) 118,
											errcode,
											e.text,
											debugInfo,
											e ));
				}
			}

			addDominoObject(doc);

    		return doc;
	}

	public String getGUID(lotus.domino.Document	doc) throws CAException
	{
		final String	zMethod		= "getGUID";

		String	guid = null;

		try
		{
			// An invalid document is rejected before getUniversalID is called on it.
			if (doc == null || doc.isValid() == false)
			{
				String debugInfo =	"Invalid DOC=" + doc + crlf + this;

				throw (new CAException( (short) 119,
										(short) 23,
										"",
										debugInfo ));
			}

			guid = doc.getUniversalID();
		}
		catch (NotesException notesEx)
		{
			String debugInfo =	"Notes Exception, DOC=" + doc +	crlf + this;

			short errcode = Status.getErrorCodeBasedOffDominoStatus( notesEx.id );
			if( 36 == errcode )
			{
				throw new CanceledSyncException( debugInfo, notesEx );
			}
			else
			{
				if ( XLog.isLoggable(XLog.SEVERE))
				{
					XLog.zIMPLerror( "com.pelrara.sync.dca.access", "ContentStore", zMethod, 2610, 0, debugInfo, notesEx );
				}

				throw (new CAException(	(short) 119,
					errcode,
					notesEx.text,
					debugInfo,
					notesEx));
			}
		}
		return guid;
	}

	/**
	 * Convert the string noteIDs to integers used internally to track NoteIDs
	 */
	static public int getIntNoteId( lotus.domino.Document doc )
	throws CAException
	{
		final String   zMethod = "getIntNoteId";

		int noteId = 0;

		final String strNoteId = getStringNoteId( doc );

		if( (null == strNoteId) || strNoteId.isEmpty() )
		{
			noteId = 0;
		}
		else
		{
			String hexNoteIDToUse = strNoteId;

			try
			{
				// The note ID string is hexadecimal.
				noteId = Integer.valueOf( hexNoteIDToUse, 16 );
            }
            catch( NumberFormatException numberFormatEx )
            {
    			if ( XLog.isLoggable( XLog.SEVERE ))
    			{
                    XLog.zIMPLerror( "com.pelrara.sync.dca.access", "ContentStore", zMethod, 2628, 0, "Exception on converted noteId of " + hexNoteIDToUse, numberFormatEx );
                }
            }
		}

		return noteId;
	}

	static public String getStringNoteId(lotus.domino.Document doc)
	throws CAException
	{
		final String	zMethod		= "getStringNoteId";

		// Starts as "" so a null document returns an empty string rather than null.
		String	strNoteId = "";

		try
		{
			if (doc != null)
			{
				strNoteId = doc.getNoteID();
			}
		}
		catch (NotesException notesEx)
		{
			String debugInfo =	"Notes Exception(" + notesEx.id + ")=" + notesEx.text +
								"  DOC=" + doc;
									
			short errcode = Status.getErrorCodeBasedOffDominoStatus( notesEx.id );
			if( 36 == errcode )
			{
				throw new CanceledSyncException( debugInfo, notesEx );
			}
			else
			{
				if ( XLog.isLoggable(XLog.SEVERE))
				{
					XLog.zIMPLerror( "com.pelrara.sync.dca.access", "ContentStore", zMethod, 2662, 0, debugInfo, notesEx );
				}

				CAException	caEx = new CAException( (short) 120,
													errcode,
													notesEx.text,
													debugInfo,
													notesEx );

				// Gives the wrapped exception the Notes stack, so logs point at the failing Domino
				// call rather than this throw site.
				caEx.setStackTrace(notesEx.getStackTrace());

				throw caEx;
			}
		}

		return strNoteId;
	}

	/**
	 * Never returns null. Without a document, or when the document's date cannot be read, it uses
	 * the database's modification date. Failing that, it uses the current time.
	 */
	public Date getLastModified(lotus.domino.Document doc) throws CAException
	{
		final String	zMethod			= "getLastModified";

		Date	modified = null;

		DateTime	mod = null;

		try
		{
			if (doc != null)
			{
				try
				{
					mod = doc.getLastModified();
				}
				catch (NotesException e)
				{					
					// fall back on the database's modification date.
					mod = getDatabase().getLastModified();
				}
			}
			else
			{
				mod = getDatabase().getLastModified();
			}

			if (mod != null)
			{
				modified = mod.toJavaDate();
				// The Java Date has been copied out by this point, so the Domino DateTime can be
				// recycled.
				recycleDominoObject( mod );
			}
		}
		catch (NotesException notesEx)
		{
			String debugInfo =	"Notes Exception, DOC=" + doc +	crlf + this;

			short errcode = Status.getErrorCodeBasedOffDominoStatus( notesEx.id );
			if( 36 == errcode )
			{
				throw new CanceledSyncException( debugInfo, notesEx );
			}
			else
			{
				if ( XLog.isLoggable(XLog.SEVERE))
				{
					XLog.zIMPLerror( "com.pelrara.sync.dca.access", "ContentStore", zMethod, 2722, 0, debugInfo, notesEx );
				}

				throw (new CAException( (short) 120,
					errcode,
					notesEx.text,
					debugInfo,
					notesEx));
			}
		}
		finally
		{
			// Runs in finally. Because of that, the fallback value is also set on paths that end
			// by throwing.
			if(	modified == null)
			{
				// Make sure this returns NOT NULL
				modified = new Date();
			}
		}

		return modified;
	}

	public lotus.domino.Document getNextDocument(DocumentCollection collection)
	throws CAException
	{

		return this.getNextDocument( collection, false );
	}

	public lotus.domino.Document getNextDocument(DocumentCollection collection, boolean returnInvalidDocs)
	throws CAException
	{

		return this.getNextDocument( collection, returnInvalidDocs, false );
	}

	/**
	 * Same rules as getFirstDocument. Conflict documents are skipped unless returnConflicts is
	 * set, and the result is null at the end of the collection.
	 */
	public lotus.domino.Document getNextDocument(	DocumentCollection collection,
										boolean returnInvalidDocs,
										boolean	returnConflicts)
    throws CAException
    {
		final String	zMethod = "getNextDocument";

		lotus.domino.Document doc = null;

		try
		{
			{
				if(collection == null)
				{
					String debugInfo =	"Invalid Collection, DOC=" + doc + crlf + this;

					throw (new CAException( (short) 123,
											(short) 2,
											"",
											debugInfo ));
				}

				do
				{
					doc = collection.getNextDocument();
					if (doc != null)
					{
						if(doc.isValid() == false)
						{
							if( returnInvalidDocs )
							{
								return doc;
					    	}
							else
							{
								String debugInfo =	"Invalid DOC=" + doc + crlf + this;

								throw (new CAException( (short) 123,
														(short) 23,
														"",
														debugInfo ));
							}
						}
					}
				} while ((doc != null) &&
					(	returnConflicts == false)
						&& hasField(doc, "$Conflict"));
			}
		}
		catch(NotesException notesEx)
		{
			String debugInfo =	"Notes Exception, DOC=" + doc + crlf + this;

			short errcode = Status.getErrorCodeBasedOffDominoStatus( notesEx.id );
			if( 36 == errcode )
			{
				throw new CanceledSyncException( debugInfo, notesEx );
			}
			else
			{
				if ( XLog.isLoggable(XLog.SEVERE))
				{
					XLog.zIMPLerror( "com.pelrara.sync.dca.access", "ContentStore", zMethod, 2814, 0, debugInfo, notesEx );
				}

				throw (new CAException( (short) 123,
										errcode,
										notesEx.text,
										debugInfo,
										notesEx ));
			}
		}

		addDominoObject( doc );

		return doc;
    }

	public lotus.domino.Document getNextDocument(ViewEntryCollection collection)
	throws CAException
	{
		final String	zMethod = "getNextDocument";

		lotus.domino.Document doc = null;

		try
		{
			if(collection == null)
			{
				String debugInfo =	"Invalid Collection, DOC=" + doc + crlf + this;

				throw (new CAException( (short) 123,
										(short) 2,
										"",
										debugInfo ));
			}

			do
			{
				ViewEntry ve = collection.getNextEntry();
				if (ve != null)
				{
					doc = ve.getDocument();
				}
				else
				{
					// Resets doc so that the loop ends once there are no entries left. Without
					// this, the previous conflict document would loop forever.
					doc = null;
				}

				if (doc != null)
				{
					if(doc.isValid() == false)
				    {
						String debugInfo =	"Invalid DOC=" + doc + crlf + this;

						throw (new CAException( (short) 123,
												(short) 23,
												"",
												debugInfo ));
					}
				}
			} while (	(doc != null) && hasField(doc, "$Conflict") );
		}
		catch(NotesException notesEx)
		{
			String debugInfo =	"Notes Exception, DOC=" + doc + crlf + this;

			short errcode = Status.getErrorCodeBasedOffDominoStatus( notesEx.id );
			if( 36 == errcode )
			{
				throw new CanceledSyncException( debugInfo, notesEx );
			}
			else
			{
				if ( XLog.isLoggable(XLog.SEVERE))
				{
					XLog.zIMPLerror( "com.pelrara.sync.dca.access", "ContentStore", zMethod, 2887, 0, debugInfo, notesEx );
				}

				throw (new CAException( (short) 123,
										errcode,
										notesEx.text,
										debugInfo,
										notesEx ));
			}
		}

		addDominoObject(doc);

		return doc;

	}

	public lotus.domino.Document getProfileDoc(	String	profileName,
									String	profileUser,
									boolean	create )
	throws CAException
	{
		lotus.domino.Document doc = null;

		// need to be sure that server name, etc are not null
		if((null == serverName) || (null == databaseName) || (null == profileName))
		{
			String debugInfo =	"Invalid parameters "
				+ ", Profile Name=" + profileName
				+ ", Profile User=" + profileUser
				+ crlf + this;

			throw (new CAException(	(short) 112,
									(short) 2, "", debugInfo));
		}

		doc = Dispatch.getNativeAccess().getProfileDoc(	serverName,
														getDatabase(),
														profileName,
				                                        profileUser,
														create );
		addDominoObject(doc);

		return doc;
	}

	/**
	 * Never throws. A Notes failure returns null or whatever text was read before the failure. A
	 * null doc reaches getFirstItem and raises NullPointerException, which is not caught.
	 */
	public String getPlainTextBody(lotus.domino.Document doc, String bodyItemName)
	{
		String	plainTextBody = null;

		try
		{
			Item item = doc.getFirstItem(bodyItemName);

			if(null != item)
			{
				try
				{
					// Hopefully the RT field...
					//
					plainTextBody = ((RichTextItem)item).getUnformattedText();
				}
				catch(ClassCastException cce)
				{
					// OK, plain text field...
					//
					if (doc.hasItem(bodyItemName))
					{
						plainTextBody = doc.getItemValueString(bodyItemName);
					}
				}

				// On the rich-text path the item is recycled. If that path throws a
				// NotesException, recycling is skipped.
				recycleDominoObject(item);
			}
		}
		catch(NotesException e)
		{
			// The body is optional; go on without it.
		}

		if(	(null != plainTextBody) &&
            (plainTextBody.length() > Configuration.NTS_BODY_THRESHOLD.getLong()))
		{
			if(XLog.isLoggable(XLog.FINE))
			{
				final String zMethod = "getPlainTextBody";
				
				XLog.zIMPLfine(
					"com.pelrara.sync.dca.access",
					"ContentStore",
					zMethod,
					2967,
					0,
					"Truncating body from "
					+ plainTextBody.length()
					+ " bytes, down to NTS_BODY_THRESHOLD ("
					+ Configuration.NTS_BODY_THRESHOLD.getLong()
					+ ") bytes.");
			}

			// Cuts the text to NTS_BODY_THRESHOLD characters. The length is counted in chars, not
			// encoded bytes, despite the log wording. For example, with a threshold of 1000, a
			// 1500-char body keeps its first 1000 chars.
			plainTextBody = plainTextBody.substring(0, Configuration.NTS_BODY_THRESHOLD.getInt());
		}

		return plainTextBody;
	}

	/**
	 * Defaults the retrieval mode to AS_PLAIN_TEXT. infoType is passed through unchanged.
	 */
	public	String	getRichTextFieldAsString(lotus.domino.Document doc, String rtFieldName, int infoType)
	throws CAException
	{
		return getRichTextFieldAsString( doc,
                                         rtFieldName,
                                         RichTextRetrieve.AS_PLAIN_TEXT,
                                         infoType );
	}

	public	enum    RichTextRetrieve    {   AS_HTML,
                                            AS_PLAIN_TEXT,
                                            AS_FORMATTED_PLAIN_TEXT  }

//**********************************************************************
// FIELDS
//**********************************************************************

	/** Server on which the DB identified by databaseName lives. */
	private	String		serverName				= null;

	/** The name of the Domino DB with which we've got an open connection. */
	private	String		databaseName			= null;

	/**
	 * Ends each debug message line before the store's own toString is appended.
	 */
	static	final	String	crlf		= ISyncConstants.CRLF;

}
