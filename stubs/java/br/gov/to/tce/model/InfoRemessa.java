/*
 * Remessa and the repository match entries by exercicio and remessa.
 */
package br.gov.to.tce.model;

/**
 * Stand-in for the core library's InfoRemessa: the unit, exercicio and remessa of a delivery, as
 * the elements of InfoRemessa.xml name them.
 */
public class InfoRemessa {

	private String idUnidadeGestora;
	private int exercicio;
	private int remessa;

	public String getIdUnidadeGestora() {
		return idUnidadeGestora;
	}

	public void setIdUnidadeGestora(String idUnidadeGestora) {
		this.idUnidadeGestora = idUnidadeGestora;
	}

	public int getExercicio() {
		return exercicio;
	}

	public void setExercicio(int exercicio) {
		this.exercicio = exercicio;
	}

	public int getRemessa() {
		return remessa;
	}

	public void setRemessa(int remessa) {
		this.remessa = remessa;
	}
}
