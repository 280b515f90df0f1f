/*
 * Carries a message list, kept as given.
 */
package br.gov.to.tce.validation;

import br.gov.to.tce.model.Mensagem;

import java.util.List;

/**
 * Stand-in for the core library's exception that carries validation messages.
 */
public class ValidationException extends Exception {

	private static final long serialVersionUID = 1L;

	private final List<Mensagem> listMessages;

	public ValidationException(List<Mensagem> listMessages) {
		this.listMessages = listMessages;
	}

	public List<Mensagem> getListMessages() {
		return listMessages;
	}
}
