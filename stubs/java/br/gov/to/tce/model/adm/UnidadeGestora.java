/*
 * Plain holder of id and name.
 */
package br.gov.to.tce.model.adm;

/**
 * Stand-in for the core library's public unit.
 */
public class UnidadeGestora {

	private String id;
	private String nome;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}
}
