/*
 * Returns a copy of RemessaContabil.listaEmpenhoAnulados.
 */
package br.gov.to.tce.validation.contestado.mensal;

import br.gov.to.tce.application.ApplicationException;
import br.gov.to.tce.application.contestado.RemessaContabil;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the core library's commitment rules. The court's rule is not rebuilt: it hands back
 * the cancelled commitments the remessa collected.
 */
public class EmpenhoValidation {

	public List<String> RegraOrgaoEmpenhoAnulado(RemessaContabil remessa) throws ApplicationException {
		return new ArrayList<>(RemessaContabil.listaEmpenhoAnulados);
	}
}
