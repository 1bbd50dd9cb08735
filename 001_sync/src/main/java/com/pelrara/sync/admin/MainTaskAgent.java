package com.pelrara.sync.admin;

import java.lang.instrument.Instrumentation;
import java.util.jar.JarFile;

/**
 * Use a main task agent to hold a reference to the Instrumentation
 * object and act as the MANIFEST.MF entry to allow for
 * use of the Instrumentation#appendToSystemClassLoaderSearch call.
 */
public class MainTaskAgent {

	/**
	 * Stays null unless the JVM started this class as an agent through premain or agentmain.
	 */
	public static Instrumentation instrumentation;
	
	public MainTaskAgent(){
	}
	
	public static void premain(String args, Instrumentation instr)
	{
		instrumentation = instr;
	}

	public static void agentmain(String args, Instrumentation instr){
		instrumentation = instr;
	}

    public static void appendJarFile(JarFile file){
    	// With no agent attached the jar is silently not added.
    	if(instrumentation!=null){
    		instrumentation.appendToSystemClassLoaderSearch(file);
    	}
    }	
	
}
