package com.novell.security.install.pki;

// Holds one int, such as the error number that createPKIObjects leaves
public class intWrapper
{
	int m_val = 0;

	public void setVal(int val)
	{
		m_val = val;
	}

	public int getVal()
	{
		return m_val;
	}
}
