/*
 * Checked exception that carries only a message describing an application-level failure.
 */
package br.gov.to.tce.sicapestado.application;

public class ApplicationException extends Exception {

	private static final long serialVersionUID = 1266293236301952186L;

	public ApplicationException(String errorMessage) {

		super(errorMessage);

	}

}
