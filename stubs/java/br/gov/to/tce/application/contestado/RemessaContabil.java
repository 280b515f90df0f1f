/*
 * Static fields only; EmpenhoValidation reads listaEmpenhoAnulados.
 */
package br.gov.to.tce.application.contestado;

import br.gov.to.tce.application.Remessa;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the core library's state accounting remessa. The court's validation rules are not
 * rebuilt: it only loads the files and reports those that are not well-formed XML.
 */
public class RemessaContabil extends Remessa {

	public static boolean First;
	public static List<String> listaEmpenhoAnulados = new ArrayList<>();
}
