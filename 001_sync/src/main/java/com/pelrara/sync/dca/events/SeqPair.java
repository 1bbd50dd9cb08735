package com.pelrara.sync.dca.events;

import java.util.ArrayList;
import java.util.List;

import lotus.domino.Document;

/**
 * This class is used to gather sequence numbers and their related summaries that have the same sequence number.
 */
public class SeqPair {

	/**
	 * The sequence number is fixed on construction; only the document list grows.
	 */
	final Integer seqNum;
	final List<Document> docs;
	
	/**
	 * Constructor
	 * 
	 * @param _seqNum  -- the sequence number this SeqPair container will manage 
	 * @param _doc -- the document related to the sequence number
	 */
	public SeqPair( Integer _seqNum, Document _doc ){
		
		seqNum = _seqNum;
		// A new list always holds the document given to the constructor, so it is never empty.
		docs = new ArrayList<Document>();
		docs.add( _doc );
		
	}
	
	/**
	 * @return the sequence number this class manages
	 */
	public int getSeqNum(){
		// Auto-unboxing throws if the pair was built with a null sequence number.
		return seqNum;
	}
	
	/**
	 * @return the list of Documents associated with this sequence number
	 */
	public List<Document> getDoc() {
		// The live list is returned, so changes by the caller affect this pair.
		return docs;
	}
	
	/**
	 * Adds the Document to the list 
	 * @param _doc -- The document to add
	 */
	public void addDoc( Document _doc ){
		docs.add( _doc );
	}

}
