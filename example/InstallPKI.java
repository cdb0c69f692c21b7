/*
 * Command-line driver that builds a JNIWrap from its six arguments, reports whether an
 * organizational CA exists, creates the PKI objects, reports again, then prints the exported
 * trusted root and destroys the context.
 */
import com.novell.security.install.pki.JNIWrap;
import com.novell.security.install.pki.intWrapper;

// Runs the install flow: InstallPKI TREE SERVER_FDN ADDRESS ADMIN_FDN PASSWORD CONTEXT
public class InstallPKI
{
	public static void main(String[] args)
	{
		if ( args.length != 6 )
		{
			System.out.println("usage: InstallPKI TREE SERVER_FDN ADDRESS ADMIN_FDN PASSWORD CONTEXT");
			// Exit status 2 marks a usage error, while 1 marks any failure thrown during the
			// install.
			System.exit(2);
		}
		try
		{
			JNIWrap wrap = new JNIWrap(args[0], args[1], args[2], args[3], args[4], args[5]);
			System.out.println("Organizational CA found: " + wrap.findOrganizationalCA());
			intWrapper error = new intWrapper();
			int result = wrap.createPKIObjects(error);
			System.out.println("createPKIObjects: " + result + ", error " + error.getVal());
			// Checked a second time so the output shows whether createPKIObjects produced the CA.
			System.out.println("Organizational CA found: " + wrap.findOrganizationalCA());
			System.out.println("Trusted root: " + new String(wrap.exportTrustedRoot()));
			wrap.destroyContext();
			System.out.println("Context destroyed");
		}
		catch ( Throwable e )
		{
			System.out.println(e.getMessage());
			System.exit(1);
		}
	}
}
