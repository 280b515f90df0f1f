/*
 * Holds process-wide static session state: the authenticated user, the selected files, the file
 * path, the update information and several run flags, all read and written through static
 * accessors. setAdmAutenticacao also configures SicapFactory's mode and system from the
 * authentication. It must therefore run before any code that reads SicapFactory's system. getUrl
 * picks the API base from the TESTE flag.
 */
package br.gov.to.tce.sicapestado.application;

import br.gov.to.tce.application.SicapFactory;
import br.gov.to.tce.model.InformacaoAtualizacao;
import br.gov.to.tce.model.adm.AdmAutenticacao;

import java.io.File;
import java.util.Date;
import java.util.List;

public class Session {
	/**
	 * True only when the JVM system property teste is set to true, ignoring case. It is read once
	 * at class initialisation and switches getUrl to the local server.
	 */
	public static boolean TESTE = Boolean.getBoolean("teste");
	public static AdmAutenticacao admAutenticacao = null;
	private static List<File> arquivos;
	private static List<InformacaoAtualizacao> listaInformacaoAtualizacao;
	private static String filePath = "";
	private static boolean chaveTeste = false;
	private static boolean reanalise = false;
	private static boolean existeRemessaAtualNoServidor = false;

	public static final String AZUL = "#2A74D7";
	public static String sistema = "";

	/**
	 * Classe utilitária: construtor privado, sem instâncias.
	 */
	private Session() {}

	public static void main(String[] args) {
	    Date date = new Date(1561752892504L);
	    System.out.println(date);
	}

	
	public static String getUrl()
	{
		
		return !TESTE ? "https://api.contas-estado.example/sicaprest/api/" : "http://localhost:8080/sicaprest/api/";
	}

	public static void setAdmAutenticacao(AdmAutenticacao admAutenticacao) {
		// Debug mode is switched on by every call, even one with null.
		SicapFactory.setModoDebug(true);
		
		// The label falls back to the contábil estadual name. Only a non-null id resets the
		// database and changes the mode: id 29 selects the Atos de Pessoal analyser and any other
		// id the contábil estado analyser.
		sistema = "Módulo Contábil Estadual";
		if(admAutenticacao != null && admAutenticacao.getIdSistema() != null) 
		{
			SicapFactory.resetarBanco();
			switch(admAutenticacao.getIdSistema()) 
			{
			case 29: sistema = "Módulo Atos de Pessoal"; SicapFactory.modo(SicapFactory.ModoAplicacao.ANALISADORAP); SicapFactory.setSistema(SicapFactory.Sistema.SicapAp); break;
			default:  SicapFactory.modo(SicapFactory.ModoAplicacao.ANALISADOR); SicapFactory.setSistema(SicapFactory.Sistema.SicapContabilEstado); break;
			}
			
			
		}
		
		
		// The authentication is stored even when it is null or has no id.
		Session.admAutenticacao = admAutenticacao;
	}

	public static AdmAutenticacao getAdmAutenticacao() {
		return admAutenticacao;
	}

	public static List<File> getArquivos() {
		return arquivos;
	}

	public static void setArquivos(List<File> arquivos) {
		Session.arquivos = arquivos;
	}

	public static String getFilePath() {
		return filePath;
	}

	public static void setFilePath(String filePath) {
		Session.filePath = filePath;
	}

	public static boolean isChaveTeste() {
		return chaveTeste;
	}

	public static void setChaveTeste(boolean isChaveTeste) {
		Session.chaveTeste = isChaveTeste;
	}

	public static boolean isReanalise() {
		return reanalise;
	}

	public static void setReanalise(boolean reanalise) {
		Session.reanalise = reanalise;
	}

	public static boolean isExisteRemessaAtualNoServidor() {
		return existeRemessaAtualNoServidor;
	}

	public static void setExisteRemessaAtualNoServidor(boolean existeRemessaAtualNoServidor) {
		Session.existeRemessaAtualNoServidor = existeRemessaAtualNoServidor;
	}

	public static List<InformacaoAtualizacao> getInformacaoAtualizacao() {
		return listaInformacaoAtualizacao;
	}

	public static void setInformacaoAtualizacao(List<InformacaoAtualizacao> lista) {
		listaInformacaoAtualizacao = lista;

	}

}
