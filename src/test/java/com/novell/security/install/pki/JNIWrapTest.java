/*
 * Exercises JNIWrap from end to end. Each test builds contexts through install() or the setters,
 * then checks return codes, intWrapper error numbers and exception messages; message() pulls the
 * message out of whatever Exception a call throws. A created CA stays tied to its tree name across
 * contexts, so one test can create it and a second context on the same tree can find it.
 */
package com.novell.security.install.pki;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;

// Runs JNIWrap against the stand-in libraries of stubs/; each test uses trees of its own.
public class JNIWrapTest
{
	static String message(ThrowingRunnable call)
	{
		return assertThrows(Exception.class, call).getMessage();
	}

	static JNIWrap install(String tree) throws Exception
	{
		return new JNIWrap(tree, "CN=srv.O=acme", "127.0.0.1", "CN=admin.O=acme", "secret", "O=acme");
	}

	@Test
	public void osTypeIsOneOnNetWareOnly()
	{
		// os.name is global to the JVM, so it is saved here and restored in the finally block for
		// the other tests. The first assertion expects the tests not to run on NetWare.
		String os = System.getProperty("os.name");
		assertEquals(0, OSUtil.getOSType());
		try
		{
			System.setProperty("os.name", "NetWare");
			assertEquals(1, OSUtil.getOSType());
		}
		finally
		{
			System.setProperty("os.name", os);
		}
	}

	@Test
	public void constructorsOpenAContextAndRefuseAnEmptyTree() throws Exception
	{
		assertFalse(new JNIWrap().findOrganizationalCA());
		// An empty tree name fails inside the six-argument constructor, so SetTreeName's -2
		// surfaces as the constructor's exception.
		assertEquals("Couldn't SetTreeName, -2", message(() -> install("")));
	}

	@Test
	public void settersStoreValuesAndRefuseEmptyOnes() throws Exception
	{
		JNIWrap wrap = new JNIWrap();
		wrap.setTreeName("Setters");
		wrap.setServerInfo("CN=srv.O=acme", "127.0.0.1");
		wrap.setUserInfo("CN=admin.O=acme", "secret", "O=acme");
		wrap.setDNSAddress("srv.acme.example");
		wrap.setIPAddress("127.0.0.1");
		assertEquals("Couldn't SetTreeName, -2", message(() -> wrap.setTreeName("")));
		assertEquals("Couldn't SetServerInfo, -2", message(() -> wrap.setServerInfo("CN=srv.O=acme", "")));
		assertEquals("Couldn't SetUserInfo, -2", message(() -> wrap.setUserInfo("CN=admin.O=acme", "", "O=acme")));
		assertEquals("Couldn't SetDNSAddress, -2", message(() -> wrap.setDNSAddress("")));
		// A null argument is refused with -2, the same way as an empty string.
		assertEquals("Couldn't SetIPAddress, -2", message(() -> wrap.setIPAddress(null)));
	}

	@Test
	public void connectToReferralRefusesABadType() throws Exception
	{
		JNIWrap wrap = install("Referral");
		wrap.connectToReferral("CN=srv.O=acme".getBytes(), JNIWrap.TREE_REFERRAL);
		// A type of 3 is not an accepted referral type, which gives -2.
		assertEquals("Couldn't DSConnectToReferral, -2", message(() -> wrap.connectToReferral("CN=srv.O=acme".getBytes(), 3)));
	}

	@Test
	public void createPKIObjectsCreatesTheCAOrLeavesTheReason() throws Exception
	{
		JNIWrap wrap = install("Create");
		intWrapper error = new intWrapper();
		assertFalse(wrap.findOrganizationalCA());
		assertEquals(0, wrap.createPKIObjects(error));
		assertEquals(0, error.getVal());
		assertTrue(wrap.findOrganizationalCA());

		// Without setUserInfo, creation fails: -3 is both returned and left in the intWrapper, and
		// no CA appears.
		JNIWrap noUser = new JNIWrap();
		noUser.setTreeName("NoUser");
		noUser.setServerInfo("CN=srv.O=acme", "127.0.0.1");
		assertEquals(-3, noUser.createPKIObjects(error));
		assertEquals(-3, error.getVal());
		assertFalse(noUser.findOrganizationalCA());
	}

	@Test
	public void exportTrustedRootFromASecondContextOrThrow() throws Exception
	{
		install("Export").createPKIObjects(null);
		// A fresh context on the same tree sees the CA created above, so the exported root names
		// both the tree and the server.
		String root = new String(install("Export").exportTrustedRoot());
		assertTrue(root, root.contains("Export") && root.contains("CN=srv.O=acme"));
		// Takes 30 seconds: JNIWrap retries a -601 three times, 10 seconds apart.
		assertEquals("Could not export the trusted root, error -601", message(() -> install("NoCA").exportTrustedRoot()));
	}

	@Test
	public void destroyContextClosesItOnce() throws Exception
	{
		JNIWrap wrap = new JNIWrap();
		wrap.destroyContext();
		// A second destroy on the same wrap throws, so each context must be destroyed only once.
		assertEquals("Invalid | uninitialized context", message(() -> wrap.destroyContext()));
	}
}
