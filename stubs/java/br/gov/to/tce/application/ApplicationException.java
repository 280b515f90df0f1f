/*
 * Checked exception carrying only a message.
 */
package br.gov.to.tce.application;

/**
 * Stand-in for the core library's checked exception with a message.
 */
public class ApplicationException extends Exception {

	private static final long serialVersionUID = 1L;

	public ApplicationException(String mensagem) {
		super(mensagem);
	}
}
