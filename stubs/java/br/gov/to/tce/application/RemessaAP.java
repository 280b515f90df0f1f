/*
 * Records each file name read into listaArquivos once, in reading order.
 */
package br.gov.to.tce.application;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the core library's personnel-acts remessa. The court's validation rules are not
 * rebuilt: it only loads the files and reports those that are not well-formed XML.
 */
public class RemessaAP extends Remessa {

	public static List<String> arquivosPessoal = new ArrayList<>();
	public static List<String> arquivosMensais = new ArrayList<>();
	public static List<String> arquivosRelacionais = new ArrayList<>();
	public static List<String> arquivosConcurso = new ArrayList<>();
	public static List<String> listaArquivos = new ArrayList<>();

	@Override
	protected void arquivoLido(String nome) {
		if (!listaArquivos.contains(nome)) {
			listaArquivos.add(nome);
		}
	}
}
