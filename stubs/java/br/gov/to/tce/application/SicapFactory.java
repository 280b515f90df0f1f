/*
 * Only records settings in static fields; resetarBanco empties the shared InfoRemessaRepository
 * list.
 */
package br.gov.to.tce.application;

import br.gov.to.tce.repository.InfoRemessaRepository;

/**
 * Stand-in for the core library's SicapFactory: it only keeps the mode and the selected system,
 * and empties the stand-in's in-memory store of remessas.
 */
public class SicapFactory {

	public enum ModoAplicacao { ANALISADOR, ANALISADORAP }

	public enum Sistema { SicapContabilEstado, SicapAp }

	private static ModoAplicacao modoAplicacao;
	private static boolean modoDebug;
	private static Sistema sistema;

	public static void modo(ModoAplicacao modo) {
		modoAplicacao = modo;
	}

	public static void setModoDebug(boolean debug) {
		modoDebug = debug;
	}

	public static void resetarBanco() {
		InfoRemessaRepository.BANCO.clear();
	}

	public static void setSistema(Sistema novoSistema) {
		sistema = novoSistema;
	}

	public static Sistema getSistema() {
		return sistema;
	}
}
