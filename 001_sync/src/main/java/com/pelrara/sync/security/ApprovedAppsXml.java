package com.pelrara.sync.security;

import com.pelrara.sync.admin.DominoConfig;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Holds the approved apps of one organization and OS type, together with their XML form.
 */
public class ApprovedAppsXml
{
	static String INSTALLED_APP = "installedApp"; //app inventory entry (installed apps on device)
	static String APPROVED_APP = "approvedApp"; //approved app (allowed apps for compliance checks)


	private class ApprovedApp
	{
		String name;
		List<String> versions;
		List<String> signatures;
		String id;
		boolean requireVersionChecking;
		
		ApprovedApp(String appId, String appName, List<String> appSignatures, List<String> appVersions, boolean versionChecking)
		{
			name = appName;
			versions = appVersions;
			signatures = appSignatures;
			id = appId;
			requireVersionChecking = versionChecking;
		}
	}
	
	// Approved apps in the order they were added
	final private List<ApprovedApp> appList;
	
	// XML of the approved apps, returned by getAppXml
	final private StringBuilder appsXml;
	
	final private long orgId;
	final private ApprovedAppsManager.AppOS appOsType;
	
	final static String LINEBREAK = "\n";

	public ApprovedAppsXml(long _orgId, ApprovedAppsManager.AppOS _appOsType)
	{
		orgId = _orgId;
		appList = new ArrayList<ApprovedApp>();
		appsXml = new StringBuilder();
		// The root always ends with a closing tag, because buildAppXml inserts each new element
		// before the last "</".
		appsXml.append("<approvedApps>").append(LINEBREAK).append("</approvedApps>");
		appOsType = _appOsType;
	}

	/* Clear the XML doc of all approved apps */
	public void clearApps()
	{
		appsXml.setLength(0);
		appList.clear();
		appsXml.append("<approvedApps>").append(LINEBREAK).append("</approvedApps>");
	}
	
	public String getAppXml()
	{
		return appsXml.toString();
	}

	public void addApp(String appId, String name, List<String> signatures, List<String> versions, String versionState)
	{
		// Version checking is required only when versionState is "1" and versions are given
		boolean requireVersionChecking = false;
		// A versionState of "1" with an empty version list still leaves version checking off.
		if("1".equals(versionState) && versions != null && !versions.isEmpty())
		{
			requireVersionChecking = true;
		}

		// Defensively copy the signatures and versions into new lists
		List<String> appSignatures = new ArrayList<String>();
		if(signatures != null)
			appSignatures.addAll(signatures);
		List<String> appVersions = new ArrayList<String>();
		if(versions != null)
			appVersions.addAll(versions);
		
		// Save app in the list of all apps and then update the appsXml
		appList.add(new ApprovedApp(appId, name, appSignatures, appVersions, requireVersionChecking));
		// Approved entries are written without a name even when one is supplied; the name is kept
		// in appList and appears only in the inventory XML.
		buildAppXml(appsXml, APPROVED_APP, appId, null, appSignatures, appVersions, requireVersionChecking);
	}
	public int getAppCount()
	{
		return appList.size();
	}
	
	
	private void buildAppXml(StringBuilder xmlString, String appType, String appId, String name, List<String> signatures, List<String> versions, boolean requireVersionChecking)
	{
		StringBuilder appElement = new StringBuilder(1024);
		
		appElement.append("  ").append('<').append(appType)
			.append(" appId=\"").append(appId)
			.append("\" osType=\"").append(appOsType.toString())
			.append("\" versionChecking=\"").append(requireVersionChecking).append("\">")
			.append(LINEBREAK);

		// Name is NULL for approved apps
		if(name != null && !name.isEmpty())
			appElement.append("    ").append("<name>").append(name).append("</name>").append(LINEBREAK);

		for(Object signature : signatures)
			appElement.append("    ").append("<signature>").append(signature).append("</signature>").append(LINEBREAK);

		for(Object version : versions)
			appElement.append("    ").append("<versionName>").append(version).append("</versionName>").append(LINEBREAK);
		
		appElement.append("  ").append("</").append(appType).append('>').append(LINEBREAK);

		// insert before the closing tag of the root element
		int insertPoint = xmlString.lastIndexOf("</");
		xmlString.insert(insertPoint, appElement.toString());
	}
	
	public long getOrgId()
	{
		return orgId;
	}

	/**
	 * This method prints all the high level data about the approved apps
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder(256);
		sb.append("Approved Applications for Organization: ").append(orgId)
		  .append("\n");
		sb.append(appOsType).append(" Applications").append("\n");
		sb.append(appsXml).append("\n");
		return sb.toString();
	}
	
	/** Appends the apps of this organization to an app inventory XML document,
	 *  writing the document header first if the builder is empty
	 */
	public void getAppInventoryXml(StringBuilder xmlString)
	{
		// The header is written only into an empty builder, so a second organization's apps are
		// appended to the same document.
		if(xmlString.length() == 0)
		{
			// SimpleDateFormat is not thread-safe, so one is created per call; the output is in
			// UTC, for example 2020-01-02T03:04:05Z.
			SimpleDateFormat dateFormatGmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
			dateFormatGmt.setTimeZone(TimeZone.getTimeZone("GMT"));
			
			//header info
			xmlString.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").append(LINEBREAK);
			xmlString.append("<appInventory>").append(LINEBREAK);
			xmlString.append("  <exportInfo>").append(LINEBREAK);
			xmlString.append("    <exportTime>").append(dateFormatGmt.format(new Date())).append("</exportTime>").append(LINEBREAK);
			xmlString.append("    <device>IBM Traveler server ").append(DominoConfig.getServerName()).append("</device>").append(LINEBREAK);
			xmlString.append("  </exportInfo>").append(LINEBREAK);
			xmlString.append("</appInventory>").append(LINEBREAK);
		}
			
		// app data
		for(ApprovedApp app : appList)
		{
			buildAppXml(xmlString, INSTALLED_APP, app.id, app.name, app.signatures, app.versions, app.requireVersionChecking);
        }
	}
}
