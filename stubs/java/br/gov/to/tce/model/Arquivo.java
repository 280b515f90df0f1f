/*
 * Equality and hash use name, size and modification time together.
 */
package br.gov.to.tce.model;

import java.util.Objects;

/**
 * Stand-in for the core library's description of an update file.
 */
public class Arquivo {

	private String nome;
	private long tamanho;
	private long ultimaModificacao;

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public long getTamanho() {
		return tamanho;
	}

	public void setTamanho(long tamanho) {
		this.tamanho = tamanho;
	}

	public long getUltimaModificacao() {
		return ultimaModificacao;
	}

	public void setUltimaModificacao(long ultimaModificacao) {
		this.ultimaModificacao = ultimaModificacao;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Arquivo)) {
			return false;
		}
		Arquivo outro = (Arquivo) obj;
		return Objects.equals(nome, outro.nome) && tamanho == outro.tamanho && ultimaModificacao == outro.ultimaModificacao;
	}

	@Override
	public int hashCode() {
		return Objects.hash(nome, tamanho, ultimaModificacao);
	}
}
