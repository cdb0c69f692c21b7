package com.novell.security.install.pki;

public class OSUtil
{
	// OS type 1 is NetWare, 0 any other system
	public static int getOSType()
	{
		if ( System.getProperty("os.name", "").startsWith("NetWare") )
			return 1;
		return 0;
	}
}
