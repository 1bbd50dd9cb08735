package com.pelrara.sync.TSS.TypeData;

import com.pelrara.sync.TSS.Util.TeaEncryptor;

import java.io.Serializable;

/*
* Just a class for passing and storing passwords. It uses encyrption on the data for storing and
* retreiving.
*
*/
public final class Password implements Serializable {

	private static final long serialVersionUID = 5758327561916331351L;

	private String m_password;

	private Password() {
	}

	/**
	 * The stored text is the encrypted form; toString returns it, never the plain text.
	 */
	public Password(String pwd) {
		m_password = TeaEncryptor.encrypt(pwd);
	}

	/**
	 * Takes an already encrypted string as stored, so it is not encrypted again.
	 */
	public static Password fromResultRow(String pwd) {
		Password p = new Password();
		p.m_password = pwd;
		return p;
	}

	@Override
	public String toString() {
		return m_password;
	}
}
