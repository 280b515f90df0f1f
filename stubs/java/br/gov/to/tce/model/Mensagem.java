/*
 * getTipoOrder is the enum ordinal, so ERRO sorts before AVISO.
 */
package br.gov.to.tce.model;

/**
 * Stand-in for the core library's validation message.
 */
public class Mensagem {

	public enum Tipo { ERRO, AVISO }

	public static final Tipo ERRO = Tipo.ERRO;

	private Tipo tipo;
	private String arquivo;
	private String conteudo;

	public Mensagem(Tipo tipo, String arquivo, String conteudo) {
		this.tipo = tipo;
		this.arquivo = arquivo;
		this.conteudo = conteudo;
	}

	public Tipo getTipo() {
		return tipo;
	}

	public String getArquivo() {
		return arquivo;
	}

	public String getConteudo() {
		return conteudo;
	}

	public int getTipoOrder() {
		return tipo.ordinal();
	}
}
