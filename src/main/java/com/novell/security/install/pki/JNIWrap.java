/*
 * Wraps a native PKI install library behind an int context handle that the Java side keeps in
 * m_Context. A constructor loads the libraries and obtains the handle from StartInstall; the
 * setters push tree, server, address and user data into it, and the action methods then run
 * against it until destroyContext releases it. Every public method first calls loadLibrary and
 * checkContext, so it fails fast once the context is gone. Nonzero native status codes become
 * exceptions, except that findOrganizationalCA turns the code into a boolean and createPKIObjects
 * returns it.
 */
package com.novell.security.install.pki;

import java.io.IOException;

public class JNIWrap {
	/**
	 * The flag is set only after both libraries load, so a failed load is attempted again on the
	 * next call.
	 */
	boolean m_libLoaded = false;
	/**
	 * Handle passed as the first argument to every native call except StartInstall.
	 */
	int m_Context = -1;
	
//NOTE!!! The m_errorNumber:
//is not thread safe; multiple threads in
//here can stomp the value.
//It's for error checking only.
	int m_errorNumber = 0;

	public JNIWrap() throws Exception
	{
		loadLibrary();
		m_Context = StartInstall();
	}
	
	public JNIWrap(String treeName, String serverFDN, 
			String address, String adminFDN, String adminPass, 
			String context) throws Exception
	{
		loadLibrary();
		m_Context = StartInstall();
		int result;
		// The three setters run in this order and the first nonzero code destroys the context and
		// aborts construction.
		if ( (result = SetTreeName( m_Context, treeName ) ) != 0  )
		{
			// The object is never returned when construction throws, so the handle must be
			// released here or nothing could reach it again.
			DestroyContext(m_Context);
			throw new Exception("Couldn't SetTreeName, " +result);
		}
		
		if ( ( result = SetServerInfo( m_Context, 
				serverFDN, address)  ) != 0 )
		{
			DestroyContext(m_Context);
			throw new Exception("Couldn't SetServerInfo, "+result);
		}
		
		if ( ( result = SetUserInfo( m_Context, adminFDN, 
				adminPass, context)  ) != 0 )
		{
			DestroyContext(m_Context);
			throw new Exception("Couldn't SetUserInfo, "+result);
		}
	}
	
	private void checkContext() throws Exception
	{
		// -1 is the field's starting value, set again by destroyContext, and marks no open context.
		if( m_Context == -1 )
			throw new Exception("Invalid | uninitialized context");
	}
	
	private void netwareLoadLibrary() throws IOException
	{
		try
		{
			// An IOException from exec is swallowed, so loading pkijni is still attempted even if
			// this command could not run.
			Runtime.getRuntime().exec("load pkisinst");
		}catch (IOException e ) {}
		
		System.loadLibrary("pkijni");
	}
	//returns void on success, otherwise Exception is thrown
	private void loadLibrary() throws UnsatisfiedLinkError, 
		SecurityException, Exception
	{
		if ( ! m_libLoaded )
			try
			{
				// OS type 1 is NetWare
				if ( OSUtil.getOSType() == 1 )
				{
					netwareLoadLibrary();
				}
				else
				{
					System.loadLibrary("pkisinst");
					System.loadLibrary("pkijni");
				}
				m_libLoaded = true;
			}
			catch ( UnsatisfiedLinkError e )
			{
				throw new UnsatisfiedLinkError("Unable to load libraries pkisinst or pkijni");
			}
			catch ( SecurityException e )
			{
				throw new SecurityException("Unable to load pkisinst or pkijni - security exception");
			}
			catch ( Throwable e )
			{
				throw new Exception("Unable to load pkijni or pkisinst");
			}
	}

	public int createPKIObjects(intWrapper ints) throws Exception
	{
		loadLibrary();
		checkContext();
		
		// Java code only ever assigns 0 to this field; whatever value it holds after
		// CreatePKIObjects returns is what gets copied into the wrapper.
		m_errorNumber = 0;

		int result = CreatePKIObjects(m_Context);

		// The wrapper is optional, and with null only the status code is returned.
		if ( ints != null )
		{
			ints.setVal(m_errorNumber);
		}
		return result;
	}

        public void destroyContext()
        throws Exception {
            loadLibrary();
            checkContext();
            // On a nonzero result m_Context is left unchanged, so the handle still counts as open
            // and the call can be retried.
            int result = DestroyContext(m_Context);
            if (result != 0) {
                    throw new Exception(String.valueOf(result));
		
            }
            // Later calls now fail in checkContext until a new instance is built.
            m_Context = -1;
		
        }
		
	public void setTreeName( String treeName ) throws Exception
	{
		loadLibrary();
		checkContext();
		
		int result = SetTreeName(m_Context, treeName);
		
		if (result != 0)
			throw new Exception("Couldn't SetTreeName, " +
					result);
	}

	public void setDNSAddress( String dnsAddress ) throws Exception
	{
		loadLibrary();
		checkContext();

		int result = SetDNSAddress(m_Context, dnsAddress);
		if (result != 0)
			throw new Exception("Couldn't SetDNSAddress, " +
					result);
		
	}

	public void setIPAddress( String ipAddress ) throws Exception
	{
		loadLibrary();
		checkContext();

		int result = SetIPAddress(m_Context, ipAddress);
		if (result != 0)
			throw new Exception("Couldn't SetIPAddress, " +
					result);
	}

	public void setUserInfo(String adminFDN, String password, 
			String specificContext ) throws Exception
        {
		loadLibrary();
		checkContext();
		
		int result = SetUserInfo(m_Context, adminFDN, password, specificContext);
		if ( result != 0 )
			throw new Exception("Couldn't SetUserInfo, " +
					result);
		
	}

	public void setServerInfo(String serverFDN, String address) throws Exception
	{
		loadLibrary();
		checkContext();
		
		int result = SetServerInfo(m_Context, serverFDN, address);
		if ( result != 0 )
			throw new Exception("Couldn't SetServerInfo, " +
					result);
		
	}

	public boolean findOrganizationalCA() throws Exception
	{
		int result;

		loadLibrary();
		checkContext();

		result = FindOrganizationalCA(m_Context);
		// Any nonzero code maps to false, and the code itself is dropped.
		if ( result == 0 )
			return true;
		else
		{
			return false;
		}
	}

	public byte[] exportTrustedRoot() throws Exception
	{
		int ctr=0;
		loadLibrary();
		checkContext();

		byte[] result = ExportTrustedRoot(m_Context);
		if (result == null)
		{
			// The loop keys on m_errorNumber, not on result, and runs at most three retries: ctr
			// goes 0, 1, 2, so there are up to four export calls and about 30 seconds of sleep.
			while(m_errorNumber == -601 && ctr < 3 )
			{
				System.out.println("Trusted Root certificate unavailable "+
						"(-601), probably hasn't been synced yet... "+
						"(try "+ctr+")");
				System.out.println("\t...waiting 10 seconds, then trying "+
						"again.");
				// The field is cleared before each retry so the loop continues only if -601 is
				// reported again.
				m_errorNumber = 0;
				Thread.sleep(10000L);
				result = ExportTrustedRoot(m_Context);
				ctr++;
			}
			if ( m_errorNumber == -601 )
			{
				//error is really -601, after 3 tries
				System.out.println("Trusted Root certificate is "+
				"not available; throwing an exception! (error "+m_errorNumber+")");
			}
		}
		if ( result == null )
		{
			throw new Exception("Could not export the trusted root, error "+
					String.valueOf(m_errorNumber));
		}
		// A non-null but empty array is still a failure, and the message includes m_errorNumber
		// only when it is nonzero.
		if ( result.length < 1 )
		{
			if ( m_errorNumber != 0 )
				throw new Exception("Could not export the trusted root, error "+
					String.valueOf(m_errorNumber));
			else
				throw new Exception("Could not export the trusted root--Trusted root certificate returned with 0 length.");
		}
		// Clears the error so a later read of the field does not see a stale code after this
		// success.
		m_errorNumber = 0;
		return result;
	}

	/**
	 * These values are mutable statics, and connectToReferral passes its type argument through
	 * without checking it against them.
	 */
	public static int MASTER_REFERRAL = 0;
	public static int LOCAL_REFERRAL = 1;
	public static int TREE_REFERRAL = 2;
        
	/**
	 * Each native method takes the handle as ptr, and every wrapper treats a return of 0 as
	 * success.
	 */
	private native int CreatePKIObjects(int ptr);
	private native int DestroyContext(int ptr);
        
	private native int SetTreeName(int ptr, String name);
	
	private native int SetServerInfo(int ptr, String serverFDN, String address);

	private native int SetUserInfo(int ptr, String adminName, String password, String rootContext);

	private native int DSConnectToReferral(int ptr, byte[] referral, int referralType);

	private native int FindOrganizationalCA(int ptr);

	private native byte[] ExportTrustedRoot(int ptr);

	private native int StartInstall();

	private native int SetDNSAddress(int ptr, String dnsAddress);

	private native int SetIPAddress(int ptr, String ipAddr);

	public void connectToReferral(byte[] referral, int type) throws Exception
	{
		loadLibrary();
		checkContext();
		
		int result = DSConnectToReferral(m_Context, referral, type);
		if (result != 0)
			throw new Exception("Couldn't DSConnectToReferral, " +
					result);
	}
}
