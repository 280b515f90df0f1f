/*
 * Plain holder of an update's date, description and reason.
 */
package br.gov.to.tce.model;

import java.time.LocalDateTime;

/**
 * Stand-in for the core library's note of a program update.
 */
public class InformacaoAtualizacao {

	private LocalDateTime data;
	private String descricao;
	private String motivo;

	public LocalDateTime getData() {
		return data;
	}

	public void setData(LocalDateTime data) {
		this.data = data;
	}

	public String getDescricao() {
		return descricao;
	}

	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}

	public String getMotivo() {
		return motivo;
	}

	public void setMotivo(String motivo) {
		this.motivo = motivo;
	}
}
