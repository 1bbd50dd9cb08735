package com.pelrara.sync.TSS.Action;

import com.pelrara.sync.TSS.Util.Assertion;

/**
 * Defines the response action object for fetch all folders
 */
public class ActionAllFolders extends ActionView
{
	private static final long serialVersionUID = -3973618737672921252L;
	/** Returns the string version of this action */
	@Override
	public final String toString() {
		return "AllFolders:"+getFolderCount(); }

    /** Default ctor */
    public ActionAllFolders() {
        super( ActionConstants.ACTION_ALL_FOLDERS); }

	/** Constructor  */
	public ActionAllFolders( String filter, String syncGroup)
	{
		super( ActionConstants.ACTION_ALL_FOLDERS, filter, syncGroup);
	}
    
    /** Constructor from an ActionObject (like one extracted from an ActionStream)  */
    public ActionAllFolders( ActionObject ao) {
        super(ao); 
        Assertion.isEqual( ao.getActionType(), ActionConstants.ACTION_ALL_FOLDERS);
    }

    /** Adds a folder to the all folder action */
	public final void addFolder(String folder, String parent,
			String type, String lguid )
	{
 		addFirstElement 	( folder);
		addSecondElement 	( parent);
		addThirdElement 	( type);
		addFourthElement	( lguid);
	}

    /** Returns the number of folders added to this object */
    public final int getFolderCount() {
        // Count uses getBothCount, so it depends on the first and second lists having equal
        // length, which addFolder keeps by always adding all four values.
        return getBothCount(); }

	public final String getFolder( int loc )
	{
		return firstStringAt( loc );
	}

	public final String getParent( int loc )
	{
		return secondStringAt( loc );
	}

	public final String getType( int loc )
	{
		return thirdStringAt( loc );
	}
	
	public final String getLguid( int loc )
	{
		return fourthStringAt( loc );
	}
    
    /** Adds the passed in folder with "0" for parent, type and lguid.
     */
    public void addFolder( String folder) {
        // With "0" for parent, type and lguid the four lists stay the same length, so every getter
        // works for each position.
        addFolder( folder, "0","0","0"); 
    }

}
